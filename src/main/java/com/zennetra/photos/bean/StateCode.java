package com.zennetra.photos.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a bind or unbind request: error number 0 means success.
 */
public class StateCode {
    @SerializedName("errno")
    private int errorNo;
    @SerializedName("errmsg")
    private String errorMsg;

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
