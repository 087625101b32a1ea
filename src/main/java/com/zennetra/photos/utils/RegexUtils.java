package com.zennetra.photos.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits query parameters of a URL. A parameter is matched by its whole name right after '?' or
 * '&', so "size" never matches "thumbsize".
 */
public class RegexUtils {

    /**
     * Sets the value of every parameter called name. A URL without that parameter is returned
     * unchanged.
     */
    public static String replace(String url, String name, String value) {
        Pattern pattern = Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&#]*");
        return pattern.matcher(url).replaceAll("$1" + Matcher.quoteReplacement(value));
    }

    /**
     * Drops every parameter called name with its value and one separator: "?a=1&n=2&b=3" gives
     * "?a=1&b=3", "?n=2&b=3" gives "?b=3", "?a=1&n=2" gives "?a=1" and "?n=2" gives "".
     */
    public static String removeQueryString(String url, String name) {
        String param = Pattern.quote(name) + "(=[^&#]*)?";
        // followed by another parameter: keep the separator before it, drop the one after
        String result = url.replaceAll("(?<=[?&])" + param + "&", "");
        // the last parameter: drop the separator before it
        return result.replaceAll("[?&]" + param + "(?=#|$)", "");
    }
}
