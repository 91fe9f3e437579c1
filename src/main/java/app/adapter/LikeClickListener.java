/*
 * Click handler for a moment's like button. It passes the moment and the flipped state to the
 * adapter's ItemCallback.
 */
package app.adapter;

import android.view.View;

import app.chat.model.Moment;

/**
 * Reports the opposite of the state captured at bind time, so tapping a liked moment asks to
 * unlike it.
 */
public final class LikeClickListener implements View.OnClickListener {
        public final MomentsAdapter adapter;
        public final Moment moment;
        /**
         * Final, so the adapter must make a new listener on each bind to keep the toggle in step
         * with the moment's current state.
         */
        public final boolean liked;

        public LikeClickListener(MomentsAdapter adapter, Moment moment,boolean liked) {
            this.adapter = adapter;
            this.moment = moment;
            this.liked = liked;

        }

        @Override
        public final void onClick(View v) {
            // With no callback set, the tap is ignored.
            ItemCallback callback = adapter.itemCallback;
            if (callback != null) {
                callback.onLikeToggle(moment, !liked);
            }
        }
    }
