/*
 * Callback for a comment click on a moment and for a like toggle, which reports the new liked
 * state.
 */
package app.adapter;

import app.chat.model.Moment;

public interface ItemCallback {
   void onCommentClick(Moment moment);

   void onLikeToggle(Moment moment, boolean liked);
}
