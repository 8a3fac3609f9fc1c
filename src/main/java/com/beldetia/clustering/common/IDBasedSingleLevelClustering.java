package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Clustering where structures are identified by simple integer values.
 * Structures usually are identified by a simple integer index.
 */
@Beta
@PublicApi
public interface IDBasedSingleLevelClustering extends SingleLevelClustering<Integer,Cluster<Integer>> {

}
