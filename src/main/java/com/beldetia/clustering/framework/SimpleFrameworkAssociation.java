/*
 * Gives each new framework the next integer index (0, 1, 2, ...) and records it in a single list
 * shared by all levels. Subclasses choose, through getFrameworkToIndexMapping, which map decides
 * whether a framework counts as new at a given level. Indices therefore stay dense and equal to
 * list positions, which lets getFrameworkForIndex and getFrameworks turn an index back into its
 * framework.
 */
package com.beldetia.clustering.framework;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generalized framework matcher, intended for inner class usage.
 * Not safe for concurrent usage due to a map usage.
 */
public abstract class SimpleFrameworkAssociation<T> implements FrameworkIndex<T>, Serializable {
    
    /**
     * Position equals the assigned index; the same framework can appear more than once when a
     * subclass keeps separate maps per level.
     */
    private final List<T> indexToFramework;
    
    protected SimpleFrameworkAssociation(){
        indexToFramework = new ArrayList<>();
    }

    protected abstract Map<T, Integer> getFrameworkToIndexMapping(int level);
    
    @Override
    public int frameworkIndex(final int level, final T framework) {
        final Map<T, Integer> indexMapping = getFrameworkToIndexMapping(level);
        if (!indexMapping.containsKey(framework)) {
            // The index is taken before the add, so with an empty list the first framework gets 0
            // and the next gets 1.
            indexMapping.put(framework, indexToFramework.size());
            indexToFramework.add(framework);
        }
        return indexMapping.get(framework);
    }
    
    public T getFrameworkForIndex(final int index){
        // Out-of-range indices fail with IllegalArgumentException rather than the list's own
        // exception.
        if(index < 0 || index >= indexToFramework.size()){
            throw new IllegalArgumentException("Invalid index " + index);
        } else {
            return indexToFramework.get(index);
        }
    }
    
    public List<T> getFrameworks(){
        // List.copyOf returns an unmodifiable snapshot and throws NullPointerException if any
        // framework is null.
        return List.copyOf(indexToFramework);
    }
}
