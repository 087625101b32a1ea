/*
 * Shared HTTP defaults, such as timeouts in milliseconds (15 s connect, 20 s read) and gzip header
 * names, plus a URL check.
 */
package com.sky.clientcommon;

public class InternalUtils {
    public static final String ITEM_DEVICE_ID = "item_device_id";
    public static final int DEF_HTTP_RETRY_TIMES = 1;
    public static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;
    public static final int DEFAULT_READ_TIMEOUT    = 20 * 1000;
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    public static final String STRING_GZIP      = "gzip";

    public static boolean isValidHttpUrl(String url) {
        return !CommonUtils.isStringInvalid(url)
               && (url.startsWith("http://") || url.startsWith("https://"));
    }

}
