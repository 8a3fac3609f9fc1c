package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;
import java.util.Optional;

/**
 * Cluster in a hierarchical clustering.
 *
 * @param <T> the type of items in the cluster.
 */
@Beta
@PublicApi
public interface HierarchicCluster<T> extends Cluster<T> {

    /**
     * Relation called <em>clustering</em> is a partial order defined among clusters in
     * hierarchic clustering, that is cluster {@code c1 < c2} if and only if {@code c1} is
     * a member of {@code c2.clusters()} list.
     * @return Clusters it contains. Represents lower level clusters in the relation
     * <em>c1 < c2</em>.
     */
    List<? extends HierarchicCluster<T>> clusters();

    /**
     * Returns the leaves directly below this cluster.
     * Can be useful in some advanced cases e.g. when user wants to keep the leaves
     * and discards the whole hierarchy.
     * @return List of structures at the leaf of the hierarchical clustering directly
     * below this cluster.
     */
    List<T> leaves();

    /**
     * Depth measures definition:
     * Height and depth of clustering tree is queried. Structure is empty/zero
     * when there are no items. It is defined:
     * height = max distance from root & leaves point of view.
     * depth= min distance of top level node and bottom level leaf
     */

    /**
     * The deep of the hierarchical clustering tree is the number of its levels.
     * This means the number of edges on the shortest path from a root cluster,
     * to a leaf cluster.
     * @return Deep of the hierarchical clustering tree.
     */
    int depth();

    /**
     * Height (max depth of hierarchic clustering) is the number of levels of
     * the hierarchic clustering tree.
     * Height is an important stuctural property and provides the number of levels
     * of of the hierarchical clustering. Different strategies can be used to define
     * unique assignment of the levels to the clusters depending on the relative height
     * of the different root clusters.
     * If the height of every root cluster is the same, the ambiguity is resolved.
     * Leaf aligned levels have the drawback of not being stable if new items are
     * added to the data set, so the new items cause the clustering to have
     * an additional level of clusters.
     * @return Number of levels of this hierarchical clustering tree.
     */
    int height();

    /**
     * @return Number of direct descendants (i.e. structures or its direct child clusters).
     */
    int immediateDescendantsCount();

    /**
     * @return Parent cluster of this cluster or empty if this is root cluster.
     */
    Optional<? extends HierarchicCluster<T>> parent();

}
