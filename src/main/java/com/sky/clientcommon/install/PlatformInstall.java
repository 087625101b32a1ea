/*
 * Installs an apk and hands back a PackageManager-style result code. On Lollipop and up, the apk
 * is streamed into a PackageInstaller session, and the outcome arrives on a private HandlerThread
 * as a broadcast status intent or a session callback. A CountDownLatch releases the waiting
 * caller, and an AtomicInteger keeps only the first outcome. On older systems the "pm install"
 * command runs instead, and its output is parsed through PackageUtils.
 */
package com.sky.clientcommon.install;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.sky.clientcommon.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs an apk through the platform and blocks until the result is known. Both return 1
 * (INSTALL_SUCCEEDED) on success and an INSTALL_FAILED_* style code of PackageManager otherwise.
 * Call them off the main thread.
 */
class PlatformInstall {

    private static final String TAG = PlatformInstall.class.getSimpleName();
    private static final String ACTION_INSTALL_STATUS = "com.sky.clientcommon.install.INSTALL_STATUS";
    /** Hidden extra of the status intent holding the PackageManager code. */
    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";
    /**
     * No real status uses this value, so an intent lacking EXTRA_STATUS can be told apart and
     * ignored.
     */
    private static final int NO_STATUS = Integer.MIN_VALUE;
    /** Long enough for a user to confirm an install the platform asks about. */
    private static final long COMMIT_TIMEOUT_MINUTES = 5;
    /**
     * Gives each call its own action suffix, e.g. ".1" then ".2", so two installs running at once
     * never receive each other's status broadcasts.
     */
    private static final AtomicInteger REQUEST_CODE = new AtomicInteger(0);

    /**
     * Lollipop and up: writes the apk into a PackageInstaller session, commits it and waits for
     * the session to finish. A session that cannot be written is abandoned.
     */
    static int installPackageLolli(final Context context, String apkPath) {
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Stays -1 until createSession returns, so callbacks that arrive earlier or concern other
        // sessions do not match.
        final AtomicInteger sessionId = new AtomicInteger(-1);
        // 0 means undecided. Every path sets the result with compareAndSet(0, ...), so the first
        // outcome wins and later ones are dropped: status intent, session callback, timeout or
        // exception.
        final AtomicInteger result = new AtomicInteger(0);
        final CountDownLatch finished = new CountDownLatch(1);
        final String action = ACTION_INSTALL_STATUS + "." + REQUEST_CODE.incrementAndGet();

        // The receiver and the session callback run on this thread, because the calling thread
        // will be blocked in await.
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());

