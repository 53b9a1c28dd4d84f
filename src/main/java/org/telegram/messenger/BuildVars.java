/*
 * Holds a fixed version string, which the diagnostics test expects to see in uploads.
 */
package org.telegram.messenger;

public class BuildVars {

    /**
     * The manifest's versionName.
     */
    public static final String BUILD_VERSION_STRING = "1.0";
}
