/*
 * Checks the 16-bit popcount table against Integer.bitCount, and checks Tanimoto, Hamming,
 * brightness and in-place AND on hand-built fingerprints, including fingerprints whose set bits
 * lie in different words.
 */
package beldetia.clustering.chemistry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FingerprintTest {

    @Test
    void bitCountTable() {
        // Every one of the 65536 entries is compared, so the table must cover each 16-bit value.
        for (int i = 0; i < 65536; i++) {
            assertEquals(Integer.bitCount(i), Fingerprint.BITCOUNT_16_BIT[i], "bits of " + i);
        }
    }

    @Test
    void tanimotoHammingAndBrightness() {
        // bits 0-3 and 32 against bits 2-5 over 64 bits: 2 common, 7 in the union, 5 differing
        Fingerprint a = new Fingerprint(new int[] {0xF, 1}, 64);
        Fingerprint b = new Fingerprint(new int[] {0x3C, 0}, 64);
        assertEquals(2f / 7f, Fingerprint.tanimoto(a, b));
        assertEquals(5, Fingerprint.hamming(a, b));
        assertEquals(5, a.brightness());
        // Two all-zero fingerprints have an empty union, and the expected result is 1 rather than
        // 0/0.
        assertEquals(1f, Fingerprint.tanimoto(new Fingerprint(new int[] {0, 0}, 64), new Fingerprint(new int[] {0, 0}, 64)));
        // and() changes a in place and keeps only bits 2 and 3, so brightness drops from 5 to 2.
        a.and(b);
        assertEquals(2, a.brightness());
    }

    @Test
    void setBitsBeyondTheOtherFingerprintsWords() {
        Fingerprint c = new Fingerprint(128);
        Fingerprint d = new Fingerprint(128);
        Fingerprint empty = new Fingerprint(128);
        Fingerprint three = new Fingerprint(128);
        c.set(0);
        d.set(0);
        d.set(64);
        three.set(3);
        // Bit 64 lies in d's second word, so the union is 2 and the common count is 1, giving 0.5
        // in either argument order.
        assertEquals(0.5f, Fingerprint.tanimoto(c, d));
        assertEquals(0.5f, Fingerprint.tanimoto(d, c));
        assertEquals(1, Fingerprint.hamming(c, d));
        // An empty fingerprint against one with a bit set gives 0, unlike the two empty ones
        // above.
        assertEquals(0f, Fingerprint.tanimoto(empty, three));
        assertEquals(1, Fingerprint.hamming(empty, three));
    }
}
