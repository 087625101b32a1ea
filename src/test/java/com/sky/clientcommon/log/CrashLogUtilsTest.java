/*
 * Checks crash-log output by reading written files back as UTF-8 and reading log output through
 * ShadowLog. It covers a stack trace with its cause and device info, and the plain throwable dump
 * of FormatDebuger. It also covers how LogUtils and FormatDebuger split text longer than 3000
 * characters into numbered lines between begin and end markers.
 */
package com.sky.clientcommon.log;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writeStackTraceThenGetLogFilesFindsTraceAndDeviceInfo() throws Exception {
        // Uses the same directory and name the utility uses, so getLogFiles should list exactly
        // this file.
        File file = new File(CrashLogUtils.logWriteDir(context), CrashLogUtils.logFileName(context));
        Throwable thrown = new IllegalStateException("boom", new RuntimeException("root"));
        assertTrue(CrashLogUtils.writeStackTrace(context, file, CrashLogUtils.getDeviceInfo(context), thrown));

        assertEquals(Arrays.asList(file), Arrays.asList(CrashLogUtils.getLogFiles(context)));
        String text = read(file);
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        // The cause is written on its own line with the prefix Cause by.
        assertTrue(text, text.contains("Cause by java.lang.RuntimeException: root"));
        // Device info lines end in a newline, so the checks include it.
        assertTrue(text, text.contains("Build.MODEL: " + Build.MODEL + "\n"));
        assertTrue(text, text.contains("deviceMac: "));
        assertTrue(text, text.contains("packageName: " + context.getPackageName() + "\n"));
    }

    @Test
    public void saveThrowable2FileWritesMessageThenFrames() throws Exception {
        File file = new File(context.getCacheDir(), "throwable.txt");
        Throwable thrown = new RuntimeException();
        FormatDebuger.saveThrowable2File(file.getPath(), thrown);
        String[] lines = read(file).split("\n");
        // A null message is printed as the word null.
        assertEquals("error message null", lines[0]);
        assertEquals(thrown.getStackTrace()[0].toString(), lines[1]);
        // One line per stack frame follows the message line.
        assertEquals(thrown.getStackTrace().length + 1, lines.length);
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void longTextIsSplitInto3000CharacterLines() {
        StringBuilder text = new StringBuilder();
        // Cycling through the alphabet makes each 3000-character slice start on a different
        // letter, so a split at the wrong place shows.
        for (int i = 0; i < 7000; i++) text.append((char) ('a' + i % 26));
        String t = text.toString();
        // 7000 characters give three lines, 0 to 3000, 3000 to 6000 and the last 1000, framed by
        // begin and end markers.
        List<String> expected = Arrays.asList("max length ==begin==", "line[0]: " + t.substring(0, 3000),
                "line[1]: " + t.substring(3000, 6000), "line[2]: " + t.substring(6000), "max length ==end==");

        LogUtils.info("LU", t);
        assertEquals(expected, logged("LU"));
        // FormatDebuger splits the same way under its own tag.
        new FormatDebuger("FD").debug(t);
        assertEquals(expected, logged("FD"));

        // exactly 3000 characters stay one entry
        LogUtils.warn("LU3000", t.substring(0, 3000));
        assertEquals(Arrays.asList(t.substring(0, 3000)), logged("LU3000"));
    }
}
