/*
 * Text watcher with two modes that acts only after each edit. Mode 0 keeps a ChatActivity's
 * draftText in step with its input box. In group chats that are not service conversations, it also
 * opens the mention picker when an '@' has just been typed, fetching group info first if there are
 * no candidates yet. Any other mode trims the text into a ContactsFragment's search query and
 * refreshes its list.
 */
package app.actions;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import api.ApiClient;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

public final class MultiTextWatcher implements TextWatcher {
    public final int mode;
    public final Object target;

    public MultiTextWatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Only afterTextChanged does any work.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int mode = this.mode;
        String text = "";
        Object target = this.target;
        switch (mode) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) target;
                // While this flag is set, the next change skips mention detection once. The flag
                // is then cleared, so later edits are checked again.
                if (chatActivity.isInsertingMention) {
                    chatActivity.isInsertingMention = false;
                    if (editable != null) {
                        text = editable.toString();
                    }
                } else if (chatActivity.isGroup && !chatActivity.isServiceConversation) {
                    if (editable != null) {
                        int selectionStart = chatActivity.inputEdit.getSelectionStart();
                        // Offer mentions when an '@' has just been typed
                        boolean textGrew = editable.length() > chatActivity.draftText.length();
                        if (textGrew && selectionStart > 0 && editable.charAt(selectionStart - 1) == '@' && !chatActivity.isMentionPickerShown && !TextUtils.isEmpty(chatActivity.conversationId)) {
                            ArrayList candidates = chatActivity.buildMentionCandidates();
                            if (!candidates.isEmpty()) {
                                chatActivity.showMentionPicker(candidates);
                            } else {
                                ApiClient.fetchGroupInfo(chatActivity.conversationId, new ChatCallbacks(chatActivity, 0));
                            }
                        }
                        // The draft is saved only after the check, because the check reads the old
                        // draft. Returning here skips the shared update below.
                        chatActivity.draftText = editable.toString();
                        return;
                    }
                } else if (editable != null) {
                    text = editable.toString();
                }
                // A null editable leaves text as "", so the draft is cleared.
                chatActivity.draftText = text;
                return;
            default:
                ContactsFragment contactsFragment = (ContactsFragment) target;
                if (editable != null) {
                    // The trimmed query becomes the search filter, so surrounding spaces never
                    // affect the list.
                    text = editable.toString().trim();
                }
                contactsFragment.searchQuery = text;
                contactsFragment.refreshList();
        }
    }
}
