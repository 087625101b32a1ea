package com.zennetra.photos.activity;

import static com.zennetra.photos.activity.ChooseAccountTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.clientcommon.TaskDispatcher;
import com.zennetra.photos.R;
import com.zennetra.photos.stub.BaiduStub;
import com.zennetra.photos.utils.Prefs;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * OK on the add-user tile signs an account in through the OAuth dialog and binds this
 * device to it at the Baidu API stand-in; a refused step ends in its toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AddAccountTest.TV_SCREEN)
public class AddAccountTest {
    /**
     * A TV's screen holds every tile, so a D-pad move needs no scroll of the list (which ends only
     * in a draw, and Robolectric draws nothing).
     */
    static final String TV_SCREEN = "w960dp-h540dp-land-television";
    private UserChooseActivity activity;
    private View loading;

    @Before
    public void setUp() throws Exception {
        BaiduStub.start();
        activity = Robolectric.buildActivity(UserChooseActivity.class).setup().get();
        loading = activity.findViewById(R.id.loading_view);
    }

    /**
     * Presses OK on the selected tile, plays the browser for the URL the dialog's WebView loads
     * and hands the redirect to the dialog's WebViewClient; the token is expired first if asked.
     */
    static void authorize(UserChooseActivity activity, boolean expire) throws Exception {
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        String redirect = BaiduStub.authorize(shadowOf(web).getLastLoadedUrl());
        assertNotNull(redirect);
        if (expire) {
            BaiduStub.expireToken(Uri.parse(redirect.replace('#', '?')).getQueryParameter("access_token"));
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    /** Runs the main looper until the requests behind the loading view are answered. */
    static void awaitLoaded(UserChooseActivity activity) throws InterruptedException {
        View loading = activity.findViewById(R.id.loading_view);
        OpenAlbumTest.waitFor(() -> loading.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** Signs the account in from the add-user tile, the last one. */
    static void addAccount(UserChooseActivity activity, String uid) throws Exception {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.user_listview);
        for (int i = 1; i < list.getChildCount(); i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        BaiduStub.signInNext(uid);
        authorize(activity, false);
        awaitLoaded(activity);
    }

    static String title(UserChooseActivity activity, int position) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.user_listview);
        return ((TextView) list.getChildAt(position).findViewById(R.id.user_title)).getText().toString();
    }

    @Test
    public void addsAccountsAndBindsOneDevice() throws Exception {
        int registered = BaiduStub.registeredDevices();
        BaiduStub.signInNext("3001");
        authorize(activity, false);
        assertEquals(View.VISIBLE, loading.getVisibility());
        awaitLoaded(activity);
        assertEquals("harbor_lights", title(activity, 0));
        assertEquals(activity.getString(R.string.add_user), title(activity, 1));
        String deviceId = Prefs.getDeviceId(activity);
        assertNotNull(deviceId);
        assertEquals(registered + 1, BaiduStub.registeredDevices());

        // the second account binds the same device without registering again
        addAccount(activity, "3002");
        assertEquals("mountain_trail", title(activity, 0));
        assertEquals("harbor_lights", title(activity, 1));
        assertEquals(deviceId, Prefs.getDeviceId(activity));
        assertEquals(registered + 1, BaiduStub.registeredDevices());
    }

    @Test
    public void refusedTokenOrBindEndsInItsToast() throws Exception {
        authorize(activity, true);
        awaitLoaded(activity);
        assertEquals(activity.getString(R.string.failed_get_user_info) + ":Access token expired",
                ShadowToast.getTextOfLatestToast());

        // a device id the server never gave: registration is skipped and the bind refused
        Prefs.saveDeviceId(activity, "stubdev-unknown");
        authorize(activity, false);
        awaitLoaded(activity);
        assertEquals(activity.getString(R.string.failed_bind_device) + ":device not registered",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.user_listview)).getChildCount());

        // no connection: the step has no reply to read, and its toast says so
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String redirect = BaiduStub.authorize(shadowOf(web).getLastLoadedUrl());
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            TaskDispatcher.getInstance().httpClient().connectionPool().evictAll();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            awaitLoaded(activity);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals(activity.getString(R.string.failed_get_user_info) + ":null",
                ShadowToast.getTextOfLatestToast());
    }
}
