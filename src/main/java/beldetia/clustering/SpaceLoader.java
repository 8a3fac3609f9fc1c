package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A source of a ChemicalSpace.
 */
interface SpaceLoader {

    /**
     * Loads the compounds.
     *
     * @param fpsize     The size of the fingerprint in bits
     * @param dimensions The number of floating-point descriptors
     * @param weights    The weights, the fingerprint weight first
     * @param readid     Whether the input holds the identifiers
     * @return the loaded space
     */
    ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid)
            throws IOException, SQLException, InvalidLicenseKeyException;
}
