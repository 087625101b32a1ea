/*
 * Turns runtime values into readable strings for debugging: chosen fields of an object read by
 * reflection, the text of an input stream, lists and arrays with their size and each indexed
 * element, and Android measure specs, layout params and focus directions. Every method is static
 * and stands alone, with no shared state and no needed call order. Most methods that take an
 * object return the text "null" for a null argument instead of throwing, while the field dump
 * appends failures to its output and the stream dump lets its IOException propagate.
 */
package com.sky.clientcommon;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 *
 * classDescription:dump debug information
 *
 */
public class DebugUtils {

    private static final String TAG = DebugUtils.class.getSimpleName();

    /**
     * dump override string of the specify object's field
     *
     * @param object the object will be dumped.
     * @param fields the field name.
     * @return override string of the specify object's field
     */
    public static <T> String dumpOverrideString(T object, String... fields) {
        // A null or empty field list returns "" before the object is touched, so a null object is
        // not dereferenced in that case.
        if (null == fields || 0 == fields.length) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // One try wraps the whole loop, so the first missing or unreadable field ends the dump;
        // the text built so far is kept and the message is appended. For fields "a" and "zz" where
        // zz is missing: "a: 1, zz: , Exception: <message>".
        try {
            for (int index = 0; index < fields.length; ++index) {
                if (index > 0) {
                    result.append(", ");
                }
                String key = fields[index];
                result.append(key).append(": ");
                // getDeclaredField searches only the fields declared by the runtime class itself,
                // so a field declared in a superclass ends in NoSuchFieldException.
                Field f = object.getClass().getDeclaredField(key);
                // Lets private fields be read; without it a private field would raise
                // IllegalAccessException.
                f.setAccessible(true);
                Class<?> klass = f.getType();
                // Each primitive type is read with its own typed getter so the value prints in its
                // natural form; a char field is appended as the character, not its numeric code.
                if (klass.isPrimitive()) {
                    if (klass == Integer.TYPE) {
                        result.append(f.getInt(object));
                    } else if (klass == Long.TYPE) {
                        result.append(f.getLong(object));
                    } else if (klass == Float.TYPE) {
                        result.append(f.getFloat(object));
                    } else if (klass == Double.TYPE) {
                        result.append(f.getDouble(object));
                    } else if (klass == Boolean.TYPE) {
                        result.append(f.getBoolean(object));
                    } else if (klass == Short.TYPE) {
                        result.append(f.getShort(object));
                    } else if (klass == Byte.TYPE) {
                        result.append(f.getByte(object));
                    } else if (klass == Character.TYPE) {
                        result.append(f.getChar(object));
                    }
                } else {
                    // Only String fields are printed; any other reference type gets the fixed
                    // placeholder, so nested objects are never expanded. A null String field
                    // prints as "null" through StringBuilder.append(Object).
                    if (klass == String.class) {
                        result.append(f.get(object));
                    } else {
                        result.append("not parse for object field");
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            result.append(", Exception: ").append(e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            result.append(", Exception: ").append(e.getMessage());
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Reads characters until end of stream using the platform default charset and returns them as
     * one string. The reader is not closed here, so the stream stays open for the caller.
     */
    public static String dumpInputStream(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(is);
        // Each read fills up to 4096 chars, and only the first len of them are appended, so a
        // short final read adds no stale characters.
        char[] buf = new char[1024 * 4];
        int len = 0;
        while (-1 != (len = reader.read(buf))) {
            result.append(buf, 0, len);
            // Zeroing the buffer does not change the output, since only the freshly read len chars
            // are ever appended.
            Arrays.fill(buf, (char) 0);
        }
        return result.toString();
    }

    /**
     * dump object info
     *
     * @param object object will be dumped
     */
    public static <T> String dumpObject(T object) {
        // A null object gives the four-letter text "null" rather than a NullPointerException.
        return (null == object) ? "null" : object.toString();
    }

    /**
     * dump list info
     *
     * @param list list will be dumped
     * @return list info
     */
    public static <T> String dumpList(List<T> list) {
        StringBuilder result = new StringBuilder();
        if (null == list) {
            result.append("null");
            return result.toString();
        }
        // Output shape, for a list holding "a" and null: "{size: 2, [0]: {a}, [1]: {null}}". An
        // empty list gives "{size: 0}".
        result.append("{size: " + list.size());
        // The size is read once before the loop, so elements are fetched by index up to the size
        // seen at the start.
        for (int index = 0, size = list.size(); index < size; ++index) {
            T object = list.get(index);
            result.append(", [" + index + "]: {");
            if (null == object) {
                result.append("null");
            } else {
                result.append(object.toString());
            }
            result.append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump array info
     *
     * @param array array will be dumped
     * @return array info
     */
    public static <T> String dumpArray(T[] array) {
        StringBuilder result = new StringBuilder();
        if (null == array) {
            result.append("null");
            return result.toString();
        }
        // Same shape as the list dump; null elements print as "null" inside their braces.
        result.append("{size: " + array.length);
        for (int index = 0, size = array.length; index < size; ++index) {
            T object = array[index];
            result.append(", [" + index + "]: {");
            if (null == object) {
                result.append("null");
            } else {
                result.append(object.toString());
            }
            result.append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump array info
     *
     * @param array array will be dumped
     * @return array info
     */
    public static String dumpArray(double[] array) {
        StringBuilder result = new StringBuilder();
        if (null == array) {
            result.append("null");
            return result.toString();
        }
        // Primitive arrays cannot hold null elements, so each value is appended directly; a double
        // 1.0 prints as "1.0".
        result.append("{size: " + array.length);
        for (int index = 0, size = array.length; index < size; ++index) {
            result.append(", [" + index + "]: {").append(array[index]).append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump array info
     *
     * @param array array will be dumped
     * @return array info
     */
    public static String dumpArray(float[] array) {
        StringBuilder result = new StringBuilder();
        if (null == array) {
            result.append("null");
            return result.toString();
        }
        // Floats use the same shape; a float 0.5 prints as "0.5".
        result.append("{size: " + array.length);
        for (int index = 0, size = array.length; index < size; ++index) {
            result.append(", [" + index + "]: {").append(array[index]).append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump array info
     *
     * @param array array will be dumped
     * @return array info
     */
    public static String dumpArray(long[] array) {
        StringBuilder result = new StringBuilder();
        if (null == array) {
            result.append("null");
            return result.toString();
        }
        // Longs print without a suffix, so 5L shows as "5".
        result.append("{size: " + array.length);
        for (int index = 0, size = array.length; index < size; ++index) {
            result.append(", [" + index + "]: {").append(array[index]).append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump array info
     *
     * @param array array will be dumped
     * @return array info
     */
    public static String dumpArray(int[] array) {
        StringBuilder result = new StringBuilder();
        if (null == array) {
            result.append("null");
            return result.toString();
        }
        // For new int[]{3, 7} this yields "{size: 2, [0]: {3}, [1]: {7}}".
        result.append("{size: " + array.length);
        for (int index = 0, size = array.length; index < size; ++index) {
            result.append(", [" + index + "]: {").append(array[index]).append("}");
        }
        result.append("}");
        return result.toString();
    }

    /**
     * dump measure info
     *
     * @param measureSpec the measure spec
     * @return the measure string
     */
    public static String dumpMeasureSpec(int measureSpec) {
        // A measure spec packs the mode in the top two bits and the size in the low 30 bits. For
        // makeMeasureSpec(100, EXACTLY) the result is "{hex: 0x40000064, mode: EXACTLY, size: 100
        // }".
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        String modeString;
        if (mode == View.MeasureSpec.AT_MOST) {
            modeString = "AT_MOST";
        } else {
            if (mode == View.MeasureSpec.EXACTLY) {
                modeString = "EXACTLY";
            } else {
                modeString = "UNSPECIFIED";
            }
        }
        return String.format("{hex: 0x%08x, mode: %s, size: %d }", measureSpec, modeString, size);
    }

    /**
     * dump the layout params information.
     *
     * @param layoutParams the layout params object.
     * @return the layout params string.
     */
    public static String dumpLayoutParams(LayoutParams layoutParams) {
        if (null == layoutParams) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{width: ");
        // MATCH_PARENT and WRAP_CONTENT are named; any other value prints as the raw number, e.g.
        // "{width: match_parent, height: 48}".
        if (LayoutParams.MATCH_PARENT == layoutParams.width) {
            sb.append("match_parent");
        } else if (LayoutParams.WRAP_CONTENT == layoutParams.width) {
            sb.append("wrap_content");
        } else {
            sb.append(layoutParams.width);
        }
        sb.append(", height: ");
        if (LayoutParams.MATCH_PARENT == layoutParams.height) {
            sb.append("match_parent");
        } else if (LayoutParams.WRAP_CONTENT == layoutParams.height) {
            sb.append("wrap_content");
        } else {
            sb.append(layoutParams.height);
        }
        sb.append("}");
        return sb.toString();
    }

    public static String dumpViewDirection(int direction) {
        // Compares against the six View focus constants in turn and returns the first matching
        // name.
        if (View.FOCUS_BACKWARD == direction) {
            return "View.FOCUS_BACKWARD";
        } else if (View.FOCUS_FORWARD == direction) {
            return "View.FOCUS_FORWARD";
        } else if (View.FOCUS_LEFT == direction) {
            return "View.FOCUS_LEFT";
        } else if (View.FOCUS_UP == direction) {
            return "View.FOCUS_UP";
        } else if (View.FOCUS_RIGHT == direction) {
            return "View.FOCUS_RIGHT";
        } else if (View.FOCUS_DOWN == direction) {
            return "View.FOCUS_DOWN";
        }
        // An unmatched value returns text carrying the raw number, so unexpected directions still
        // show up in logs.
        return "unknow direction. direction: " + direction;
    }
}
