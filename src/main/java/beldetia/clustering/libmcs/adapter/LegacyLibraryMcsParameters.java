/*
 * Declares the options that LegacyLibraryMcsAdapter.cluster copies one for one onto a LibraryMcs
 * before searching. Each setter returns a LegacyLibraryMcsParameters so calls can be chained, and
 * an instance holding the LibraryMcs defaults comes from
 * LegacyLibraryMcsAdapter.defaultParameters().
 */
package beldetia.clustering.libmcs.adapter;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;
import com.beldetia.search.mcs.SearchMode;

@PublicApi
@Beta
public interface LegacyLibraryMcsParameters {
    /**
     * Sets the allowed (maximum) level count.
     */
    LegacyLibraryMcsParameters setAllowedLevelCount(int allowedLevelCount);

    int getAllowedLevelCount();

    LegacyLibraryMcsParameters setAtomCountUpperBound(int atomCountUpperBound);

    int getAtomCountUpperBound();

    /**
     * The mode is handed unchanged to LibraryMcs.setMCSMode.
     */
    LegacyLibraryMcsParameters setMCSMode(SearchMode mode);

    SearchMode getMCSMode();

    /**
     * Passed to LibraryMcs.setMinimumMCSSize by the adapter, with no check in between.
     */
    LegacyLibraryMcsParameters setMinimumMCSSize(int mcsSize);

    int getMinimumMCSSize();

    LegacyLibraryMcsParameters setKeepRings(boolean keepRings);

    boolean getKeepRings();

    LegacyLibraryMcsParameters setAtomTypeMatch(boolean b);

    boolean getAtomTypeMatch();

    LegacyLibraryMcsParameters setBondTypeMatch(boolean b);

    boolean getBondTypeMatch();

    LegacyLibraryMcsParameters setChargeMatch(boolean b);

    boolean getChargeMatch();

    LegacyLibraryMcsParameters setRadicalMatch(boolean b);

    boolean getRadicalMatch();

    LegacyLibraryMcsParameters setIsotopeMatch(boolean b);

    boolean getIsotopeMatch();

    /**
     * The clustering algorithm will strive for producing at least this many clusters.
     */
    LegacyLibraryMcsParameters setRequiredClusterCount(int requiredClusterCount);

    /**
     * Read by the adapter and passed to LibraryMcs.setRequiredClusterCount.
     */
    int getRequiredClusterCount();
}
