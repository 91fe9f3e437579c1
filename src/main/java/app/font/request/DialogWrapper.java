/*
 * Serves two roles: a fluent AlertDialog builder whose setters return DialogWrapper, and a network
 * Callback that finishes a voice message send. In the callback role, onSuccess hands the result
 * string to ChatActivity.sendMediaMessage as a "voice" message with the stored index, and onError
 * shows a failure toast. Both callback methods cast voiceActivity to ChatActivity, so they rely on
 * the two-argument constructor; the Context constructor leaves that field null.
 */
package app.font.request;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import app.net.Callback;

// Dialog builder, or the voice message upload callback when built with (ChatActivity, index)
public class DialogWrapper extends AlertDialog.Builder implements Callback {
    /**
     * Voice callback only: voiceIndex is the voice message index and voiceActivity the ChatActivity
     * (null for a dialog builder).
     */
    public int voiceIndex;
    /**
     * Final, so each constructor must assign it exactly once.
     */
    public final Object voiceActivity;

    public DialogWrapper(Context context) {
        super(context);
        // Assigned explicitly because a final field must be set in every constructor; null marks a
        // plain dialog builder.
        this.voiceActivity = null;
    }

    public DialogWrapper(ChatActivity chatActivity, int index) {
        super(chatActivity);
        this.voiceActivity = chatActivity;
        this.voiceIndex = index;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result is cast to String, so a non-String result throws ClassCastException here.
        ChatActivity.sendMediaMessage((ChatActivity)voiceActivity, "voice", (String)result, voiceIndex);
    }

    @Override
    public final void onError(String error) {
        ChatActivity ctx = (ChatActivity)voiceActivity;
        // The activity doubles as the toast's Context.
        Toast.makeText(ctx, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The covariant return type keeps chains such as setTitle(...).setView(...) typed as
     * DialogWrapper.
     */
    @Override
    public DialogWrapper setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public DialogWrapper setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public DialogWrapper setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public DialogWrapper setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.setItems(items, listener);
        return this;
    }

    @Override
    public DialogWrapper setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public DialogWrapper setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }
}
