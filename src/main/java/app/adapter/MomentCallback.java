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
}
