package beldetia.clustering;

import java.util.Vector;

/**
 * A database of molecules represented by a descriptor. ChemicalSpace is a Vector of Compounds.
 * It is used in loading molecule(s) from input(s), clustering, comparing and setting weights.
 */
public final class ChemicalSpace extends Vector {
    private final float[] weights;
    private final int dimensions;
    private final int fpsize;

    /**
     * Constructs a ChemicalSpace.
     *
     * @param weights    The array of weights for measuring distances
     * @param fpsize     The size of the Tanimoto fingerprint
     * @param dimensions The number of dimensions
     */
    public ChemicalSpace(float[] weights, int fpsize, int dimensions) {
        // Starts with room for 10000 compounds and grows by 10000 at a time.
        super(10000, 10000);
        this.weights = weights;
        this.dimensions = dimensions;
        this.fpsize = fpsize;
    }

    /**
     * Returns the array of weights for measuring distances
     */
    public float[] getWeights() {
        return weights;
    }

    /**
     * Returns the size of the fingerprint
     */
    public int getFpsize() {
        return fpsize;
    }

    /**
     * Returns the number of dimensions
     */
    public int getDim() {
        return dimensions;
    }

    /*
     * Calculates the distance between two ACompoundInTheSpace's
     * in the chemical space by calling c1.distance(c2, weights[0])
     */
    public float distance(ACompoundInTheSpace c1, ACompoundInTheSpace c2) {
        // Only weights[0], the fingerprint weight, is used here. Common.setWeights and
        // checkWeights set it to 1, so this is the plain combined distance.
        return c1.distance(c2, weights[0]);
    }
}
