package beldetia.clustering;

import beldetia.clustering.chemistry.Compound;
import beldetia.clustering.chemistry.Fingerprint;

import java.util.Arrays;
import java.util.Vector;

/**
 * Represents a molecule in the chemical space.
 * A compound in the space can be a single molecule, or a cluster of molecules.
 * This kind of compound is indicated by a negative unique identifier (see getId() method from the Compound).
 *
 * @see Compound
 */
final class ACompoundInTheSpace extends Compound {

    /**
     * Scratch value written by Compare.setRes for the current query. DistanceComparator sorts by
     * it, so it is only meaningful until the next query overwrites it.
     */
    public float distance = 0.0F;

    private int index = -1;
    /**
     * The list of the nearest neighbours, ordered by distance
     */
    private final Vector neighbours = new Vector();


    /**
     * For clustered objects: the number of elements in the cluster
     */
    private int elemCount = 0;


    /**
     * The cluster, if this ACompoundInTheSpace comes from the elements of a cluster- otherwise null
     */
    Cluster cluster = null;


    /**
     * The binary fingerprint.
     */
    private Fingerprint fp = null;


    /**
     * float array representation of the binary fingerprint
     * or the average of fingerprints for this cluster
     * (for Ward's distance)
     */
    private float[] fpf = null;


    /**
     * The coordinates of this compound.
     */
    private float[] coordinates = null;


    /**
     * Constructs an ACompoundInTheSpace.
     *
     * @param index       The index of ACompoundInTheSpace
     * @param id          The identifier of ACompoundInTheSpace
     * @param fpbits      The Tanimoto fingerprint for a molecule
     * @param fplen       The length of Tanimoto fingerprint (0 means no fingerprint)
     * @param coords      The appropriate coordinates in the space
     */
    ACompoundInTheSpace(int index, int id, int[] fpbits, int fplen, float[] coords) {
        // Single compounds keep the given id; joined compounds get a negative one from the other
        // constructor.
        super(id);
        this.index = index;
        // A zero fplen leaves fp null and fpbits unread. That turns off the fingerprint terms in
        // distance() and wardDistance().
        fp = fplen == 0 ? null : new Fingerprint(fpbits, fplen);
        coordinates = coords;
        // A single compound counts as one element. wardDistance and coordWeights test elemCount ==
        // 1 to choose fp over fpf.
        elemCount = 1;
    }

    /**
     * Constucts an ACompoundInTheSpace by joining two compounds.
     * The fpf array is built bit-by-bit
     * (fpf[i]==x means, that ith bit is set in x ratio of the summarized bitvectors)
     * It is also used for ward's distance.
     *
     * @param index  The index of ACompoundInTheSpace
     * @param first  The first element of the join operation
     * @param second The second element of the join operation
     */
    ACompoundInTheSpace(int index, ACompoundInTheSpace first, ACompoundInTheSpace second) {
        // -index - 1 maps index 0 to -1 and index 5 to -6. A joined compound's id is therefore
        // always negative, even for index 0, and distinct per index.
        super(-index - 1);
        this.index = index;
        // Member counts add up, e.g. 3 + 1 = 4. They weight the averages and the Ward factor.
        elemCount = first.elemCount + second.elemCount;
        // fpf and coordinates become member-weighted averages of the two parts. fp stays null for
        // a joined compound.
        coordWeights(first, second);
    }

    /**
     * Sets this compound's index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets this compound's index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns with the Tanimoto similarity between two ACompoundInTheSpace.
     *
     * @param c The other compound
     */
    public float similarity(ACompoundInTheSpace c) {
        return Fingerprint.tanimoto(fp, c.fp);
    }

    /**
     * Ward's distance
     *
     * @param c This is the second element of the distance calculation
     * @return Ward's distance between two new ACompoundsInTheSpaces.
     */
    public float wardDistance(ACompoundInTheSpace c, float fingerprintWeight) {
        // Squared fingerprint distance summed per bit. For two single compounds the Hamming
        // distance equals the sum of squared 0/1 differences, so all four branches measure the
        // same quantity.
        float d2 = 0;

        int otherNo = c.elemCount;

        if (elemCount == 1 && otherNo == 1) {

            if (fp != null) {
                d2 += Fingerprint.hamming(fp, c.fp);
            }
        } else if (elemCount == 1 && otherNo > 1) {

            if (fp != null) {
                // The single side contributes 0 or 1 per bit and the joined side its bit
                // frequency. For example, a set bit against frequency 0.25 adds 0.5625.
                for (int i = 0; i < fp.length(); i++) {
                    float f = (fp.get(i)) ? 1 : 0;
                    float diff = f - c.fpf[i];
                    d2 += diff * diff;
                }
            }
        } else if (elemCount > 1 && otherNo == 1) {

            // Here this is the joined side, so its fpf is compared with c's bits.
            if (fpf != null) {
                for (int i = 0; i < c.fp.length(); i++) {
                    float f = (c.fp.get(i)) ? 1 : 0;
                    float diff = f - fpf[i];
                    d2 += diff * diff;
                }
            }

        } else {

            if (fpf != null) {
                for (int i = 0; i < fpf.length; i++) {
                    float diff = fpf[i] - c.fpf[i];
                    d2 += diff * diff;
                }
            }
        }

        // fingerprintWeight scales only the fingerprint part; the coordinate part is added unscaled.
        d2 *= fingerprintWeight;
        if (coordinates != null) {
            d2 += euclideanDistanceSquare(c);
        }
        // The factor n1*n2/(n1+n2) makes merging larger groups costlier. Two singles give 0.5
        // times the root distance; 3 members and 1 give 0.75.
        return (float) (Math.sqrt(d2) * elemCount * otherNo / (elemCount + otherNo));
    }

