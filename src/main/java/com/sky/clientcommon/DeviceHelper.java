package com.sky.clientcommon;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Locale;

public class DeviceHelper {

    private static final String TAG = DeviceHelper.class.getSimpleName();

    /** A TV box is usually wired, so the ethernet port is asked first. */
    private static final String[] INTERFACES = {"eth0", "wlan0"};

    /**
     * The hardware address of the first of eth0 and wlan0 that has one, as lower-case
     * "xx:xx:xx:xx:xx:xx"; "" when none can be read.
     */
    public static String getDeviceMac(Context context) {
        for (String name : INTERFACES) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                if (networkInterface == null) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < address.length; i++) {
                    if (i > 0) {
                        builder.append(':');
                    }
                    builder.append(String.format(Locale.US, "%02x", address[i] & 0xff));
                }
                return builder.toString();
            } catch (Exception e) {
                MLog.w(TAG, "getDeviceMac. interface: " + name + ", exception: " + e.getClass().getName());
            }
        }
        return "";
    }
}
