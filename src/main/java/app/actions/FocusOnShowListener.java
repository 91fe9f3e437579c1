/*
 * Moves focus to the given field as the dialog appears, once its views are attached and can take
 * focus.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.EditText;

public final class FocusOnShowListener implements DialogInterface.OnShowListener {
    public final EditText editText;

    public FocusOnShowListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        editText.requestFocus();
    }
}
