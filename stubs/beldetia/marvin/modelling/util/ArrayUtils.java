// Stand-in for the maker's array utility.
package beldetia.marvin.modelling.util;

import java.util.Arrays;

/**
 * Arrays as text.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static String sel(String[] a) {
        return Arrays.toString(a);
    }

    public static String sel(int[] a) {
        return Arrays.toString(a);
    }
}
