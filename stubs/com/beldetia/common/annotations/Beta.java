// Stand-in for the maker's annotation of the same name: a marker with no behaviour.
package com.beldetia.common.annotations;

/**
 * Marks a type or member whose API may still change.
 */
public @interface Beta {
}
