/*
 * Asks the input method service to show the soft keyboard for one field, packaged as a Runnable so
 * it can be posted to run later.
 */
package app.actions;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvonia.oldchat.ui.GroupRequestActivity;

public final class ShowKeyboardRunnable implements Runnable {
    public final GroupRequestActivity activity;
    public final EditText editText;

    public ShowKeyboardRunnable(GroupRequestActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void run() {
        // getSystemService may return null, and then no keyboard is requested.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(GroupRequestActivity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not explicitly made by the user.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
