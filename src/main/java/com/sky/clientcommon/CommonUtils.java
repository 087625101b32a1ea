package com.sky.clientcommon;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    private static final String CLASS_SYSTEM_PROPERTIES = "android.os.SystemProperties";

    /**
     * Null, empty and blank (whitespace only) texts are invalid.
     */
    public static boolean isStringInvalid(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Closes an okhttp Response, an okio sink/source or a plain stream; null is ignored and any
     * failure while closing is only logged.
     */
    public static void silentClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            MLog.w(TAG, "silentClose. exception: " + e.getClass().getName() + ", message: " + e.getMessage());
        }
    }

    /**
     * android.os.SystemProperties is a hidden API, so it is called through reflection; def is
     * returned when the call fails.
     */
    public static String getSystemProperties(String key, String def) {
        try {
            Class<?> clazz = Class.forName(CLASS_SYSTEM_PROPERTIES);
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            MLog.w(TAG, "getSystemProperties failed. key: " + key + ", exception: " + e.getClass().getName());
            return def;
        }
    }

    public static int getSystemPropertiesInt(String key, int def) {
        try {
            Class<?> clazz = Class.forName(CLASS_SYSTEM_PROPERTIES);
            Method getInt = clazz.getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, key, def);
        } catch (Exception e) {
            MLog.w(TAG, "getSystemPropertiesInt failed. key: " + key + ", exception: " + e.getClass().getName());
            return def;
        }
    }

    /**
     * The OK key of a remote (DPAD_CENTER) or Enter of a keyboard, whatever the action.
     */
    public static boolean isKeyEventOk(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Reads the stream to its end as UTF-8 text, ungzipping it first when gzip is true. The stream
     * is not closed here.
     */
    public static String readStream(InputStream is, boolean gzip) throws IOException {
        InputStream in = gzip ? new GZIPInputStream(is) : is;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    /**
     * The extension of the last path segment with its dot, e.g. ".apk" for "a/b.apk"; "" when the
     * name has none.
     */
    public static String getFileExtension(String fileName) {
        if (isStringInvalid(fileName)) {
            return "";
        }
        int slash = fileName.lastIndexOf('/');
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot);
    }
}
