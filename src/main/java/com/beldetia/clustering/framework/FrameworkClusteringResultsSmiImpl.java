/*
 * Pairs a clustering hierarchy with a list of framework SMILES strings indexed by cluster index.
 * SMILES queries are direct list lookups, and molecule queries parse that string with MolImporter
 * on each call. A MolFormatException is rethrown as an unchecked IllegalStateException.
 * BemisMurckoClustering builds this class from the framework index's list, so the list position
 * and the cluster index agree.
 */
package com.beldetia.clustering.framework;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;

import java.util.List;
import java.util.function.Function;

/**SMILES-based implementation of {@link FrameworkClusteringResults}
 *
 */
@Beta
public class FrameworkClusteringResultsSmiImpl implements FrameworkClusteringResults {


    private final IDBasedHierarchicClustering hierarchy;
    /**
     * Element i is the framework that SimpleFrameworkAssociation gave index i, which
     * FrameworkClustering also uses as the cluster index.
     */
    private final List<String> frameworks;

    public FrameworkClusteringResultsSmiImpl(final IDBasedHierarchicClustering hierarchy, final List<String> frameworks) {
        this.hierarchy = hierarchy;
        this.frameworks = frameworks;
    }

    @Override
    public String getFrameworkAsSmiles(final int clusterIndex) {
        return frameworks.get(clusterIndex);
    }

    @Override
    public Molecule getFrameworkAsMolecule(final int clusterIndex) {
        try {
            // Parses the string again on every call; no molecule is cached.
            return MolImporter.importMol(getFrameworkAsSmiles(clusterIndex));
        } catch (MolFormatException ex) {
            throw new IllegalStateException(ex);
        }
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
