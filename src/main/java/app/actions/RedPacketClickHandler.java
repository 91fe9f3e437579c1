package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.RedPacketDetailActivity;

import app.chat.model.ChatMessage;
import app.font.request.DialogWrapper;

import org.json.JSONObject;

/**
 * Handles a tap on a red-packet message. It does nothing unless a user is signed in and the
 * message status is exactly 1.
 */
public final class RedPacketClickHandler {
    public final ChatActivity activity;

    public final void openRedPacket(ChatMessage message) {
        String str;
        ChatActivity chatActivity2 = this.activity;
        if (chatActivity2.currentUser != null) {
            int i2 = message.status;
            if (i2 == 1) {
                String title = "";
                if (!TextUtils.isEmpty(message.content)) {
                    try {
                        // Content is JSON. Empty or unparsable content, or a missing key, leaves
                        // the id empty, and that is then reported as an invalid packet rather than
                        // thrown.
                        str = new JSONObject(message.content).optString("packet_id");
                    } catch (Exception e) {
                        str = "";
                    }
                } else {
                    str = "";
                }
                if (!TextUtils.isEmpty(message.content)) {
                    try {
                        // A parse failure here keeps the title empty, so the default title string
                        // is shown instead.
                        title = new JSONObject(message.content).optString("title");
                    } catch (Exception e2) {
                    }
                }
                if (TextUtils.isEmpty(str)) {
                    Toast.makeText(chatActivity2, R.string.red_packet_invalid, 0).show();
                    return;
                } else if (message.self) {
                    RedPacketDetailActivity.start(chatActivity2, str);
                    return;
                } else {
                    String dialogTitle = TextUtils.isEmpty(title)
                            ? chatActivity2.getString(R.string.red_packet_title) : title;
                    DialogWrapper dialogWrapper2 = new DialogWrapper(chatActivity2);
                    dialogWrapper2.setTitle(dialogTitle);
                    dialogWrapper2.setMessage(R.string.red_packet_open_tip);
                    // Action 2 of ChatDialogClickListener sends the open request for this packet
                    // id.
                    dialogWrapper2.setPositiveButton(R.string.red_packet_open, new ChatDialogClickListener(chatActivity2, str, 2));
                    dialogWrapper2.setNegativeButton(R.string.action_cancel, null);
                    dialogWrapper2.show();
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    public RedPacketClickHandler(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }
}
