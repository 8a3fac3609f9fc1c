// Stand-in for the maker's utility of the same name.
package beldetia.common.util;

import java.io.File;

/**
 * Locates the user's settings folder.
 */
public final class DotfileUtil {

    private DotfileUtil() {
    }

    /**
     * @return the settings folder in the home directory named by the user.home property
     */
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), ".beldetia");
    }
}
