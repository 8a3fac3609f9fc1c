package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Defines an <em>N</em> x <em>N</em> matrix of dissimilarity values
 * for any <em>N</em> structure identified through a <em>0..N-1</em> integer index.
 * Each pair of indecies in the range <em>[0, N-1]</em> must have a
 * dissimilarity value defined.
 * The dissimilarity between two structures must be explicitly specified.
 */
@Beta
@PublicApi
public interface DissimilarityInput {
    /**
     * @return {@code N} the range of valid structure indecies {@code [0,N-1]}
     */
    int size();

    /**
     * Retrieves the dissimilarity between the specified structures.
     * The result must not depend on the order of the arguments.
     * @param index1 first structure index.
     * @param index2 second structure index.
     * @return Dissimilarity between the specified structures, {@code Double.NaN} is not acceptable.
     * @throws IndexOutOfBoundsException if either of the arguments are out of the range
     * {@code [0,N-1]}.
     */
    double dissimilarity(int index1, int index2);

}
