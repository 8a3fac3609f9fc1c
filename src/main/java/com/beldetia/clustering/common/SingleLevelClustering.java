package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;
import java.util.Optional;

/**
 * Represents a clustering as a list of its clusters, plus an optional mapping from leaves to clusters.
 *
 * @param <L> Type of the leaves
 * @param <C> Type of the clusters containing {@code L} objects.
 */
@Beta
@PublicApi
public interface SingleLevelClustering<L, C extends Cluster<L>> {


    /**
     * List of all clusters in the clustering.
     *
     * @return The clusters belonging to the clustering, as a list.
     */
    List<C> clusters();


    /** Cluster in which a particular leaf is.
     * @param leaf
     * @return The optional instance of the cluster that contains the element. If the element is not in the clustering,
     * an empty optional is returned. If the element is inside the clustering, the cluster instance is the same object that
     * is present in the list of {@link #clusters()}.
     */
    Optional<C> clusterOf(L leaf);

}
