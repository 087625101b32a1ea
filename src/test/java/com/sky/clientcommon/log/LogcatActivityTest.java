/*
 * Drives LogcatActivity through Robolectric with text files written into the crash-log directory.
 * The activity lists those files and shows one as HTML in a WebView when its row is clicked,
 * swapping the list and page layouts. The back key returns to the list, and a confirmed clean
 * deletes every file. The tests read the loaded HTML from the shadow WebView to check escaping and
 * encoding.
 */
package com.sky.clientcommon.log;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sky.clientcommon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogcatActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void listsLogFilesOpensOneBackReturnsAndCleanDeletes() throws Exception {
        File dir = new File(CrashLogUtils.logWriteDir(context));
        write(new File(dir, "a.txt"), "first <line>\nsecond");
        write(new File(dir, "b.txt"), "other");
        // The listing order is taken from the directory itself, since rows are checked against it.
        File[] files = dir.listFiles();

        LogcatActivity activity = Robolectric.buildActivity(LogcatActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_logcats);
        View listLayout = activity.findViewById(R.id.layout_show_logfiles);
        View pageLayout = activity.findViewById(R.id.layout_display_logcat);
        assertEquals(View.INVISIBLE, pageLayout.getVisibility());
        // rows run from the last listed file to the first
        assertEquals(2, list.getAdapter().getCount());
        // Row text is a 1-based number, two spaces and the full path.
        assertEquals("1  " + files[1].getAbsolutePath(), list.getAdapter().getItem(0));

        // File.listFiles gives no fixed order, so the row holding a.txt is worked out from the
        // listing.
        int rowOfA = files[1].getName().equals("a.txt") ? 0 : 1;
        shadowOf(list).performItemClick(rowOfA);
        WebView page = activity.findViewById(R.id.wv_display_logcat);
        // Each file line becomes its own paragraph, with angle brackets escaped.
        assertEquals("<html><body><p>first &lt;line&gt;</p><p>second</p></body></html>",
                shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, pageLayout.getVisibility());
        assertEquals(View.INVISIBLE, listLayout.getVisibility());

        // Back is consumed while a page is open: it returns to the list instead of finishing the
        // activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.INVISIBLE, pageLayout.getVisibility());
        assertEquals(View.VISIBLE, listLayout.getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_clean_files).performClick();
        // The clean button only opens a confirmation, so nothing is deleted yet.
        assertEquals(2, dir.listFiles().length);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion and the list refresh finish only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dir.listFiles().length);
        assertEquals(1, list.getAdapter().getCount());
        // After cleaning, the list shows a single row whose text ends in ": 0".
        assertTrue(list.getAdapter().getItem(0).toString().endsWith(": 0"));
    }

    @Test
    public void pageKeepsNonAsciiPercentAndHashText() throws Exception {
        write(new File(CrashLogUtils.logWriteDir(context), "c.txt"), "100% 完成 #1");
        LogcatActivity activity = Robolectric.buildActivity(LogcatActivity.class).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.lv_logcats)).performItemClick(0);
        WebView page = activity.findViewById(R.id.wv_display_logcat);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // Non-ASCII characters, percent and hash reach the page unchanged.
        assertEquals("<html><body><p>100% 完成 #1</p></body></html>", loaded.data);
        assertEquals("text/html", loaded.mimeType);
        // Loaded as text/html with utf-8 encoding, so the characters above display as written.
        assertEquals("utf-8", loaded.encoding);
    }
}
