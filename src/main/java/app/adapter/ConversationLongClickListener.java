package app.adapter;

import android.support.v4.app.Fragment;
import android.view.View;

import app.actions.ChatHolder;
import app.actions.DialogActionListener;
import api.ApiClient;
import app.chat.model.ContactInfo;
import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;

/**
 * Long-press handler that shows a two-entry menu for a conversation: pin or unpin first, then fold
 * or unfold.
 */
public final class ConversationLongClickListener implements View.OnLongClickListener {
    public final ConversationAdapter adapter;
    public final ContactInfo conversation;
    public final ConversationItem item;

    @Override
    public final boolean onLongClick(View view) {
        boolean boolValue = false;
        // The press goes unconsumed (false) only when friendHolder is null. Otherwise it is
        // consumed even if no menu is shown.
        ChatHolder holder = adapter.friendHolder;
        if (holder != null) {
            ConversationItem conversationItem = item;
            boolean pinned = conversationItem.pinned;
            android.support.v4.app.Fragment fragment = holder.chat;
            if (fragment.isAdded() && fragment.getContext() != null) {
                ContactInfo contactInfo = conversation;
                // Conversations without a usable id get no menu.
                if (contactInfo != null && !ApiClient.isEmptyId(contactInfo.conversationId)) {
                    ArrayList arrayList = new ArrayList();
                    // Codes 1 to 4 stand for pin, unpin, fold and unfold. The same list goes to
                    // DialogActionListener, so menu entry i maps to arrayList.get(i).
                    arrayList.add(pinned ? 2 : 1);
                    arrayList.add(conversationItem.folded ? 4 : 3);
                    String[] strArr = new String[arrayList.size()];
                    for (int i = 0; i < arrayList.size(); i++) {
                        int intValue = (Integer) arrayList.get(i);
                        // The label stays empty if the fragment check below fails, which keeps
                        // strArr the same length as arrayList.
                        String str = "";
                        if (fragment.isAdded() && fragment.getContext() != null) {
                            if (intValue == 1) {
                                str = fragment.getString(R.string.conversation_action_pin);
                            } else if (intValue == 2) {
                                str = fragment.getString(R.string.conversation_action_unpin);
                            } else if (intValue == 3) {
                                str = fragment.getString(R.string.conversation_action_fold);
                            } else if (intValue == 4) {
                                str = fragment.getString(R.string.conversation_action_unfold);
                            }
                        }
                        strArr[i] = str;
                    }
                    DialogWrapper dialogWrapper = new DialogWrapper(fragment.getContext());
                    dialogWrapper.setItems(strArr, new DialogActionListener(fragment, arrayList, contactInfo, 0));
                    dialogWrapper.show2();
                }
            }
            boolValue = true;
        }
        return boolValue;
    }

    public ConversationLongClickListener(ConversationAdapter adapter, ContactInfo conversation, ConversationItem item) {
        this.adapter = adapter;
        this.conversation = conversation;
        this.item = item;
    }
}
