/*
 * Describes the POST that binds a device id to an access token. The URL carries the common query
 * parameters plus method=bind and apiver=v1, and a small JSON body describes the device. The
 * overrides give BaseRequest its method, URL, query map, headers and body.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.gson.JsonObject;
import com.sky.clientcommon.BaseRequest;
import com.sky.clientcommon.BaseResult;
import com.sky.clientcommon.CommonUtils;
import com.zennetra.photos.R;
import com.zennetra.photos.utils.RequestUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DeviceBindRequest extends BaseRequest {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private String accessToken;
    private String deviceId;

    public DeviceBindRequest(Context context, BaseResult baseResult, String accessToken, String deviceId) {
        super(context, baseResult);
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.POST;
    }

    @Override
    protected String getUrl() {
        return "https://pan.baidu.com/rest/2.0/xpan/device";
    }

    @Override
    protected ArrayMap<String, String> appendUrlSegment() {
        // The helper adds the token and device id; the fixed keys go in afterwards and replace any
        // entry of the same name it put.
        ArrayMap<String, String> params = RequestUtils.getCommonQueryString(accessToken, deviceId);
        params.put("method", "bind");
        params.put("apiver", "v1");
        return params;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        // No request-specific headers are supplied.
        return null;
    }

    @Override
    protected RequestBody getPostBody() {
        JsonObject param = new JsonObject();
        // Same fixed device_type value as the register body.
        param.addProperty("device_type", Long.valueOf(201809011535771248L));
        // The name comes from app string resources, so it follows the resource set in use.
        param.addProperty("device_name", context.getString(R.string.device_name));
        // Software version read from a system property, falling back to the literal default when
        // the property is unset.
        param.addProperty("device_version", CommonUtils.getSystemProperties("persist.sys.hwconfig.soft_ver", "40501"));
        String postString = param.toString();
        Log.d(TAG, "device bind param:" + postString);
        return RequestBody.create(MEDIA_TYPE_JSON, postString);
    }
}
