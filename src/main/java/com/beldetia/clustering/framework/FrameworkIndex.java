package com.beldetia.clustering.framework;

import com.beldetia.common.annotations.Beta;

/**
 * The same level and framework pair must map to the same index on every call.
 */
@Beta
/** General API for taxonomic levels
 */
public interface FrameworkIndex<F> {
    
    /** Used by taxonomic levels to identify a framework. The indices are expected to be in the
     * range {0,1,...N-1} where N is the number of distinct values.
     * @param level 
     */
    int frameworkIndex(final int level, final F framework);
}
