package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.function.Function;

/**
 * Assigns numerical levels to clusters and leaves.
 * <p>The levels should be comparable on the assigner level.</p>
 *
 * @param <L> The leaf type.
 * @param <T> The cluster type.
 */
@Beta
@PublicApi
public interface LevelAssigner<L, T extends HierarchicCluster<L>> {

    /** Level of a cluster.
     * @param cluster The cluster whose level needs to be computed.
     * @return The level of the cluster.
     */
    double clusterLevel(T cluster);

    /**
     * The level of a leaf.
     * @param leaf The leaf whose level needs to be computed.
     * @return The level of the leaf.
     */
    double leafLevel(L leaf);


    /** Returns the maximum level assigned to any existing cluster by the current assigner.
     * @return The maximum level assigned by this assigner to any cluster. If there are no levels assigned,
     * {@link Double#NEGATIVE_INFINITY} is returned.
     */
    double maxLevel();

    /** Convenience method wrapping {@link #clusterLevel(HierarchicCluster)}.
     * Useful to couple the assigner with 3rd party code.
     * @return A function that computes the level for cluster objects. Never {@code null}.
     */
    Function<T, Double> clusterLevelFunction();

    /** Convenience method wrapping {@link #leafLevel(Object)}.
     * Useful to couple the assigner with 3rd party code.
     * @return A function that computes the level for leaf objects. Never {@code null}.
     */
    Function<L, Double> leafLevelFunction();

    /**
     * Levels of the clusters, without repetitions, in descending order.
     * @return An array of levels describing the different levels where the one or more clusters are assigned.
     */
    double[] getDistinctClusterLevels();

    /**
     * Cluster count for levels: i.e. how many clusters have the exact level as its counterpart in {@link #getDistinctClusterLevels()}
     * at the same index.
     * @return An array of integers where each value ({@code i}) represents the number of clusters at the same position in
     * {@link #getDistinctClusterLevels()} ({@code j}).
     */
    int[] getClusterCountsForLevels();


    /**
     * Extracts cluster partition based on the specified minimum level. The clusters with children in different partitions than their
     * subtree are divided into N partitions where N is the number of their subtrees with their roots being in the partition of
     * the cluster: the parent cluster and all leaves below its subtrees which are not their direct children.
     * @param minLevelInclusive The minimum level of all the clusters to be part of the partitioning.
     * @return A {@link SingleLevelClustering} interface wrapping over the resulting partitions and their elements.
     */
    SingleLevelClustering<L, ? extends Cluster<L>> partition(double minLevelInclusive);

}