        // The status intent carries the failure code and asks for the user's confirmation when
        // the platform needs it.
        final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, NO_STATUS);
                if (status == NO_STATUS) {
                    return;
                }
                // The platform wants the user to confirm. The latch is not counted down, so the
                // wait goes on until a later status intent brings the final result.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                    }
                    return;
                }
                // A failure prefers the platform's own legacy code and falls back to statusToCode,
                // e.g. STATUS_FAILURE_STORAGE without the extra gives -4.
                int code = status == PackageInstaller.STATUS_SUCCESS ? PackageUtils.INSTALL_SUCCEEDED
                        : intent.getIntExtra(EXTRA_LEGACY_STATUS, statusToCode(status));
                Log.i(TAG, "install status: " + status + ", message: "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                result.compareAndSet(0, code);
                finished.countDown();
            }
        };
        // A success is also seen here; a failure waits for the status intent and its code.
        final PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onProgressChanged(int id, float progress) {
            }

            @Override
            public void onFinished(int id, boolean success) {
                // The id check filters out callbacks for other sessions on the device.
                if (id == sessionId.get() && success) {
                    result.compareAndSet(0, PackageUtils.INSTALL_SUCCEEDED);
                    finished.countDown();
                }
            }
        };

        IntentFilter filter = new IntentFilter(action);
        // From API 33 a runtime receiver must declare whether it is exported; the status intent is
        // addressed to this package, so not exported suffices.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(statusReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter, null, handler);
        }
        // Registered before the session is created, so its onFinished cannot be missed.
        installer.registerSessionCallback(sessionCallback, handler);

        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File apkFile = new File(apkPath);
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Gives the platform the expected size so it can check storage before the bytes are
            // written.
            params.setSize(apkFile.length());
            sessionId.set(installer.createSession(params));
            session = installer.openSession(sessionId.get());

            in = new FileInputStream(apkFile);
            // Writes the whole apk as one entry named base.apk, from offset 0 with its full
            // length.
            out = session.openWrite("base.apk", 0, apkFile.length());
            byte[] buffer = new byte[64 * 1024];
            for (int c; (c = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, c);
            }
            // Flushes the written bytes to disk before the stream is closed and the session
            // committed.
            session.fsync(out);
            // The session refuses a commit while a stream it gave out is open.
            out.close();
            out = null;

            // setPackage makes the broadcast explicit, so it reaches this app's receiver.
            Intent statusIntent = new Intent(action).setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                // The platform fills the status extras in.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using the session id as request code keeps pending intents of different sessions
            // distinct; FLAG_UPDATE_CURRENT refreshes the extras if one is reused.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId.get(), statusIntent, flags);
            session.commit(pendingIntent.getIntentSender());
            // After commit the session is released and nulled, so the finally block does not
            // abandon it.
            session.close();
            session = null;

            // A user who never confirms leaves the latch at 1; after five minutes the install is
            // reported as INSTALL_FAILED_INTERNAL_ERROR (-110).
            if (!finished.await(COMMIT_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                Log.w(TAG, "installPackageLolli. no result in time. apkPath: " + apkPath);
                result.compareAndSet(0, PackageUtils.INSTALL_FAILED_INTERNAL_ERROR);
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "installPackageLolli. apk not readable: " + apkPath + ", message: " + e.getMessage());
            // The apk could not be opened, so the result is INVALID_URI (-3); the session already
            // created is abandoned in finally.
            result.compareAndSet(0, PackageUtils.INSTALL_FAILED_INVALID_URI);
        } catch (InterruptedException e) {
            Log.w(TAG, "installPackageLolli. interrupted while waiting. apkPath: " + apkPath);
            result.compareAndSet(0, PackageUtils.INSTALL_FAILED_INTERNAL_ERROR);
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // IOException from the session, or SecurityException/IllegalStateException from the
            // platform.
            Log.w(TAG, "installPackageLolli. exception: " + e.getClass().getName() + ", message: " + e.getMessage()
                    + ", apkPath: " + apkPath);
            result.compareAndSet(0, PackageUtils.INSTALL_FAILED_INTERNAL_ERROR);
        } finally {
            CommonUtils.silentClose(in);
            CommonUtils.silentClose(out);
            if (session != null) {
                // Only a session that was never committed is still held here.
                session.abandon();
                session.close();
            }
            // Unregistering before returning stops late callbacks from reaching this call's state;
            // quitting the thread ends its looper.
            installer.unregisterSessionCallback(sessionCallback);
            context.unregisterReceiver(statusReceiver);
            thread.quit();
        }
        return result.get();
    }

    /**
     * Before Lollipop: runs "pm install -r" and reads its "Success" or "Failure [NAME]" line.
     */
    static int installPackageIce(Context context, String apkPath) {
        Process process = null;
        BufferedReader reader = null;
        // Kept when the output has neither a Success nor a Failure line, e.g. when pm prints
        // nothing.
        int code = PackageUtils.INSTALL_FAILED_INTERNAL_ERROR;
        try {
            // Merging stderr into stdout lets the loop see Failure lines on whichever stream pm
            // writes them.
            process = new ProcessBuilder("pm", "install", "-r", apkPath).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Reads the output to its end so the process is not stalled on a full pipe; a later
            // matching line overwrites an earlier code.
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("Success")) {
                    code = PackageUtils.INSTALL_SUCCEEDED;
                } else if (line.startsWith("Failure")) {
                    // Takes the text between the first brackets, e.g. "Failure
                    // [INSTALL_FAILED_INVALID_APK]" gives -2; a Failure line without brackets
                    // leaves the code unchanged.
                    int start = line.indexOf('[');
                    int end = line.indexOf(']', start + 1);
                    if (start >= 0 && end > start) {
                        code = PackageUtils.installFailureFromString(line.substring(start + 1, end).trim());
                    }
                    Log.w(TAG, "installPackageIce. " + line + ", apkPath: " + apkPath);
                }
            }
            // The exit value is not used; the code comes from the output alone.
            process.waitFor();
        } catch (Exception e) {
            Log.w(TAG, "installPackageIce. exception: " + e.getClass().getName() + ", message: " + e.getMessage()
                    + ", apkPath: " + apkPath);
            code = PackageUtils.INSTALL_FAILED_INTERNAL_ERROR;
        } finally {
            CommonUtils.silentClose(reader);
            if (process != null) {
                process.destroy();
            }
        }
        return code;
    }

    /**
     * Called only when a failure status intent lacks the legacy extra; any status not listed maps
     * to -110.
     */
    private static int statusToCode(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return PackageUtils.INSTALL_FAILED_USER_RESTRICTED;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return PackageUtils.INSTALL_FAILED_ABORTED;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return PackageUtils.INSTALL_FAILED_INVALID_APK;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return PackageUtils.INSTALL_FAILED_ALREADY_EXISTS;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return PackageUtils.INSTALL_FAILED_INSUFFICIENT_STORAGE;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return PackageUtils.INSTALL_FAILED_OLDER_SDK;
            default:
                return PackageUtils.INSTALL_FAILED_INTERNAL_ERROR;
        }
    }
}
