/*
 * Static logging front end over LogUtils. Only debug output is gated by a global flag, which stays
 * off until setDebugMode(true); info, warn and error always pass through.
 */
package com.sky.clientcommon;

import com.sky.clientcommon.log.LogUtils;

public class MLog {

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debugMode) {
        MLog.debugMode = debugMode;
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            LogUtils.debug(MLog.class, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        LogUtils.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        LogUtils.warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtils.error(tag, msg);
    }
}
