package com.zennetra.photos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zennetra.photos.PhotoApp;
import com.zennetra.photos.R;
import com.zennetra.photos.UserDao;
import com.zennetra.photos.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher lists the stored accounts newest first, then the add-user tile, and the
 * D-pad moves the mark between them. The screen is a TV's, wide enough for all tiles: the list
 * scrolls on draw, which does not run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ChooseAccountTest {

    /** The URI the drawee was handed, read from its controller's description. */
    static String uriOf(View drawee) {
        String controller = String.valueOf(((SimpleDraweeView) drawee).getController());
        Matcher m = Pattern.compile("uri=([^,}]+)").matcher(controller);
        assertTrue(controller, m.find());
        return m.group(1);
    }

    /** A D-pad key pressed and released, then a second of the main looper. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean marked(View tile) {
        for (int state : tile.getDrawableState()) {
            if (state == android.R.attr.state_focused) return true;
        }
        return false;
    }

    @Test
    public void listsAccountsNewestFirstAndMovesTheMark() {
        UserDao dao = PhotoApp.getInstance().getDaoSession().getUserDao();
        dao.insertOrReplace(new User(7L, "first", "http://p/7", "t7", Long.MAX_VALUE, 1000));
        dao.insertOrReplace(new User(8L, "second", "http://p/8", "t8", Long.MAX_VALUE, 500));
        // the same account bound again replaces its row
        dao.insertOrReplace(new User(8L, "second again", "http://p/8b", "t8b", Long.MAX_VALUE, 2000));

        UserChooseActivity activity = Robolectric.buildActivity(UserChooseActivity.class).setup().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.user_listview);
        String[] titles = {"second again", "first", activity.getString(R.string.add_user)};
        String[] portraits = {"http://p/8b", "http://p/7", "res:///2130837627"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View tile = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) tile.findViewById(R.id.user_title)).getText().toString());
            assertEquals(portraits[i], uriOf(tile.findViewById(R.id.user_portrait)));
        }
        assertEquals("ic_add_user", activity.getResources().getResourceEntryName(2130837627));

        assertTrue(marked(list.getChildAt(0)));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < titles.length; i++) {
            assertEquals("tile " + i, i == 1, marked(list.getChildAt(i)));
        }
        // MENU acts on the position reported to onItemFocusChanged
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.user_menu).getVisibility());

        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
