// Stand-in for the maker's licence server client. This project has no licence key: every check
// is refused.
package beldetia.license;

/**
 * Checks licences. There is no licence here, so every check is refused.
 */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    /**
     * @return the handler
     */
    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @param vendor the vendor of the running software
     * @param name   the name of the running software
     */
    public void setSoftwareInformation(String vendor, String name) {
    }

    /**
     * @param product the product to check
     * @throws LicenseException always
     */
    public void checkLicense(String product) {
        checkLicense(product, "");
    }

    /**
     * @param product     the product to check
     * @param environment the environment of the check
     * @throws LicenseException always
     */
    public void checkLicense(String product, String environment) {
        throw new LicenseException("No valid licence for " + product);
    }

    /**
     * @param product     the product to check
     * @param environment the environment of the check
     * @return false
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }
}
