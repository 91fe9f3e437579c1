package app.adapter;

import app.chat.model.Moment;

/**
 * Callback for handling moment actions.
 */
public interface MomentCallback {
    /**
     * Receives the moment the action applies to.
     */
    void onMoment(Moment moment);

    /** A long press on a moment row (ItemLongClickListener). */
    default void onItemLongClick(Moment moment) {
        onMoment(moment);
    }
}