    /**
     * Returns with the squared Euclidean distance between two ACompoundInTheSpace.
     *
     * @param a The other compound
     * @return the squared distance
     */
    public float euclideanDistanceSquare(ACompoundInTheSpace a) {
        // Only this compound's coordinates are checked. a's array must be at least as long.
        if (coordinates == null) {
            return 0;
        } // can't calculate euclid. distance without coordinates
        float sum = 0.0f;
        for (int i = 0; i < coordinates.length; i++) {
            float diff = coordinates[i] - a.coordinates[i];
            sum += diff * diff;
        }
        return sum;
    }

    /**
     * Returns with the Euclidean distance between two ACompoundInTheSpace.
     *
     * @param a The other compound
     * @return the distance
     */
    public float euclideanDistance(ACompoundInTheSpace a) {
        return (float) Math.sqrt(euclideanDistanceSquare(a));
    }

    /**
     * Calculates the distance between two compounds.
     * Without coordinates this is the Tanimoto distance, otherwise the square root of the
     * weighted Tanimoto distance plus the squared Euclidean distance of the coordinates.
     *
     * @param a        Another compound
     * @param fpweight The weight of the fingerprint
     */
    public float distance(ACompoundInTheSpace a, float fpweight) {
        float dtanim = 0;
        if (fp != null) {
            // Tanimoto distance: a similarity of 0.8 gives 0.2. This is only computed when this
            // compound has a fingerprint.
            dtanim = 1 - similarity(a);
        }
        if (coordinates == null) {
            // Without coordinates the Tanimoto distance is returned unweighted and not
            // square-rooted.
            return dtanim;
        } // can't calculate euclid. distance without coordinates
        dtanim *= fpweight;
        float eucl = euclideanDistanceSquare(a);
        // Example: Tanimoto distance 0.2, weight 1 and squared Euclidean distance 0.05 give
        // sqrt(0.25) = 0.5.
        return (float) Math.sqrt(dtanim + eucl);
    }

    /**
     * Calculates the fingerprint averages and coordinates of this compound from two appropriate compounds
     */
    public void coordWeights(ACompoundInTheSpace a, ACompoundInTheSpace b) {

        int newcount = a.elemCount + b.elemCount;
        // Coordinates are averaged only if a has them; b must then have at least as many.
        float[] avg = (a.coordinates == null) ? null : new float[a.coordinates.length];

        // The array length comes from a: its bit count if a is single, otherwise the length of its
        // fpf.
        if (a.fp != null) {
            fpf = new float[a.fp.length()];
        } else if (a.fpf != null) {
            fpf = new float[a.fpf.length];
        }

        if (fpf != null) {

            // Each branch computes (set count in a + set count in b) / newcount, where a joined
            // side's count is elemCount * fpf[i]. Example: 3 members at 0.333 plus one set bit
            // give (1 + 1) / 4 = 0.5.
            if (a.elemCount == 1 && b.elemCount == 1) {

                for (int i = 0; i < fpf.length; i++) {
                    int sum = (a.fp.get(i) ? 1 : 0) + (b.fp.get(i) ? 1 : 0);
                    fpf[i] = (float) sum / newcount;
                }

            } else if (a.elemCount == 1 && b.elemCount > 1) {

                for (int i = 0; i < fpf.length; i++) {
                    float sum = (a.fp.get(i) ? 1 : 0) + b.elemCount * b.fpf[i];
                    fpf[i] = sum / newcount;
                }
            } else if (a.elemCount > 1 && b.elemCount == 1) {

                for (int i = 0; i < fpf.length; i++) {
                    float sum = (b.fp.get(i) ? 1 : 0) + a.elemCount * a.fpf[i];
                    fpf[i] = sum / newcount;
                }
            } else {

                for (int i = 0; i < fpf.length; i++) {
                    // Equal frequencies are copied directly, so the weighted sum cannot add float
                    // rounding to them.
                    if (a.fpf[i] == b.fpf[i]) {
                        fpf[i] = a.fpf[i];
                    } else {
                        float sum = a.elemCount * a.fpf[i] + b.elemCount * b.fpf[i];
                        fpf[i] = sum / newcount;
                    }
                }
            }
        }

        // weighted average of the coordinates, if present
        if (avg != null) {
            for (int i = 0; i < avg.length; i++) {
                if (a.coordinates[i] == b.coordinates[i]) {
                    avg[i] = a.coordinates[i];
                } else {
                    avg[i] = (a.coordinates[i] * a.elemCount + b.coordinates[i] * b.elemCount) / newcount;
                }
            }
        }
        // Replaces any earlier coordinates, with null if a had none.
        coordinates = avg;
    }

