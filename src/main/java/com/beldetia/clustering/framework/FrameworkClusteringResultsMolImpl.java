/*
 * Pairs a clustering hierarchy with a list of framework molecules indexed by cluster index.
 * Molecule queries are direct list lookups, while SMILES queries export that molecule through
 * MolExporter on each call. A checked IOException from the export is rethrown as an unchecked
 * IllegalStateException. The two function accessors are method references to these lookups, so
 * they behave exactly like the methods.
 */
package com.beldetia.clustering.framework;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

/**
 * Molecule-based compatibility implementation of {@link FrameworkClusteringResults}.
 *
 */
@Beta
public class FrameworkClusteringResultsMolImpl implements FrameworkClusteringResults {


    private final IDBasedHierarchicClustering hierarchy;
    /**
     * A framework's position in this list is its cluster index; getFrameworksCount reports the
     * list's size.
     */
    private final List<Molecule> frameworks;

    public FrameworkClusteringResultsMolImpl(final IDBasedHierarchicClustering hierarchy, final List<Molecule> frameworks) {
        this.hierarchy = hierarchy;
        this.frameworks = frameworks;
    }

    @Override
    public String getFrameworkAsSmiles(final int clusterIndex) {
        try {
            // Converts the stored molecule again on every call; no result is cached.
            return MolExporter.exportToFormat(getFrameworkAsMolecule(clusterIndex), "smiles"); /* may lead to multiple smiles for the same molecule */
        } catch (IOException ex) {
            // Wraps the checked exception so the method fits the interface signature, which
            // declares no checked exceptions.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Molecule getFrameworkAsMolecule(final int clusterIndex) {
        return frameworks.get(clusterIndex);
    }

    @Override
    public int getFrameworksCount() {
        return frameworks.size();
    }

    @Override
    public IDBasedHierarchicClustering getHierarchy() {
        return hierarchy;
    }

    @Override
    public Function<Integer, String> getFrameworkAsSmilesFunction() {
        return this::getFrameworkAsSmiles;
    }

    @Override
    public Function<Integer, Molecule> getFrameworkAsMoleculeFunction() {
        return this::getFrameworkAsMolecule;
    }


}
