/*
 * Exposes a RecyclerView's State and Recycler, read directly from within this package, plus a
 * debug string.
 */
package android.support.v7.widget;

public class RecyclerViewAgency {
  public static RecyclerView.State getState(RecyclerView view) {
    return view.mState;
  }

  public static RecyclerView.Recycler getRecycler(RecyclerView view) {
    return view.mRecycler;
  }

  /**
   * Appends the layout step and measuring flag to the state's own toString(), for logging.
   */
  public static String dumpState(RecyclerView view) {
    RecyclerView.State state = view.mState;
    return state.toString() + ", state: " + state.mLayoutStep + ", mIsMeasure: " + state.mIsMeasuring;
  }
}
