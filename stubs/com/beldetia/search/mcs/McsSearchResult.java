// Stand-in for the maker's MCS search result.
package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

/**
 * A common substructure found.
 */
public class McsSearchResult {

    private final Molecule molecule;

    McsSearchResult(Molecule molecule) {
        this.molecule = molecule;
    }

    public int getBondCount() {
        return molecule.getBondCount();
    }

    /**
     * @return the common substructure, with the atoms and bonds of the first molecule
     */
    public Molecule getAsMolecule() {
        return molecule.clone();
    }
}
