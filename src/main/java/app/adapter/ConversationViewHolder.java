/*
 * Keeps the five views of a regular conversation row, found by id once at construction.
 * ConversationAdapter.onBindViewHolder fills them and attaches the avatar and row listeners.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

public final class ConversationViewHolder extends BaseConversationViewHolder {
        public final ImageView avatarView;
        public final TextView lastMessageView;
        public final TextView nameView;
        public final TextView timeView;
        /**
         * The adapter toggles this badge between VISIBLE and GONE according to the unread count.
         */
        public final TextView unreadView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            this.avatarView = (ImageView) itemView.findViewById(R.id.conversation_avatar);
            this.nameView = (TextView) itemView.findViewById(R.id.conversation_name);
            this.lastMessageView = (TextView) itemView.findViewById(R.id.conversation_last);
            this.timeView = (TextView) itemView.findViewById(R.id.conversation_time);
            this.unreadView = (TextView) itemView.findViewById(R.id.conversation_unread);
        }
    }
