/*
 * Routes several callback interfaces through one object, where the int kind picks the branch each
 * method runs and the untyped target is cast to whatever that branch expects, so kind and target
 * must always be set as a matching pair. Network results reach onError and onSuccess, which update
 * activities and fragments directly or hand profile and group values to applyUser and applyGroup,
 * which switch on the same kind again. onProgress forwards upload progress to one of two media
 * tasks, execute issues a batch pull using a map target, and the overlay methods wrap a
 * ViewGroupOverlay. The preferences-backed constructor enables the session methods, and any
 * onSuccess kind without a case falls through to the update-dialog check.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.CallActivity;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.RedPacketDetailActivity;
import com.lanvonia.oldchat.ui.RegisterActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.WalletActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import app.actions.ChatDialogClickListener;
import app.actions.DialogActionListener;
import app.actions.MomentsFragment;
import app.actions.ProfileFragment;
import app.adapter.RedPacketClaimAdapter;
import app.net.ApiResponse;
import app.net.CaptchaResult;
import app.net.Callback;
import app.net.Requester;
import app.net.SendMediaTask;
import app.net.UploadMediaTask;
import app.oldchat.callbacks.TaskCallback;
import app.chat.model.UpdateInfo;
import app.chat.model.GroupInfo;
import app.chat.model.RedPacketDetail;
import app.chat.model.UserProfile;
import app.dialogs.FinishListener;
import app.emoji.images.ImageUtils;
import app.emoji.images.SkipVersionListener;
import app.font.request.DialogWrapper;
import api.ApiClient;
import app.widget.UploadProgressListener;

/** One implementation of several callbacks; {@code kind} selects the behaviour. */
public final class ActionDispatcher implements UploadProgressListener, Callback, Requester {

    /**
     * Selects the branch in every switch below; a value with no matching case drops into that
     * method's default branch (or is ignored in onError), so each kind must be paired with a
     * target of the type that default expects.
     */
    public int kind;
    /**
     * Each branch casts this to its own type, so a wrong pairing surfaces as a ClassCastException
     * when the callback fires, not at construction.
     */
    public Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind 13 and holds the private session preferences, the type that saveLogin,
     * saveProfile and loadProfile cast target to.
     */
    public ActionDispatcher(Context context) {
        this.kind = 13;
        this.target = context.getSharedPreferences("oldchat_session", Context.MODE_PRIVATE);
    }

    /**
     * Holds the host's overlay under kind 4; views added through it draw above the host's children
     * without joining its layout.
     */
    public ActionDispatcher(ViewGroup host) {
        this.kind = 4;
        this.target = host.getOverlay();
    }

