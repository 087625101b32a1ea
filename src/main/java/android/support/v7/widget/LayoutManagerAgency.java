/*
 * Exposes a layout manager's mRecyclerView field, read directly from within this package.
 */
package android.support.v7.widget;

public class LayoutManagerAgency {

    public static RecyclerView getRecyclerView(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.mRecyclerView;
    }
}
