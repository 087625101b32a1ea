/*
 * Checks the small helpers against exact outputs: digest strings, DebugUtils text dumps, typed
 * Prefs storage and the serial-derived device ids read from system properties. Each test stands
 * alone; the serial test overrides properties through ShadowSystemProperties before reading them.
 */
package com.sky.clientcommon;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5AndSha256AreLowerHexWithLeadingZeros() {
        // Digests come back as lowercase hex at full width: 32 characters for MD5 and 64 for
        // SHA-256.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getStringMD5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                MD5Utils.getStringSha256("abc"));
        // A blank string and a missing file both give an empty string rather than a digest or an
        // exception.
        assertEquals("", MD5Utils.getStringMD5(" "));
        assertEquals("", MD5Utils.getFileMD5(new File("/no/such/file")));
    }

    static class Sample {
        private int count = 3;
        protected String name = "n";
        Object other = new Object();
    }

    @Test
    public void debugUtilsDumps() throws Exception {
        Sample sample = new Sample();
        // Private and protected fields are read too; a field of plain Object type is not expanded.
        assertEquals("count: 3, name: n, other: not parse for object field",
                DebugUtils.dumpOverrideString(sample, "count", "name", "other"));
        // An unknown field name still yields an empty entry, followed by the exception text naming
        // it.
        assertEquals("count: 3, nope: , Exception: nope", DebugUtils.dumpOverrideString(sample, "count", "nope"));
        assertEquals("{size: 2, [0]: {a}, [1]: {null}}", DebugUtils.dumpList(Arrays.asList("a", null)));
        assertEquals("{size: 2, [0]: {1}, [1]: {2}}", DebugUtils.dumpArray(new int[] {1, 2}));
        // The hex is the raw spec: the EXACTLY mode bit 0x40000000 plus size 100 (0x64).
        assertEquals("{hex: 0x40000064, mode: EXACTLY, size: 100 }",
                DebugUtils.dumpMeasureSpec(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)));
        assertEquals("{width: match_parent, height: 48}",
                DebugUtils.dumpLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 48)));
        assertEquals("View.FOCUS_LEFT", DebugUtils.dumpViewDirection(View.FOCUS_LEFT));
        assertEquals("text", DebugUtils.dumpInputStream(new ByteArrayInputStream("text".getBytes())));
    }

    @Test
    public void prefsKeepEachTypeAndRejectAnother() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.save("i", 1);
        prefs.save("s", "v");
        prefs.save("b", true);
        assertEquals(1, prefs.get("i", 0));
        // A fresh Prefs instance reads the same stored value, so storage is not per instance.
        assertEquals("v", new Prefs(RuntimeEnvironment.getApplication()).get("s", "d"));
        assertEquals(true, prefs.get("b", false));
        assertEquals(7L, prefs.get("missing", 7L));
        try {
            // The default's type picks how the value is read, so reading an int key with a long
            // default throws ClassCastException.
            prefs.get("i", 1L);
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void serialNumberIsTheFirst22DigitProperty() {
        // With no property set, the type id is empty.
        assertEquals("", SkyDeviceHelper.getDeviceTypeId());
        // 21 digits, so this one is passed over.
        ShadowSystemProperties.override("persist.sys.hwconfig.seq_id", "033061370021737000967");
        ShadowSystemProperties.override("ro.boot.serialno", "0330613700217370009675");
        ShadowSystemProperties.override("ro.serialno", "9999999999999999999999");
        // Both remaining properties have 22 digits; the ro.boot.serialno value is expected over
        // the ro.serialno one.
        assertEquals("0330613700217370009675", SkyDeviceHelper.getSerialNumber());
        // 3061 is characters 2 to 5 of that serial, and 37002 is characters 6 to 10.
        assertEquals("3061", SkyDeviceHelper.getDeviceTypeId());
        assertEquals("37002", SkyDeviceHelper.getCustomerid());
    }
}
