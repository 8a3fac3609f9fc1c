// Stand-in for the maker's hydrogen handling.
package beldetia.calculations.hydrogenize;

import beldetia.struc.Molecule;

/**
 * Explicit and implicit hydrogens.
 */
public final class Hydrogenize {

    private Hydrogenize() {
    }

    /**
     * Removes the explicit hydrogen atoms; the implicit hydrogens of their neighbours follow the
     * valences.
     *
     * @param flags not used by this stand-in
     */
    public static void convertExplicitHToImplicit(Molecule m, int flags) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (m.getAtom(i).getAtno() == 1) {
                m.removeAtom(i);
            }
        }
    }
}
