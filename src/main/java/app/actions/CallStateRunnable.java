/*
 * Applies call-state changes to the call activity on the main thread. Kind 0 (socket open)
 * switches the screen to the in-call layout and starts the duration timer. Kind 1 (closing), kind
 * 2 (failure) and any other kind end the call once, with a toast.
 */
package app.actions;

import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.CallActivity;

public final class CallStateRunnable implements Runnable {
    public final int kind;
    public final CallSession holder;

    public CallStateRunnable(CallSession holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                CallActivity activity = holder.activity;
                // Accept and reject give way to hang-up, and the timer view appears.
                activity.statusView.setText(R.string.call_status_in_call);
                activity.acceptButton.setVisibility(View.GONE);
                activity.rejectButton.setVisibility(View.GONE);
                activity.hangupButton.setVisibility(View.VISIBLE);

                activity.timerView.setVisibility(View.VISIBLE);

                // Setting callStarted and cancelling the timeout keep the ring timeout
                // (CallTimerRunnable kind 0) from ending a connected call.
                activity.callStarted = true;
                activity.cancelTimeout();
                // The start time is set only while it is still 0, so a repeated open does not
                // reset the duration. removeCallbacks before post keeps just one tick loop queued.
                if (activity.callStartedAt == 0L) {
                    activity.callStartedAt = System.currentTimeMillis();
                    activity.handler.removeCallbacks(activity.tickTask);
                    activity.handler.post(activity.tickTask);
                }
                break;
            // The default label shares case 1's body, so unknown kinds end the call like a normal
            // close.
            default:
            case 1:
                // The finishing flag stops a close followed by a failure, or repeated events, from
                // toasting and finishing twice.
                if (!holder.activity.finishing) {
                    holder.activity.finishing = true;
                    holder.activity.cancelTimeout();

                    Toast.makeText(holder.activity, R.string.call_status_ended, Toast.LENGTH_SHORT).show();
                    holder.activity.finish();
                }
                break;
            // A failure ends the call with the same toast as a normal close.
            case 2:
                if (!holder.activity.finishing) {
                    holder.activity.finishing = true;
                    holder.activity.cancelTimeout();

                    Toast.makeText(holder.activity, R.string.call_status_ended, Toast.LENGTH_SHORT).show();
                    holder.activity.finish();
                }
        }
    }
}
