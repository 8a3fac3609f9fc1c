package com.beldetia.clustering.framework;

import beldetia.license.LicenseHandler;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.clustering.util.StandardizerWrapper;

/**
 * Removes side chains from the molecule graph by repeatedly removing atoms with a single bond.
 * Isolated atoms are turned into uncharged, non-radical carbon atoms.
 */
public final class RemoveSidechainsMolwalk implements StandardizerWrapper {
    
    /**
     * Invokes build-in {@link Molecule#removeAtom(int)} method to remove the side chains.
     */
    public RemoveSidechainsMolwalk(){
        LicenseHandler.getInstance().checkLicense("JKlustor");
    }
    
    @Override
    public void standardize(final Molecule bmf) {
        boolean found = true;
        while (found) {
            found = false;
            // The scan restarts after each removal, because removing an atom shifts the indices of
            // later atoms.
            for (int i = 0; !found && i < bmf.getAtomCount(); ++i) {
                final MolAtom ma = bmf.getAtom(i);
                final int ligands = ma.getBondCount();
                // Isolated atoms are normalised but not removed. They never set found, so the loop
                // still terminates.
                if (ligands == 0) {
                    ma.setAtno(6);
                    ma.setCharge(0);
                    ma.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
                } else if(ligands == 1) {
                    bmf.removeAtom(i);
                    found = true;
                }
            }
        }
        if (bmf.getAtomCount() == 1) {
            bmf.getAtom(0).setAtno(6);
        }
    }

    @Override
    public String toString() {
        return "Remove side chains with Molecule API traversal.";
    }
}
