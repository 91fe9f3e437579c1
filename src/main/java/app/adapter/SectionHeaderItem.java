/*
 * Immutable title entry that ContactListAdapter shows as view type 3.
 */
package app.adapter;

public final class SectionHeaderItem {
    public final String title;

    public SectionHeaderItem(String title) {
        this.title = title;
    }
}
