// Stand-in for the maker's molecule input stream.
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of molecule files.
 */
public class MolInputStream extends FilterInputStream {

    public MolInputStream(InputStream in) {
        super(in);
    }
}
