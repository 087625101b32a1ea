package com.zennetra.photos.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the itemlist reply: the error number and message, and the page's photos.
 */
public class PhotoList {
    @SerializedName("errno")
    private int errorNo;
    @SerializedName("errmsg")
    private String errorMsg;
    @SerializedName("list")
    private List<Photo> list;

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Photo> getList() {
        return list;
    }
}
