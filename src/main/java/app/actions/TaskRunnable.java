/*
 * Runs one of three background tasks chosen by kind, with the target's type depending on that
 * kind. Kind 0 records microphone audio and streams it over the call session's socket. Kind 1
 * refreshes a chat's messages. Any other kind fetches message status for a chat list.
 */
package app.actions;

import com.lanvonia.oldchat.ui.CallActivity;

import okio.ByteString;
import app.oldchat.callbacks.TaskCallback;
import okhttp3.WebSocket;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Streams recorded audio to the call session while the call is running.
                CallActivity activity = (CallActivity) target;
                // The 640-byte buffer is reused for every read.
                byte[] buffer = new byte[640];
                try {
                    activity.audioRecord.startRecording();
                    // The loop blocks its thread until audioRunning clears or the thread is
                    // interrupted.
                    while (activity.audioRunning && !Thread.currentThread().isInterrupted()) {
                        int read = activity.audioRecord.read(buffer, 0, 640);
                        // read can return 0 or a negative error code, and only positive counts are
                        // sent.
                        if (read > 0) {
                            WebSocket connection = activity.callSession.audioSender;
                            if (connection != null) {
                                // ByteString.of copies the range, so reusing the buffer on the
                                // next read does not change bytes already queued.
                                connection.send(ByteString.of(buffer, 0, read));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Recording stops on any error.
                }
                return;
            }
            case 1:
                ((ChatCallbacks) target).activity.refreshMessages();
                return;
            default:
                // For other kinds the target must be a TaskCallback whose owner is a
                // ChatListFragment.
                ChatListFragment fragment = (ChatListFragment) ((TaskCallback) target).owner;
                fragment.fetchMessageStatus();
        }
    }
}
