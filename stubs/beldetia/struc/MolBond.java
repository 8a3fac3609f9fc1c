// Stand-in for the maker's bond class: a bond of the Molecule graph.
package beldetia.struc;

/**
 * A bond between two atoms: type 1 single, 2 double, 3 triple, 4 aromatic.
 */
public class MolBond {

    final MolAtom atom1;
    final MolAtom atom2;
    int type = 1;
    /**
     * The bond order of a Kekule structure, which the hydrogen counts follow; equals the type
     * except for aromatic bonds.
     */
    int order = 1;
    int flags;

    public MolBond(MolAtom a1, MolAtom a2) {
        atom1 = a1;
        atom2 = a2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * @return the atom at the other end of the bond
     */
    MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    /**
     * @param type 1 single, 2 double, 3 triple, 4 aromatic
     */
    public void setType(int type) {
        this.type = type;
        if (type < 4) {
            order = type;
        }
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }
}
