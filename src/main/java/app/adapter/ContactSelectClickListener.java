/*
 * Handles a tap on a contact-selection row or its checkbox; both type values call toggleSelection
 * with the row's phone, so the two taps behave the same.
 */
package app.adapter;

import android.view.View;

public final class ContactSelectClickListener implements View.OnClickListener {
    public final int type;
    public final ContactSelectAdapter adapter;
    public final String phone;
    public ContactSelectClickListener(ContactSelectAdapter adapter, String phone, int type) {
        this.type = type;
        this.adapter = adapter;
        this.phone = phone;
    }
    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                adapter.toggleSelection(phone);
                break;
            default:
                adapter.toggleSelection(phone);
                break;
        }
    }
}
