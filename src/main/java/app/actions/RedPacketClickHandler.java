/*
 * Handles a tap on a red packet message in ChatActivity. Only messages with status 1 are acted on,
 * and only when a current user is set; the packet id and title come from the message's JSON
 * content. The sender goes straight to the detail screen, while others get a confirmation dialog
 * whose open button runs ChatDialogClickListener action 2.
 */
package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.RedPacketDetailActivity;

import app.chat.model.ChatMessage;
import app.font.request.DialogWrapper;

import org.json.JSONObject;

public final class RedPacketClickHandler {
    public final ChatActivity activity;

    public final void openRedPacket(ChatMessage message) {
        String packetId;
        ChatActivity chatActivity = this.activity;
        // Action 2 reads currentUser.phone, so this check must stay before the dialog is built.
        if (chatActivity.currentUser != null) {
            int status = message.status;
            if (status == 1) {
                String title = "";
                if (!TextUtils.isEmpty(message.content)) {
                    try {
                        // optString gives an empty string when packet_id is missing, and empty or
                        // unparsable content also gives an empty id; content such as
                        // {"title":"Hi"} therefore ends in the invalid toast.
                        packetId = new JSONObject(message.content).optString("packet_id");
                    } catch (Exception e) {
                        packetId = "";
                    }
                } else {
                    packetId = "";
                }
                if (!TextUtils.isEmpty(message.content)) {
                    try {
                        // A parse failure leaves the title empty, which selects the default
                        // red_packet_title text.
                        title = new JSONObject(message.content).optString("title");
                    } catch (Exception e2) {
                    }
                }
                if (TextUtils.isEmpty(packetId)) {
                    Toast.makeText(chatActivity, R.string.red_packet_invalid, Toast.LENGTH_SHORT).show();
                    return;
                } else if (message.self) {
                    RedPacketDetailActivity.start(chatActivity, packetId);
                    return;
                } else {
                    String dialogTitle = TextUtils.isEmpty(title)
                            ? chatActivity.getString(R.string.red_packet_title) : title;
                    DialogWrapper dialogWrapper = new DialogWrapper(chatActivity);
                    dialogWrapper.setTitle(dialogTitle);
                    dialogWrapper.setMessage(R.string.red_packet_open_tip);
                    dialogWrapper.setPositiveButton(R.string.red_packet_open, new ChatDialogClickListener(chatActivity, packetId, 2));
                    dialogWrapper.setNegativeButton(R.string.action_cancel, null);
                    dialogWrapper.show();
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
