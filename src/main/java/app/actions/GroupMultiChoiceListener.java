/*
 * Multi-choice dialog listener that records each tick or untick into a boolean array the caller
 * owns and reads after the dialog.
 */
package app.actions;

import android.content.DialogInterface;

public final class GroupMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public GroupMultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes the array directly, so the array must be at least as long as the dialog's
        // item list.
        this.checked[which] = isChecked;
    }
}
