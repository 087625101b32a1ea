package com.zennetra.photos.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One item of the itemlist reply. Only its thumbnails are used.
 */
public class Photo {
    @SerializedName("thumbs")
    private ThumbNail thumbNail;

    public ThumbNail getThumbNail() {
        return thumbNail;
    }
}
