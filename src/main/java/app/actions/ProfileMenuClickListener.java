/*
 * Dispatches taps on the profile screen's menu entries by action code. Code 0 opens an image
 * chooser for a new avatar with request code 1001. Codes 1 to 4 open the profile editor, download
 * settings, wallet and settings screens. Any other code asks for confirmation before logging out.
 */
package app.actions;

import android.content.Intent;
import android.view.View;

import com.lanvonia.oldchat.ui.ProfileEditActivity;
import com.lanvonia.oldchat.ui.SettingsActivity;
import com.lanvonia.oldchat.ui.SettingsDownloadActivity;
import com.lanvonia.oldchat.ui.WalletActivity;

import app.font.request.DialogWrapper;

public final class ProfileMenuClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileFragment owner;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                owner.getClass();
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                intent.addCategory("android.intent.category.OPENABLE");
                // Started from the fragment rather than its activity, so the picked image is
                // delivered back to the fragment.
                owner.startActivityForResult(Intent.createChooser(intent, owner.getString(com.lanvonia.oldchat.re.R.string.action_pick_avatar)), 1001);
                return;
            case 1:
                owner.getClass();
                owner.startActivity(new Intent(owner.getContext(), ProfileEditActivity.class));
                return;
            case 2:
                owner.getClass();
                owner.startActivity(new Intent(owner.getContext(), SettingsDownloadActivity.class));
                return;
            case 3:
                owner.getClass();
                owner.startActivity(new Intent(owner.getContext(), WalletActivity.class));
                return;
            case 4:
                owner.getClass();
                owner.startActivity(new Intent(owner.getContext(), SettingsActivity.class));
                return;
            default:
                // requireActivity throws when the fragment is not attached, so this branch assumes
                // an attached fragment.
                DialogWrapper dialog = new DialogWrapper(owner.requireActivity());
                dialog.setMessage(com.lanvonia.oldchat.re.R.string.profile_logout_confirm);
                // Only the confirm button has a listener, ActionDialogClickListener with code 1.
                // The cancel button is given none.
                dialog.setPositiveButton(com.lanvonia.oldchat.re.R.string.action_confirm, new ActionDialogClickListener(1, owner));
                dialog.setNegativeButton(com.lanvonia.oldchat.re.R.string.action_cancel, null);
                dialog.show();
                return;
        }
    }

    public ProfileMenuClickListener(ProfileFragment profileFragment, int action) {
        this.action = action;
        this.owner = profileFragment;
    }
}
