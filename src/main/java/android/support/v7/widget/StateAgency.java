/*
 * Writes a focused item position into a RecyclerView.State, resetting its focused item id to
 * NO_ID.
 */
package android.support.v7.widget;

public class StateAgency {

    public static void setFocusedItemPosition(RecyclerView.State state, int position) {
        state.mFocusedItemId = RecyclerView.NO_ID;
        state.mFocusedItemPosition = position;
    }
}
