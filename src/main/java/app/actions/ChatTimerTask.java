/*
 * Runnable for a chat screen; its mode picks one of two timed jobs. Mode 0 removes the temporary
 * highlight from a message and redraws only that row. Any other mode refreshes the recording-time
 * hint and posts itself again on the voice handler every second, for as long as recording lasts.
 */
package app.actions;

import com.lanvonia.oldchat.ui.ChatActivity;

import app.adapter.MessageAdapter;

public final class ChatTimerTask implements Runnable {
    public final ChatActivity activity;
    public final int mode;

    public ChatTimerTask(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                ChatActivity activity = this.activity;
                MessageAdapter adapter = activity.adapter;
                if (adapter != null) {
                    long highlightedId = activity.highlightedMessageId;
                    // The highlight is cleared in both the activity and the adapter before the row
                    // is redrawn, so the rebound row no longer shows it; an id of 0 or less means
                    // nothing is highlighted.
                    if (highlightedId > 0L) {
                        activity.highlightedMessageId = 0L;
                        adapter.highlightMessageId = 0L;
                        int pos = adapter.indexOfServerId(highlightedId);
                        // A negative position means the message is not in the adapter, so no row
                        // is redrawn.
                        if (pos >= 0) {
                            activity.adapter.notifyItemChanged(pos);
                        }
                    }
                }
                break;
            }
            default: {
                if (activity.isRecording) {
                    // Whole seconds since recording began; for example, 3500 ms elapsed gives 3.
                    long elapsed = (System.currentTimeMillis() - activity.recordStartTime) / 1000L;
                    activity.updateVoiceHint((int)elapsed);
                    // The task reschedules itself only while isRecording is true, so clearing that
                    // flag ends the one-second loop at the next tick.
                    activity.voiceHandler.postDelayed(this, 1000L);
                    break;
                }
                break;
            }
        }
    }
}
