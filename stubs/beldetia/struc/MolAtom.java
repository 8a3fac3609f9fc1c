// Stand-in for the maker's atom class: an atom of the Molecule graph.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom: element, charge, isotope, radical, coordinates, and its bonds.
 */
public class MolAtom {

    int atno;
    int charge;
    int massno;
    int radical;
    int flags;
    double x;
    double y;
    double z;
    final List<MolBond> bonds = new ArrayList<>();

    MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadicalValue(AtomProperty.Radical radical) {
        this.radical = 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Query properties are not kept by this stand-in: nothing to clear.
     */
    public void clearQProps() {
    }

    /**
     * Extra labels are not kept by this stand-in: nothing to clear.
     */
    public void clearExtraLabel() {
    }

    /**
     * Clears the isotope and the radical.
     */
    public void clear() {
        massno = 0;
        radical = 0;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * @return the atom at the other end of the i-th bond
     */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /**
     * @return the bond to the other atom, or null
     */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the hydrogens that fill the lowest usual valence of the element above its bonds
     */
    public int getImplicitHcount() {
        int[] valences;
        switch (atno) {
            case 1: case 9: case 17: case 35: case 53:
                // a charged halogen takes the valences of its neighbour in the table, as N and O do
                int c = atno == 1 ? 0 : charge;
                valences = new int[] {1 + c, 3 + c, 5 + c, 7 + c};
                break;
            case 5:
                valences = new int[] {3 + (charge < 0 ? 1 : 0)};
                break;
            case 6: case 14:
                valences = new int[] {4 - Math.abs(charge)};
                break;
            case 7: case 15:
                valences = new int[] {3 + charge, 5 + charge};
                break;
            case 8: case 16: case 34:
                valences = new int[] {2 + charge, 4 + charge, 6 + charge};
                break;
            default:
                return 0;
        }
        int sum = radical;
        for (MolBond b : bonds) {
            sum += b.order;
        }
        for (int v : valences) {
            if (v >= sum) {
                return v - sum;
            }
        }
        return 0;
    }
}
