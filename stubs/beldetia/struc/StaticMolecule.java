// Stand-in for the maker's read-only molecule: a compact, serializable copy.
package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A compact read-only copy of a molecule: its atoms, bonds, coordinates and properties in arrays.
 */
public class StaticMolecule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** atno, charge, massno, radical and flags of each atom */
    private final int[] atoms;
    private final double[] coordinates;
    /** atom indexes, type, order and flags of each bond */
    private final int[] bonds;
    private final int dim;
    private final LinkedHashMap<String, Object> properties;

    public StaticMolecule(Molecule m) {
        int n = m.atoms.size();
        atoms = new int[5 * n];
        coordinates = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.atoms.get(i);
            System.arraycopy(new int[] {a.atno, a.charge, a.massno, a.radical, a.flags}, 0, atoms, 5 * i, 5);
            System.arraycopy(new double[] {a.x, a.y, a.z}, 0, coordinates, 3 * i, 3);
        }
        bonds = new int[5 * m.getBondCount()];
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            System.arraycopy(new int[] {m.atoms.indexOf(b.atom1), m.atoms.indexOf(b.atom2), b.type, b.order, b.flags},
                    0, bonds, 5 * i, 5);
        }
        dim = m.dim;
        properties = new LinkedHashMap<>(m.properties);
    }

    /**
     * @return a new, modifiable copy
     */
    public Molecule toMolecule() {
        Molecule m = new Molecule();
        for (int i = 0; i < atoms.length / 5; i++) {
            MolAtom a = new MolAtom(atoms[5 * i]);
            a.charge = atoms[5 * i + 1];
            a.massno = atoms[5 * i + 2];
            a.radical = atoms[5 * i + 3];
            a.flags = atoms[5 * i + 4];
            a.x = coordinates[3 * i];
            a.y = coordinates[3 * i + 1];
            a.z = coordinates[3 * i + 2];
            m.add(a);
        }
        for (int i = 0; i < bonds.length / 5; i++) {
            MolBond b = new MolBond(m.getAtom(bonds[5 * i]), m.getAtom(bonds[5 * i + 1]));
            b.type = bonds[5 * i + 2];
            b.order = bonds[5 * i + 3];
            b.flags = bonds[5 * i + 4];
            m.add(b);
        }
        m.dim = dim;
        m.properties.putAll(properties);
        return m;
    }
}
