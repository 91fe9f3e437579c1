package app.adapter;

import app.chat.model.Moment;

/**
 * Implemented by the host of the moments list to react to clicks and boolean toggles on a moment.
 */
public interface ItemCallback {
   void onItemClick(Moment item);

   void onItemToggle(Moment item, boolean ok);
}
