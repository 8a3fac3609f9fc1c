/*
 * Shares one framework-to-index map across all levels, so a framework always resolves to the same
 * index, whatever level it appears at.
 */
package com.beldetia.clustering.framework;

import com.beldetia.common.annotations.Beta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches identical framework structures irrespective of the taxonomy.
 *
 */
@Beta
class LevelIndependentFrameworkAssociation<T> extends SimpleFrameworkAssociation<T> implements Serializable {
    private final Map<T, Integer> frameworkToIndex;
    
    LevelIndependentFrameworkAssociation(){
        frameworkToIndex = new HashMap<>();
    }
    
    @Override
    protected Map<T, Integer> getFrameworkToIndexMapping(final int level) {
        // The level argument is ignored; for example, one framework seen at level 0 and again at
        // level 2 gets the same index.
        return frameworkToIndex;
    }

}
