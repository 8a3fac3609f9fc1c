/*
 * Gives each level its own framework-to-index map, so the same framework seen at two different
 * levels receives two separate indices from the shared list in SimpleFrameworkAssociation.
 */
package com.beldetia.clustering.framework;

import com.beldetia.common.annotations.Beta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches identical framework structures inside a level.
 *
 */
@Beta
class DistinctLevelFrameworkAssociation<T> extends SimpleFrameworkAssociation<T> implements Serializable {
    /**
     * Keys are levels; each value maps a framework to the index it received at that level.
     */
    private final Map<Integer, Map<T, Integer>> frameworkToIndex;
    
    DistinctLevelFrameworkAssociation(){
        frameworkToIndex = new HashMap<>();
    }
    
    @Override
    protected Map<T, Integer> getFrameworkToIndexMapping(final int level) {
        // Creates a level's map on first request; later calls return that same map, so earlier
        // assignments persist.
        if(!frameworkToIndex.containsKey(level)){
            frameworkToIndex.put(level, new HashMap<>());
        }
        return frameworkToIndex.get(level);
    }

}
