// Stand-in for the maker's ring handling modes.
package com.beldetia.search.mcs;

/**
 * How ring bonds are matched.
 */
public enum RingHandlingMode {
    /** Ring bonds match ring bonds only. */
    KEEP_RINGS,
    /** Ring membership does not matter. */
    IGNORE
}
