// Stand-in for the maker's chemical fingerprint parameters.
package beldetia.descriptors;

/**
 * Parameters of a hashed path fingerprint.
 */
public class CFParameters {

    int length = 1024;
    int bondCount = 7;
    int bitCount = 2;

    /**
     * @param length the fingerprint length in bits
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @param bondCount the longest path, in bonds
     */
    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    /**
     * @param bitCount the bits set for each path
     */
    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }
}
