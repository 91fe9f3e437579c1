/*
 * Shows a two-entry menu when a conversation row is long-pressed. The first entry is pin or unpin
 * and the second is fold or unfold, chosen from the item's pinned and folded flags. Action codes
 * and labels are built in parallel, and the codes go to DialogActionListener, which handles the
 * chosen entry. The menu appears only when the fragment is added and has a context, and when
 * isEmptyId rejects the conversation id.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.view.View;

import app.actions.ChatHolder;
import app.actions.DialogActionListener;
import api.ApiClient;
import app.chat.model.ConversationSummary;
import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;

public final class ConversationLongClickListener implements View.OnLongClickListener {
    public final ConversationAdapter adapter;
    public final ConversationSummary conversation;
    public final ConversationItem item;

    @Override
    public final boolean onLongClick(View view) {
        boolean consumed = false;
        // The press goes unconsumed (false) only when longClickHolder is null. Otherwise it is
        // consumed even if no menu is shown.
        ChatHolder holder = adapter.longClickHolder;
        if (holder != null) {
            ConversationItem conversationItem = item;
            // pinned and folded come from the item captured at bind time, so the menu reflects the
            // state at the last bind, not a later change.
            boolean pinned = conversationItem.pinned;
            android.support.v4.app.Fragment fragment = holder.chat;
            // Fragment.getString throws IllegalStateException on a fragment that is not attached,
            // so no label or dialog is built without this check.
            if (fragment.isAdded() && fragment.getContext() != null) {
                ConversationSummary contactInfo = conversation;
                if (contactInfo != null && !ApiClient.isEmptyId(contactInfo.conversationId)) {
                    ArrayList actions = new ArrayList();
                    // Codes 1 to 4 stand for pin, unpin, fold and unfold. The same list goes to
                    // DialogActionListener, so menu entry i maps to actions.get(i).
                    actions.add(pinned ? 2 : 1);
                    actions.add(conversationItem.folded ? 4 : 3);
                    String[] labels = new String[actions.size()];
                    for (int i = 0; i < actions.size(); i++) {
                        // The list is raw, so each element is cast back to Integer and unboxed
                        // before comparison.
                        int action = (Integer) actions.get(i);
                        // The label stays empty if the fragment check below fails, which keeps
                        // labels the same length as actions.
                        String label = "";
                        if (fragment.isAdded() && fragment.getContext() != null) {
                            if (action == 1) {
                                label = fragment.getString(R.string.conversation_action_pin);
                            } else if (action == 2) {
                                label = fragment.getString(R.string.conversation_action_unpin);
                            } else if (action == 3) {
                                label = fragment.getString(R.string.conversation_action_fold);
                            } else if (action == 4) {
                                label = fragment.getString(R.string.conversation_action_unfold);
                            }
                        }
                        labels[i] = label;
                    }
                    // The dialog uses the fragment's context, and its items must be set before
                    // show().
                    DialogWrapper dialogWrapper = new DialogWrapper(fragment.getContext());
                    dialogWrapper.setItems(labels, new DialogActionListener(fragment, actions, contactInfo, 0));
                    dialogWrapper.show();
                }
            }
            consumed = true;
        }
        return consumed;
    }

    public ConversationLongClickListener(ConversationAdapter adapter, ConversationSummary conversation, ConversationItem item) {
        this.adapter = adapter;
        this.conversation = conversation;
        this.item = item;
    }
}