    /*
     * Returns the Cluster to which this new ACompoundInTheSpace belongs.
     */
    Cluster getCluster() {
        return cluster;
    }

    /*
     * Returns true if there is a non-empty list of neighbours associated with this ACompoundInTheSpace.
     */
    private boolean hasNeighbours() {
        return neighbours != null && !neighbours.isEmpty();
    }

    /*
     * Returns the list of neighbours of this new ACompoundInTheSpace.
     */
    Vector neighbours() {
        return neighbours;
    }

    /*
     * Returns true if the given ACompoundInTheSpace is a neighbour of this.
     *
     * @param c the compound to look for
     */
    public boolean isANeighbour(ACompoundInTheSpace c) {
        return neighbours.contains(c);
    }

    /*
     * Clears the list of neighbours of this new ACompoundInTheSpace.
     */
    void clearNeighbours() {
        if (neighbours != null) {
            neighbours.clear();
        }
    }

    /**
     * Calculates numOfNeighbours neighbours from this new ACompoundInTheSpace.
     *
     * @param space           the whole chemical space containing this new ACompoundInTheSpace
     * @param numOfNeighbours the number of neighbours to find
     * @param fingerprintWeight       the weight of the fingerprint in Ward's distance
     */
    void calcNeighbours(ChemicalSpace space, int numOfNeighbours, float fingerprintWeight) {
        // The list is rebuilt from scratch. distances[j] always holds the Ward distance of
        // neighbours[j], in ascending order, with at most numOfNeighbours entries. numOfNeighbours
        // must be at least 1.
        clearNeighbours();
        // Until the list is full this stays MAX_VALUE, so every candidate is tried.
        float maxDistNeigh = Float.MAX_VALUE;
        float[] distances = new float[numOfNeighbours];
        Arrays.fill(distances, Float.MAX_VALUE);
        for (int i = 0; i < space.size(); i++) {
            ACompoundInTheSpace e = (ACompoundInTheSpace) space.elementAt(i);
            // Skips only this very object; a distinct compound with equal data still counts.
            if (e != this) {
                float d = wardDistance(e, fingerprintWeight);
                if (d < maxDistNeigh) {
                    int j = 0;
                    boolean added = false;
                    do {
                        // Inserts before the first strictly larger distance, so on ties the
                        // compound seen earlier stays first.
                        if (distances[j] > d) {
                            if (j < neighbours.size()) {
                                neighbours.insertElementAt(e, j);
                            } else {
                                neighbours.add(e);
                            }
                            added = true;
                            if (neighbours.size() > numOfNeighbours) {
                                neighbours.removeElementAt(numOfNeighbours);
                            }
                            // Shifts the distances right in step with the list; the last value
                            // falls off.
                            System.arraycopy(distances, j,
                                    distances, j + 1, numOfNeighbours - 1 - j);
                            distances[j] = d;
                        }
                        j++;
                    } while (j < numOfNeighbours && !added);
                    maxDistNeigh = distances[numOfNeighbours - 1];
                }
            }
        }
    }

    /*
     * Returns the first nearest neighbour of this new ACompoundInTheSpace. Calculates the list of neighbours of this
     * new ACompoundInTheSpace if it doesn't already have one.
     *
     * @param space a ChemicalSpace
     * @param numOfNeighbours the number of neighbours to find
     * @param fingerprintWeight the weight of the fingerprint in Ward's distance
     */
    ACompoundInTheSpace getFirstNeighbour(ChemicalSpace space, int numOfNeighbours, float fingerprintWeight) {
        if (!hasNeighbours()) {
            calcNeighbours(space, numOfNeighbours, fingerprintWeight);
        }
        if (neighbours.isEmpty()) {
            calcNeighbours(space, numOfNeighbours, fingerprintWeight);
        }
        // firstElement throws NoSuchElementException when the space holds no other compound.
        return (ACompoundInTheSpace) neighbours.firstElement();
    }

    /*
     * Sets the Cluster indicator of this new ACompoundInTheSpace.
     *
     * @param cl the Cluster indicator of this new ACompoundInTheSpace
     */
    void setCluster(Cluster cl) {
        cluster = cl;
    }

    public float[] coordinates() {
        return coordinates;
    }

    public Fingerprint fingerprint() {
        return fp;
    }

    public void clearData() {
        // After this, fingerprint and coordinate terms are skipped in distance calculations. fpf
        // and elemCount remain, so joined compounds keep their averages.
        fp = null;
        coordinates = null;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
