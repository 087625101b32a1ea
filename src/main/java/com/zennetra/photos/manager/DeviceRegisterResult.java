/*
 * Parses the register reply into a Device with Gson. Success needs a parsed object, a non-empty
 * device id and an error number of zero. The id is required because AccountManager saves it and
 * binds with it.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sky.clientcommon.BaseResult;
import com.zennetra.photos.bean.Device;

import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

public class DeviceRegisterResult extends BaseResult {
    private Device device;

    public DeviceRegisterResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inputStream) throws Exception {
        BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
        String response = bufferedSource.readUtf8();
        Log.d(TAG, "response:" + response);
        Gson gson = new Gson();
        device = gson.fromJson(response, Device.class);
        // A reply with error number 0 but no id returns false, so AccountManager reports
        // FAIL_DEVICE_REGISTER with the Device's error message.
        return device != null && !TextUtils.isEmpty(device.getDeviceId()) && device.getErrorNo() == 0;
    }

    public Device getDevice() {
        return device;
    }
}
