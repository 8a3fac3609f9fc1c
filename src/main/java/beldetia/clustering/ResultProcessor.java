package beldetia.clustering;

import java.sql.SQLException;

/**
 * Receives the result rows of a clustering or comparison.
 */
interface ResultProcessor {

    /**
     * Writes the names of the columns of the process rows.
     *
     * @param printCentroid whether the rows have a centroid column
     */
    void printHeader(boolean printCentroid);

    /**
     * Writes a header line.
     */
    void writeHeader(String line);

    /**
     * Writes a member of a cluster with its centroid flag.
     */
    void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException;

    /**
     * Writes a member of a cluster.
     */
    void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException;

    /**
     * Appends a value to the current row.
     */
    void setInt(int value) throws SQLException;

    /**
     * Appends a value to the current row.
     */
    void setFloat(float value) throws SQLException;

    /**
     * Ends the current row.
     */
    void writeln() throws SQLException;
}
