// Stand-in for the maker's interface of licensed components.
package beldetia.license;

/**
 * A component that checks a licence.
 */
public interface Licensable {

    /**
     * @return whether the component is licensed
     */
    boolean isLicensed();

    /**
     * @param environment the environment the licence is checked in
     */
    void setLicenseEnvironment(String environment);
}
