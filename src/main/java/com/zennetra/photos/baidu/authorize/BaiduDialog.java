/*
 * The dialog fills the screen with a WebView in onCreate and loads the sign-in URL;
 * AuthorizeClient watches each navigation. A load whose URL starts with redirectUri goes to
 * onRedirect, which splits its query and fragment into a Bundle; a load error goes to onError.
 * Both pass through finish(), so only the first of them dismisses the dialog and reaches the
 * listener.
 */
package com.zennetra.photos.baidu.authorize;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Shows the OAuth 2.0 sign-in page in a WebView. When the page sends the WebView to the redirect
 * URI, the values of its fragment (and query) end the dialog: access_token and expires_in go to
 * onComplete, an error to onBaiduException. BACK cancels.
 */
public class BaiduDialog extends Dialog {

    public interface BaiduDialogListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }

    private final String url;
    private final String redirectUri;
    private final BaiduDialogListener listener;
    /** Set once the listener got its answer, so a redirect seen twice reports once. */
    private boolean finished = false;

    public BaiduDialog(Context context, String url, String redirectUri, BaiduDialogListener listener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;
        this.redirectUri = redirectUri;
        this.listener = listener;
        // Dialog runs this only on cancel (BACK or cancel()), not on the dismiss() in finish, so a
        // finished sign-in is not also reported as canceled.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BaiduDialog.this.listener.onCancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthorizeClient());
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    /**
     * Returns true on the first call only; every later call leaves the dialog alone and returns
     * false.
     */
    private boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        dismiss();
        return true;
    }

    private void onRedirect(String redirectUrl) {
        // The same redirect can arrive from both shouldOverrideUrlLoading and onPageStarted; the
        // second arrival returns here.
        if (!finish()) {
            return;
        }
        Uri uri = Uri.parse(redirectUrl);
        Bundle values = new Bundle();
        // The query is read before the fragment, so a name in both ends with the fragment's value.
        for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips a pair with no '=' or an empty name such as "=x"; "a=" keeps an
                // empty value, and "expires_in=3600" gives key expires_in with value "3600".
                if (eq > 0) {
                    values.putString(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        // An error parameter decides the outcome even when a token is present too.
        String error = values.getString("error");
        if (error != null) {
            listener.onBaiduException(new BaiduException(values.getString("error_description"), error));
        } else {
            listener.onComplete(values);
        }
    }

    /** Form decoding, as the values are sent: "+" is a space. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }

    private class AuthorizeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix match, so the redirect is recognised whatever query or fragment follows;
            // returning true keeps the WebView from loading it.
            if (url.startsWith(redirectUri)) {
                onRedirect(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches a redirect that reaches page start; stopLoading keeps the redirect page
            // itself from loading.
            if (url.startsWith(redirectUri)) {
                view.stopLoading();
                onRedirect(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error after the dialog has finished is dropped.
            if (finish()) {
                listener.onError(new BaiduDialogError(description + ": " + failingUrl, errorCode));
            }
        }
    }
}
