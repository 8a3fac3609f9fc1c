// Stand-in for the maker's read-only molecule.
package beldetia.struc;

/**
 * A read-only copy of a molecule.
 */
public class StaticMolecule {

    private final Molecule molecule;

    public StaticMolecule(Molecule m) {
        molecule = m.clone();
    }

    /**
     * @return a new, modifiable copy
     */
    public Molecule toMolecule() {
        return molecule.clone();
    }
}
