/*
 * Reads a numeric serial number from system properties and slices device fields out of fixed
 * positions in it. getSerialNumber tries three properties in order and returns the first whose
 * trimmed value is all digits of exactly SERIAL_NUMBER_LENGTH, or "" if none matches. The other
 * getters return "" when no such serial exists.
 */
package com.sky.clientcommon;

import android.os.Build;

public class SkyDeviceHelper {
    /**
     * The required length is taken from the sample literal, so the regex and the substring guards
     * share one value.
     */
    private static final int    SERIAL_NUMBER_LENGTH = "0330613700217370009675".length();
    private static final String TAG                  = SkyDeviceHelper.class.getSimpleName();

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getDeviceTypeId() {
        String serialNumber = getSerialNumber();
        if (CommonUtils.isStringInvalid(serialNumber))
            return "";
        if (serialNumber.length() < SERIAL_NUMBER_LENGTH)
            return "";
        // Takes the characters at index 2 through 5, four digits; getCustomerid takes the next
        // five, index 6 through 10.
        String typeId = serialNumber.substring(2, 6);
        return typeId;
    }

    public static String getCustomerid() {
        String serialNumber = getSerialNumber();
        if (CommonUtils.isStringInvalid(serialNumber))
            return "";
        if (serialNumber.length() < SERIAL_NUMBER_LENGTH)
            return "";
        return serialNumber.substring(6, 11);
    }

    public static String getSerialNumber() {
        String serialNumber = "";
        String[] fields = new String[] {
                "persist.sys.hwconfig.seq_id"
                ,"ro.boot.serialno"
                ,"ro.serialno"
        };
        for (int i = 0; i < fields.length; i++) {
            serialNumber = CommonUtils.getSystemProperties(fields[i], "");
            if (isValidSerialNumber(serialNumber))
                return serialNumber.trim();
        }
        return "";
    }

    private static boolean isValidSerialNumber(String value) {
        if (CommonUtils.isStringInvalid(value))
            return false;
        return value.trim().matches("\\d{" + SkyDeviceHelper.SERIAL_NUMBER_LENGTH + "}");
    }
}
