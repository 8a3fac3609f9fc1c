package com.beldetia.clustering.util;

import com.beldetia.clustering.common.IDBasedHierarchicCluster;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;

/**
 * An interface that can be passed to functions traversing hierarchic clustering in post-order DFS order.
 *
 * See {@link com.beldetia.clustering.util.Util#traversePostOrderDFS(PostOrderDfsVisitor, com.beldetia.clustering.common.IDBasedHierarchicClustering)}.
 * @param <T> any cluster can be labeled with information obtained by a visit
 */
@Beta
@PublicApi
public interface PostOrderDfsVisitor<T> {
    /**
     * Called for each cluster.
     *
     * Note: this method is called _before_ child clusters are processed; returning true from this method
     * for a cluster indicates that its child clusters will not be traversed.
     *
     * @param cluster the cluster for which this method is called
     * @param depth the depth (number of ancestors) of this cluster
     * @return true to skip all child clusters of this cluster (the next call to the interface will be about
     *         a return-from-function call for this cluster). When returning true, {@code visit} is called for
     *         this cluster, with {@code null} as childLabels.
     */
    boolean skipChildTraversal(IDBasedHierarchicCluster cluster, int depth);


    /**
     * Called in connection with each cluster, upon exit from a subtree rooted at that cluster.
     * @param cluster the cluster for which visit is called for
     * @param childLabels the labels collected from child clusters (or {@code null}, if
     *                    {@link #skipChildTraversal(IDBasedHierarchicCluster, int)} returned true)
     * @param depth the depth (number of ancestors) of this cluster
     * @return the label to be assigned (visible to ancestor functions and returned from
     * {@link com.beldetia.clustering.util.Util#traversePostOrderDFS(PostOrderDfsVisitor, com.beldetia.clustering.common.IDBasedHierarchicClustering)}).
     */
    T visit (IDBasedHierarchicCluster cluster, List<T> childLabels, int depth);
}
