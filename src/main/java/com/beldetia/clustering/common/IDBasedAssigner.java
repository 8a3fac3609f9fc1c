package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Level assigner for the IDBasedHierarchicClustering implementation.
 */
@Beta
@PublicApi
public  interface IDBasedAssigner
extends LevelAssigner<Integer,IDBasedHierarchicCluster>
{

}
