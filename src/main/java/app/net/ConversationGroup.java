/*
 * Holds one conversation from a list reply: its id, whether it is a group, and the ChatMessage
 * list that ConversationListParser built for it.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;

public final class ConversationGroup {
    public final String conversationId;
    public final boolean isGroup;
    public final List messages;

    public ConversationGroup(String conversationId, boolean isGroup, ArrayList messages) {
        this.conversationId = conversationId;
        this.isGroup = isGroup;
        this.messages = messages;
    }
}
