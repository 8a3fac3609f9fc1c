// Stand-in for the maker's exception of the same name.
package beldetia.formats;

import java.io.IOException;

/**
 * The text is not a molecule of a known format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }
}
