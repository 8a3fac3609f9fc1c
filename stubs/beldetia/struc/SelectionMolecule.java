// Stand-in for the maker's selection class: a set of atoms of a Molecule.
package beldetia.struc;

import java.util.List;

/**
 * Atoms selected from a molecule, such as one of its fragments.
 */
public class SelectionMolecule {

    private final List<MolAtom> atoms;

    SelectionMolecule(List<MolAtom> atoms) {
        this.atoms = atoms;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /**
     * @return the implicit hydrogens of the selected atoms
     */
    public int getImplicitHcount() {
        int h = 0;
        for (MolAtom a : atoms) {
            h += a.getImplicitHcount();
        }
        return h;
    }
}
