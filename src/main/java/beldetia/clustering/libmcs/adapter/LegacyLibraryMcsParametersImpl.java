/*
 * Holds the eleven LibraryMcs options as plain mutable fields, each starting at the matching
 * LibraryMcs constant, so a fresh instance from defaultParameters() reproduces those defaults.
 * Every setter stores its argument without any range or null check and returns this, letting calls
 * chain; every getter returns the stored field. The adapter reads the fields through the interface
 * when it configures LibraryMcs, and toString lists all of them on one line.
 */
package beldetia.clustering.libmcs.adapter;

import beldetia.clustering.libmcs.LibraryMcs;

import com.beldetia.search.mcs.SearchMode;

import java.io.Serializable;

/**
 * Package-private, so callers outside the package reach it through the interface, for example via
 * LegacyLibraryMcsAdapter.defaultParameters().
 */
final class LegacyLibraryMcsParametersImpl implements LegacyLibraryMcsParameters, Serializable {

    private int atomCountUpperBound = LibraryMcs.ATOM_COUNT_UPPER_BOUND;
    private int requiredClusterCount = LibraryMcs.DEFAULT_REQUIRED_CLUSTER_COUNT;
    private int allowedLevelCount = LibraryMcs.DEFAULT_ALLOWED_LEVEL_COUNT;
    /**
     * May end up null, since setMCSMode accepts any value, and the adapter forwards it to
     * LibraryMcs as it is.
     */
    private SearchMode MCSmode = LibraryMcs.DEFAULT_MCS_MODE;
    private int minMCSSize = LibraryMcs.DEFAULT_MIN_MCS_SIZE;
    private boolean keepRings = LibraryMcs.DEFAULT_KEEP_RINGS_MODE;
    private boolean atomTypeMatch = LibraryMcs.DEFAULT_ATOM_TYPE_MATCH;
    private boolean bondTypeMatch = LibraryMcs.DEFAULT_BOND_TYPE_MATCH;
    private boolean chargeMatch = LibraryMcs.DEFAULT_CHARGE_MATCH;
    private boolean radicalMatch = LibraryMcs.DEFAULT_RADICAL_MATCH;
    private boolean isotopeMatch = LibraryMcs.DEFAULT_ISOTOPE_MATCH;

    @Override
    public LegacyLibraryMcsParameters setAllowedLevelCount(int allowedLevelCount) {
        // No range check: a zero or negative count is stored and later passed straight to
        // LibraryMcs.
        this.allowedLevelCount = allowedLevelCount;
        // Returning this lets a caller write
        // defaultParameters().setKeepRings(true).setMinimumMCSSize(5) as one expression.
        return this;
    }

    @Override
    public int getAllowedLevelCount() {
        return allowedLevelCount;
    }

    @Override
    public LegacyLibraryMcsParameters setAtomCountUpperBound(int atomCountUpperBound) {
        this.atomCountUpperBound = atomCountUpperBound;
        return this;
    }

    @Override
    public int getAtomCountUpperBound() {
        return atomCountUpperBound;
    }

    @Override
    public LegacyLibraryMcsParameters setMCSMode(SearchMode mode) {
        this.MCSmode = mode;
        return this;
    }

    @Override
    public SearchMode getMCSMode() {
        return MCSmode;
    }

    @Override
    public LegacyLibraryMcsParameters setMinimumMCSSize(int mcsSize) {
        // Stored as given, with no lower bound enforced here.
        this.minMCSSize = mcsSize;
        return this;
    }

    @Override
    public int getMinimumMCSSize() {
        return minMCSSize;
    }

    @Override
    public LegacyLibraryMcsParameters setKeepRings(boolean keepRings) {
        this.keepRings = keepRings;
        return this;
    }

    @Override
    public boolean getKeepRings() {
        return keepRings;
    }

    @Override
    public LegacyLibraryMcsParameters setAtomTypeMatch(boolean b) {
        // The five match flags are independent booleans, and each is forwarded to the LibraryMcs
        // setter of the same name.
        atomTypeMatch = b;
        return this;
    }

    @Override
    public boolean getAtomTypeMatch() {
        return atomTypeMatch;
    }

    @Override
    public LegacyLibraryMcsParameters setBondTypeMatch(boolean b) {
        bondTypeMatch = b;
        return this;
    }

    @Override
    public boolean getBondTypeMatch() {
        return bondTypeMatch;
    }

    @Override
    public LegacyLibraryMcsParameters setChargeMatch(boolean b) {
        chargeMatch = b;
        return this;
    }

    @Override
    public boolean getChargeMatch() {
        return chargeMatch;
    }

    @Override
    public LegacyLibraryMcsParameters setRadicalMatch(boolean b) {
        radicalMatch = b;
        return this;
    }

    @Override
    public boolean getRadicalMatch() {
        return radicalMatch;
    }

    @Override
    public LegacyLibraryMcsParameters setIsotopeMatch(boolean b) {
        isotopeMatch = b;
        return this;
    }

    @Override
    public boolean getIsotopeMatch() {
        return isotopeMatch;
    }

    @Override
    public LegacyLibraryMcsParameters setRequiredClusterCount(int requiredClusterCount) {
        // The setters touch separate fields, so the order in which a caller invokes them does not
        // change the result.
        this.requiredClusterCount = requiredClusterCount;
        return this;
    }

    @Override
    public int getRequiredClusterCount() {
        return requiredClusterCount;
    }

    @Override
    public String toString() {
        // Example: after setAllowedLevelCount(3) the string begins "Allowed level count: 3,
        // Required cluster count: ". The fields appear in a fixed order that differs from their
        // declaration order.
        return "Allowed level count: " + allowedLevelCount +
                ", Required cluster count: " + requiredClusterCount +
                ", Atom count upper bound: " + atomCountUpperBound +
                ", MCS mode: " + MCSmode +
                ", Minimum MCS size: " + minMCSSize +
                ", Keep rings: " + keepRings +
                ", Match atom type: " + atomTypeMatch +
                ", Match bond type: " + bondTypeMatch +
                ", Match charge: " + chargeMatch +
                ", Match radical: " + radicalMatch +
                ", Match isotope: " + isotopeMatch;
    }
}
