package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.List;

/**
 * Single cluster.
 * @param <T> Type of items in the cluster.
 */
@Beta
@PublicApi
public interface Cluster<T> {

    /**
     * @return List of elements in the cluster. Satisfy {@code  clusterOf(m).get().equals(this)}
     * for any {@code m} in the returned collection.
     */
    List<T> members();

    /**
     * Quickly provides the size of the {@link #members()} collection.
     * @return  the size of the collection.
     */
    int memberCount();

    /**
     * @return Representant of the cluster. An element from the {@link #members()} list.
     */
    T representant();


}
