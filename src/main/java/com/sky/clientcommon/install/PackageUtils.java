/*
 * Turns PackageManager install result codes into their constant names and back, through two
 * parallel tables searched from the start. CODES and NAMES pair by index, so they must keep the
 * same length and order, and a new code needs its name added at the same position in both.
 * PlatformInstall uses the name-to-code direction to read "pm install" output, and the
 * code-to-name direction supplies the message of InstallCallback.onInstallFailed.
 */
package com.sky.clientcommon.install;

/**
 * Names of PackageManager's install result codes (INSTALL_FAILED_* and INSTALL_PARSE_FAILED_*,
 * hidden in the SDK, so their values are kept here).
 */
public class PackageUtils {

    /**
     * Codes that the install code needs by name; every other code appears only as a number in
     * CODES.
     */
    static final int INSTALL_SUCCEEDED = 1;
    static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    static final int INSTALL_FAILED_INVALID_APK = -2;
    static final int INSTALL_FAILED_INVALID_URI = -3;
    static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    static final int INSTALL_FAILED_OLDER_SDK = -12;
    static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
    static final int INSTALL_FAILED_USER_RESTRICTED = -111;
    static final int INSTALL_FAILED_ABORTED = -115;
    /** AppInstallManager's code when the bundled installer jar failed after the platform. */
    static final int INSTALL_FAILED_COMPAT = -1000000;

    /**
     * Each entry pairs with NAMES at the same index, e.g. index 2 holds -2 and
     * "INSTALL_FAILED_INVALID_APK". The numbers run -5 to -29 and -100 to -118 with -114 absent,
     * so a lookup of -114 falls through to the unknown text.
     */
    private static final int[] CODES = {
            INSTALL_SUCCEEDED,
            INSTALL_FAILED_ALREADY_EXISTS,
            INSTALL_FAILED_INVALID_APK,
            INSTALL_FAILED_INVALID_URI,
            INSTALL_FAILED_INSUFFICIENT_STORAGE,
            -5, -6, -7, -8, -9, -10, -11,
            INSTALL_FAILED_OLDER_SDK,
            -13, -14, -15, -16, -17, -18, -19, -20, -21, -22, -23, -24, -25, -26, -27, -28, -29,
            -100, -101, -102, -103, -104, -105, -106, -107, -108, -109,
            INSTALL_FAILED_INTERNAL_ERROR,
            INSTALL_FAILED_USER_RESTRICTED,
            -112, -113,
            INSTALL_FAILED_ABORTED,
            -116, -117, -118,
            INSTALL_FAILED_COMPAT,
    };

    /**
     * Must hold exactly one name per entry of CODES, in the same order; a shift by one position
     * would mislabel every later code.
     */
    private static final String[] NAMES = {
            "INSTALL_SUCCEEDED",
            "INSTALL_FAILED_ALREADY_EXISTS",
            "INSTALL_FAILED_INVALID_APK",
            "INSTALL_FAILED_INVALID_URI",
            "INSTALL_FAILED_INSUFFICIENT_STORAGE",
            "INSTALL_FAILED_DUPLICATE_PACKAGE",
            "INSTALL_FAILED_NO_SHARED_USER",
            "INSTALL_FAILED_UPDATE_INCOMPATIBLE",
            "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE",
            "INSTALL_FAILED_MISSING_SHARED_LIBRARY",
            "INSTALL_FAILED_REPLACE_COULDNT_DELETE",
            "INSTALL_FAILED_DEXOPT",
            "INSTALL_FAILED_OLDER_SDK",
            "INSTALL_FAILED_CONFLICTING_PROVIDER",
            "INSTALL_FAILED_NEWER_SDK",
            "INSTALL_FAILED_TEST_ONLY",
            "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE",
            "INSTALL_FAILED_MISSING_FEATURE",
            "INSTALL_FAILED_CONTAINER_ERROR",
            "INSTALL_FAILED_INVALID_INSTALL_LOCATION",
            "INSTALL_FAILED_MEDIA_UNAVAILABLE",
            "INSTALL_FAILED_VERIFICATION_TIMEOUT",
            "INSTALL_FAILED_VERIFICATION_FAILURE",
            "INSTALL_FAILED_PACKAGE_CHANGED",
            "INSTALL_FAILED_UID_CHANGED",
            "INSTALL_FAILED_VERSION_DOWNGRADE",
            "INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE",
            "INSTALL_FAILED_SANDBOX_VERSION_DOWNGRADE",
            "INSTALL_FAILED_MISSING_SPLIT",
            "INSTALL_FAILED_DEPRECATED_SDK_VERSION",
            "INSTALL_PARSE_FAILED_NOT_APK",
            "INSTALL_PARSE_FAILED_BAD_MANIFEST",
            "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION",
            "INSTALL_PARSE_FAILED_NO_CERTIFICATES",
            "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES",
            "INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING",
            "INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME",
            "INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID",
            "INSTALL_PARSE_FAILED_MANIFEST_MALFORMED",
            "INSTALL_PARSE_FAILED_MANIFEST_EMPTY",
            "INSTALL_FAILED_INTERNAL_ERROR",
            "INSTALL_FAILED_USER_RESTRICTED",
            "INSTALL_FAILED_DUPLICATE_PERMISSION",
            "INSTALL_FAILED_NO_MATCHING_ABIS",
            "INSTALL_FAILED_ABORTED",
            "INSTALL_FAILED_SESSION_INVALID",
            "INSTALL_FAILED_BAD_DEX_METADATA",
            "INSTALL_FAILED_BAD_SIGNATURE",
            "INSTALL_FAILED_COMPAT_INSTALLER",
    };

    /**
     * The constant's name for a known code, e.g. "INSTALL_FAILED_INVALID_APK" for -2; otherwise
     * "INSTALL_FAILED_UNKNOWN: " and the code.
     */
    public static String installFailureToString(int code) {
        // The codes are all distinct, so at most one entry can match.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return NAMES[i];
            }
        }
        // An unknown code keeps its number in the text, e.g. 7 gives "INSTALL_FAILED_UNKNOWN: 7".
        return "INSTALL_FAILED_UNKNOWN: " + code;
    }

    /**
     * The code of a constant's name as "pm install" prints it; INSTALL_FAILED_INTERNAL_ERROR for
     * an unknown name.
     */
    static int installFailureFromString(String name) {
        // equals is called on the table's name, so a null argument matches nothing and falls
        // through to the default instead of throwing.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return CODES[i];
            }
        }
        // A name the table lacks is reported as an internal error (-110), never as a success.
        return INSTALL_FAILED_INTERNAL_ERROR;
    }
}
