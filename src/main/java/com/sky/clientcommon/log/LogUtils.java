/*
 * Static logcat helpers at four levels, each backed by one printer. debug adds the caller's
 * location, found by scanning the stack for frames of a given class. Every call ends in
 * compatableDebug, which splits text over 3000 characters into numbered chunks between begin and
 * end markers. Nothing here switches output off.
 */
package com.sky.clientcommon.log;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    public static final IPrinter mDebugPrinter = new IPrinter() {
        @Override
        public void write(String tag, String log) {
            Log.d(tag, log);
        }
    };

    public static final IPrinter mInfoPrinter = new IPrinter() {
        @Override
        public void write(String tag, String log) {
            Log.i(tag, log);
        }
    };

    public static final IPrinter mWarnPrinter = new IPrinter() {
        @Override
        public void write(String tag, String log) {
            Log.w(tag, log);
        }
    };

    public static final IPrinter mErrorPrinter = new IPrinter() {
        @Override
        public void write(String tag, String log) {
            Log.e(tag, log);
        }
    };

    /**
     * clazz names the class whose frames are skipped; the first frame after them is reported as
     * the caller.
     */
    public static <T> void debug(Class<T> clazz, String tag, String text) {
        debug(clazz, tag, text, mDebugPrinter);
    }

    /**
     * info, warn and error add no location prefix.
     */
    public static <T> void info(String tag, String text) {
        compatableDebug(tag, text, mInfoPrinter);
    }

    public static <T> void warn(String tag, String text) {
        compatableDebug(tag, text, mWarnPrinter);
    }

    public static <T> void error(String tag, String text) {
        compatableDebug(tag, text, mErrorPrinter);
    }

    /**
     * The first frame whose class equals clazz sets reachLocalDebug. The first later frame of
     * another class is the caller, and its simple class name, method and line are prepended, e.g.
     * "Foo::onCreate(42)  text". A name without a dot, or ending in one, is kept whole, and
     * inner-class names keep their '$'. If clazz never appears on the stack, text is printed
     * unchanged.
     */
    private static <T> void debug(Class<T> clazz, String tag, String text,
                                  IPrinter printer) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement element = null;
        boolean equalLocalDebug = false;
        boolean reachLocalDebug = false;
        for (int i = 0; i < elements.length; i++) {
            element = elements[i];
            equalLocalDebug = TextUtils.equals(element.getClassName(),
                    clazz.getName());
            if (equalLocalDebug) {
                reachLocalDebug = true;
            }
            if (reachLocalDebug && !equalLocalDebug) {
                String search = element.getClassName();
                int index = -1;
                if (-1 != (index = search.lastIndexOf(".")) && index != (search
                        .length() - 1)) {
                    search = search.substring(index + 1);
                }
                text = search + "::" + element.getMethodName() + "("
                        + element.getLineNumber() + ")  " + text;
                break;
            }
        }
        compatableDebug(tag, text, printer);
    }

    /**
     * Same chunking as FormatDebuger.debug with a literal 3000, so exactly 3000 characters still
     * go out as a single line.
     */
    private static void compatableDebug(String tag, String text,
                                        IPrinter printer) {
        int len = text.length();
        if (len < 3001) {
            printer.write(tag, text);
        } else {
            printer.write(tag, "max length ==begin==");
            int line = 0;
            int start = 0;
            String szline = null;
            while (start + 3000 < len) {
                szline = "line[" + line + "]: ";
                printer.write(tag, szline + text.substring(start, start + 3000));
                start = start + 3000;
                line++;
            }
            if (start < len) {
                szline = "line[" + line + "]: ";
                printer.write(tag, szline + text.substring(start, len));
            }
            printer.write(tag, "max length ==end==");
        }
    }

    /**
     * One printer per log level; the four public printers above implement it.
     */
    private interface IPrinter {

        void write(String tag, String log);
    }
}
