/*
 * Runs timed call tasks on the activity's handler. Kind 1, and any unknown kind, ticks the
 * call-duration display once per second. Kind 0 is the ring timeout, which ends an unanswered
 * call.
 */
package app.actions;

import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.CallActivity;

import java.util.Locale;

public final class CallTimerRunnable implements Runnable {
    public final int kind;
    public final CallActivity activity;

    public CallTimerRunnable(CallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
            case 1:
                // Ticking stops without reposting once audio stops or no start time is set.
                if (!activity.audioRunning || activity.callStartedAt <= 0L) {
                    break;
                }
                // For example, 125 s elapsed gives 125/60 = 2 and 125%60 = 5, shown as "02:05". At
                // 6000 s the display reads "100:00".
                long elapsedSeconds = (System.currentTimeMillis() - activity.callStartedAt) / 1000L;
                long minutes = elapsedSeconds / 60L;
                long seconds = elapsedSeconds % 60L;
                activity.timerView.setText(String.format(Locale.CHINA, "%02d:%02d", minutes, seconds));
                // The runnable reposts itself, so it keeps running each second until the check
                // above fails.
                activity.handler.postDelayed(this, 1000L);
                break;
            case 0:
                // Once the call is finishing, connected or carrying audio, the timeout does
                // nothing.
                if (activity.finishing || activity.callStarted || activity.audioRunning) {
                    return;
                }
                // An unanswered outgoing call ends with a no-answer toast, while an incoming call
                // left ringing is declined.
                if (activity.outgoing) {
                    Toast.makeText(activity, R.string.call_no_answer, Toast.LENGTH_SHORT).show();
                    activity.endCall();
                } else {
                    activity.declineCall();
                }
        }
    }
}
