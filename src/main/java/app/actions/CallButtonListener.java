/*
 * Handles clicks on the call screen's buttons, choosing the action by the kind given at
 * construction. Kind 0 accepts an incoming call by posting a call/accept request, and kind 1
 * declines it. Every other kind ends the call.
 */
package app.actions;

import android.text.TextUtils;
import android.view.View;

import com.lanvonia.oldchat.ui.CallActivity;

import java.util.HashMap;

import api.ApiClient;
import app.ui.ActionDispatcher;

public final class CallButtonListener implements View.OnClickListener {
    public final int kind;
    public final CallActivity activity;

    public CallButtonListener(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // Without a signed-in user or a call id the accept request cannot be built, so the
                // screen simply closes.
                if (activity.currentUser == null || TextUtils.isEmpty(activity.callId)) {
                    activity.finish();
                    return;
                }
                String calleeTel = activity.currentUser.phone;
                // The server's reply to the accept request reaches this ActionDispatcher through
                // ApiClient.asCallback.
                ActionDispatcher onAccepted = new ActionDispatcher(17, activity);
                // The peer is sent as caller_tel and the current user as callee_tel, because only
                // the receiving side accepts.
                HashMap params = android.support.v4.app.ScreenHelpers.params("call_id", activity.callId, "caller_tel", activity.peerTel);
                params.put("callee_tel", calleeTel);
                ApiClient.post(
                        "call/accept",
                        params,
                        ApiClient.asCallback(onAccepted)
                );
                // This return keeps the accept case from falling into the decline case below.
                return;
            case 1:
                activity.declineCall();
                return;
            // Any kind other than 0 and 1 lands here and hangs up.
            default:
                activity.endCall();
        }
    }
}
