package com.beldetia.clustering.common;

import com.beldetia.common.annotations.PublicApi;

/**
 * Every method but build returns IDBasedClusterBuilderSpec, so calls can be chained; build ends
 * the chain with the finished IDBasedHierarchicClustering.
 */
@PublicApi
public interface IDBasedClusterBuilderSpec {

    public abstract IDBasedClusterBuilderSpec addImmediateLeaf(int leafID);
    
    /**
     * Adds a leaf with the given level.
     * 
     * @param leafID where the level need to be set
     * @param level to be set.
     * @return this builder.
     */
    public abstract IDBasedClusterBuilderSpec addImmediateLeafWithLevel(int leafID, double level);

    /**
     * Accepts any number of structure IDs; an empty call is allowed by the signature.
     */
    public abstract IDBasedClusterBuilderSpec addImmediateLeaves(Integer... structures);    

    /**
     * Sets the level of last fusioned cluster.
     * 
     * @param level level of the given cluster
     * @return this builder.
     */
    public abstract IDBasedClusterBuilderSpec setLevel(double level);

    public abstract IDBasedClusterBuilderSpec addChildCluster(int clusterID);
    public abstract IDBasedClusterBuilderSpec setRepresentant(int structureID);    
    public abstract IDBasedClusterBuilderSpec newChildCluster();
    public abstract IDBasedClusterBuilderSpec newSiblingCluster();
    public abstract IDBasedClusterBuilderSpec parent();
    public abstract IDBasedClusterBuilderSpec newRootCluster();
    
    public abstract IDBasedHierarchicClustering build();
    
}
