/*
 * Handles a click on one group-request row. Both paths reach the GroupRequestActivity through the
 * adapter's ActionDispatcher. Accepting calls respondToRequest directly. Rejecting first builds a
 * small dialog around a multi-line text box and hands the box and the request to
 * DialogActionListener, so the reason is read when the dialog's reject button fires.
 */
package app.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.actions.DialogActionListener;
import app.actions.FocusOnShowListener;
import app.actions.ShowKeyboardRunnable;
import app.chat.model.GroupJoinRequest;
import app.font.request.DialogWrapper;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupRequestActivity;

/**
 * Click handler for one group-request row. The action chosen at construction decides whether a
 * click accepts at once or first asks for a rejection reason.
 */
public final class GroupRequestClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, as are the adapter and the request; only the adapter's source is read
     * fresh on each click.
     */
    public final int action;
    public final MultiTypeAdapter adapter;
    public final GroupJoinRequest request;

    public GroupRequestClickListener(MultiTypeAdapter requestAdapter, GroupJoinRequest groupRequest, int clickAction) {
        action = clickAction;
        adapter = requestAdapter;
        request = groupRequest;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 accepts. Every other value goes down the reject path, so a new action needs its
        // own case.
        switch (action) {
            case 0: {
                // Nothing happens while the adapter has no dispatcher. Its target is cast to
                // GroupRequestActivity, so any other target type throws here.
                ActionDispatcher dispatcher = (ActionDispatcher) adapter.source;
                if (dispatcher != null) {
                    GroupRequestActivity activity = (GroupRequestActivity)
                            dispatcher.target;
                    // The reason argument is null for an accept; the reject path passes its
                    // EditText to DialogActionListener instead.
                    activity.respondToRequest(request, true, null);
                }
                break;
            }
            default: {
                ActionDispatcher dispatcher = (ActionDispatcher) adapter.source;
                if (dispatcher != null) {
                    GroupRequestActivity activity = (GroupRequestActivity)
                            dispatcher.target;
                    activity.getClass();
                    // A null request shows no dialog.
                    if (request == null) return;
                    // Built in code with the activity as its context, so it takes the activity's
                    // theme.
                    EditText editText = new EditText(activity);
                    editText.setHint(R.string.group_request_reject_reason_hint);
                    editText.setInputType(131073);
                    // Two to four visible lines; longer text scrolls inside the box.
                    editText.setMinLines(2);
                    editText.setMaxLines(4);
                    // One space_m value pads all four sides of the container, so the box keeps a
                    // margin from the dialog edges.
                    int padding = activity.getResources().getDimensionPixelSize(R.dimen.space_m);
                    FrameLayout container = new FrameLayout(activity);
                    container.setPadding(padding, padding, padding, padding);
                    // The box fills the container's width and is only as tall as its lines.
                    container.addView(editText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    DialogWrapper builder = new DialogWrapper(activity);
                    builder.setTitle(R.string.group_request_reject_reason_title);
                    builder.setView(container);
                    // The typed reason is read only when the positive button fires. Cancel just
                    // closes the dialog.
                    builder.setPositiveButton(R.string.group_request_reject, new DialogActionListener(activity, editText, request, 3));
                    builder.setNegativeButton(R.string.action_cancel, null);
                    // create builds the dialog without showing it, so the show listener can be
                    // attached before show().
                    Dialog dialog = builder.create();
                    // Set before show(), so FocusOnShowListener is in place when the dialog first
                    // appears.
                    dialog.setOnShowListener(new FocusOnShowListener(editText));
                    dialog.show();
                    // Posted instead of run directly, so it runs after show() has returned and the
                    // dialog is on screen.
                    editText.post(new ShowKeyboardRunnable(activity, editText));
                }
                break;
            }
        }
    }
}
