/*
 * Keeps the text view of a chat time row, found by id once when the holder is built so binding
 * code reads a field.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

public final class ChatTimeViewHolder extends BaseChatViewHolder {
        public final TextView timeTextView;

        public ChatTimeViewHolder(View itemView) {
            super(itemView);
            this.timeTextView = (TextView) itemView.findViewById(R.id.chat_time_text);
        }
    }
