// Stand-in for the maker's utility of the same name.
package beldetia.common.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Locates the folder the code was loaded from.
 */
public final class FindCodeBase {

    private FindCodeBase() {
    }

    /**
     * @return the class folder, or the folder of the jar, this class was loaded from
     */
    public static String getCodeBaseDir() {
        try {
            File f = new File(FindCodeBase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (f.isFile() ? f.getParentFile() : f).getPath();
        } catch (URISyntaxException e) {
            return ".";
        }
    }
}
