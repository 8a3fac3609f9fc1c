package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;
import java.util.Optional;

/**
 * Hierarchic cluster of object identified by simple integer values.
 * See more detauls at: {@link HierarchicCluster}.
 * 
 */
@Beta
@PublicApi
public interface IDBasedHierarchicCluster extends HierarchicCluster<Integer> {
    /**
     * Assigners index level arrays by this ID, so it must lie in 0..getMaxClusterID().
     */
    public int getClusterID();

    @Override
    public List<IDBasedHierarchicCluster> clusters();

    @Override
    public Optional<IDBasedHierarchicCluster> parent();
}
