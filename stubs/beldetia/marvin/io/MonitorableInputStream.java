// Stand-in for the maker's input stream with a known length.
package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream whose length is known, so that reading it can be followed.
 */
public class MonitorableInputStream extends FilterInputStream {

    /**
     * @param length the length of the stream, -1 if not known
     */
    public MonitorableInputStream(InputStream in, int length) {
        super(in);
    }
}
