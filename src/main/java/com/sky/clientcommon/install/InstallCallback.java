package com.sky.clientcommon.install;

/**
 * The outcome of one AppInstallManager.install. Held weakly; isPostToMainThread() true gets it on
 * the main thread, false on the install thread.
 */
public interface InstallCallback {

    boolean isPostToMainThread();

    void onInstallSuccess(String apkPath, String packageName);

    /**
     * @param code an INSTALL_FAILED_* style code of PackageManager, or -1000000 when the bundled
     *             installer failed too
     * @param message PackageUtils.installFailureToString(code)
     */
    void onInstallFailed(String apkPath, String packageName, int code, String message);
}
