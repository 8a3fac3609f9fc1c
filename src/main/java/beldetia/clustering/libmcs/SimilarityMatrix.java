/*
 * Ranks pairs of fingerprints by Tanimoto distance. addMolecule puts each new row's pairs into a
 * bounded heap, top() lazily drops pairs that were tried or touch a deleted row, and the index
 * getters read the pair it leaves on top. initialize must run before clear or addMolecule, since
 * the heap is created there, and maxMemoryKB counts only if called before it. Tried pairs and
 * deleted rows are remembered across renew(), which rebuilds the heap from every row.
 */
package beldetia.clustering.libmcs;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.struc.StaticMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pairs of molecules by Tanimoto similarity, most similar first. Row i is the i-th molecule
 * added. The pairs are held in a heap whose size the memory bound limits; renew() refills it with
 * the best pairs not tried yet.
 */
class SimilarityMatrix {

    /**
     * Estimated bytes a pair takes in the heap.
     */
    private static final int PAIR_BYTES = 48;

    private final int capacity;
    private long maxPairs = Long.MAX_VALUE;
    private Heap heap;
    private final List<ChemicalFingerprint> rows = new ArrayList<>();
    private final BitSet deleted = new BitSet();
    private final Set<Long> tried = new HashSet<>();

    /**
     * @param n the largest number of rows
     */
    SimilarityMatrix(int n) {
        capacity = n;
    }

    /**
     * Bounds the memory of the pairs held at once.
     */
    void maxMemoryKB(int kb) {
        // Example: 64 KB gives 65536 / 48 = 1365 pairs.
        maxPairs = 1024L * kb / PAIR_BYTES;
    }

    void initialize() {
        // The heap never needs more slots than there are pairs. For example, 100 rows give 4950
        // pairs, so with 64 KB it holds 1365. max(1, ...) keeps the size positive for a single
        // row.
        heap = new Heap((int) Math.max(1, Math.min(maxPairs, (long) capacity * (capacity - 1) / 2)), Heap.MAX_HEAP);
    }

    /**
     * Starts a new level: no rows.
     */
    void clear() {
        heap.clear();
        rows.clear();
        deleted.clear();
        tried.clear();
    }

    /**
     * Adds a row and its pairs with the rows before it.
     */
    void addMolecule(StaticMolecule molecule, ChemicalFingerprint fingerprint) {
        rows.add(fingerprint);
        int j = rows.size() - 1;
        for (int i = 0; i < j; i++) {
            insert(i, j);
        }
    }

    private void insert(int i, int j) {
        // The key is 1 minus the similarity, so identical fingerprints get 0. The data encodes
        // rows i < j as i * capacity + j. With capacity 10, rows 3 and 7 give 37, which / and %
        // read back. Rows must stay below capacity for this to decode.
        heap.insert(1 - rows.get(i).getTanimoto(rows.get(j)), (long) i * capacity + j);
    }

    /**
     * Drops the pairs at the top that are tried or have a deleted row.
     */
    private long top() {
        while (heap.size() > 0) {
            long pair = (Long) heap.getMinData();
            if (!tried.contains(pair) && !deleted.get((int) (pair / capacity)) && !deleted.get((int) (pair % capacity))) {
                return pair;
            }
            heap.deleteMin();
        }
        return -1;
    }

    /**
     * @return whether no pair of live rows, not tried yet, is held
     */
    boolean empty() {
        return top() < 0;
    }

    /**
     * @return the first row of the most similar pair
     */
    int getSimIndex1() {
        return (int) (top() / capacity);
    }

    /**
     * @return the second row of the most similar pair
     */
    int getSimIndex2() {
        return (int) (top() % capacity);
    }

    /**
     * The most similar pair is tried: it is dropped, and both rows can still pair with others.
     */
    void deleteMostSimilarPair() {
        // The pair stays in tried, so renew() does not put it back.
        tried.add(top());
        heap.deleteMin();
    }

    /**
     * Both rows of the most similar pair leave.
     */
    void deleteMostSimilarMolecules() {
        // Pairs holding these rows stay in the heap until top() meets and drops them.
        long pair = top();
        deleteItem((int) (pair / capacity));
        deleteItem((int) (pair % capacity));
    }

    void deleteItem(int i) {
        deleted.set(i);
    }

    boolean isDeleted(int i) {
        return deleted.get(i);
    }

    /**
     * Refills the heap with the best pairs of live rows not tried yet.
     */
    void renew() {
        heap.clear();
        for (int j = 0; j < rows.size(); j++) {
            for (int i = 0; i < j; i++) {
                if (!deleted.get(i) && !deleted.get(j) && !tried.contains((long) i * capacity + j)) {
                    insert(i, j);
                }
            }
        }
    }
}
