// Stand-in for the maker's version information, used by the help texts.
package com.beldetia.version;

/**
 * Version data shown in the help texts of the programs.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    /**
     * @return the version of this build
     */
    public static String getVersion() {
        return "1.0";
    }

    /**
     * @return the year of this build
     */
    public static String getBuildYear() {
        return "2026";
    }
}
