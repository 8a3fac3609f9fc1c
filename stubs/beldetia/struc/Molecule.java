// Stand-in for the maker's molecule class: a graph of MolAtom and MolBond with properties.
// Aromaticity and the conversions for reading and writing go through the Chemistry Development
// Kit.
package beldetia.struc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * A molecule: atoms, bonds, coordinates and properties.
 */
public class Molecule implements Cloneable {

    private static final IBond.Order[] ORDERS = {IBond.Order.SINGLE, IBond.Order.DOUBLE, IBond.Order.TRIPLE};

    final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolBond> bonds = new ArrayList<>();
    final Map<String, Object> properties = new LinkedHashMap<>();
    int dim;

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    void add(MolAtom a) {
        atoms.add(a);
    }

    /**
     * Adds a bond between two atoms of this molecule.
     */
    public void add(MolBond b) {
        bonds.add(b);
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.atom1.bonds.remove(b);
        b.atom2.bonds.remove(b);
    }

    /**
     * Removes the atom and its bonds.
     */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(a);
    }

    /**
     * Removes the i-th atom and its bonds.
     */
    public void removeAtom(int i) {
        removeAtom(atoms.get(i));
    }

    /**
     * @return the connected fragments, holding this molecule's own atoms
     */
    public SelectionMolecule[] findFrags() {
        List<SelectionMolecule> frags = new ArrayList<>();
        Map<MolAtom, Boolean> seen = new IdentityHashMap<>();
        for (MolAtom start : atoms) {
            if (seen.put(start, true) == null) {
                List<MolAtom> frag = new ArrayList<>();
                Deque<MolAtom> todo = new ArrayDeque<>(List.of(start));
                while (!todo.isEmpty()) {
                    MolAtom a = todo.pop();
                    frag.add(a);
                    for (int i = 0; i < a.getBondCount(); i++) {
                        if (seen.put(a.getLigand(i), true) == null) {
                            todo.push(a.getLigand(i));
                        }
                    }
                }
                frags.add(new SelectionMolecule(frag));
            }
        }
        return frags.toArray(new SelectionMolecule[0]);
    }

    /**
     * Marks the bonds of aromatic rings aromatic (type 4), by the Daylight model.
     */
    public void aromatize() {
        IAtomContainer c = toContainer();
        Aromaticity.clear(c);
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < bonds.size(); i++) {
            MolBond b = bonds.get(i);
            b.type = c.getBond(i).isAromatic() ? 4 : b.order;
        }
    }

    /**
     * Aromatizes by the basic method, which is the only one this stand-in has.
     */
    public void aromatize(int method) {
        aromatize();
    }

    /**
     * This stand-in keeps no hybridization states, as nothing reads them.
     */
    public void calcHybridization() {
    }

    /**
     * @return 0 without coordinates, else 2 or 3
     */
    public int getDim() {
        return dim;
    }

    /**
     * @return a deep copy, properties kept
     */
    @Override
    public Molecule clone() {
        return new StaticMolecule(this).toMolecule();
    }

    /**
     * @param value the value, null removes the property
     */
    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /**
     * @param value the value, null removes the property
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public void clearProperties() {
        properties.clear();
    }

    public MPropertyContainer properties() {
        return new MPropertyContainer(properties);
    }

    /**
     * @return a CDK copy: atoms with their implicit hydrogens and coordinates, bonds in their
     * Kekule orders, aromatic ones flagged; each CDK atom and bond holds its source under the key
     * MolAtom.class or MolBond.class
     */
    public IAtomContainer toContainer() {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        Map<MolAtom, IAtom> copies = new IdentityHashMap<>();
        for (MolAtom a : atoms) {
            IAtom ca = c.newAtom(a.atno);
            ca.setFormalCharge(a.charge);
            ca.setMassNumber(a.massno > 0 ? a.massno : null);
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (dim == 3) {
                ca.setPoint3d(new Point3d(a.x, a.y, a.z));
            } else if (dim == 2) {
                ca.setPoint2d(new Point2d(a.x, a.y));
            }
            ca.setProperty(MolAtom.class, a);
            copies.put(a, ca);
        }
        for (MolBond b : bonds) {
            IBond cb = c.newBond(copies.get(b.atom1), copies.get(b.atom2), ORDERS[b.order - 1]);
            if (b.type == 4) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            cb.setProperty(MolBond.class, b);
        }
        return c;
    }

    /**
     * @return the molecule of a CDK container, with its string-keyed properties
     */
    public static Molecule fromContainer(IAtomContainer c) {
        Molecule m = new Molecule();
        for (IAtom ca : c.atoms()) {
            MolAtom a = new MolAtom(ca.getAtomicNumber() == null ? 0 : ca.getAtomicNumber());
            a.charge = ca.getFormalCharge() == null ? 0 : ca.getFormalCharge();
            a.massno = ca.getMassNumber() == null ? 0 : ca.getMassNumber();
            a.radical = c.getConnectedSingleElectronsCount(ca);
            if (ca.getPoint3d() != null) {
                a.x = ca.getPoint3d().x;
                a.y = ca.getPoint3d().y;
                a.z = ca.getPoint3d().z;
            } else if (ca.getPoint2d() != null) {
                a.x = ca.getPoint2d().x;
                a.y = ca.getPoint2d().y;
            }
            if (a.x != 0 || a.y != 0 || a.z != 0) {
                m.dim = Math.max(m.dim, a.z != 0 ? 3 : 2);
            }
            m.add(a);
        }
        for (IBond cb : c.bonds()) {
            MolBond b = new MolBond(m.atoms.get(cb.getBegin().getIndex()), m.atoms.get(cb.getEnd().getIndex()));
            b.order = cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET ? 1 : Math.min(3, cb.getOrder().numeric());
            b.type = cb.isAromatic() ? 4 : b.order;
            m.add(b);
        }
        for (IAtom ca : c.atoms()) {
            // fewer hydrogens than the valence fills, as a SMILES bracket atom may have, make a radical
            MolAtom a = m.atoms.get(ca.getIndex());
            if (ca.getImplicitHydrogenCount() != null && ca.getImplicitHydrogenCount() < a.getImplicitHcount()) {
                a.radical += a.getImplicitHcount() - ca.getImplicitHydrogenCount();
            }
        }
        for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
            if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:") && e.getValue() != null) {
                m.properties.put((String) e.getKey(), e.getValue().toString());
            }
        }
        return m;
    }

    /**
     * Takes the 2D coordinates of a CDK copy of this molecule.
     */
    public void setCoordinates(IAtomContainer c) {
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).x = c.getAtom(i).getPoint2d().x;
            atoms.get(i).y = c.getAtom(i).getPoint2d().y;
            atoms.get(i).z = 0;
        }
        dim = 2;
    }
}
