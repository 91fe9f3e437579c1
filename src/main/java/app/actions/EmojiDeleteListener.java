/*
 * Deletes a custom emoji file when the user confirms a dialog, then reloads the emoji panel and
 * toasts the outcome. The file is deleted only after its location and name pass the checks below.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.io.File;

import app.emoji.images.ImageFiles;

public final class EmojiDeleteListener implements DialogInterface.OnClickListener {
    public final ChatActivity activity;
    public final File file;

    public EmojiDeleteListener(ChatActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = false;
        // Only custom emoji files inside the custom emoji folder may be deleted.
        if (activity != null && file != null) {
            String emojiDir = ImageFiles.getEmojiDir(activity).getAbsolutePath();
            // Appending the separator stops a sibling folder whose path merely starts with the
            // same text, such as ".../emoji_old/x" against ".../emoji", from passing.
            if (file.getAbsolutePath().startsWith(emojiDir + File.separator)) {
                String name = file.getName();
                if (name != null && name.startsWith("emoji_custom_")) {
                    deleted = file.delete();
                }
            }
        }
        // A file that fails a check or a delete() that returns false both give the failure
        // message.
        int messageRes = deleted ? R.string.emoji_delete_done : R.string.emoji_delete_failed;
        // The panel is reloaded only when a file was actually removed.
        if (deleted) {
            activity.loadEmojiPanel();
        }
        Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
    }
}
