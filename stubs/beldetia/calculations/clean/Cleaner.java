// Stand-in for the maker's coordinate cleaner, with the structure diagram generator of the
// Chemistry Development Kit.
package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Gives molecules 2D coordinates.
 */
public final class Cleaner {

    private Cleaner() {
    }

    /**
     * @param dim only 2 is done here
     */
    public static void clean(Molecule m, int dim) {
        clean(m, dim, "");
    }

    /**
     * @param dim     only 2 is done here
     * @param options not used by this stand-in
     */
    public static void clean(Molecule m, int dim, String options) {
        IAtomContainer c = m.toContainer();
        try {
            new StructureDiagramGenerator().generateCoordinates(c);
        } catch (CDKException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        m.setCoordinates(c);
    }
}
