package com.beldetia.clustering.common;

import com.beldetia.clustering.common.HierarchicClustering.Alignment;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;
import java.util.Optional;

/**
 * Interface which hides internal hierarchy structure.
 */
@Beta
@PublicApi
/* package */ interface IDBasedHierarchy {

    /**
     * The assigner sizes its cluster level array to this value plus one, so every ID up to it
     * needs a level.
     */
    public int getMaxClusterID();

    public int getMaxLeafID();

    public List<IDBasedHierarchicCluster> roots();

    public Optional<IDBasedHierarchicCluster> clusterOf(Integer item);

    /**
     * Chooses which consistency rules and unit-step traversal the assigner uses; only ROOT_ALIGNED
     * and LEAF_ALIGNED are handled.
     */
    public Alignment preferredAlignment();

    public int getClusterIndexOf(int leafID);

    public int getParentClusterIndexOf(int leafID);
    
    /**
     * Height (max depth of hierarchic clustering) is the number of levels of the 
     * hierarchic clustering tree. Height is an important stuctural property and 
     * provides the number of levels of of the hierarchical clustering. 
     * Different strategies can be used to define unique assignment of the levels 
     * to the clusters depending on the relative height of the different root clusters.
     * If the height of every root cluster is the same, the ambiguity is resolved.
     * Leaf aligned levels have the drawback of not being stable if new items are added 
     * to the data set, so the new items cause the clustering to have an additional 
     * level of clusters.
     * 
     * @return number of levels of this clustering.
     */
    public int maxHeight();


}
