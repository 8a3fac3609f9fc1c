// Stand-in for the maker's chemical fingerprint: a hashed path fingerprint. The paths are taken
// over the molecule's own elements and bond types, so that the paths of a substructure are among
// those of the whole and isSubSetOf is an exact substructure screen.
package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

/**
 * A hashed path fingerprint: each path of up to the given number of bonds sets the given number of
 * bits.
 */
public class ChemicalFingerprint {

    private final CFParameters params;
    private BitSet bits = new BitSet();

    public ChemicalFingerprint(CFParameters params) {
        this.params = params;
    }

    /**
     * Sets the bits of the molecule's paths.
     */
    public void generate(Molecule m) throws MDGeneratorException {
        if (params.length <= 0 || params.bitCount <= 0) {
            throw new MDGeneratorException("Fingerprint length and bits per path must be positive");
        }
        bits = new BitSet(params.length);
        for (int i = 0; i < m.getAtomCount(); i++) {
            walk(m.getAtom(i), new int[] {m.getAtom(i).getAtno()}, new MolAtom[] {m.getAtom(i)});
        }
    }

    private void walk(MolAtom a, int[] path, MolAtom[] visited) {
        int[] reverse = new int[path.length];
        for (int i = 0; i < path.length; i++) {
            reverse[i] = path[path.length - 1 - i];
        }
        Random r = new Random(Math.min(Arrays.hashCode(path), Arrays.hashCode(reverse)));
        for (int k = 0; k < params.bitCount; k++) {
            bits.set(r.nextInt(params.length));
        }
        if (visited.length > params.bondCount) {
            return;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom next = a.getLigand(i);
            if (!Arrays.asList(visited).contains(next)) {
                MolBond b = a.getBond(i);
                int[] p = Arrays.copyOf(path, path.length + 2);
                p[path.length] = -b.getType();
                p[path.length + 1] = next.getAtno();
                MolAtom[] v = Arrays.copyOf(visited, visited.length + 1);
                v[visited.length] = next;
                walk(next, p, v);
            }
        }
    }

    /**
     * @return 1 - the Tanimoto similarity; 0 for two empty fingerprints
     */
    public float getTanimoto(ChemicalFingerprint other) {
        BitSet and = (BitSet) bits.clone();
        and.and(other.bits);
        BitSet or = (BitSet) bits.clone();
        or.or(other.bits);
        return or.isEmpty() ? 0 : 1 - (float) and.cardinality() / or.cardinality();
    }

    /**
     * @return whether every bit set here is set in the other
     */
    public boolean isSubSetOf(ChemicalFingerprint other) {
        BitSet rest = (BitSet) bits.clone();
        rest.andNot(other.bits);
        return rest.isEmpty();
    }

    public byte[] toData() {
        long[] words = bits.toLongArray();
        ByteBuffer b = ByteBuffer.allocate(8 * words.length);
        b.asLongBuffer().put(words);
        return b.array();
    }

    public void fromData(byte[] data) {
        long[] words = new long[data.length / 8];
        ByteBuffer.wrap(data).asLongBuffer().get(words);
        bits = BitSet.valueOf(words);
    }

    /**
     * @return the bits as a text of 0 and 1
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(params.length);
        for (int i = 0; i < params.length; i++) {
            sb.append(bits.get(i) ? '1' : '0');
        }
        return sb.toString();
    }
}
