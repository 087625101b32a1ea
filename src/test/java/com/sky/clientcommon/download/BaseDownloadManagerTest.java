/*
 * Runs BaseDownloadManager against a MockWebServer that serves a fixed 200000-byte random buffer
 * with HTTP Range support, recording every Range header and every callback. Each download is keyed
 * by the string download returns and lands in filesDir as key.apk, with a .tmp file while partial.
 * The tests cover resume from a partial file, MD5 checking, stop and restart, delete, and an
 * unreadable Content-Range. They read the recorded ranges by index, so the order of requests
 * within a test matters.
 */
package com.sky.clientcommon.download;

import android.content.Context;
import android.os.Looper;

import com.sky.clientcommon.MD5Utils;
import com.sky.clientcommon.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseDownloadManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = new byte[200000];
    /**
     * Each request's Range header in arrival order, or the text null when the header is absent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Set by a test to throttle bodies, so a download is still running when stop or delete is
     * called.
     */
    private volatile boolean slow;
    private final MockWebServer server = new MockWebServer();
    private final BaseDownloadManager manager = new BaseDownloadManager(context, 2);
    private final Recorder callback = new Recorder();

    {
        // Seed 7 keeps the bytes, and so their MD5, the same on every run.
        new Random(7).nextBytes(data);
        // Serves data with Range support: "bytes=first-[last]" gives a 206 with Content-Range.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                ranges.add(String.valueOf(range));
                int first = 0, last = data.length - 1;
                MockResponse response = new MockResponse();
                if (range != null) {
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    first = Integer.parseInt(bounds[0]);
                    // A Range without an end, such as bytes=50000-, runs to the last byte.
                    if (bounds.length > 1) last = Integer.parseInt(bounds[1]);
                    response.setResponseCode(206).setHeader("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
                }
                // Without a Range header, the full buffer goes out with the default 200 status.
                response.setBody(new Buffer().write(data, first, last - first + 1));
                // 1024 bytes every 50 ms stretches the 200000 bytes over roughly ten seconds.
                return slow ? response.throttleBody(1024, 50, MILLISECONDS) : response;
            }
        });
    }

    /** Records events, each marked "!" when it did not run on the main thread. */
    static class Recorder implements DownloadCallback, DownloadTaskChangeListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        void add(String event) {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "!" + event);
        }

        boolean has(String event) { return events.contains(event); }

        public boolean isPostToMainThread() { return true; }
        public void onDownloadStart(String url) { add("start"); }
        public void onDownloadProgress(String url, long downloaded, long total) { add("progress"); }
        public void onDownloadComplete(String url, String filePath) { add("complete " + filePath); }
        public void onDownloadCancel(String url) { add("cancel"); }
        public void onDownloadFailed(String url, String error) { add("failed"); }
        /**
         * Task-list events are stored without the thread mark.
         */
        public void onDownloadTaskAdd(DownloadTask task) { events.add("add"); }
        public void onDownloadTaskRemove(DownloadTask task) { events.add("remove"); }
        public void onDownloadTaskReplace(DownloadTask destTask, DownloadTask oldTask) { events.add("replace"); }
    }

    @After
    public void tearDown() throws Exception {
        manager.terminate();
        server.shutdown();
    }

    private String url() {
        return server.url("/files/app.apk").toString();
    }

    private static String md5(byte[] bytes) throws Exception {
        File f = File.createTempFile("md5", null);
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return MD5Utils.getFileMD5(f);
    }

    private File target(String key) {
        // Matches the path the manager reports in its complete callback for that key.
        return new File(context.getFilesDir(), key + ".apk");
    }

    @Test
    public void downloadResumesPartialTempAndChecksMd5() throws Exception {
        String md5 = md5(data);
        String key = manager.download(url(), "a.apk", md5, data.length, callback);
        MainLooper.idleUntil(() -> callback.has("complete " + target(key)));
        assertEquals("start", callback.events.get(0));
        assertTrue(callback.has("progress"));
        // Any event delivered off the main thread would carry a "!" prefix.
        assertFalse(callback.events.toString(), callback.events.toString().contains("!"));
        assertEquals(md5, MD5Utils.getFileMD5(target(key)));
        // The first fetch asks for the whole buffer, bytes 0 through 199999.
        assertEquals("bytes=0-199999", ranges.get(0));
        // A finished task is no longer tracked.
        assertNull(manager.getDownloadStatus(key));

        // a partial .tmp is resumed from its length
        String resumedKey = MD5Utils.getStringMD5(url() + "b.apk");
        FileOutputStream tmp = new FileOutputStream(target(resumedKey) + ".tmp");
        tmp.write(data, 0, 50000);
        tmp.close();
        manager.download(url(), "b.apk", md5, data.length, callback);
        MainLooper.idleUntil(() -> callback.has("complete " + target(resumedKey)));
        // The fetch resumes at the .tmp length: 50000 bytes on disk gives bytes=50000-199999.
        assertEquals("bytes=50000-199999", ranges.get(1));
        assertEquals(md5, MD5Utils.getFileMD5(target(resumedKey)));

        // a wrong md5 fails after every attempt and leaves no file
        String badKey = manager.download(url(), "c.apk", "0123456789abcdef0123456789abcdef", data.length, callback);
        MainLooper.idleUntil(() -> callback.has("failed"));
        // The failed task stays tracked, with status 5.
        assertEquals(5, manager.getDownloadStatus(badKey).getStatus());
        // Two earlier requests plus three attempts for the bad MD5.
        assertEquals(2 + 3, ranges.size());
        assertFalse(target(badKey).exists());
    }

    @Test
    public void stopThenDownloadAgainRestartsAndDeleteRemovesTheTask() throws Exception {
        String md5 = md5(data);
        manager.setOnDownloadTaskChangeListener(callback);
        slow = true;
        String key = manager.download(url(), "d.apk", md5, data.length, callback);
        MainLooper.idleUntil(() -> callback.has("progress"));
        // Stopped once progress is reported, while the throttled body is still streaming.
        manager.stop(key);
        MainLooper.idleUntil(() -> callback.has("cancel"));
        // The stopped task stays tracked, with status 4.
        assertEquals(4, manager.getDownloadStatus(key).getStatus());

        slow = false;
        // The same URL and name give the same key, so the listener sees a replace.
        manager.download(url(), "d.apk", md5, data.length, callback);
        MainLooper.idleUntil(() -> callback.has("complete " + target(key)));
        assertTrue(callback.has("replace"));
        // The restart continues from the stopped file instead of fetching again from byte 0.
        assertFalse("resumed: " + ranges, ranges.get(1).startsWith("bytes=0-"));
        assertEquals(md5, MD5Utils.getFileMD5(target(key)));

        callback.events.clear();
        slow = true;
        String deletedKey = manager.download(url(), "e.apk", md5, data.length, callback);
        MainLooper.idleUntil(() -> callback.has("progress"));
        // delete drops tracking at once and fires remove; the cancel callback arrives later on the
        // main looper.
        manager.delete(deletedKey);
        assertNull(manager.getDownloadStatus(deletedKey));
        assertTrue(callback.has("remove"));
        MainLooper.idleUntil(() -> callback.has("cancel"));
    }

    @Test
    public void unreadableContentRangeFailsTheDownload() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The Content-Range lacks the space after bytes, so it cannot be read.
                return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes0-9/10").setBody("0123456789");
            }
        });
        String key = manager.download(url(), "f.apk", null, true, 10, callback);
        MainLooper.idleUntil(() -> callback.has("failed"));
        assertEquals(5, manager.getDownloadStatus(key).getStatus());
        // No target file is left behind after the failure.
        assertFalse(target(key).exists());
    }
}
