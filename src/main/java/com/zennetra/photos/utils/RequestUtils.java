package com.zennetra.photos.utils;

import android.support.v4.util.ArrayMap;

/**
 * Query parameters shared by the pan requests.
 */
public class RequestUtils {

    /**
     * The token and the device id; BaseRequest skips a null value, so a request sent before
     * either exists carries neither.
     */
    public static ArrayMap<String, String> getCommonQueryString(String accessToken, String deviceId) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", accessToken);
        params.put("device_id", deviceId);
        return params;
    }
}
