// Stand-in for the maker's exception of the same name.
package beldetia.common.util;

/**
 * A command-line argument is missing, malformed or not accepted.
 */
public class ArgumentException extends Exception {

    /**
     * @param message what is wrong with the arguments
     */
    public ArgumentException(String message) {
        super(message);
    }
}
