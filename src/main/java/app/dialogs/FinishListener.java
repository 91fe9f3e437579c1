/*
 * A click on any button it is attached to finishes the activity given at construction, whatever
 * which is.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/** Dialog button that closes its activity (the "exit" button of a forced update). */
public final class FinishListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    public FinishListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
