package com.beldetia.clustering.wards;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Describes the Lance-Williams formula
 */
@Beta
@PublicApi
public interface LanceWilliamsMerge {

    /**
     * Calculate the next distance between merged (i, j) and k clusters.
     *
     * @param ni
     *            The number of elements (i) in the first cluster
     * @param nj
     *            The number of elements (j) in the second cluster
     * @param nk
     *            The number of elements (k) in the third cluster
     * @param dij
     *            The distance between i and j
     * @param dik
     *            The distance between i and k
     * @param djk
     *            The distance between j and k
     * @return The distance D(ij)k of the merged cluster (i, j) and the third cluster (k)
     */
    public double dijk(int ni, int nj, int nk, double dij, double dik, double djk);
}
