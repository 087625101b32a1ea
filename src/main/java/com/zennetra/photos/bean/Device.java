package com.zennetra.photos.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a device register request: the new device id, or the error number and message.
 */
public class Device {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("errno")
    private int errorNo;
    @SerializedName("errmsg")
    private String errorMsg;

    public String getDeviceId() {
        return deviceId;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
