/*
 * Tests the account chooser and the album screen against BaiduStub, which is started before each
 * test. One test signs an account in through the OAuth dialog, opens its album and pages through
 * it; one shows that OK on a stored account whose token has expired opens the sign-in dialog
 * instead of the album; one checks the toast when the server refuses the token. waitFor, also used
 * by AddAccountTest, pumps the main looper while HTTP replies arrive on other threads.
 */
package com.zennetra.photos.activity;

import static com.zennetra.photos.activity.ChooseAccountTest.press;
import static com.zennetra.photos.activity.ChooseAccountTest.uriOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sky.clientcommon.TaskDispatcher;
import com.sky.shadowui.widget.URecyclerView;
import com.zennetra.photos.PhotoApp;
import com.zennetra.photos.R;
import com.zennetra.photos.baidu.authorize.BaiduDialog;
import com.zennetra.photos.bean.User;
import com.zennetra.photos.stub.BaiduStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Against the Baidu API stub: OK on an account opens its photos, 96 a page, the next page
 * at the bottom of the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class OpenAlbumTest {

    @Before
    public void startStub() throws Exception {
        BaiduStub.start();
    }

    /** Runs the main looper until done holds; HTTP answers arrive from other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms for the other threads, then advances the looper by 100 ms; at
        // most 300 rounds, about 6 s of real time, before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Checks only the tiles currently laid out, at least one; each thumbnail URI must carry the
     * size parameter and no dp-logid parameter.
     */
    private static void assertThumbnails(URecyclerView grid) {
        assertTrue(grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Uri uri = Uri.parse(uriOf(grid.getChildAt(i)));
            assertEquals("c237_u177", uri.getQueryParameter("size"));
            assertNull(uri.getQueryParameter("dp-logid"));
        }
    }

    @Test
    public void okOnAnAccountShowsItsPhotosPageByPage() throws Exception {
        BaiduStub.signInNext("3001"); // 150 photos
        UserChooseActivity chooser = Robolectric.buildActivity(UserChooseActivity.class).setup().get();
        // With no stored account, the first tile is the add-user tile, so OK opens the OAuth
        // dialog.
        press(chooser, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String redirect = BaiduStub.authorize(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        ViewGroup users = (ViewGroup) chooser.findViewById(R.id.user_listview);
        // Two tiles: the new account first, then the add-user tile, so the next OK opens the
        // account's album.
        waitFor(() -> users.getChildCount() == 2);
        press(chooser, KeyEvent.KEYCODE_DPAD_CENTER);

        // Robolectric only records the started intent; the album is built from it.
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        URecyclerView grid = (URecyclerView) album.findViewById(R.id.photo_listview);
        waitFor(() -> grid.getAdapter().getItemCount() == 96);
        assertThumbnails(grid);

        ThreadPoolExecutor requests = TaskDispatcher.getInstance().getThreadPool();
        // getTaskCount counts every task ever submitted, so a change means reaching the bottom
        // sent the next-page request; DOWN is pressed at most 25 times.
        long sent = requests.getTaskCount();
        for (int i = 0; i < 25 && requests.getTaskCount() == sent; i++) {
            press(album, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // the next page starts at 96 and holds the other 54
        waitFor(() -> grid.getAdapter().getItemCount() == 150);
        // Twelve more presses move to the last rows, where the next check shows no further request
        // was sent.
        for (int i = 0; i < 12; i++) {
            press(album, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(145, grid.getSelectedPosition());
        assertThumbnails(grid);
        // the last page was short: the bottom asks for nothing more
        assertEquals(sent + 1, requests.getTaskCount());
    }

    @Test
    public void expiredAccountSignsInAgainInstead() {
        PhotoApp.getInstance().getDaoSession().getUserDao()
                .insertOrReplace(new User(3002L, "mountain_trail", "p", "t", System.currentTimeMillis() - 1, 1));
        UserChooseActivity chooser = Robolectric.buildActivity(UserChooseActivity.class).setup().get();
        press(chooser, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(chooser.getString(R.string.authorize_expire), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BaiduDialog);
        // No activity was started, so the album did not open.
        assertNull(shadowOf(chooser).getNextStartedActivity());
    }

    @Test
    public void refusedTokenShowsTheServerMessage() throws Exception {
        // The album is opened directly with the token "refused", without the chooser.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("token", "refused")).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String prefix = album.getString(R.string.failed_get_photos) + ":";
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(prefix));
        // prefix + "null" is the toast when no reply could be read, so this checks that a message
        // from the server reached the toast.
        assertNotEquals(prefix + "null", ShadowToast.getTextOfLatestToast());
    }
}
