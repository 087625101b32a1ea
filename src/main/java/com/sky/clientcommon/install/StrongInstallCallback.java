package com.sky.clientcommon.install;

/**
 * An InstallCallback that AppInstallManager holds strongly until the install finishes.
 */
public interface StrongInstallCallback extends InstallCallback {
}
