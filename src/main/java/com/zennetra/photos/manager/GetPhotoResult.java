/*
 * Parses a photo-list reply into PhotoList with Gson after reading the stream as UTF-8. Success
 * needs a parsed object with error number zero. The list is kept either way for the getter.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.sky.clientcommon.BaseResult;
import com.zennetra.photos.bean.PhotoList;

import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

public class GetPhotoResult extends BaseResult {
    private PhotoList photoList;

    public GetPhotoResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inputStream) throws Exception {
        BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
        String response = bufferedSource.readUtf8();
        Log.d(TAG, "response:" + response);
        Gson gson = new Gson();
        photoList = gson.fromJson(response, PhotoList.class);
        // An empty body gives null from Gson and so counts as a failed request.
        return photoList != null && photoList.getErrorNo() == 0;
    }

    public PhotoList getPhotoList() {
        return photoList;
    }
}
