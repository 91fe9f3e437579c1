/*
 * Profile tab fragment that shows the stored user profile and lets the user change the avatar.
 * onCreateView binds the views, creates the ActionDispatcher that loads the profile, and attaches
 * ProfileMenuClickListener modes 0 to 5 to the menu cards. onResume shows the stored profile, then
 * requests a fresh one from ApiClient. An image picked under request code 1001 is compressed,
 * size-checked and uploaded in the background behind a progress dialog.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.net.ConversationListParser;
import app.oldchat.callbacks.TaskCallback;
import app.ui.ActionDispatcher;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;

import java.io.File;

public final class ProfileFragment extends android.support.v4.app.Fragment {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Created in onCreateView; every profile read in this fragment goes through it.
     */
    public ActionDispatcher presenter;
    /** The same session store as presenter. */
    public ActionDispatcher session;
    /** The same as DEFAULT_MODE. */
    public static final int MODE_DEFAULT = 0;
    /**
     * These views are assigned in onCreateView. walletAmountView is the only one read with a null
     * check, since the layout may not contain it.
     */
    public ImageView avatarView;
    public TextView phoneView;
    public TextView oldchatIdView;
    public TextView nicknameView;

    public TextView walletAmountView;
    public TextView signatureView;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick under request code 1001 that returns data is handled; anything
        // else is ignored.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // isReady guards getContext(), which the compression, toasts and dialog below all
            // need.
            if (selectedImage != null && isReady()) {
                UserProfile profile = presenter.loadProfile();
                if (profile == null) return;
                // 5 MB is 5,242,880 bytes and 300 KB is 307,200 bytes. Only the upper limit is
                // checked here; the lower one is passed to compressImage.
                long maxSize = 5 * 1024 * 1024;
                long minSize = 300 * 1024;
                File compressedFile = ApiClient.compressImage(getContext(), selectedImage, 640, 75, false, minSize);
                // When compression yields a file, that file's size is checked and it replaces the
                // picked image. Otherwise the original image's size is read instead.
                if (compressedFile != null) {
                    if (compressedFile.length() > maxSize) {
                        Toast.makeText(getContext(), R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedImage = Uri.fromFile(compressedFile);
                } else {
                    // -1 means the size is unknown. It passes the limit check below, so an image
                    // whose size cannot be read is still uploaded.
                    long originalSize = -1;
                    if (getContext() != null) {
                        // try-with-resources closes the descriptor, and any failure leaves the
                        // size unknown.
                        try (android.content.res.AssetFileDescriptor fd = getContext().getContentResolver().openAssetFileDescriptor(selectedImage, "r")) {
                            if (fd != null) {
                                originalSize = fd.getLength();
                            }
                        } catch (Exception ignored) {
                            originalSize = -1;
                        }
                    }
                    if (originalSize > maxSize) {
                        Toast.makeText(getContext(), R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The dialog cannot be cancelled and is passed, with the profile, into
                // TaskCallback mode 13. The inner AsyncTaskHandler gets the image URI in mode 7.
                // The outer one, in mode 8, is paired with ConversationListParser mode 1 wrapping
                // that callback, and start() begins the work.
                ProgressDialog dialog = ProgressDialog.show(getContext(), null, getString(R.string.action_uploading), true, false);

                // Upload the selected image in the background
                new android.arch.lifecycle.AsyncTaskHandler(
                    new android.arch.lifecycle.AsyncTaskHandler(getContext(), selectedImage, 7, 0),
                    new ConversationListParser(new TaskCallback(this, dialog, profile, 13), 1),
                    8, 0
                ).start();
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        avatarView = view.findViewById(R.id.profile_avatar);
        phoneView = view.findViewById(R.id.profile_phone);
        oldchatIdView = view.findViewById(R.id.profile_oldchat_id);
        nicknameView = view.findViewById(R.id.profile_nickname);

        walletAmountView = view.findViewById(R.id.profile_wallet_amount);
        signatureView = view.findViewById(R.id.profile_signature);
        View profileCard = view.findViewById(R.id.profile_card);
        View setAvatarCard = view.findViewById(R.id.profile_set_avatar);
        View editCard = view.findViewById(R.id.profile_edit);
        View downloadCard = view.findViewById(R.id.profile_download);
        View walletCard = view.findViewById(R.id.profile_wallet);
        View settingsCard = view.findViewById(R.id.profile_settings);
        View logoutCard = view.findViewById(R.id.profile_logout);

        // presenter is created here, and onResume() and updateProfileViews call it, so both depend on
        // this view creation having run first.
        presenter = new ActionDispatcher(getContext());
        session = presenter;
        // ProfileMenuClickListener modes 0 to 5 are bound to set-avatar, edit, download, wallet,
        // settings and logout, in that order.
        setAvatarCard.setOnClickListener(new ProfileMenuClickListener(this, 0));
        // One listener serves both the profile card and the edit row, so both trigger the same
        // action.
        ProfileMenuClickListener editClickListener = new ProfileMenuClickListener(this, 1);
        // The profile, download and wallet cards are optional and checked for null. The other
        // cards are used directly, so the layout must contain them.
        if (profileCard != null) {
            profileCard.setOnClickListener(editClickListener);
        }
        editCard.setOnClickListener(editClickListener);

        // Bind click actions: download app
        if (downloadCard != null) {
            downloadCard.setOnClickListener(new ProfileMenuClickListener(this, 2));
        }

        if (walletCard != null) {
            walletCard.setOnClickListener(new ProfileMenuClickListener(this, 3));
        }

        settingsCard.setOnClickListener(new ProfileMenuClickListener(this, 4));

        logoutCard.setOnClickListener(new ProfileMenuClickListener(this, 5));
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The stored profile is shown at once; the fetch that follows passes this fragment to
        // ActionDispatcher mode 22.
        updateProfileViews();
        UserProfile profile = presenter.loadProfile();
        if (profile != null) {
            ApiClient.fetchUserProfile(profile.phone, new ActionDispatcher(22, this));
        }
    }

    public final void updateProfileViews() {
        // Leaves the views untouched when the fragment is detached or no profile is stored.
        if (!isReady()) return;
        UserProfile profile = presenter.loadProfile();
        if (profile == null) return;

        // Display phone
        phoneView.setText(getString(R.string.label_phone_display, profile.phone));

        // Display OldChat ID: prefer the stored ID, fall back to phone
        String oldChatId = profile.oldChatId;
        // A blank ID falls back to the phone; for example, an ID of "  " shows the phone number
        // instead.
        if (oldChatId == null || oldChatId.trim().length() == 0) {
            oldChatId = profile.phone;
        }
        oldchatIdView.setText(getString(R.string.profile_oldchat_id_display, oldChatId));

        // Display nickname
        String nickname = profile.getDisplayName();
        nicknameView.setText(getString(R.string.profile_username_display, nickname));

        String signature = profile.signature;
        // A null signature is shown as an empty value in the format string.
        if (signature == null) {
            signature = "";
        }
        signatureView.setText(getString(R.string.profile_signature_display, signature));

        // Display avatar via ImageUtils
        avatarView.setImageResource(R.drawable.default_user);
        ImageUtils.displayImage(avatarView, profile.headUrl);

        // Display wallet balance (coins) if view exists
        if (walletAmountView != null) {
            walletAmountView.setText(getString(R.string.profile_wallet_amount_format, profile.coins));
        }
    }

    /**
     * True only while the fragment is attached and has a context. The profile update and the image
     * handling check it first.
     */
    public final boolean isReady() {
        return isAdded() && getContext() != null;
    }

    /** The same as updateProfileViews. */
    public final void refreshProfileViews() {
        updateProfileViews();
    }

    /** The same as isReady. */
    public final boolean isViewReady() {
        return isReady();
    }

}
