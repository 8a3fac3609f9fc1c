package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;
import java.util.Optional;

/**
 * Hierarchical clustering.
 * Hierarchical clustering is based on stratification described in details by Everitt
 * <ul> in Cluster Analysis p50
 * <li> a class of hierarchicchical methods is obtained by asssigning dissimilarity
 * value to each of the fusions in the clustering;
 * <li> there are usually different values of the dissimilarity assigned to the
 * different levels, but this is not necessarily the case;
 * <li> in some defintions the dissimilarity at lowest level is zero but it may be
 * some positive value at the bottom level also;
 * <li> but it may be expected that the dissimilarity values assigned to a succession
 * of groups does not decrease as groups are of increasing size
 * (e.g. at the ultrametric inequality:
 * {@code delta(X u Y, U u V) less than or equal to max(delta(X,U), delta(Y,V))}</ul>
 * Everitt also refers to the stratification as the family of classes which contains
 * exactly one partition of a set, at each of the levels.
 * <p>
 * Hierarchic clustering forms a rooted tree of clusters.
 * The root clusters on each level, that is, clusters containing all clusters
 * upwards on the tree  have no parents.
 *
 * @param <T> the type of the items being clustered.
 * @param <C> type of the clusters in this hierarchic clustering.
 */
@Beta
@PublicApi
public interface HierarchicClustering<T,C extends HierarchicCluster<T>> {

    /**
     * @return Root clusters of the hierarchic clustering, that is the top level
     * clusters.
     */
    List<C> roots();

    /**
     * Same as {@link SingleLevelClustering#clusterOf(Object)} but
     * for any fusion in the dendrogram.
     *
     * @param item The element to check for membership.
     * @return Cluster the item belongs to or empty if the item
     * is not part of this clustering.
     */
    Optional<C> clusterOf(T item);


    /**
     * Returns the alignment strategy of the levels of the
     * clustering.
     * - root aligned (ROOT_ALIGNED)
     * - leaves aligned (LEAF_ALIGNED)
     * PUBLIC API
     *
     * @return Alignment of the clustering.
     */
    Alignment preferredAlignment();

    /**
     * Level assigner that assigns hierarchical levels with unit steps
     * between consecutive levels.
     * @return the unit path assigner assigner.
     */
    public abstract LevelAssigner<T,C> unitPathAssigner();

    /**
     * PUBLIC API
     * Preferred assigner is defined according to the preferred alignment.
     *
     * @return Assigner matching the fusions to the clustering preferable levels.
     */
    public abstract LevelAssigner<T,C> getPreferredAssigner();

    /**
     * returns the height (maximal height of a hierarchic clustering tree).
     */
    int maxHeight();

    /**
     * Alignments of level sets in hierarchic clustering.
     * Alignment defines the value assignment strategy of levels to the clusters.
     * BETA
     */
    @Beta
    public enum Alignment {
        /**
         * Root aligned, as the consistency check enforces: every root is at level 0 and a child is
         * never below its parent, so levels grow from the roots toward the leaves, and partition
         * keeps clusters whose level is at least the clipping level.
         */
        ROOT_ALIGNED,
        /**
         * Leaf aligned: every leaf is at level 0 and a parent is never below its child, so the
         * roots carry the largest levels, and partition keeps clusters whose level is at most the
         * clipping level.
         */
        LEAF_ALIGNED
    }

}
