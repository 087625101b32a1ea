package com.zennetra.photos.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The thumbs object of an item. url1 carries size= and dp-logid= query parameters.
 */
public class ThumbNail {
    @SerializedName("url1")
    private String url1;

    public String getUrl1() {
        return url1;
    }
}
