package app.adapter;

import android.view.View;

import app.chat.model.Moment;

/**
 * Reports the opposite of the state captured at bind time, so tapping a checked item asks to
 * uncheck it.
 */
public final class LikeClickListener implements View.OnClickListener {
        public final MomentsAdapter controller;
        public final Moment item;
        public final boolean checked;

        public LikeClickListener(MomentsAdapter controller, Moment item,boolean checked) {
            this.controller = controller;
            this.item = item;
            this.checked = checked;

        }

        @Override
        public final void onClick(View v) {
            // With no callback set, the tap is ignored.
            ItemCallback callback = controller.itemCallback;
            if (callback != null) {
                boolean checked2=!checked;
                callback.onItemToggle(item, checked2);
            }
        }
    }
