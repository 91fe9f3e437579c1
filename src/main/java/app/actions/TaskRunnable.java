package app.actions;

import com.lanvonia.oldchat.ui.CallActivity;

import app.client.Bounds;
import app.client.ByteData;
import app.oldchat.callbacks.TaskCallback;
import app.socket.SocketConnection;

/**
 * Kind 0 records call audio, kind 1 refreshes chat messages, and any other kind fetches message
 * status for the chat list.
 */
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
                // Each pass reads up to 640 bytes. Only the bytes read are copied, so a short read
                // never resends stale bytes from an earlier pass.
                byte[] buffer = new byte[640];
                try {
                    activity.audioRecord.startRecording();
                    // The loop runs until audioRunning is cleared or the thread is interrupted.
                    while (activity.audioRunning && !Thread.currentThread().isInterrupted()) {
                        int read = activity.audioRecord.read(buffer, 0, 640);
                        if (read > 0) {
                            SocketConnection connection = activity.callSession.audioSender;
                            // Audio read before the sender connection exists is dropped.
                            if (connection != null) {
                                Bounds.check(640, 0, read);
                                byte[] chunk = new byte[read];
                                System.arraycopy(buffer, 0, chunk, 0, read);
                                connection.send(2, new ByteData(chunk));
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
                ChatListFragment fragment = (ChatListFragment) ((TaskCallback) target).owner;
                fragment.fetchMessageStatus();
        }
    }
}
