/*
 * Immutable pair of notice kind and count, both fixed in the constructor.
 */
package app.adapter;

/** A notice row of the contact list: type 0 is the notice service, 1 the group notices with their count. */
public final class NoticeTag {
    public final int type;
    public final int count;

    public NoticeTag(int type, int count) {
        this.type = type;
        this.count = count;
    }
}
