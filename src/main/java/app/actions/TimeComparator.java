/*
 * Orders ConversationSummary items by their lastTime field.
 */
package app.actions;

import java.util.Comparator;

import app.chat.model.ConversationSummary;

// Sorts contacts by time, newest first.
public final class TimeComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        ConversationSummary firstContact = (ConversationSummary) first;
        ConversationSummary secondContact = (ConversationSummary) second;
        // A null summary counts as time 0, so it sorts after any summary with a positive time.
        long firstTime = firstContact == null ? 0L : firstContact.lastTime;
        long secondTime = secondContact == null ? 0L : secondContact.lastTime;
        // Comparing rather than subtracting avoids overflow when narrowing a long difference to
        // int. For example, first 200 and second 100 gives -1, so first comes first.
        return secondTime > firstTime ? 1 : (secondTime < firstTime ? -1 : 0);
    }
}
