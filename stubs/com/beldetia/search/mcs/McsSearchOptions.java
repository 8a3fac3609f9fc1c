// Stand-in for the maker's MCS search options.
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The matching rules of the maximum common substructure and substructure searches.
 */
public class McsSearchOptions {

    boolean atomType = true;
    boolean bondType = true;
    private boolean charge;
    private boolean isotope;
    private boolean radical;
    private RingHandlingMode rings = RingHandlingMode.IGNORE;

    /**
     * @return whether the atoms match under these rules
     */
    public boolean matches(MolAtom a, MolAtom b) {
        return (!atomType || a.getAtno() == b.getAtno()) && (!charge || a.getCharge() == b.getCharge())
                && (!isotope || a.getMassno() == b.getMassno()) && (!radical || a.getRadical() == b.getRadical());
    }

    /**
     * @param query  a bond of the query, or of the first molecule
     * @param target a bond of the target, or of the second molecule
     * @return whether the bonds match under these rules
     */
    public boolean matches(MolBond query, boolean queryInRing, MolBond target, boolean targetInRing) {
        boolean ringsOk = rings == RingHandlingMode.IGNORE || queryInRing == targetInRing;
        return ringsOk && (!bondType || query.getType() == target.getType());
    }

    /**
     * Builds the options.
     */
    public static class Builder {

        private final McsSearchOptions o = new McsSearchOptions();

        public Builder atomTypeMatching(boolean b) {
            o.atomType = b;
            return this;
        }

        public Builder bondTypeMatching(boolean b) {
            o.bondType = b;
            return this;
        }

        public Builder chargeMatching(boolean b) {
            o.charge = b;
            return this;
        }

        public Builder isotopeMatching(boolean b) {
            o.isotope = b;
            return this;
        }

        public Builder radicalMatching(boolean b) {
            o.radical = b;
            return this;
        }

        /**
         * The result is one connected fragment of at least one atom, as this stand-in always finds.
         */
        public Builder minFragmentSize(int size) {
            return this;
        }

        /**
         * The result is one connected fragment, as this stand-in always finds.
         */
        public Builder connectedMode(boolean connected) {
            return this;
        }

        public Builder ringHandlingMode(RingHandlingMode mode) {
            o.rings = mode;
            return this;
        }

        public McsSearchOptions build() {
            return o;
        }
    }
}
