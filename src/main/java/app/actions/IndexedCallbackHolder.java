package app.actions;

import app.adapter.AdapterCallback;
import app.oldchat.callbacks.BaseActivity;
import app.ui.UiCallback;
import app.zoom.ZoomTapCallback;

/**
 * Holds only the activity and an index. The three callback interfaces add no code here.
 */
public final class IndexedCallbackHolder implements AdapterCallback, ZoomTapCallback, UiCallback {
    public final BaseActivity delegate;
    public final int index;
    /** The same activity as delegate; ContactSelectAdapter reads it as activity. */
    public final BaseActivity activity;
    /** The same activity as delegate; ZoomGestureListener reads it as target. */
    public final BaseActivity target;

    public IndexedCallbackHolder(BaseActivity baseActivity, int index) {
        this.index = index;
        this.delegate = baseActivity;
        this.activity = baseActivity;
        this.target = baseActivity;
    }
}
