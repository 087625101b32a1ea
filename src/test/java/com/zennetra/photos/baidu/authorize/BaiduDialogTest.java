/*
 * Drives the sign-in dialog through four endings in turn (success, error redirect, failed load and
 * BACK) by calling its WebViewClient directly, and checks that each ending reaches the listener
 * exactly once. All four dialogs share the events list, so the final assertion also fixes their
 * order.
 */
package com.zennetra.photos.baidu.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in dialog's ends besides a plain success: the expiry kept from expires_in, an error
 * redirect, a page that fails to load, BACK.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduDialogTest {
    private static final String REDIRECT = "http://openapi.baidu.com/oauth/2.0/login_success";
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Baidu baidu = new Baidu("client", activity);

    /**
     * Starts an authorize flow whose listener appends one line per callback to events, then
     * returns the WebView, which the test expects as the first child of the latest dialog's
     * content view.
     */
    private WebView open() {
        baidu.authorize(activity, false, true, new BaiduDialog.BaiduDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                events.add("complete " + values.getString("scope"));
            }

            @Override
            public void onBaiduException(BaiduException e) {
                events.add("exception " + e.getErrorCode() + " " + e.getMessage());
            }

            @Override
            public void onError(BaiduDialogError e) {
                events.add("error " + e.getErrorCode());
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void eachEndReachesTheListenerOnce() {
        WebView web = open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The flags passed to authorize must show up in the first loaded URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("force_login=0&confirm_login=1"));
        // A page that is not the redirect is left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://openapi.baidu.com/oauth/2.0/login"));
        long now = System.currentTimeMillis();
        client.onPageStarted(web, REDIRECT + "#expires_in=100&access_token=T1&scope=basic%20netdisk", null);
        // A second redirect after completion must not replace the token or fire another callback.
        client.shouldOverrideUrlLoading(web, REDIRECT + "#expires_in=100&access_token=T2");
        assertEquals("T1", baidu.getAccessToken());
        // expires_in=100 means 100 seconds, so the expiry is about now plus 100000 ms; 5 s covers
        // the time the calls take.
        assertTrue(Math.abs(baidu.getExpireTime() - now - 100000) < 5000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        web = open();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                REDIRECT + "#error=access_denied&error_description=user+denied");
        web = open();
        // ERROR_HOST_LOOKUP is -2, which is the code the listener sees.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", REDIRECT);
        open();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Runs anything queued on the main looper so the cancel callback lands before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // basic%20netdisk and user+denied both arrive decoded with plain spaces.
        assertEquals("[complete basic netdisk, exception access_denied user denied, error -2, cancel]",
                events.toString());
    }
}
