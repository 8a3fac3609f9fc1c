package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Describes a specific hierarchic clustering of identified structures. The hierarchic
 * clustering is cluster[s] on cluster[s] described by {@link IDBasedHierarchicCluster}
 * class.
 */
@Beta
@PublicApi
public interface IDBasedHierarchicClustering extends
        HierarchicClustering<Integer, IDBasedHierarchicCluster> {

    /**
     * @return Maximal cluster ID.
     */
    public int getMaxClusterID();

    /**
     * @return Maximal leaf ID.
     */
    public int getMaxLeafID();

    /**
     * Gets the cluster id of a leaf.
     *
     * @param leafID ID of the leaf.
     *
     * @return -1 is any error occured. Positive value is the cluster of the leaf.
     */
    public int getClusterIndexOf(int leafID);

    /**
     * Cluster of the parent of a leaf.
     *
     * @param leafID ID of the leaf.
     *
     * @return -1 is any error occured. Positive value is the cluster of the
     * parent of the leaf.
     */
    public int getParentClusterIndexOf(int leafID);

    /**
     * Narrowed to IDBasedAssigner, so callers get integer-ID levels without casting.
     */
    @Override
    public IDBasedAssigner unitPathAssigner();

    /**
     * Also narrowed to IDBasedAssigner; it is the assigner that matches preferredAlignment().
     */
    @Override
    public IDBasedAssigner getPreferredAssigner();

}
