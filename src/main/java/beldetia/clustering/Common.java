package beldetia.clustering;

import com.beldetia.common.annotations.PublicApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds common fields and methods used in the Cluster and Compare tasks.
 */
@PublicApi
public abstract class Common {

    /**
     * When set, Compare.run also turns on statsNeeded and writes no per-query rows.
     */
    boolean onlyStat = false;

    boolean statsNeeded = false;

    int dimensions = 0;

    int fpSize = 0;

    float[] weights = null;

    boolean generateID = false;

    /**
     * Defaults to System.out. setOutput(File) redirects statistics to the same file as the
     * results.
     */
    PrintStream statStream = System.out;

    long startMemory = 0;

    long startTime = 0;

    ResultProcessor output = null;

    /**
     * The source of the spatial database to be clustered.
     */
    InputStream input = null;

    /**
     * The source of the spatial database to be clustered.
     */
    SpaceDBLoader db_input = null;

    /**
     * Sets a database connection to store the results in.
     * The output table has to exist and its format consists of the
     * object IDs, desired format of data about the distances of neighbours
     * and their IDs depending on analysis type.
     *
     * @param con       The database connection the results will inserted in.
     * @param insertSQL The SQL insert statement to be executed
     * @throws SQLException If an database error occurs
     */
    public void setOutput(Connection con, String insertSQL) throws SQLException {
        // Replaces any earlier output; the statistics stream is left unchanged.
        output = new ResultDBWriter(con, insertSQL);
    }

    /**
     * Sets a file as the output the results are written into.
     *
     * @param file The file the results are written into
     * @throws FileNotFoundException If the specified file can not be created
     */
    public void setOutput(File file) throws FileNotFoundException {
        // Results and statistics then share this one stream.
        PrintStream fStream = new PrintStream(new FileOutputStream(file));
        output = new ResultPrintStream(fStream);
        statStream = fStream;
    }

    /**
     * Sets a file as the output the results are written into.
     *
     * @param fileName The name of the file the results are written into
     * @throws FileNotFoundException If the specified file can not be created
     */
    public void setOutput(String fileName) throws FileNotFoundException {
        setOutput(new File(fileName));
    }

    /**
     * Sets a stream as the output the results are written into. Can be System.out.
     *
     * @param ps The stream the results are written into. Can be System.out.
     */
    public void setOutput(PrintStream ps) {
        // Unlike setOutput(File), this leaves the statistics stream unchanged.
        output = new ResultPrintStream(ps);
    }

    /**
     * Sets whether to generate a numeric ID for new molecules of the input string.
     *
     * @param b <code>true</code> if a numeric ID is to be generated for new molecules of the input string
     */
    public void setIdGeneration(boolean b) {
        generateID = b;
    }

    /**
     * Checks, whether a numeric ID is to be generated for new molecules of the input string.
     *
     * @return <code>true</code> if a numeric ID is to be generated for new molecules of the input string
     */
    public boolean getIdGeneration() {
        return generateID;
    }

    /**
     * Sets if only statistical information is to be calculated.
     *
     * @param b <code>true</code> if only statistical information is to be calculated
     */
    public void setOnlyStat(boolean b) {
        onlyStat = b;
    }

    /**
     * Checks, if only statistical information is to be calculated.
     *
     * @return <code>true</code> if only statistical information is to be calculated
     */
    public boolean isOnlyStat() {
        return onlyStat;
    }

    /**
     * Sets if statistical information is needed.
     *
     * @param b <code>true</code> if statistical information is needed
     */
    public void setStatNeeded(boolean b) {
        statsNeeded = b;
    }

    /**
     * Checks, if statistical information is needed.
     *
     * @return <code>true</code> if statistical information is needed
     */
    public boolean isStatNeeded() {
        return statsNeeded;
    }

    /**
     * Sets the number of dimensions.
     *
     * @param dim The number of dimensions
     */
    public void setDimensions(int dim) {
        dimensions = dim;
    }

    /**
     * Returns the number of dimensions.
     *
     * @return The number of dimensions
     */
    public int getDimensions() {
        return dimensions;
    }

    /**
     * Sets the size of the binary fingerprint.
     *
     * @param fpSize The length of the binary fingerprint
     */
    public void setFpSize(int fpSize) {
        this.fpSize = fpSize;
    }

    /**
     * Gets the size of the binary fingerprint.
     *
     * @return The length of the binary fingerprint
     */
    public int getFpSize() {
        return fpSize;
    }

    /**
     * Sets the weights of the distances of the belonging descriptors.
     * The fingerprint weight is fixed at 1.
     *
     * @param weights The array of weights for measuring distances
     */
    public void setWeights(float[] weights) {
        // The stored layout is [fingerprint weight, descriptor weights...], so {2, 3} is stored as
        // {1, 2, 3}.
        this.weights = new float[weights.length + 1];
        System.arraycopy(weights, 0, this.weights, 1, weights.length);
        this.weights[0] = 1.0F;
    }

    /**
     * Gets the weights of the distances of the belonging descriptors.
     *
     * @return The weights of the distances of the belonging descriptors, or null if none are set
     */
    public float[] getWeights() {
        if (weights == null) {
            return null;
        }
        // Length 1 means only the fingerprint slot exists, so there are no descriptor weights to
        // return.
        if (weights.length < 2) {
            return null;
        }
        float[] result = new float[weights.length - 1];
        // Returns a new array without slot 0; changing it does not alter the stored weights.
        System.arraycopy(weights, 1, result, 0, result.length);
        return result;
    }

    /**
     * Gets the time of starting the clustering.
     *
     * @return The time of clustering start
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Gets the elapsed time after starting the clustering.
     *
     * @return The elapsed time after starting the clustering
     */
    public long getElapsedTime() {
        // startTime is set in Compare.run; before that this returns time since the epoch.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Sets the stream the statistical information will be written in.
     * Can be the System.xx streams.
     *
     * @param pst The stream the statistical information is to be written in: System.out or System.err
     */
    public void setStatStream(PrintStream pst) {
        statStream = pst;
    }

    /**
     * Gets the stream information will be written in. Can be the System.xx streams or a file.
     * Default is the System.out stream.
     *
     * @return The stream, statistical information will be written in
     */
    public PrintStream getStatStream() {
        return statStream;
    }

    /**
     * Checks weights to ensure that the number of weights is correct.
     * If no weights are set, all weights default to 1.
     *
     * @throws ClusteringException If the number of weights is not correct
     */

    void checkWeights() throws ClusteringException {
        // One slot for the fingerprint plus one per dimension, so 3 dimensions need 4 weights.
        int wnum = 1 + dimensions;
        if (weights == null) {
            weights = new float[wnum];
            for (int i = 0; i < wnum; i++) {
                weights[i] = 1.0F;
            }
        }
        if (weights.length != wnum) {
            // The message counts descriptor weights only, leaving out the fingerprint slot.
            throw new ClusteringException("Incorrect number of weights.\nExpected: " + (wnum - 1) +
                    "  Specified:" + (weights.length - 1));
        }
    }


}
