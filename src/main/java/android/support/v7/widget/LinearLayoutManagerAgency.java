/*
 * Static pass-throughs let code outside this package call a LinearLayoutManager's child-visibility
 * searches, plus shortcuts that scan every attached child forwards or backwards.
 */
package android.support.v7.widget;

import android.view.View;

public class LinearLayoutManagerAgency {

    /**
     * Index bounds follow the shortcuts below, where toIndex is excluded and may be less than
     * fromIndex for a backward scan.
     */
    public static View findOneVisibleChild(LinearLayoutManager target, int fromIndex, int toIndex, boolean completelyVisible,
            boolean acceptPartiallyVisible) {
        return target.findOneVisibleChild(fromIndex, toIndex, completelyVisible, acceptPartiallyVisible);
    }

    public static View findFirstCompleteVisibleChild(LinearLayoutManager target) {
        // Forward scan over indexes 0 up to getChildCount(), which is excluded, requiring full
        // visibility.
        return findOneVisibleChild(target, 0, target.getChildCount(), true, false);
    }

    public static View findLastCompleteVisibleChild(LinearLayoutManager target) {
        // Backward scan from the last index down to -1, excluded; with three children it checks 2,
        // 1, then 0.
        return findOneVisibleChild(target, target.getChildCount() - 1, -1, true, false);
    }

    public static View findFirstVisibleChild(LinearLayoutManager target) {
        // Unlike the complete variants, these accept a partially visible child.
        return findOneVisibleChild(target, 0, target.getChildCount(), false, true);
    }

    public static View findLastVisibleChild(LinearLayoutManager target) {
        return findOneVisibleChild(target, target.getChildCount() - 1, -1, false, true);
    }

    public static View findOnePartiallyOrCompletelyInvisibleChild(LinearLayoutManager target, int fromIndex, int toIndex) {
        return target.findOnePartiallyOrCompletelyInvisibleChild(fromIndex, toIndex);
    }
}
