// Stand-in for the maker's atom property constants.
package beldetia.struc;

/**
 * Atom property values.
 */
public final class AtomProperty {

    private AtomProperty() {
    }

    /**
     * Radical states of an atom.
     */
    public enum Radical {
        /** No unpaired electron. */
        NO_RADICAL
    }
}
