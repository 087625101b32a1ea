/*
 * Exercises AppInstallManager under Robolectric, using dummy 4096-byte files as APKs. Recorder
 * collects each result with its path and package or failure code, prefixing "!" when it ran off
 * the main thread. Its constructor flag decides what isPostToMainThread reports. The tests check
 * main-thread delivery, deletion of the APK after success, the failure text for a missing file,
 * and how repeated installs of one path are merged, counting sessions in the shadow
 * PackageInstaller.
 */
package com.sky.clientcommon.install;

import android.content.Context;
import android.os.Looper;

import com.sky.clientcommon.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppInstallManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppInstallManager manager = new AppInstallManager(context);

    /** Records results, each marked "!" when it did not run on the main thread. */
    static class Recorder implements InstallCallback {
        final List<String> results = new CopyOnWriteArrayList<>();
        final boolean main;

        Recorder(boolean main) { this.main = main; }

        private String thread() { return Looper.myLooper() == Looper.getMainLooper() ? "" : "!"; }

        /**
         * False lets a callback run on the install thread, which the blocking tests rely on to
         * stall that thread.
         */
        public boolean isPostToMainThread() { return main; }

        public void onInstallSuccess(String apkPath, String packageName) {
            results.add(thread() + "success " + apkPath + " " + packageName);
        }

        public void onInstallFailed(String apkPath, String packageName, int code, String message) {
            results.add(thread() + "failed " + apkPath + " " + code + " " + message);
        }
    }

    private String apk(String name) throws Exception {
        File apk = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(apk);
        // Only zero bytes; none of the tests read the content.
        out.write(new byte[4096]);
        out.close();
        return apk.getAbsolutePath();
    }

    @Test
    public void installReportsSuccessOnMainThreadAndDeletesApk() throws Exception {
        String path = apk("a.apk");
        Recorder callback = new Recorder(true);
        manager.install(path, "com.example.a", callback);
        MainLooper.idleUntil(() -> !callback.results.isEmpty());
        assertEquals("[success " + path + " com.example.a]", callback.results.toString());
        // A successful install removes the APK file.
        assertFalse(new File(path).exists());
        // One install opens exactly one session.
        assertEquals(1, context.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void failedSessionReportsFallbackCodeWithItsText() throws Exception {
        String missing = new File(context.getCacheDir(), "missing.apk").getAbsolutePath();
        Recorder callback = new Recorder(true);
        // The file is never created, so the install fails.
        manager.install(missing, "com.example.m", callback);
        MainLooper.idleUntil(() -> !callback.results.isEmpty());
        // The failure carries -1000000 together with the text PackageUtils gives for that code.
        assertEquals("[failed " + missing + " -1000000 " + PackageUtils.installFailureToString(-1000000) + "]",
                callback.results.toString());
    }

    @Test
    public void secondInstallOfQueuedApkJoinsIt() throws Exception {
        // The first install holds the single install thread in its callback, so the next one stays queued.
        final CountDownLatch release = new CountDownLatch(1);
        Recorder blocker = new Recorder(false) {
            @Override
            public void onInstallSuccess(String apkPath, String packageName) {
                super.onInstallSuccess(apkPath, packageName);
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        manager.install(apk("first.apk"), "com.example.first", blocker);
        String path = apk("b.apk");
        Recorder one = new Recorder(true), two = new Recorder(true);
        manager.install(path, "com.example.b", one);
        manager.install(path, "com.example.b", two);
        // While still queued behind the blocked thread, the package maps to its APK path.
        assertEquals(path, manager.isOnInstalling("com.example.b"));
        release.countDown();
        MainLooper.idleUntil(() -> !two.results.isEmpty());
        // The joined install gets the same result as the first one for that path.
        assertEquals(one.results, two.results);
        // Two sessions: one for first.apk and one shared by both installs of b.apk.
        assertEquals(2, context.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Once done, the package no longer maps to a path and an empty string comes back.
        assertEquals("", manager.isOnInstalling("com.example.b"));
    }

    @Test
    public void installOfSameApkDuringItsCallbacksStillGetsAResult() throws Exception {
        final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        Recorder blocker = new Recorder(false) {
            @Override
            public void onInstallSuccess(String apkPath, String packageName) {
                super.onInstallSuccess(apkPath, packageName);
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        };
        String path = apk("c.apk");
        manager.install(path, "com.example.c", blocker);
        // Waits until the blocker's callback is running, so the next install arrives while the
        // first is still delivering its result.
        entered.await();
        Recorder late = new Recorder(true);
        manager.install(path, "com.example.c", late);
        release.countDown();
        MainLooper.idleUntil(() -> !late.results.isEmpty());
        // The late caller gets exactly one result, whatever its outcome.
        assertEquals(1, late.results.size());
    }
}
