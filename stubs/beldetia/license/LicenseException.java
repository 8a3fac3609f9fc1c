// Stand-in for the maker's licence exception.
package beldetia.license;

/**
 * The licence for a product is missing or not valid.
 */
public class LicenseException extends RuntimeException {

    /**
     * @param message what is not licensed
     */
    public LicenseException(String message) {
        super(message);
    }
}
