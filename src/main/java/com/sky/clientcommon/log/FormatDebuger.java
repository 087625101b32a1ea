/*
 * Debug logger to logcat with a per-instance tag. It prints only while both a static switch shared
 * by all instances and a per-instance switch are on. Messages longer than 3000 characters are
 * split into numbered chunks between begin and end markers. The tag comes from a class, an object,
 * a string, or a stack walk to the first frame outside this class. Static helpers write a tagged
 * string or a throwable's message and frames to a file through Okio, replacing its content.
 */
package com.sky.clientcommon.log;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

@Deprecated
public class FormatDebuger {

    /**
     * Receives one finished line with its tag; the four-argument debug overload accepts any
     * implementation.
     */
    interface IWriter {
        void write(String tag, String log);
    }

    private final String TAG;
    /**
     * Chunk size for long messages; debug's check for fewer than 3001 characters matches it, so
     * exactly 3000 characters are written in one piece.
     */
    private static final int LOG_MAX = 3000;
    /**
     * Static and shared by every instance; written under the class lock but read without it.
     */
    private static boolean mIsDebugGlobal = true;
    private boolean mIsDebugLocal = true;

    /**
     * The tag becomes the simple name of the class that calls this constructor.
     */
    public FormatDebuger() {
        this.TAG = closelyCallOuterClassName();
    }

    public <T> FormatDebuger(Class<T> clazz) {
        this.TAG = clazz.getSimpleName();
    }

    public FormatDebuger(Object thiz) {
        this.TAG = thiz.getClass().getSimpleName();
    }

    public FormatDebuger(String tag) {
        this.TAG = tag;
    }

    /**
     * Drops the package and everything from the first '$', e.g. "com.example.Foo$Bar" gives "Foo".
     */
    public static String closelyCallOuterClassName() {
        StackTraceElement element = closelyCallStackTraceElement();
        String clsname = element.getClassName();
        int start = clsname.lastIndexOf('.');
        int end = clsname.indexOf('$');
        if (-1 == start) {
            start = 0;
        } else {
            start++;
        }
        if (-1 == end) {
            end = clsname.length();
        }
        return clsname.substring(start, end);
    }

    /**
     * Frames before the first FormatDebuger frame, such as the thread's own getStackTrace frames,
     * are passed over. The loop then counts FormatDebuger frames and stops at the first frame
     * after them, which is the caller. If nothing follows, the last frame is returned.
     */
    private static StackTraceElement closelyCallStackTraceElement() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement e = null;
        int self = 0;
        for (int i = 0; i < elements.length; i++) {
            e = elements[i];
            if (TextUtils.equals(FormatDebuger.class.getName(), e.getClassName())) {
                self++;
            } else if (self > 0) {
                break;
            }
        }
        return e;
    }

    public static synchronized void enableGlobalDebug(boolean enable) {
        mIsDebugGlobal = enable;
    }

    public void enableLocalDebug(boolean enable) {
        mIsDebugLocal = enable;
    }

    public void debug(String log) {
        debug(TAG, log, mDefaultWriter, false);
    }

    /**
     * Same as debug, but the line is prefixed with the calling method's name and line number.
     */
    public void debug2(String log) {
        debug(TAG, log, mDefaultWriter, true);
    }

    public void debug3(String log, Object... args) {
        debug(TAG, String.format(log, args), mDefaultWriter, false);
    }

    public void debug(String tag, String log) {
        debug(tag, log, mDefaultWriter, false);
    }

    /**
     * With prefixLn, the line becomes "method()<line>  log", taken from the first frame outside
     * this class. Chunk example: 7000 characters print the begin marker, line[0] for 0-3000,
     * line[1] for 3000-6000, line[2] for 6000-7000, then the end marker. For 6000 characters the
     * loop ends at start 3000 and the remaining 3000 become line[1].
     */
    public void debug(String tag, String log, IWriter writer, boolean prefixLn) {
        if (!mIsDebugGlobal || !mIsDebugLocal) {
            return;
        }
        if (prefixLn) {
            StackTraceElement e = closelyCallStackTraceElement();
            log = e.getMethodName() + "()<" + e.getLineNumber() + ">  " + log;
        }
        int len = log.length();
        if (len < 3001) {
            writer.write(tag, log);
        } else {
            writer.write(tag, "max length ==begin==");
            int line = 0;
            int start = 0;
            String szline = null;
            while (start + LOG_MAX < len) {
                szline = "line[" + line + "]: ";
                writer.write(tag, szline + log.substring(start, start + LOG_MAX));
                start = start + LOG_MAX;
                line ++;
            }
            if (start < len) {
                szline = "line[" + line + "]: ";
                writer.write(tag, szline + log.substring(start, len));
            }
            writer.write(tag, "max length ==end==");
        }
    }

    /**
     * Checks only the global switch, not the local one, and replaces log1.txt at the external
     * storage root.
     */
    public void debug2file(String content) {
        if (mIsDebugGlobal) {
            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = sdcard + File.separator + "log1.txt";
            debug2file(filePath, TAG, content);
        }
    }

    /**
     * A failed create is only printed, and opening the sink then raises the error. Okio.sink(File)
     * opens without append, so earlier content is replaced. The text is tag, three spaces,
     * content, with no trailing newline.
     */
    public static void debug2file(String path, String tag, String content) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(f));
            sink.writeUtf8(String.format("%s   %s", tag, content));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the message, or "error message null", then one frame per line; causes are not
     * written.
     */
    public static void saveThrowable2File(String path, Throwable thr) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(f));
            if (thr.getMessage() != null) {
                sink.writeUtf8(thr.getMessage());
            } else {
                sink.writeUtf8("error message null");
            }
            sink.writeUtf8("\n");
            StackTraceElement[] elements = thr.getStackTrace();
            for (StackTraceElement element : elements) {
                sink.writeUtf8(element.toString());
                sink.writeUtf8("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final IWriter mDefaultWriter = new IWriter() {
        @Override
        public void write(String tag, String log) {
            Log.d(tag, log);
        }
    };

}
