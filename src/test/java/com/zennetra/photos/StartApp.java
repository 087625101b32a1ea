/*
 * Drives the app under Robolectric from the activity the TV launcher would start, and prints each
 * screen's visible views after the start and after every key press. The screens deque is the
 * shared state: open builds an activity, pushes it and calls settle. settle pumps the main looper
 * and the request pool, plays the OAuth browser step, pops finished activities and opens whatever
 * the top one started, so open and settle recurse through a chain of started screens. Keys go to a
 * showing dialog if there is one, else to the top activity; show and print then render it.
 */
package com.zennetra.photos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sky.clientcommon.TaskDispatcher;
import com.sky.shadowui.widget.UTrickFocusHelper;
import com.zennetra.photos.stub.BaiduStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as a TV's launcher does, under Robolectric (its Android host here), against the
 * Baidu API stand-in of stubs/, and prints what each screen shows ('*' marks the focused tile).
 * -Dkeys=RIGHT,OK,... presses D-pad keys in turn (LEFT RIGHT UP DOWN OK MENU BACK); on the OAuth
 * dialog it plays the browser at the stand-in, which signs in the accounts of stubs/accounts.json
 * in turn. Not a test: it runs only when named, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {
    /**
     * The top (peek) is the activity that takes keys and gets printed; an empty deque means the
     * app has closed.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Last toast text already printed, since ShadowToast keeps returning the latest toast and show
     * must print each toast only once.
     */
    private String toast;

    @Test
    public void start() throws Exception {
        BaiduStub.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(context.getPackageName());
        // The package restriction limits the lookup to this app; resolveActivity gives null if it
        // declares no such launcher entry, and the next line would then throw.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        open(launch.setClassName(context, launcher.activityInfo.name));
        show();
        // An unset property splits into one empty string, which the blank check skips; once the
        // app has closed, any remaining keys are skipped too.
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.trim().isEmpty() || screens.isEmpty()) {
                continue;
            }
            String name = key.trim().toUpperCase();
            // Example: "ok" becomes "OK", then "DPAD_CENTER", and "left" becomes "DPAD_LEFT"; MENU
            // and BACK pass through unchanged, giving KEYCODE_MENU and KEYCODE_BACK.
            name = name.equals("OK") ? "DPAD_CENTER" : name.matches("LEFT|RIGHT|UP|DOWN") ? "DPAD_" + name : name;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            System.out.println("\n>> " + name);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already be dismissed, hence the isShowing check; a showing
            // dialog takes the keys in place of the activity under it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                screens.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                screens.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle();
            show();
        }
    }

    private void open(Intent intent) throws Exception {
        // The intent must name an explicit component, whose class is loaded by name; setup runs
        // the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup().get());
        settle();
    }

    /** Runs the main looper until the requests are answered, the browser played, and screens moved. */
    private void settle() throws Exception {
        ThreadPoolExecutor pool = TaskDispatcher.getInstance().getThreadPool();
        // Up to 300 rounds, each idling the looper and then either playing the browser step or
        // ending once the pool is empty, else sleeping 50 ms, so a request that never ends stops
        // the wait after about 15 s of sleep.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            WebView web = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), WebView.class) : null;
            // After the step, loading "done:" makes getUrl start with "done:", so later rounds
            // skip this page until the dialog loads another.
            if (web != null && shadowOf(web).getLastLoadedUrl() != null && !web.getUrl().startsWith("done:")) {
                String redirect = BaiduStub.authorize(shadowOf(web).getLastLoadedUrl());
                System.out.println("browser: signed in at the stand-in, redirect " + redirect);
                web.loadUrl("done:");
                // The redirect goes to the dialog's own WebViewClient as a navigation; continue
                // skips the pool check, so the next round idles the looper for whatever the
                // redirect posted.
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
                continue;
            }
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                break;
            }
            Thread.sleep(50);
        }
        // Runs callbacks posted by a request that finished after the last idle in the loop.
        shadowOf(Looper.getMainLooper()).idle();
        // Finished activities are popped from the top, so BACK on the last screen leaves the deque
        // empty.
        while (!screens.isEmpty() && screens.peek().isFinishing()) {
            System.out.println("closed " + screens.pop().getClass().getSimpleName());
        }
        // Only the top activity's first started intent is taken; since open settles again, a chain
        // of started activities is still followed.
        Intent started = screens.isEmpty() ? null : shadowOf(screens.peek()).getNextStartedActivity();
        if (started != null) {
            open(started);
        }
    }

    private void show() {
        if (screens.isEmpty()) {
            System.out.println("(the app is closed)");
            return;
        }
        System.out.println("== " + screens.peek().getClass().getSimpleName());
        print(screens.peek().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "");
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) {
            System.out.println("toast: " + latest);
        }
        toast = latest;
    }

    /**
     * Depth first; an invisible view is skipped with all its children, and only a view that prints
     * a line indents its children, so framework layouts add no depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The mark comes from isTrickFocused on UTrickFocusHelper views, not from Android focus.
        boolean focused = view instanceof UTrickFocusHelper && ((UTrickFocusHelper) view).isTrickFocused();
        String line = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = "text: " + ((TextView) view).getText();
        } else if (view instanceof SimpleDraweeView) {
            // The URI is the text after "uri=" up to the next comma or brace in the controller's
            // description; a null controller gives "null", no match, and so "none".
            Matcher uri = Pattern.compile("uri=([^,}]+)").matcher(String.valueOf(((SimpleDraweeView) view).getController()));
            line = "image: " + (uri.find() ? uri.group(1) : "none");
        } else if (view instanceof WebView) {
            line = "web page: " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            line = "grid of " + ((RecyclerView) view).getAdapter().getItemCount() + " items";
        } else if (focused || view.getClass().getName().startsWith("com.zennetra")) {
            line = view.getClass().getSimpleName();
        }
        if (line != null) {
            System.out.println(indent + (focused ? "* " : "") + line);
            indent += "  ";
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            // a grid shows its first rows only
            int count = ((ViewGroup) view).getChildCount();
            // The count is laid-out children, not adapter items: 20 children print 6 and then "...
            // 14 more on screen".
            int shown = view instanceof RecyclerView ? Math.min(count, 6) : count;
            for (int i = 0; i < shown; i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
            if (shown < count) {
                System.out.println(indent + "... " + (count - shown) + " more on screen");
            }
        }
    }

    /**
     * Depth first in child order, the view itself first; null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
