// Stand-in for the maker's MCS search modes.
package com.beldetia.search.mcs;

/**
 * How long the maximum common substructure search may look.
 */
public enum SearchMode {
    /** A short search; the result may be smaller than the largest. */
    FAST,
    /** A search until the largest is found or a large step limit is reached. */
    NORMAL
}
