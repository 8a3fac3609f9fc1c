package com.beldetia.clustering.util;

import com.beldetia.clustering.common.IDBasedHierarchicCluster;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;

/**
 * Visits clusters encountered in a depth-first tree traversal.
 */
@PublicApi
@Beta
public interface SimpleDfsVisitor {

    /**
     * Visit a cluster.
     *
     * @param path the clusters from a root down to the visited cluster (inclusive); never empty
     * @param cluster the visited cluster, which is the last element of {@code path}
     */
    void visit(List<IDBasedHierarchicCluster> path, IDBasedHierarchicCluster cluster);
}
