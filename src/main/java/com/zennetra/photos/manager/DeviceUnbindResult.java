/*
 * Parses an unbind reply in the same way as the bind result: the stream is read as UTF-8 and
 * mapped onto StateCode. Success means a parsed object with error number zero, and the object is
 * kept for its error message.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.sky.clientcommon.BaseResult;
import com.zennetra.photos.bean.StateCode;

import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

public class DeviceUnbindResult extends BaseResult {
    private StateCode stateCode;

    public DeviceUnbindResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inputStream) throws Exception {
        BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
        String response = bufferedSource.readUtf8();
        Log.d(TAG, "response:" + response);
        Gson gson = new Gson();
        stateCode = gson.fromJson(response, StateCode.class);
        return stateCode != null && stateCode.getErrorNo() == 0;
    }

    public StateCode getStateCode() {
        return stateCode;
    }
}
