package com.beldetia.clustering.framework;

import beldetia.struc.Molecule;

import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.function.Function;

/**
 * Encapsulates the results of a framework clustering.
 */
@PublicApi
@Beta
public interface FrameworkClusteringResults {

    /**
     * Queries the framework corresponding to a cluster as a Molecule instance.
     * @param clusterIndex The cluster with which its associated framework is requested.
     * @return Molecule instance representing the framework. 
     */
    Molecule getFrameworkAsMolecule(int clusterIndex);

    /**
     * Queries the framework corresponding to a cluster as a SMILES definition.
     * @param clusterIndex The cluster with which its associated framework is requested
     * @return SMILES instance representing the framework.
     */
    String getFrameworkAsSmiles(int clusterIndex);

    /**
     *
     * @return The number of frameworks returned by the {@link #getFrameworkAsMolecule(int)} and
     * {@link #getFrameworkAsSmiles(int)}.
     */
    int getFrameworksCount();

    /**
     *
     * @return The hierarchy built up based on the common framework matching.
     */
    IDBasedHierarchicClustering getHierarchy();

    /** Convenience method wrapping {@link #getFrameworkAsSmiles(int)}. Useful for coupling with 3rd party
     * routines.
     * @return A function taking the input cluster indices and returning their (in common cases, internal) framework representation. Never {@code null}.
     */
    Function<Integer, String> getFrameworkAsSmilesFunction();

    /** Convenience method wrapping {@link #getFrameworkAsMolecule(int)}. Useful for coupling with 3rd party
     * routines.
     * @return A function taking the input cluster indices and returning their (in common cases, internal) framework representation. Never {@code null}.
     */
    Function<Integer, Molecule> getFrameworkAsMoleculeFunction();

}
