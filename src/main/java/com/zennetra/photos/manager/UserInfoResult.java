/*
 * parseResponse reads the whole stream as UTF-8 text, logs it and maps it with Gson into a
 * BaiduUser kept for getUser; its boolean tells BaseResult whether the reply was a success. The
 * user is kept even when the check fails, so a caller can still read its error_msg.
 */
package com.zennetra.photos.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sky.clientcommon.BaseResult;

import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

/**
 * Parses the reply to a getLoggedInUser request.
 */
public class UserInfoResult extends BaseResult {
    private BaiduUser user;

    public UserInfoResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inputStream) throws Exception {
        BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
        String response = bufferedSource.readUtf8();
        Log.d(TAG, "response:" + response);
        Gson gson = new Gson();
        // Gson fills the fields named by SerializedName and ignores any other keys; an empty reply
        // gives null.
        user = gson.fromJson(response, BaiduUser.class);
        // A refused token gets a reply with error_msg and no uid.
        return user != null && user.getUid() != null && TextUtils.isEmpty(user.getErrorMsg());
    }

    public BaiduUser getUser() {
        return user;
    }

    /**
     * The signed-in account, or the error of the reply.
     */
    public static class BaiduUser {
        @SerializedName("uid")
        private Long uid;
        @SerializedName("uname")
        private String userName;
        @SerializedName("portrait")
        private String portrait;
        @SerializedName("error_msg")
        private String errorMsg;

        /**
         * Boxed, so a reply without uid leaves it null, which parseResponse treats as failure.
         */
        public Long getUid() {
            return uid;
        }

        public String getUserName() {
            return userName;
        }

        public String getPortrait() {
            return portrait;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
