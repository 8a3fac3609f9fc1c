/*
 * Builds a ChemicalSpace from the rows of one SQL query, one compound per row. Columns are read in
 * order: an optional id, then fpsize / 32 int fingerprint words, then dimensions float descriptors
 * scaled by the weights. The statement is prepared at construction and registered with a cleaner.
 * loadSpace closes both the result set and the statement when it ends, so a loader serves a single
 * load.
 */
package beldetia.clustering;

import beldetia.common.util.ResourceCleaner;
import beldetia.util.ConnectionHandler;

import java.lang.ref.Cleaner;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class SpaceDBLoader implements SpaceLoader, AutoCloseable {

    private final PreparedStatement pstmt;
    private final Cleaner.Cleanable pstmtCleanable;
    private float[] weights = null;
    /**
     * Nothing here changes this flag, so the row limit in loadSpace applies.
     */
    private boolean isDemoMode = true;
    private boolean readid = true;
    /**
     * Counter for generated ids. It starts at 0, so the first generated id is 1, and it keeps
     * counting across rows.
     */
    private int actid = 0;

    /**
     * The max count of the number of the compounds can be clustered in DEMO mode.
     */
    public static final int MAX_COUNT_CLUSTERING_DEMO = 1000;

    SpaceDBLoader(ConnectionHandler conh, String sql) throws
			SQLException {
        pstmt = conh.getConnection().prepareStatement(sql);
        pstmtCleanable = ResourceCleaner.register(this, pstmt);
    }

    /**
     * Method of the interface {@link SpaceLoader}
     *
     * @param fpsize
     * @param dimensions
     * @param weights
     * @param readid whether the first column holds the identifier
     *
     * @return ChemicalSpace OBject
     * @throws java.sql.SQLException
     * @throws beldetia.clustering.InvalidLicenseKeyException
     */
    @Override
	public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws SQLException,
			InvalidLicenseKeyException {
        ChemicalSpace space = null;
        ResultSet rs = null;
        this.readid = readid;
        space = new ChemicalSpace(weights, fpsize, dimensions);
        this.weights = weights;

        try {
            rs = pstmt.executeQuery();
            int i = 0;
            int max = MAX_COUNT_CLUSTERING_DEMO;
            while (rs.next()) {
                space.add(loadOne(i, rs, fpsize, dimensions));
                // The check runs after the row is added, with i counting from 0. Rows at i =
                // 0..999 pass, and the 1001st row (i == 1000) throws, so any result longer than
                // 1000 rows fails.
                if(isDemoMode && i == max){
                    throw new InvalidLicenseKeyException("Error! Clustering is limited to " + max + " structures in demo mode.\nPlease contact sales@vendor.example for a license key.");
                }
                i++;
            }
        } catch (SQLException | InvalidLicenseKeyException sqle) {
			// On any failure the partly filled space is cleared and dropped before rethrowing, so
			// the caller never receives a partial space.
			space.clear();
            space = null;
			throw sqle;
        } finally {
            if (rs != null) {
				rs.close();
			}
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return space;
    }

    private ACompoundInTheSpace loadOne(int index, ResultSet rs, int fpsize, int dimensions) throws SQLException {
        int i = 0;
        int fp[] = new int[fpsize / 32];
        float coordinates[] = (dimensions == 0) ? null : new float[dimensions];
        int id;
        // With an id column, the fingerprint starts at column 2; otherwise it starts at column 1
        // and the id is generated. For example, fpsize 64 with readid takes fingerprint columns
        // 2–3, and descriptors start at column 4.
        if (readid) {
            id = rs.getInt(1);
            i = 2;
        } else {
            id = ++actid;
            i = 1;
        }
        for (int j = 0; j < fp.length; j++) {
            fp[j] = rs.getInt(i);
            i++;
        }
        for (int j = 0; j < dimensions; j++) {
            // Each descriptor is multiplied by the square root of weights[j + 1], so a weight of 4
            // doubles that coordinate.
            coordinates[j] = (float) ((rs.getFloat(i)) * Math.sqrt(weights[j + 1]));
            i++;
        }
        return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
    }

    public void close() {
        pstmtCleanable.clean();
    }
}
