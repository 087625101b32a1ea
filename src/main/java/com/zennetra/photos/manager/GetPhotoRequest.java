/*
 * Builds one page request for the multimedia item list. It is a GET whose query adds the common
 * token and device parameters, fixed listing options, thumbnails and paging fields. index is sent
 * unchanged as start, and the page size is fixed at LIMIT, so a caller controls paging only
 * through index.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.sky.clientcommon.BaseRequest;
import com.sky.clientcommon.BaseResult;
import com.zennetra.photos.utils.RequestUtils;

public class GetPhotoRequest extends BaseRequest {
    private static final int LIMIT = 96;
    private String accessToken;
    private String deviceId;
    private int index;

    public GetPhotoRequest(Context context, BaseResult baseResult, String accessToken, String deviceId, int index) {
        super(context, baseResult);
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.index = index;
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.GET;
    }

    @Override
    protected String getUrl() {
        return "https://pan.baidu.com/rest/2.0/xpan/multimedia";
    }

    @Override
    protected ArrayMap<String, String> appendUrlSegment() {
        ArrayMap<String, String> params = RequestUtils.getCommonQueryString(accessToken, deviceId);
        params.put("method", "itemlist");
        params.put("category", "3");
        params.put("apiver", "v1");
        params.put("ct_id", "3");
        params.put("start", "" + index);
        params.put("thumbnail", "on");
        // Page size; every request asks for up to 96 items.
        params.put("limit", String.valueOf(LIMIT));
        return params;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }

}
