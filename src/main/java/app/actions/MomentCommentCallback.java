/*
 * Serves the moments list in two roles. As an ItemCallback it handles like toggles and comment
 * taps from items. As a Callback it receives the server results of those actions. A like toggle
 * posts through ApiClient.likeMoment with a fresh instance of kind 2 as the callback, and a
 * comment tap opens an input dialog whose send button is a DialogConfirmListener of kind 1.
 * Successful results pass the returned Moment to the adapter, and errors toast a network error
 * only while the fragment is attached.
 */
package app.actions;

import android.widget.EditText;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

import app.adapter.ItemCallback;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import api.ApiClient;
import app.font.request.DialogWrapper;
import app.net.Callback;

public final class MomentCommentCallback implements ItemCallback, Callback {
    public final int kind;
    public final MomentsFragment fragment;

    public MomentCommentCallback(MomentsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onLikeToggle(Moment moment, boolean liked) {
        if (moment == null) {
            return;
        }
        // Likes need the signed-in user's phone, so nothing is sent without a user.
        UserProfile user = fragment.sessionHelper.getCurrentUser();
        if (user == null) {
            return;
        }
        // A new instance with kind 2 receives the like result, separate from this item handler.
        ApiClient.likeMoment(user.phone,
                moment.id, liked, new MomentCommentCallback(fragment, 2));
    }

    @Override
    public void onCommentClick(Moment moment) {
        // The dialog opens only when isAdded() holds and getContext() is non-null, since getContext() is the dialog's
        // context.
        if (!fragment.isAdded() || fragment.getContext() == null || moment == null) {
            return;
        }
        UserProfile user = fragment.sessionHelper.getCurrentUser();
        if (user == null) {
            return;
        }
        EditText input = new EditText(fragment.getContext());
        input.setHint(R.string.moments_comment_hint);
        DialogWrapper dialog = new DialogWrapper(fragment.getContext());
        dialog.setTitle(R.string.moments_comment);
        dialog.setView(input);
        // The typed text, the user and the moment go to DialogConfirmListener, which acts when
        // send is pressed.
        dialog.setPositiveButton(R.string.moments_comment_send,
                new DialogConfirmListener(fragment, input, user, moment, 1));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            // Unknown kinds share the like-result branch.
            default:
            case 2:
                // The value is expected to be a Moment returned by the server. Handing it to the
                // adapter makes the row reflect the request's result.
                Moment updated = (Moment) value;
                fragment.adapter.updateMoment(updated);
                return;
            case 1:
                Moment moment = (Moment) value;
                fragment.adapter.updateMoment(moment);
        }
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            default:
            case 2:
                // The toast shows only while isAdded() holds and getContext() is non-null, since getContext() is its
                // context.
                if (fragment.isAdded() && fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                // This is the same attachment guard as for like errors, applied to comment errors.
                if (!fragment.isAdded() || fragment.getContext() == null) {
                    return;
                }
                Toast.makeText(fragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    }
}
