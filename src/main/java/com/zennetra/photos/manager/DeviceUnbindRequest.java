/*
 * Describes a GET to the device endpoint with method=unbind. The token and device id travel in the
 * common query parameters, and the request has no body.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.sky.clientcommon.BaseRequest;
import com.sky.clientcommon.BaseResult;
import com.zennetra.photos.utils.RequestUtils;

public class DeviceUnbindRequest extends BaseRequest {
    private String accessToken;
    private String deviceId;

    public DeviceUnbindRequest(Context context, BaseResult baseResult, String accessToken, String deviceId) {
        super(context, baseResult);
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.GET;
    }

    @Override
    protected String getUrl() {
        return "https://pan.baidu.com/rest/2.0/xpan/device";
    }

    @Override
    protected ArrayMap<String, String> appendUrlSegment() {
        // Same helper and fixed keys as bind; only the method value and the HTTP verb differ.
        ArrayMap<String, String> params = RequestUtils.getCommonQueryString(accessToken, deviceId);
        params.put("method", "unbind");
        params.put("apiver", "v1");
        return params;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }

}
