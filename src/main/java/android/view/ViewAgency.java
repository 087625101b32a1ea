/*
 * Sets or clears one bit in a View's private mPrivateFlags field through reflection, so code
 * outside the framework can mark a view focused or unfocused directly.
 */
package android.view;

import java.lang.reflect.Field;

public class ViewAgency {
    /**
     * Bit mask tested and toggled within mPrivateFlags by setFocusFlag().
     */
    public static final int PFLAG_FOCUSED = 2;
    public static int[][] VIEW_STATE_SETS;

    private static Field mPrivateFlagsField;

    static {
        try {
            // Looked up once; if the field is missing, the error is printed and the field stays
            // null, so setFocusFlag() then always returns false.
            mPrivateFlagsField = View.class.getDeclaredField("mPrivateFlags");
            mPrivateFlagsField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public static boolean setFocusFlag(View target, boolean focus) {
        if (mPrivateFlagsField == null) {
            return false;
        }
        try {
            // Returns true only when the bit actually changed; setting a set bit, clearing a clear
            // one, or an access failure returns false. E.g. flags 5 with focus true become 7.
            int flags = mPrivateFlagsField.getInt(target);
            if (focus) {
                if ((flags & PFLAG_FOCUSED) == 0) {
                    flags |= PFLAG_FOCUSED;
                    mPrivateFlagsField.setInt(target, flags);
                    return true;
                }
            } else {
                if ((flags & PFLAG_FOCUSED) != 0) {
                    flags &= ~PFLAG_FOCUSED;
                    mPrivateFlagsField.setInt(target, flags);
                    return true;
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
