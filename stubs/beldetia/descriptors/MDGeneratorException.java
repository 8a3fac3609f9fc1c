// Stand-in for the maker's exception of the same name.
package beldetia.descriptors;

/**
 * A descriptor can't be generated.
 */
public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message) {
        super(message);
    }
}
