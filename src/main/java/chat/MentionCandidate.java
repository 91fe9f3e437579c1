/*
 * Immutable pair of display name and member id, both set once in the constructor.
 */
package chat;

/** An entry of the mention picker: the name shown and inserted, and the member's id ("" for all). */
public final class MentionCandidate {
    public final String displayName;
    public final String id;

    public MentionCandidate(String displayName, String id) {
        this.displayName = displayName;
        this.id = id;
    }
}
