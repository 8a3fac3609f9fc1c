package beldetia.clustering;

import com.beldetia.common.annotations.PublicApi;

/**
 * General exception thrown by the classes in the clustering package.
 */

@PublicApi
public class ClusteringException extends Exception {
    /**
     * Constructs a <code>ClusteringException</code> with no detail message.
     */
    public ClusteringException() {
        super();
    }

    /**
     * Constructs a <code>ClusteringException</code> with the specified detail message.
     *
     * @param s the detail message.
     */
    public ClusteringException(String s) {
        // The message is shown as given, e.g. the weight-count text from Common.checkWeights.
        super(s);
    }
}
