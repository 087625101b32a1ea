/*
 * Writes crash reports to text files and finds the directory that holds them. writeStackTrace
 * fills a given file with the throwable's printed trace, its message, raw frames and cause, then a
 * local timestamp and a caller-supplied device summary, which getDeviceInfo can build from Build
 * fields, the device MAC and the package version. logWriteDir picks a writable "log" directory:
 * below API 19 it uses the external storage root plus the package name, otherwise the folder
 * beside the external cache dir, and it falls back to the app's internal data directory.
 * getLogFiles lists that directory, and logFileName builds timestamped names for new files.
 */
package com.sky.clientcommon.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.sky.clientcommon.DeviceHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CrashLogUtils {

    /**
     * Resolved once at class initialization through FormatDebuger's stack walk, which returns the
     * simple name of the first class outside FormatDebuger; here that is CrashLogUtils itself.
     */
    private static final String TAG = FormatDebuger.closelyCallOuterClassName();

    /**
     * Name of the folder created under whichever root logWriteDir settles on.
     */
    private static final String LOG = "log";

    /**
     * Returns true only when every section was written. If closing a stream throws, the return in
     * finally replaces the true from the try block, so the result becomes false even after a
     * complete write.
     */
    public static boolean writeStackTrace(Context context, File exception, String deviceInfo, Throwable throwable) {
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter writer = null;
        // A failed create returns false before any stream is opened.
        if (!exception.exists()) {
            try {
                exception.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // A file that exists but is not writable skips the write and ends in the final return
        // false.
        if (exception.exists() && exception.canWrite()) {
            try {
                // The stream is opened without append, so a previous report in the same file is
                // replaced.
                fos = new FileOutputStream(exception);
                osr = new OutputStreamWriter(fos, "utf-8");
                writer = new BufferedWriter(osr);

                writer.write("===========printStackTrace()============\n");
                // Printing into a StringWriter captures the whole printStackTrace output as one
                // string, including any "Caused by" chains.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter, true);
                throwable.printStackTrace(printWriter);
                writer.write(stringWriter.getBuffer().toString());
                writer.flush();

                // The second section repeats message and frames in plain form; a null message or
                // cause is written as the text "null" through string concatenation.
                writer.write("\n\n===========next============\n");
                writer.flush();
                writer.write(throwable.getMessage() + "\n");
                writer.flush();
                StackTraceElement[] elements = throwable.getStackTrace();
                if (elements != null) {
                    for (StackTraceElement element : elements) {
                        writer.write(element.toString() + "\n");
                    }
                    writer.flush();
                }
                writer.write("Cause by " + throwable.getCause() + "\n");
                writer.flush();

                writer.write("\n\n===========device info============\n");
                // The time comes from Calendar in the device's default time zone; the pattern uses
                // only digits and separators.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                String logTime = formatter.format(Calendar.getInstance().getTime());
                writer.write("Local time: " + logTime + "\n");
                writer.flush();
                writer.write(deviceInfo);
                writer.flush();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    if (osr != null) {
                        osr.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    // Runs after the streams close, even after a write error, and makes the file
                    // readable by everyone, not just the owner.
                    exception.setReadable(true, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Builds newline-separated "key: value" lines, e.g. "Build.VERSION.SDK_INT: 28". When the
     * package manager or package name is null, or the package lookup throws, it returns early and
     * the packageName/version lines are left out.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        builder.append("Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE + "\n");
        builder.append("Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + "\n");
        // The CPU_ABI lines are added only below API 21.
        if (SDK_INT < 21) {
            builder.append("Build.CPU_ABI: " + android.os.Build.CPU_ABI + "\n");
            builder.append("Build.CPU_ABI2: " + android.os.Build.CPU_ABI2 + "\n");
        }
        builder.append("Build.BOARD: " + android.os.Build.BOARD + "\n");
        builder.append("Build.PRODUCT: " + android.os.Build.PRODUCT + "\n");
        builder.append("Build.MODEL: " + android.os.Build.MODEL + "\n");
        builder.append("Build.ID: " + android.os.Build.ID + "\n");
        builder.append("Build.HARDWARE: " + android.os.Build.HARDWARE + "\n");
        builder.append("deviceMac: " + DeviceHelper.getDeviceMac(context) + "\n");
        if (context.getPackageManager() == null) {
            return builder.toString();
        }
        if (context.getPackageName() == null) {
            return builder.toString();
        }
        PackageInfo pkinfo = null;
        try {
            pkinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return builder.toString();
        }
        if (pkinfo != null) {
            builder.append("packageName: " + context.getPackageName() + "\n");
            builder.append("versionCode: " + pkinfo.versionCode + "\n");
            builder.append("versionName: " + pkinfo.versionName + "\n");
        }
        return builder.toString();
    }

    /**
     * 取崩溃信息记录文件
     */
    public static File[] getLogFiles(Context context) {
        // Returns null when no directory could be resolved or the directory does not exist;
        // File.listFiles can also return null.
        String logWritePath = logWriteDir(context);
        if (logWritePath == null) {
            Log.w(TAG, "getLogFiles, logWritePath: null");
            return null;
        }
        File file = new File(logWritePath);
        if (file.exists()) {
            return file.listFiles();
        }
        return null;
    }

    /**
     * Tries the external location for the running API level first, then the internal data
     * directory, and returns null only when both fail.
     */
    public static String logWriteDir(Context context) {
        String directory = null;
        if (Build.VERSION.SDK_INT < 19) {
            directory = innerSdcardDirectory(context);
        } else {
            directory = sdcardAndroidDataDirectory(context);
        }
        if (directory == null) {
            directory = appDataDirectory(context);
        }
        if (directory != null) {
            // Opens only the final directory for reading and traversal by all users; parent
            // folders keep their own permissions.
            File f = new File(directory);
            f.setReadable(true, false);
            f.setExecutable(true, false);
        }
        return directory;
    }

    /**
     * Used only when external storage is emulated. The parent of the external cache dir is the
     * package's own data folder on external storage, and "log" is made beside "cache". Returns
     * null when storage is not emulated, the cache dir is unavailable, or the folder can't be
     * created or written.
     */
    private static String sdcardAndroidDataDirectory(Context context) {
        if (Environment.isExternalStorageEmulated()) {
            File cacheFile = context.getExternalCacheDir();
            if (cacheFile != null && cacheFile.getParentFile() != null) {
                File dataFile = cacheFile.getParentFile();
                File f = new File(dataFile.getAbsolutePath(), LOG);
                if ((f.exists() || f.mkdirs()) && f.isDirectory() && f.canWrite()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Builds <external root>/<packageName>/log; mkdirs also creates the package folder. Returns
     * null if the root or the log folder is missing, not a directory or not writable.
     */
    private static String innerSdcardDirectory(Context context) {
        String directory = Environment.getExternalStorageDirectory().getAbsolutePath();
        File pkfile = new File(directory);
        if ((pkfile.exists() || pkfile.mkdirs()) && pkfile.isDirectory() && pkfile.canWrite()) {
            directory += File.separator + context.getPackageName();
            File f = new File(directory, LOG);
            if ((f.exists() || f.mkdirs()) && f.isDirectory() && f.canWrite()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The parent of getCacheDir is the app's private data directory, so the result is <data
     * dir>/log.
     */
    private static String appDataDirectory(Context context) {
        File dataFile = context.getCacheDir().getParentFile();
        File f = new File(dataFile.getAbsolutePath(), LOG);
        if ((f.exists() || f.mkdirs()) && f.isDirectory() && f.canWrite()) {
            return f.getAbsolutePath();
        }
        return null;
    }

    /**
     * The pattern uses hyphens and an underscore instead of spaces and colons so the name is
     * usable as a file name. Two calls within the same second return the same name.
     */
    public static String logFileName(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        String logTime = formatter.format(Calendar.getInstance().getTime());
        return "mifenglog" + logTime + ".txt";
    }

    /**
     * Same timestamp as above with the caller's prefix; a null prefix becomes the text "null".
     */
    public static String logFileName(Context context, String fix) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        String logTime = formatter.format(Calendar.getInstance().getTime());
        return fix + logTime + ".txt";
    }
}
