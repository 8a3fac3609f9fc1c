// Stand-in for the maker's property formatting.
package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Molecule properties as text.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /**
     * @return the property as text, or null if it is not set
     */
    public static String getPropertyString(Molecule m, String key) {
        Object o = m.getPropertyObject(key);
        return o == null ? null : o.toString();
    }
}
