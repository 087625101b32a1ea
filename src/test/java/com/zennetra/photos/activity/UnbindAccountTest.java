/*
 * Tests menu mode on the account chooser. setUp signs in accounts 3001 and then 3002, each added
 * newest first, so the list holds mountain_trail, harbor_lights and the add-user tile. The first
 * test marks position 1, unbinds it with OK and then checks BACK in both roles; the second makes
 * the stub refuse the unbind and checks that the row stays. menuMark reads a tile's menu mark, and
 * rows counts the stored accounts apart from the tiles.
 */
package com.zennetra.photos.activity;

import static com.zennetra.photos.activity.ChooseAccountTest.press;
import static com.zennetra.photos.activity.AddAccountTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennetra.photos.PhotoApp;
import com.zennetra.photos.R;
import com.zennetra.photos.stub.BaiduStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * MENU on an account marks it, OK then unbinds this device from it at the Baidu API
 * stand-in and drops its row; BACK leaves menu mode, or closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AddAccountTest.TV_SCREEN)
public class UnbindAccountTest {
    private UserChooseActivity activity;
    private ViewGroup list;

    @Before
    public void setUp() throws Exception {
        BaiduStub.start();
        activity = Robolectric.buildActivity(UserChooseActivity.class).setup().get();
        list = (ViewGroup) activity.findViewById(R.id.user_listview);
        // addAccount presses RIGHT once per tile before the last, so the second add needs the list
        // that the first one built.
        AddAccountTest.addAccount(activity, "3001");
        AddAccountTest.addAccount(activity, "3002");
    }

    private int menuMark(int position) {
        return list.getChildAt(position).findViewById(R.id.user_menu).getVisibility();
    }

    private long rows() {
        return PhotoApp.getInstance().getDaoSession().getUserDao().count();
    }

    @Test
    public void menuThenOkUnbindsTheMarkedAccount() throws Exception {
        // MENU on the add-user tile does nothing: LEFT still moves
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two RIGHTs from position 0 reach the add-user tile at position 2.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, menuMark(2));
        // LEFT moves back to position 1, harbor_lights.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);

        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, menuMark(1));
        // Both keys are consumed in menu mode, and the OK below still unbinds position 1.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));

        // OK acts on the marked account, so LEFT / RIGHT did not move the selection
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Only the key-down is sent, and it alone starts the unbind request.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        AddAccountTest.awaitLoaded(activity);
        // harbor_lights is gone: one row, and two tiles, mountain_trail and the add-user tile.
        assertEquals(1, rows());
        assertEquals(2, list.getChildCount());
        assertEquals("mountain_trail", title(activity, 0));

        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, menuMark(0));
        // The first BACK only leaves menu mode; the second finishes the activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, menuMark(0));
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedUnbindKeepsTheRow() throws Exception {
        // With the stub's binding for 3002 dropped, MENU marks position 0 (3002) and OK asks to
        // unbind it; the refusal message reaches the toast, and both rows remain.
        BaiduStub.dropBinding("3002");
        press(activity, KeyEvent.KEYCODE_MENU);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        AddAccountTest.awaitLoaded(activity);
        assertEquals("unbind failed:device not bound to this account", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows());
        assertEquals("mountain_trail", title(activity, 0));
    }
}
