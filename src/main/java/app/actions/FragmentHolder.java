/*
 * Holds a single ContactsFragment reference in a final field.
 */
package app.actions;

public final class FragmentHolder {
    public final ContactsFragment fragment;

    public FragmentHolder(ContactsFragment contactsFragment) {
        this.fragment = contactsFragment;
    }
}
