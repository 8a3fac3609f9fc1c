/*
 * Writes clustering results as SQL updates through one prepared statement. The process methods
 * bind the compound id and cluster id, plus a centroid flag in one overload, and execute at once.
 * Alternatively, values are bound column by column with setInt and setFloat and executed by
 * writeln. The header methods do nothing, and close releases the statement through the cleaner
 * registered at construction.
 */
package beldetia.clustering;

import beldetia.common.util.ResourceCleaner;

import java.lang.ref.Cleaner;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ResultDBWriter implements ResultProcessor, AutoCloseable {

    private final PreparedStatement pstmt;
    private final Cleaner.Cleanable pstmtCleanable;

    int index = 0;
    int col = 0;
    long start = System.currentTimeMillis();

    ResultDBWriter(Connection conn, String sql) throws SQLException {
        this.pstmt = conn.prepareStatement(sql);
        this.pstmtCleanable = ResourceCleaner.register(this, pstmt);
    }

    public void printHeader(boolean printCentroid) {
        //do nothing
    }

    public void writeHeader(String line) {
        //do nothing
    }

    /**
     * Only three parameters are bound, and clustersize and numofneighbours are not written.
     */
    public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException {
        pstmt.setInt(1, id);
        pstmt.setInt(2, clusterid);
        pstmt.setInt(3, centroid ? 1 : 0);
        pstmt.executeUpdate();
    }

    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
        pstmt.setInt(1, id);
        pstmt.setInt(2, clusterid);
        pstmt.executeUpdate();
    }

    /**
     * JDBC parameters are numbered from 1, so the pre-increment binds the first value of a row to
     * parameter 1. writeln resets col to 0 for the next row.
     */
    public void setInt(int value) throws SQLException {
        pstmt.setInt(++col, value);
    }

    public void setFloat(float value) throws SQLException {
        pstmt.setFloat(++col, value);
    }

    public void writeln() throws SQLException {
        pstmt.executeUpdate();
        col = 0;
    }

    public void close() {
        pstmtCleanable.clean();
    }
}
