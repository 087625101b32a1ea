/*
 * The first test lays out a real RecyclerView and checks that each agency helper returns the same
 * objects and values as RecyclerView's own package-private fields, which this package can read
 * directly. The second test nulls ViewAgency's cached mPrivateFlagsField to check the fallback,
 * then restores it so later tests see the real field.
 */
package android.support.v7.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewAgency;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agencies reach RecyclerView's and View's package-private state. A vertical list 250 px
 * high shows five 100 px items: two whole, the third cut off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgencyTest {

    @Test
    public void agenciesReachPackagePrivateState() {
        // setup() takes the activity through create, start and resume, so the content view set
        // below gets attached and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Five 100 px items in a 250 px list: children 0 and 1 fit whole, child 2 spans
                // 200 to 300 px and is cut at 250.
                return 5;
            }
        });
        FrameLayout host = new FrameLayout(activity);
        host.addView(list, 100, 250);
        activity.setContentView(host);
        // Runs the layout pass queued on the main looper; without it no children exist and the
        // lookups below find nothing.
        shadowOf(activity.getMainLooper()).idle();

        RecyclerView.State state = RecyclerViewAgency.getState(list);
        assertEquals(5, state.getItemCount());
        assertSame(list.mRecycler, RecyclerViewAgency.getRecycler(list));
        // After a finished layout the state's step is back at STEP_START and no measure is in
        // progress.
        assertTrue(RecyclerViewAgency.dumpState(list).endsWith(
                ", state: " + RecyclerView.State.STEP_START + ", mIsMeasure: false"));
        assertSame(list, LayoutManagerAgency.getRecyclerView(manager));

        assertSame(list.getChildAt(0), LinearLayoutManagerAgency.findFirstCompleteVisibleChild(manager));
        assertSame(list.getChildAt(1), LinearLayoutManagerAgency.findLastCompleteVisibleChild(manager));
        assertSame(list.getChildAt(0), LinearLayoutManagerAgency.findFirstVisibleChild(manager));
        assertSame(list.getChildAt(2), LinearLayoutManagerAgency.findLastVisibleChild(manager));
        // Among children 0 up to 3, child 2 is the first that is not wholly visible.
        assertSame(list.getChildAt(2),
                LinearLayoutManagerAgency.findOnePartiallyOrCompletelyInvisibleChild(manager, 0, 3));

        // Setting an id first shows that setFocusedItemPosition resets it to NO_ID.
        state.mFocusedItemId = 7;
        StateAgency.setFocusedItemPosition(state, 3);
        assertEquals(3, state.mFocusedItemPosition);
        assertEquals(RecyclerView.NO_ID, state.mFocusedItemId);

        // only the focus bit is changed, and only a change is reported
        View view = list.getChildAt(0);
        assertTrue(ViewAgency.setFocusFlag(view, true));
        assertTrue(view.isFocused());
        assertFalse(list.hasFocus());
        assertFalse(ViewAgency.setFocusFlag(view, true));
        assertTrue(ViewAgency.setFocusFlag(view, false));
        assertFalse(view.isFocused());
    }

    /** Where the platform hides mPrivateFlags, the focus bit is reported as not changed. */
    @Test
    public void focusFlagWithoutThePrivateField() throws Exception {
        // The static field is saved before being nulled, and the finally block puts it back even
        // if an assertion fails.
        Field field = ViewAgency.class.getDeclaredField("mPrivateFlagsField");
        field.setAccessible(true);
        Object found = field.get(null);
        field.set(null, null);
        try {
            View view = new View(Robolectric.buildActivity(Activity.class).setup().get());
            assertFalse(ViewAgency.setFocusFlag(view, true));
            assertFalse(view.isFocused());
        } finally {
            field.set(null, found);
        }
    }
}