    @Override public void onError(String error) {
        switch (kind) {
        // A failed call request closes the call screen, since the success path that would call
        // startAudio never runs.
        case 17:
            CallActivity call = (CallActivity) target;
            Toast.makeText(call, R.string.call_request_failed, Toast.LENGTH_SHORT).show();
            call.finish();
            break;
        case 18:
            Toast.makeText((GroupInviteActivity) target, R.string.error_network, Toast.LENGTH_SHORT).show();
            break;
        case 19: {
            TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.progress).dismiss();
            // Non-blank server text is shown as-is; null or whitespace-only text, such as "  "
            // whose trimmed length is 0, falls back to the generic update-failed string.
            GroupManageActivity manageActivity = (GroupManageActivity) cb.owner;
            (error != null && error.trim().length() > 0
                    ? Toast.makeText(manageActivity, error, Toast.LENGTH_SHORT)
                    : Toast.makeText(manageActivity, R.string.group_manage_update_failed, Toast.LENGTH_SHORT)).show();
            break; }
        case 21: {
            TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss();
            MomentsFragment fragment = (MomentsFragment) cb.owner;
            // The progress dialog is dismissed regardless, but the toast needs an attached
            // fragment with a context because the reply can arrive after the fragment has left.
            if (fragment.isAdded() && fragment.getContext() != null) Toast.makeText(fragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
            break; }
        case 23: {
            TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss();
            ProfileFragment fragment = (ProfileFragment) cb.owner;
            if (fragment.isViewReady()) Toast.makeText(fragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
            break; }
        case 25: Toast.makeText((RegisterActivity) target, R.string.captcha_error, Toast.LENGTH_SHORT).show(); break;
        // On failure the empty state appears only when the adapter holds no items, so a previously
        // loaded list stays visible.
        case 26: { ReportUserActivity report = (ReportUserActivity) target; report.showEmpty(report.adapter.getItemCount() == 0); break; }
        }
    }

    /**
     * Any kind without its own case lands in the default branch, which expects an Activity target
     * and a UpdateInfo value.
     */
    @Override public void onSuccess(Object value) {
        // Several kinds defer to applyGroup or applyUser, which switch on kind again: 18 and 21 to
        // 23 hit named cases there, while 19 and 27 reach those methods' defaults.
        switch (kind) {
        case 17: ((CallActivity) target).startAudio(); break;
        case 18: applyGroup((GroupInfo) value); break;
        case 19: applyGroup((GroupInfo) value); break;
        case 21: applyUser((UserProfile) value); break;
        case 22: applyUser((UserProfile) value); break;
        case 23: applyUser((UserProfile) value); break;
        case 24: {
            RedPacketDetail detail = (RedPacketDetail) value;
            // A null detail leaves the screen untouched.
            if (detail != null) {
                RedPacketDetailActivity packet = (RedPacketDetailActivity) target;
                String title = detail.title;
                packet.titleView.setText(TextUtils.isEmpty(title) ? packet.getString(R.string.red_packet_title_default) : title);
                // The comparison ignores case, so "DONE" counts as finished; any other status,
                // null included, shows the open text.
                boolean done = "done".equalsIgnoreCase(detail.status);
                packet.statusView.setText(done ? R.string.red_packet_status_done : R.string.red_packet_status_open);
                // The cover view may be absent from the layout, so it is null-checked before being
                // shown or hidden.
                if (packet.coverView != null) {
                    if (!TextUtils.isEmpty(detail.image)) {
                        packet.coverView.setVisibility(View.VISIBLE);
                        ImageUtils.displayImage(packet.coverView, detail.image);
                    } else {
                        packet.coverView.setVisibility(View.GONE);
                    }
                }
                packet.totalAmountView.setText(packet.getString(R.string.red_packet_total_amount_format, Integer.valueOf(detail.totalAmount)));
                packet.totalCountView.setText(packet.getString(R.string.red_packet_total_count_format, Integer.valueOf(detail.totalCount)));
                packet.claimedAmountView.setText(packet.getString(R.string.red_packet_claimed_amount_format, Integer.valueOf(detail.claimedAmount)));
                packet.claimedCountView.setText(packet.getString(R.string.red_packet_claimed_count_format, Integer.valueOf(detail.claimedCount)));
                RedPacketClaimAdapter adapter = packet.adapter;
                ArrayList claims = detail.claims;
                ArrayList items = adapter.items;
                // Clearing before adding replaces the list instead of appending; null claims leave
                // it empty, and the empty view then shows.
                items.clear();
                if (claims != null) items.addAll(claims);
                adapter.notifyDataSetChanged();
                View empty = packet.emptyView;
                if (empty != null) empty.setVisibility(claims == null || claims.isEmpty() ? View.VISIBLE : View.GONE);
            }
            break; }
        case 25: {
            CaptchaResult result = (CaptchaResult) value;
            // A missing result or one without a captcha id is treated as failure and skips to the
            // error toast below.
            if (result != null && !TextUtils.isEmpty(result.captchaId)) {
                RegisterActivity reg = (RegisterActivity) target;
                reg.captchaToken = result.captchaId;
                // The previous entry no longer matches the new image, so the input is cleared.
                if (reg.captchaInput != null) reg.captchaInput.setText("");
                if (reg.captchaImage != null) {
                    String url = "";
                    String path = result.imagePath;
                    if (!TextUtils.isEmpty(path)) {
                        // Relative paths get exactly one slash at the join: a base lacking a
                        // trailing slash gains one and a leading slash on the path is dropped, so
                        // "/img/a.png" and "img/a.png" produce the same URL.
                        if (!path.startsWith("http://") && !path.startsWith("https://")) {
                            // relative paths are resolved against the server base address
                            String base = ApiClient.resolve(ApiClient.SERVER_URL);
                            if (!base.endsWith("/")) base = base.concat("/");
                            if (path.startsWith("/")) path = path.substring(1);
                            url = base + path;
                        } else {
                            url = path;
                        }
                    }
                    // The timestamp parameter is joined with "&" when the URL already has a query,
                    // otherwise with "?", so each refresh requests a distinct URL rather than
                    // reusing a cached image.
                    if (!TextUtils.isEmpty(url))
                        ImageUtils.displayImage(reg.captchaImage, url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis());
                }
                break;
            }
            Toast.makeText((RegisterActivity) target, R.string.captcha_error, Toast.LENGTH_SHORT).show();
            break; }
        case 26: {
            // A null value becomes an empty list, so the empty state shows and an empty list is
            // cached.
            List list = value != null ? (List) value : new ArrayList();
            ReportUserActivity report = (ReportUserActivity) target;
            report.adapter.setItems(list); report.showEmpty(list.isEmpty()); ApiClient.cacheList(report, list);
            break; }
        case 27: applyUser((UserProfile) value); break;
        // Also taken by kinds meant for other interfaces, so those must never receive onSuccess.
        default: showUpdateIfNeeded(this.target, (UpdateInfo) value);
        }
    }

    public void onProgress(long transferred, long total) {
        switch (kind) {
            // Kind 14 targets an UploadMediaTask; every other kind assumes a SendMediaTask, with
            // progress packed as {transferred, total}.
            case 14: UploadMediaTask.postProgress((UploadMediaTask) target, new Long[] {transferred, total}); break;
            default: SendMediaTask.postProgress((SendMediaTask) target, new Long[] {transferred, total}); break;
        }
    }

    /**
     * The target map supplies the request parameters; IOException and JSONException from the
     * request or parsing propagate to the caller.
     */
    @Override public ApiResponse execute() throws IOException, JSONException {
        return ApiResponse.parse(ApiClient.request("message/pull_batch", (Map) target));
    }

    public void addOverlayView(View view) { ((ViewGroupOverlay) target).add(view); }

    public void removeOverlayView(View view) { ((ViewGroupOverlay) target).remove(view); }

    public void applyUser(UserProfile user) {
        switch (kind) {
        case 21: { TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss(); MomentsFragment fragment = (MomentsFragment) cb.owner;
            // The profile is saved before rebinding so the views read the freshly stored values.
            if (fragment.isAdded() && fragment.getContext() != null) { fragment.sessionHelper.saveProfile(user); fragment.bindCurrentUser(); } break; }
        case 22: { ProfileFragment home = (ProfileFragment) target;
            // A null user is ignored here, and nothing happens unless the fragment's views exist.
            if (home.isViewReady() && user != null) { home.session.saveProfile(user); home.refreshProfileViews(); } break; }
        case 23: { TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss(); ProfileFragment home = (ProfileFragment) cb.owner;
            // Same save-and-refresh as kind 22, followed by a confirmation toast for the avatar
            // change.
            if (home.isViewReady()) { home.session.saveProfile(user); home.refreshProfileViews(); Toast.makeText(home.getContext(), R.string.setting_avatar_tip, Toast.LENGTH_SHORT).show(); } break; }
        // Any other kind treats the target as the wallet screen; coins are shown as a plain
        // integer, and the view is optional.
        default: if (user != null) { WalletActivity wallet = (WalletActivity) target; wallet.session.saveProfile(user);
            if (wallet.coinsView != null) wallet.coinsView.setText(String.valueOf(user.coins)); } }
    }

    public void applyGroup(GroupInfo group) {
        switch (kind) {
        // The group is stored on the activity first, and its member ids are read back from it
        // below.
        case 18: GroupInviteActivity invite = (GroupInviteActivity) target; invite.group = group;
            UserProfile me = invite.session.loadProfile();
            if (me != null) {
                Set members = new HashSet();
                GroupInfo current = invite.group;
                // Collecting member ids into a set lets friends already in the group be filtered
                // out of the invite list.
                if (current != null) members.addAll(current.getMemberIds());
                ArrayList cached = ApiClient.loadFriends(invite);
                ArrayList filtered = GroupInviteActivity.filterNonMembers(cached, members);
                // The adapter is only replaced when there is someone to invite, so an empty result
                // leaves earlier items in place.
                if (!filtered.isEmpty()) { invite.adapter.setItems(filtered); invite.emptyView.setVisibility(!filtered.isEmpty() ? View.GONE : View.VISIBLE); }
                // Friends are fetched again when the cache is stale or nobody invitable remains;
                // the callback carries the cached list and member set for filtering the reply.
                if (ApiClient.isCacheExpired(invite, "friends", "friends_updated_at") || filtered.isEmpty())
                    ApiClient.fetchFriends(me.phone, new TaskCallback(invite, cached, members, 10));
            } break;
        default: TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.progress).dismiss(); GroupManageActivity manageActivity = (GroupManageActivity) cb.owner;
            // The new group is stored, rebound to the views and persisted before the success
            // toast.
            manageActivity.groupInfo = group; manageActivity.bindGroupInfo(group); GroupManageActivity.saveGroup(manageActivity, group);
            Toast.makeText(manageActivity, R.string.group_avatar_updated, Toast.LENGTH_SHORT).show(); }
    }

