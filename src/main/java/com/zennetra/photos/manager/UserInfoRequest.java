/*
 * Describes a GET to the logged-in-user endpoint, sending the access token as the only query
 * parameter.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.sky.clientcommon.BaseRequest;
import com.sky.clientcommon.BaseResult;

public class UserInfoRequest extends BaseRequest {
    private String accessToken;

    public UserInfoRequest(Context context, BaseResult baseResult, String accessToken) {
        super(context, baseResult);
        this.accessToken = accessToken;
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.GET;
    }

    @Override
    protected String getUrl() {
        return "https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser";
    }

    @Override
    protected ArrayMap<String, String> appendUrlSegment() {
        // A fresh map is built instead of the common helper's, so no device id or other shared
        // parameters are sent at this first step.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("access_token", accessToken);
        return params;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }
}
