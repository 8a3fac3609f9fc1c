// Stand-in for the maker's MCS utilities.
package com.beldetia.search.mcs.util;

import com.beldetia.search.mcs.McsSearchOptions;

/**
 * Utilities of the MCS search.
 */
public final class McsSearchUtil {

    private McsSearchUtil() {
    }

    /**
     * @return substructure search options with the same matching rules; here the same object,
     * as the substructure search of this stand-in takes MCS options
     */
    public static McsSearchOptions createCompatibleSssSearchOptions(McsSearchOptions options) {
        return options;
    }
}