    // Session persistence backed by SharedPreferences.
    public void saveLogin(String telephone, String password) {
        // An empty phone or password writes nothing, leaving any earlier login intact.
        if (TextUtils.isEmpty(telephone) || TextUtils.isEmpty(password)) return;
        // Only the encrypted form is stored. If encrypting yields nothing, the write is skipped and
        // no raw password is ever kept.
        String encrypted = ApiClient.encryptPassword(password);
        // Only the encrypted form is stored, under "login_password".
        if (TextUtils.isEmpty(encrypted)) return;
        ((SharedPreferences) target).edit()
                .putString("login_tel", telephone)
                .putString("login_password", encrypted)
                .apply();
    }

    public void saveProfile(UserProfile profile) {
        // A null profile is ignored; apply() writes asynchronously, so a read straight afterwards
        // still sees the new values in memory.
        if (profile == null) return;
        ((SharedPreferences) target).edit()
                .putString("tel", profile.phone)
                .putString("name", profile.userName)
                .putString("oldchat_id", profile.oldChatId)
                .putString("head", profile.headUrl)
                .putString("cover", profile.coverUrl)
                .putString("signature", profile.signature)
                .putInt("old_coins", profile.coins)
                .apply();
    }

    public UserProfile loadProfile() {
        SharedPreferences prefs = (SharedPreferences) target;
        String tel = prefs.getString("tel", null);
        // A missing or blank phone means no stored session and yields null; the other fields
        // default to "" and coins to 0.
        if (tel == null || tel.trim().length() == 0) return null;
        UserProfile profile = new UserProfile();
        profile.phone = tel;
        profile.userName = prefs.getString("name", "");
        profile.oldChatId = prefs.getString("oldchat_id", "");
        profile.headUrl = prefs.getString("head", "");
        profile.coverUrl = prefs.getString("cover", "");
        profile.signature = prefs.getString("signature", "");
        profile.coins = prefs.getInt("old_coins", 0);
        return profile;
    }

