/*
 * Pairs a value with an int position. ofIterator wraps a plain iterator and numbers its elements
 * consecutively from zero, in the order the base iterator yields them.
 */
package com.beldetia.clustering.framework;

import beldetia.common.util.AbstractIterator;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.Iterator;

/**
 * Assigning order to an element will place it in a serie of elements.
 **/
@PublicApi
@Beta
public record OrderedElement<T>(int index, T value) {

    static <T> Iterator<OrderedElement<T>> ofIterator(final Iterator<T> base){
        return new AbstractIterator<OrderedElement<T>>() {

            // Each iterator returned by ofIterator has its own counter, so every call starts again
            // at zero.
            int index = 0;

            @Override
            protected OrderedElement<T> computeNext() {
                if(base.hasNext()){
                    // The post-increment gives the first element index 0, the second 1, and so on.
                    return new OrderedElement<>(index++, base.next());
                } else {
                    return endOfData();
                }
            }
        };
    }
}
