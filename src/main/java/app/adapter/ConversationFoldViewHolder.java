/*
 * Keeps the title and action text views of the fold row that ConversationAdapter binds for items
 * of type 1, found by id once.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

public final class ConversationFoldViewHolder extends BaseConversationViewHolder {

        public final TextView actionView;
        public final TextView titleView;

        public ConversationFoldViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.conversation_fold_title);
            this.actionView = (TextView) itemView.findViewById(R.id.conversation_fold_action);
        }
    }
