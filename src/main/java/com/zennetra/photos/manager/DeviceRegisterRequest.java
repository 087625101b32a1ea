/*
 * Describes the POST that asks the server for a new device id. Unlike bind, it passes null for
 * both token and device id to the common query helper, because no id exists yet at this step. It
 * adds method=register.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.gson.JsonObject;
import com.sky.clientcommon.BaseRequest;
import com.sky.clientcommon.BaseResult;
import com.sky.clientcommon.CommonUtils;
import com.zennetra.photos.utils.RequestUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DeviceRegisterRequest extends BaseRequest {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    public DeviceRegisterRequest(Context context, BaseResult baseResult) {
        super(context, baseResult);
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
        ArrayMap<String, String> params = RequestUtils.getCommonQueryString(null, null);
        params.put("method", "register");
        params.put("apiver", "v1");
        return params;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }

    @Override
    protected RequestBody getPostBody() {
        JsonObject param = new JsonObject();
        // Same fixed device_type value the bind request sends.
        param.addProperty("device_type", Long.valueOf(201809011535771248L));
        // The hardware serial from a system property becomes device_addr; when the property is
        // absent, an empty string is sent rather than leaving the field out.
        String sn = CommonUtils.getSystemProperties("persist.sys.hwconfig.seq_id", "");
        param.addProperty("device_addr", sn);
        String postString = param.toString();
        Log.d(TAG, "device register param:" + postString);
        return RequestBody.create(MEDIA_TYPE_JSON, postString);
    }
}