    /**
     * Same result as loadProfile, which builds a new UserProfile from preferences on each call.
     */
    public UserProfile getCurrentUser() { return loadProfile(); }

    // Shows the update dialog when a newer version is offered and not skipped.
    private static void showUpdateIfNeeded(Object activityObj, final UpdateInfo update) {
        final Activity activity = (Activity) activityObj;
        // A finishing activity, or a destroyed one on API 17 and later where isDestroyed exists,
        // gets no dialog, since its window can no longer show one.
        if (update == null || activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return;
        int current = 0;
        try {
            // If the package lookup fails, current stays 0, so any offered versionCode above 0
            // counts as newer.
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Example: installed 12 and offered 12 stops here; offered 13 with a non-empty APK URL
        // continues.
        if (update.versionCode <= current || TextUtils.isEmpty(update.apkUrl)) return;
        final SharedPreferences prefs = activity.getSharedPreferences("oldchat_update", Context.MODE_PRIVATE);
        // A version the user chose to skip is suppressed unless forced; the default -1 never
        // equals a real offered versionCode above 0.
        if (!update.force && prefs.getInt("skip_version", -1) == update.versionCode) return;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
        TextView version = (TextView) content.findViewById(R.id.update_version);
        TextView message = (TextView) content.findViewById(R.id.update_message);
        final CheckBox skip = (CheckBox) content.findViewById(R.id.update_skip);
        version.setText(activity.getString(R.string.update_version_format,
                TextUtils.isEmpty(update.versionName) ? "" : update.versionName, Integer.valueOf(update.versionCode)));
        message.setText(TextUtils.isEmpty(update.message) ? activity.getString(R.string.update_message_default) : update.message);
        // A forced update hides the skip box, blocks back and outside-touch cancelling, and
        // replaces Later with an exit button.
        skip.setVisibility(update.force ? View.GONE : View.VISIBLE);
        DialogWrapper builder = new DialogWrapper(activity);
        builder.setTitle(update.force ? R.string.update_title_force : R.string.update_title);
        builder.setView(content);
        builder.setCancelable(!update.force);
        builder.setPositiveButton(R.string.update_now, new ChatDialogClickListener(activity, update, 5));
        if (update.force) builder.setNegativeButton(R.string.update_exit, new FinishListener(activity, 1));
        else builder.setNegativeButton(R.string.update_later, new DialogActionListener(skip, prefs, update, 4));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!update.force);
        // Cancelling is routed through a listener given the same update, checkbox and preferences
        // as the Later button.
        dialog.setOnCancelListener(new SkipVersionListener(update, skip, prefs));
        dialog.show();
    }
}
