package com.zennetra.photos.baidu.authorize;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Signs a Baidu account in with the OAuth 2.0 implicit grant and keeps the token it gives.
 */
public class Baidu {
    private static final String AUTHORIZE_URL = "https://openapi.baidu.com/oauth/2.0/authorize";
    /** The redirect the sign-in page ends on; the token is in its fragment. */
    private static final String REDIRECT_URI = "http://openapi.baidu.com/oauth/2.0/login_success";
    /** Reading the account and its netdisk. */
    private static final String SCOPE = "basic,netdisk";

    private final String clientId;
    private String accessToken;
    /** Epoch milliseconds. */
    private long expireTime;

    /**
     * The dialog takes its context from authorize's activity, so the context is not kept.
     */
    public Baidu(String clientId, Context context) {
        this.clientId = clientId;
    }

    /**
     * Shows the sign-in dialog; on success the token and the expiry (now + expires_in) are kept
     * before the listener's onComplete runs.
     */
    public void authorize(Activity activity, boolean isForceLogin, boolean isConfirmLogin,
                          final BaiduDialog.BaiduDialogListener listener) {
        String url = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("display", "tv")
                .appendQueryParameter("force_login", isForceLogin ? "1" : "0")
                .appendQueryParameter("confirm_login", isConfirmLogin ? "1" : "0")
                .appendQueryParameter("scope", SCOPE)
                .build().toString();
        new BaiduDialog(activity, url, REDIRECT_URI, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                accessToken = values.getString("access_token");
                expireTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in", "0")) * 1000;
                listener.onComplete(values);
            }

            @Override
            public void onBaiduException(BaiduException e) {
                listener.onBaiduException(e);
            }

            @Override
            public void onError(BaiduDialogError e) {
                listener.onError(e);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        }).show();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
