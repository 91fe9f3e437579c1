/*
 * Handles one dialog button press for one of five flows, chosen by the action code. target, input,
 * extra1 and extra2 hold a different set of objects for each code and are cast back on every
 * click, so the caller must pass them in the order each case expects. Code 0 checks and sends a
 * red packet from the chat screen. Codes 1 and 2 post a moment comment, from the moments list or
 * from a user detail screen. Code 3 saves a chat file under Downloads/oldchat, and any other code
 * runs the entry picked from a message's action list.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import app.adapter.DownloadFileTask;
import app.adapter.MessageAdapter;
import app.chat.model.ChatMessage;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import api.ApiClient;

import java.io.File;
import java.util.List;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final int action;
    /**
     * What these hold depends on action; see the casts at the top of each case in onClick.
     */
    public final Object target, input, extra1, extra2;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) target;
                EditText messageInput = (EditText) input;
                EditText amountInput = (EditText) extra1;
                EditText countInput = (EditText) extra2;
                chatActivity.getClass();
                String message = messageInput.getText().toString().trim();
                String amountStr = amountInput.getText().toString();
                // An empty or unparseable amount stays 0 and is rejected below.
                int amount = 0;
                if (amountStr != null) {
                    try {
                        amount = Integer.parseInt(amountStr.trim());
                    } catch (Exception e) {
                    }
                }
                // Outside a group the count is fixed at 1. In a group, an unparseable count
                // becomes 0 and is rejected.
                int count = 1;
                if (chatActivity.isGroup) {
                    String countStr = countInput.getText().toString();
                    count = 0;
                    if (countStr != null) {
                        try {
                            count = Integer.parseInt(countStr.trim());
                        } catch (Exception e2) {
                        }
                    }
                }
                // Checks run in order and the first failure is the one shown. The amount must be
                // positive; then, in a group, the count must be positive and the amount must be at
                // least the count. Example: amount 5 with count 10 in a group shows the too-small
                // message.
                int messageRes = 0;
                if (amount <= 0) {
                    messageRes = R.string.red_packet_amount_invalid;
                } else if (chatActivity.isGroup && count <= 0) {
                    messageRes = R.string.red_packet_count_invalid;
                } else if (chatActivity.isGroup && amount < count) {
                    messageRes = R.string.red_packet_amount_too_small;
                }
                if (messageRes != 0) {
                    Toast.makeText(chatActivity, messageRes, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Uri imageUri = chatActivity.pendingImageUri;
                    // With no current user nothing is sent, and the pending image is kept.
                    if (chatActivity.currentUser == null) {
                        return;
                    }
                    // The pending image is cleared before sending, so a later red packet starts
                    // without it.
                    chatActivity.pendingImageUri = null;
                    if (imageUri == null) {
                        chatActivity.sendRedPacket(amount, count, message, "");
                        return;
                    }
                    Uri compressedUri = imageUri;
                    // If compression returns null, the original Uri is uploaded instead.
                    File compressedFile = ApiClient.compressImage(chatActivity, compressedUri, 720, 80, false, 307200L);
                    if (compressedFile != null) {
                        compressedUri = Uri.fromFile(compressedFile);
                    }
                    // The progress dialog cannot be cancelled by the user. It is passed to the
                    // upload callback together with the message, amount and count.
                    ProgressDialog progressDialog = ProgressDialog.show(chatActivity, null, chatActivity.getString(R.string.action_uploading), true, false);
                    ApiClient.uploadImage(chatActivity, compressedUri, new ChatSendCallback(chatActivity, progressDialog, message, amount, count));
                    return;
                }
            case 1:
                MomentsFragment momentsFragment = (MomentsFragment) target;
                EditText commentInput = (EditText) input;
                UserProfile currentUser = (UserProfile) extra1;
                Moment moment = (Moment) extra2;
                momentsFragment.getClass();
                String content = commentInput.getText().toString().trim();
                // Whitespace-only text is empty after trim, so it is rejected.
                if (content.length() == 0) {
                    Toast.makeText(momentsFragment.getContext(), R.string.moments_comment_empty, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // currentUser and moment must be non-null here, because their phone and id are
                    // read directly.
                    ApiClient.addMomentComment(currentUser.phone, moment.id, content, new MomentCommentCallback(momentsFragment, 3));
                    return;
                }
            case 2:
                UserDetailActivity detailActivity = (UserDetailActivity) target;
                EditText detailCommentInput = (EditText) input;
                UserProfile detailUser = (UserProfile) extra1;
                Moment detailMoment = (Moment) extra2;
                detailActivity.getClass();
                String detailComment = detailCommentInput.getText().toString().trim();
                if (detailComment.length() == 0) {
                    Toast.makeText(detailActivity, R.string.moments_comment_empty, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    ApiClient.addMomentComment(detailUser.phone, detailMoment.id, detailComment, new UserDetailItemCallback(detailActivity, 3));
                    return;
                }
            case 3:
                MessageAdapter adapter = (MessageAdapter) target;
                Context context = (Context) input;
                String fileUrl = (String) extra1;
                String fileName = (String) extra2;
                adapter.getClass();
                // Without storage permission, the click does nothing more.
                if (MessageAdapter.checkStoragePermission(context)) {
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File oldchatDir = new File(downloadDir, "oldchat");
                    if (!oldchatDir.exists()) {
                        oldchatDir.mkdirs();
                    }
                    // keep only the last path segment of the given name
                    String baseName = "";
                    if (fileName != null) {
                        // Line breaks become spaces, and only the part after the last '/' or '\'
                        // is kept. Example: "docs/a\b.pdf" becomes "b.pdf". A name ending in a
                        // separator keeps nothing.
                        String cleanFileName = fileName.replace('\n', ' ').replace('\r', ' ').trim();
                        int lastSlash = Math.max(cleanFileName.lastIndexOf(47), cleanFileName.lastIndexOf(92));
                        if (lastSlash >= 0) {
                            cleanFileName = cleanFileName.substring(lastSlash + 1);
                        }
                        baseName = cleanFileName.trim();
                    }
                    // A null name, or one left blank after cleaning, is saved as "file".
                    String finalName = TextUtils.isEmpty(baseName) ? "file" : baseName;
                    File destFile = new File(oldchatDir, finalName);
                    if (destFile.exists()) {
                        // pick the first free "name(n).ext"
                        String nameWithoutExt = finalName;
                        String extWithDot = "";
                        int dotPos = finalName.lastIndexOf(46);
                        // Example: if report.pdf exists, report(1).pdf, report(2).pdf and so on
                        // are tried. A name with a leading or trailing dot keeps the whole name as
                        // its base, so ".notes" becomes ".notes(1)".
                        if (dotPos > 0 && dotPos < finalName.length() - 1) {
                            nameWithoutExt = finalName.substring(0, dotPos);
                            extWithDot = finalName.substring(dotPos);
                        }
                        for (int copy = 1; copy <= 9999; copy++) {
                            File candidate = new File(oldchatDir, nameWithoutExt + "(" + copy + ")" + extWithDot);
                            if (!candidate.exists()) {
                                destFile = candidate;
                                break;
                            }
                        }
                    }
                    // The cleaned, collision-free destination is used for the file, while the
                    // original name is passed alongside it.
                    DownloadFileTask downloadTask = new DownloadFileTask(context, fileUrl, destFile, fileName);
                    downloadTask.execute(new Void[0]);
                    return;
                }
                return;
            default:
                MessageAdapter actionAdapter = (MessageAdapter) target;
                List actions = (List) input;
                Context actionContext = (Context) extra1;
                ChatMessage chatMessage = (ChatMessage) extra2;
                actionAdapter.getClass();
                // which is the index of the tapped list entry and is mapped through actions to an
                // action id. Out-of-range values, such as the negative button constants, are
                // ignored.
                if (which >= 0 && which < actions.size()) {
                    actionAdapter.performAction(actionContext, (Integer) actions.get(which), chatMessage);
                    return;
                }
                return;
        }
    }

    public DialogConfirmListener(Object target, Object input, Object extra1, Object extra2, int action) {
        this.action = action;
        this.target = target;
        this.input = input;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }
}
