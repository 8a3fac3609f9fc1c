package beldetia.clustering;

import com.beldetia.common.annotations.PublicApi;

/**
 * Checked exception for a missing or invalid license key. CompareCli prints its message and exits
 * with status 1.
 */
@PublicApi
public class InvalidLicenseKeyException extends Exception {

	/**
	 * Creates a new InvalidLicenseKeyException object.
	 */
	public InvalidLicenseKeyException() {
		super("License key for JKlustor is not valid or doesn't exist");
	}

	/**
	 * Creates a new InvalidLicenseKeyException object.
	 *
	 * @param msg the detail message
	 */
	public InvalidLicenseKeyException(String msg) {
		super(msg);
	}
}
