/*
 * Handles the events of one video upload. Progress is forwarded with the file name to the
 * activity's upload bar. On success the bar is hidden and the temporary files are deleted. The
 * message is then built with describeMedia(thumbUrl) as content and the uploaded URL, appended to
 * the local list first and then sent to the server. MessageUpdateCallback with code 4 holds the
 * same message object.
 */
package common;

import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import api.ApiClient;
import app.actions.FilePair;
import app.actions.MessageUpdateCallback;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.net.ProgressCallback;

/**
 * Upload of a picked video (mode 5): progress fills the upload bar, and the uploaded URL is sent
 * as a video message whose content carries the thumbnail uploaded before it. The temporary file
 * pair is deleted either way.
 */
public final class MediaUploadCallback implements ProgressCallback {
    public final ChatActivity activity;
    public final String fileName;
    public final String thumbUrl;
    public final FilePair files;
    public final int mode;

    public MediaUploadCallback(ChatActivity activity, String fileName, String thumbUrl, FilePair files, int mode) {
        this.activity = activity;
        this.fileName = fileName;
        this.thumbUrl = thumbUrl;
        this.files = files;
        this.mode = mode;
    }

    @Override
    public void onProgress(int percent) {
        activity.updateUploadProgress(percent, fileName);
    }

    @Override
    public void onSuccess(Object result) {
        String url = (String) result;
        activity.hideFileUploadBar();
        // The files are deleted before the checks below, so they are gone even when no message is
        // sent.
        ChatActivity.deleteFilePair(activity, files);
        // When there is no signed-in user or sending is not allowed, the uploaded video is not
        // sent and nothing appears in the chat.
        if (activity.currentUser == null || !activity.canSendMessage()) {
            return;
        }
        String content = ApiClient.describeMedia(thumbUrl);
        ChatMessage message = activity.buildOutgoingMessage("video", content, url);
        // The message is shown before the send starts, and the send callback gets the same object.
        activity.appendLocalMessage(message);
        UserProfile user = activity.currentUser;
        ApiClient.sendMessage(activity.conversationId, user.phone, user.getDisplayName(), activity.targetId,
                activity.isGroup, "video", content, url, new MessageUpdateCallback(activity, message, 4));
    }

    @Override
    public void onError(String message) {
        activity.hideFileUploadBar();
        ChatActivity.deleteFilePair(activity, files);
        // A failed upload shows the general send-failed text and adds nothing to the message list.
        Toast.makeText(activity, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
    }
}
