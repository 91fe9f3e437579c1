/*
 * Keeps the text view of a chat notice row, found by id once when the holder is built so binding
 * code reads a field.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

public final class ChatNoticeViewHolder extends BaseChatViewHolder {
        public final TextView noticeTextView;

        public ChatNoticeViewHolder(View itemView) {
            super(itemView);
            this.noticeTextView = (TextView) itemView.findViewById(R.id.chat_notice_text);
        }
    }
