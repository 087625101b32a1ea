package com.zennetra.photos.utils;

import android.content.Context;

import com.sky.clientcommon.InternalUtils;

/**
 * The device id the server gave this device at registration, kept in the default shared
 * preferences under InternalUtils.ITEM_DEVICE_ID.
 */
public class Prefs {

    /**
     * Returns null while the device has not been registered.
     */
    public static String getDeviceId(Context context) {
        return new com.sky.clientcommon.Prefs(context).get(InternalUtils.ITEM_DEVICE_ID, null);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        new com.sky.clientcommon.Prefs(context).save(InternalUtils.ITEM_DEVICE_ID, deviceId);
    }
}
