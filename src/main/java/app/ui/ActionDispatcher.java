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

import app.actions.AccountFragment;
import app.actions.ChatDialogClickListener;
import app.actions.DialogActionListener;
import app.actions.NavigationListener;
import app.actions.ProfileFragment;
import app.adapter.RedPacketClaimAdapter;
import app.net.ApiResponse;
import app.net.CaptchaResult;
import app.net.Callback;
import app.net.Requester;
import app.net.SendMediaTask;
import app.net.UploadMediaTask;
import app.callbacks.DialogParams;
import app.oldchat.callbacks.TaskCallback;
import app.chat.model.ChatSettings;
import app.chat.model.GroupInfo;
import app.chat.model.GroupSummary;
import app.chat.model.UserProfile;
import app.compat.InsetsListener;
import app.compat.InsetsWrapper;
import app.compat.LegacyTouchDetector;
import app.compat.TouchDetector;
import app.compat.ViewSupport;
import app.dialogs.FinishListener;
import app.emoji.images.ImageUtils;
import app.emoji.images.SkipVersionListener;
import app.font.request.DialogWrapper;
import app.font.request.DispatchRunnable;
import app.gesture.GestureCallback;
import app.menu.CascadingPopup;
import app.menu.MenuCallback;
import app.menu.MenuEntry;
import app.menu.MenuModel;
import app.menu.PopupInfo;
import app.net.ApiClient;
import app.overlay.OverlayHost;
import app.widget.HoverListener;
import app.widget.PendingAction;

/** One implementation of several callbacks; {@code kind} selects the behaviour. */
public final class ActionDispatcher implements MenuCallback, InsetsListener, OverlayHost, TouchDetector, HoverListener, PendingAction, Callback, Requester {

    public int kind;
    public Object target;

    /**
     * kind picks which interface methods are meaningful, and target's type depends on it. A cast
     * in any method fails if it is called for a kind it does not handle.
     */
    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Session store for kind 13. saveLogin, saveProfile and loadProfile all read and write this
     * private preferences file.
     */
    public ActionDispatcher(Context context) {
        this.kind = 13;
        this.target = context.getSharedPreferences("oldchat_session", Context.MODE_PRIVATE);
    }

    public ActionDispatcher(Context context, GestureCallback listener) {
        this(context, listener, 8);
    }

    /**
     * Mode 8 delegates to a mode-7 instance above API 17, otherwise to LegacyTouchDetector. Any
     * other mode wraps a GestureDetector directly. onTouchEvent only treats kind 7 as a
     * GestureDetector, so 7 and 8 are the modes its casts fit. A null Handler makes
     * GestureDetector use the calling thread's Looper.
     */
    public ActionDispatcher(Context context, GestureCallback listener, int mode) {
        this.kind = mode;
        this.target = mode == 8
                ? (android.os.Build.VERSION.SDK_INT > 17
                ? new ActionDispatcher(context, listener, 7)
                : new LegacyTouchDetector(context, listener))
                : new GestureDetector(context, listener, (Handler) null);
    }

    /**
     * ViewGroup.getOverlay exists only from API 18.
     */
    public ActionDispatcher(ViewGroup host) {
        this.kind = 4;
        this.target = host.getOverlay();
    }

    /**
     * Kind 0 only configures the behaviour and leaves target null. No target-casting method may be
     * called on this instance.
     */
    public ActionDispatcher(SwipeDismissBehavior behavior) {
        this.kind = 0;
        // fractions are clamped into [0, 1]
        behavior.e = Math.min(Math.max(0.0f, 0.1f), 1.0f);
        behavior.f = Math.min(Math.max(0.0f, 0.6f), 1.0f);
        behavior.c = 0;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (kind) {
            case 7: return ((GestureDetector) target).onTouchEvent(event);
            default: return ((TouchDetector) target).onTouchEvent(event);
        }
    }

    /**
     * Kinds not listed here ignore errors silently.
     */
    @Override public void onError(String error) {
        switch (kind) {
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
            GroupManageActivity gm = (GroupManageActivity) cb.owner;
            (error != null && error.trim().length() > 0
                    ? Toast.makeText(gm, error, Toast.LENGTH_SHORT)
                    : Toast.makeText(gm, R.string.group_manage_update_failed, Toast.LENGTH_SHORT)).show();
            break; }
        case 21: {
            TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss();
            ProfileFragment fragment = (ProfileFragment) cb.owner;
            if (fragment.m() && fragment.h() != null) Toast.makeText(fragment.h(), R.string.error_network, Toast.LENGTH_SHORT).show();
            break; }
        case 23: {
            TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss();
            AccountFragment fragment = (AccountFragment) cb.owner;
            if (fragment.C()) Toast.makeText(fragment.h(), R.string.error_network, Toast.LENGTH_SHORT).show();
            break; }
        case 25: Toast.makeText((RegisterActivity) target, R.string.captcha_error, Toast.LENGTH_SHORT).show(); break;
        case 26: { ReportUserActivity report = (ReportUserActivity) target; report.showEmpty(report.adapter.a() == 0); break; }
        }
    }

    /**
     * Any kind without its own case lands in the default branch, which expects an Activity target
     * and a ChatSettings value.
     */
    @Override public void onSuccess(Object value) {
        switch (kind) {
        case 17: ((CallActivity) target).startAudio(); break;
        case 18: applyResult((GroupInfo) value); break;
        case 19: applyResult((GroupInfo) value); break;
        case 21: applyUser((UserProfile) value); break;
        case 22: applyUser((UserProfile) value); break;
        case 23: applyUser((UserProfile) value); break;
        case 24: {
            GroupSummary detail = (GroupSummary) value;
            // A null detail leaves the screen unchanged.
            if (detail != null) {
                RedPacketDetailActivity packet = (RedPacketDetailActivity) target;
                String title = detail.title;
                packet.titleView.setText(TextUtils.isEmpty(title) ? packet.getString(R.string.red_packet_title_default) : title);
                // Status matches "done" in any letter case; every other value, including null,
                // shows as open.
                boolean done = "done".equalsIgnoreCase(detail.status);
                packet.statusView.setText(done ? R.string.red_packet_status_done : R.string.red_packet_status_open);
                if (packet.coverView != null) {
                    if (!TextUtils.isEmpty(detail.image)) {
                        packet.coverView.setVisibility(View.VISIBLE);
                        ImageUtils.load(packet.coverView, detail.image);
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
                // The claim list is replaced, not appended, so repeated loads don't duplicate
                // rows.
                items.clear();
                if (claims != null) items.addAll(claims);
                adapter.c();
                View empty = packet.emptyView;
                // The empty view shows for both a null and an empty claim list.
                if (empty != null) empty.setVisibility(claims == null || claims.isEmpty() ? View.VISIBLE : View.GONE);
            }
            break; }
        case 25: {
            CaptchaResult result = (CaptchaResult) value;
            // A null result or missing captchaId falls through to the error toast below.
            if (result != null && !TextUtils.isEmpty(result.captchaId)) {
                RegisterActivity reg = (RegisterActivity) target;
                reg.captchaId = result.captchaId;
                // The old typed answer is cleared, since it belonged to the previous captcha.
                if (reg.captchaInput != null) reg.captchaInput.setText("");
                if (reg.captchaImage != null) {
                    String url = "";
                    String path = result.imagePath;
                    if (!TextUtils.isEmpty(path)) {
                        if (!path.startsWith("http://") && !path.startsWith("https://")) {
                            // relative paths are resolved against the server base address
                            String base = ApiClient.resolve(ApiClient.SERVER_URL);
                            // Exactly one slash joins base and path. For example, base "api" and
                            // path "/img/c.png" give "api/img/c.png", and so does base "api/" with
                            // path "img/c.png".
                            if (!base.endsWith("/")) base = base.concat("/");
                            if (path.startsWith("/")) path = path.substring(1);
                            url = base + path;
                        } else {
                            url = path;
                        }
                    }
                    if (!TextUtils.isEmpty(url))
                        ImageUtils.load(reg.captchaImage, url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis());
                }
                break;
            }
            Toast.makeText((RegisterActivity) target, R.string.captcha_error, Toast.LENGTH_SHORT).show();
            break; }
        case 26: {
            // A null list is treated as empty and is still cached.
            List list = value != null ? (List) value : new ArrayList();
            ReportUserActivity report = (ReportUserActivity) target;
            report.adapter.setItems(list); report.showEmpty(list.isEmpty()); ApiClient.cacheList(report, list);
            break; }
        case 27: applyUser((UserProfile) value); break;
        default: showUpdateIfNeeded(this.target, (ChatSettings) value);
        }
    }

    public void onProgress(long transferred, long total) {
        switch (kind) {
            // Kind 14 reports to UploadMediaTask; every other kind reports to SendMediaTask.
            case 14: UploadMediaTask.postProgress((UploadMediaTask) target, new Long[] {transferred, total}); break;
            default: SendMediaTask.postProgress((SendMediaTask) target, new Long[] {transferred, total}); break;
        }
    }

    @Override public ApiResponse execute2() throws IOException, JSONException {
        // target holds the request parameters posted for a batch pull.
        return ApiResponse.parse(ApiClient.post("message/pull_batch", (Map) target));
    }

    @Override public void addOverlayView(View v) { ((ViewGroupOverlay) target).add(v); }

    @Override public void removeOverlayView(View v) { ((ViewGroupOverlay) target).remove(v); }

    @Override public InsetsWrapper onApplyWindowInsets(View v, InsetsWrapper insets) {
        CoordinatorLayout layout = (CoordinatorLayout) target;
        InsetsWrapper last = layout.r;
        // Work is skipped when the insets equal the last ones, by reference or by equals, to avoid
        // relayout on every dispatch.
        if (last != insets && (last == null || !last.equals(insets))) {
            layout.r = insets;
            boolean drawStatusBar = insets != null && insets.getTopInset() > 0;
            layout.s = drawStatusBar;
            // Drawing stays enabled while a status bar area or a background needs painting.
            layout.setWillNotDraw(!drawStatusBar && layout.getBackground() == null);
            // WindowInsets exists only from API 21, so older devices never count as consumed.
            boolean consumed = Build.VERSION.SDK_INT >= 21 && ((WindowInsets) insets.insets).isConsumed();
            if (!consumed) {
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = layout.getChildAt(i);
                    if (ViewSupport.getFitsSystemWindows(child) && ((ChildLayoutParams) child.getLayoutParams()).behavior != null
                            && (Build.VERSION.SDK_INT >= 21 && ((WindowInsets) insets.insets).isConsumed())) {
                        break;
                    }
                }
            }
            layout.requestLayout();
        }
        // The insets are returned unchanged.
        return insets;
    }

    @Override public boolean onItemSelected(MenuModel menu, MenuItem item) {
        BottomNavigationView navigation = (BottomNavigationView) target;
        ItemSelectListener listener = navigation.j;
        if (listener != null) {
            MainActivity main = (MainActivity) ((NavigationListener) listener).activity;
            int itemId = item.getItemId();
            String tag;
            // The groups item uses the "tab_discover" tag; any unknown id falls back to the chat
            // tab.
            if (itemId == R.id.menu_contacts) {
                tag = "tab_contacts";
            } else if (itemId == R.id.menu_groups) {
                tag = "tab_discover";
            } else if (itemId == R.id.menu_profile) {
                tag = "tab_profile";
            } else {
                tag = "tab_chat";
            }
            // Reselecting the current tab returns early when its fragment is found by tag and
            // passes these checks.
            if (main.currentTabId == itemId) {
                android.support.v4.app.p_2 current = main.k().b4(tag);
                if (current != null && current.m() && !current.E) return false;
            }
            main.currentTabId = itemId;
            android.support.v4.app.p_2 fragment;
            int title;
            if (itemId == R.id.menu_contacts) {
                fragment = main.obtainTab("tab_contacts");
                title = R.string.main_tab_contacts;
            } else if (itemId == R.id.menu_groups) {
                fragment = main.obtainTab("tab_discover");
                title = R.string.main_tab_groups;
            } else if (itemId == R.id.menu_profile) {
                fragment = main.obtainTab("tab_profile");
                title = R.string.main_tab_me;
            } else {
                fragment = main.obtainTab("tab_chat");
                title = R.string.main_tab_chat;
            }
            main.toolbar.setTitle(title);
            android.support.v4.app.a0_2 manager = main.k();
            android.support.v4.app.i_2 transaction = new android.support.v4.app.i_2(manager);
            transaction.s = true;
            // Every other tab is hidden before the chosen one is shown or added.
            MainActivity.hideIfOther(transaction, main.chatFragment, fragment);
            MainActivity.hideIfOther(transaction, main.contactsFragment, fragment);
            MainActivity.hideIfOther(transaction, main.discoverFragment, fragment);
            MainActivity.hideIfOther(transaction, main.profileFragment, fragment);
            // A fragment already added is reused. Otherwise it is added to main_container under
            // its tag, so the b4 lookup above finds it next time.
            if (fragment.m()) {
                transaction.a(new android.support.v4.app.h(5, fragment));
            } else {
                transaction.d(R.id.main_container, fragment, tag, 1);
            }
            transaction.c();
            main.invalidateOptionsMenu();
        }
        // The result is always false.
        return false;
    }

    @Override public void cancelPending(MenuModel menu, MenuItem item) {
        ((CascadingPopup) target).handler.removeCallbacksAndMessages(menu);
    }

    /**
     * The submenu is posted with menu as its token, so cancelPending(menu) can drop it before it
     * runs.
     */
    @Override public void postDelayedShow(MenuModel menu, MenuEntry item) {
        CascadingPopup subMenu = (CascadingPopup) target;
        // A null token clears every pending post, not only this menu's.
        subMenu.handler.removeCallbacksAndMessages(null);
        int menuIndex = -1;
        for (int i = 0; i < subMenu.showingMenus.size(); i++) if (menu == ((PopupInfo) subMenu.showingMenus.get(i)).menu) { menuIndex = i; break; }
        // A menu that is no longer showing schedules nothing.
        if (menuIndex == -1) return;
        // The popup after this one, or null when this is the last.
        int nextIndex = menuIndex + 1 < subMenu.showingMenus.size() ? menuIndex + 1 : -1;
        PopupInfo nextMenu = nextIndex == -1 ? null : (PopupInfo) subMenu.showingMenus.get(nextIndex);
        DispatchRunnable runnable = new DispatchRunnable(this, nextMenu, item, menu, 1);
        // There is a 200 ms hover delay before the submenu appears.
        subMenu.handler.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200L);
    }

    @Override public void onDismiss(MenuModel menu) {}

    public void refresh() { ((android.support.v4.app.r_2) target).l0.m4(); }

    public void applyUser(UserProfile u) {
        switch (kind) {
        case 21: { TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss(); ProfileFragment fragment = (ProfileFragment) cb.owner;
            // saveProfile ignores null, so a null user writes nothing here.
            if (fragment.m() && fragment.h() != null) { fragment.session.saveProfile(u); fragment.B(); } break; }
        case 22: { AccountFragment home = (AccountFragment) target;
            // This kind skips the refresh entirely when the user is null.
            if (home.C() && u != null) { home.session.saveProfile(u); home.B(); } break; }
        case 23: { TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.dialog).dismiss(); AccountFragment home = (AccountFragment) cb.owner;
            if (home.C()) { home.session.saveProfile(u); home.B(); Toast.makeText(home.h(), R.string.setting_avatar_tip, Toast.LENGTH_SHORT).show(); } break; }
        // The wallet branch serves kind 27 and any other unlisted kind.
        default: if (u != null) { WalletActivity wallet = (WalletActivity) target; wallet.session.saveProfile(u);
            if (wallet.coinsView != null) wallet.coinsView.setText(String.valueOf(u.oldCoins)); } }
    }

    public void applyResult(GroupInfo group) {
        switch (kind) {
        // Invite candidates need a signed-in profile; without one, only the group is stored.
        case 18: GroupInviteActivity invite = (GroupInviteActivity) target; invite.group = group;
            UserProfile me = invite.session.loadProfile();
            if (me != null) {
                Set members = new HashSet();
                GroupInfo current = invite.group;
                if (current != null) members.addAll(current.getMemberIds());
                ArrayList cached = ApiClient.loadFriends(invite);
                ArrayList filtered = GroupInviteActivity.filterNonMembers(cached, members);
                // Only a non-empty filtered list replaces the adapter items.
                if (!filtered.isEmpty()) { invite.adapter.setItems(filtered); invite.emptyView.setVisibility(!filtered.isEmpty() ? View.GONE : View.VISIBLE); }
                // Friends are refetched when the cache has expired, or when no friend is left to
                // invite.
                if (ApiClient.isCacheExpired(invite, "friends", "friends_updated_at") || filtered.isEmpty())
                    ApiClient.fetchFriends(me.tel, new TaskCallback(invite, cached, members, 10));
            } break;
        default: TaskCallback cb = (TaskCallback) target;
            ((ProgressDialog) cb.progress).dismiss(); GroupManageActivity gm = (GroupManageActivity) cb.owner;
            gm.group = group; gm.showGroup(group); GroupManageActivity.updateGroup(gm, group);
            Toast.makeText(gm, R.string.group_avatar_updated, Toast.LENGTH_SHORT).show(); }
    }

    // Session persistence backed by SharedPreferences.
    public void saveLogin(String telephone, String password) {
        if (TextUtils.isEmpty(telephone) || TextUtils.isEmpty(password)) return;
        // Only the hash is stored. If hashing yields nothing, the write is skipped and no raw
        // password is ever kept.
        String hash = ApiClient.hashPassword(password);
        if (TextUtils.isEmpty(hash)) return;
        ((SharedPreferences) target).edit()
                .putString("login_tel", telephone)
                .putString("login_password", hash)
                .apply();
    }

    /**
     * Every field is overwritten, and apply writes asynchronously.
     */
    public void saveProfile(UserProfile profile) {
        if (profile == null) return;
        ((SharedPreferences) target).edit()
                .putString("tel", profile.tel)
                .putString("name", profile.name)
                .putString("oldchat_id", profile.oldchatId)
                .putString("head", profile.head)
                .putString("cover", profile.cover)
                .putString("signature", profile.signature)
                .putInt("old_coins", profile.oldCoins)
                .apply();
    }

    public UserProfile loadProfile() {
        SharedPreferences sp = (SharedPreferences) target;
        String tel = sp.getString("tel", null);
        // A blank phone number means no saved session. Other missing fields come back as "" and 0.
        if (tel == null || tel.trim().length() == 0) return null;
        UserProfile profile = new UserProfile();
        profile.tel = tel;
        profile.name = sp.getString("name", "");
        profile.oldchatId = sp.getString("oldchat_id", "");
        profile.head = sp.getString("head", "");
        profile.cover = sp.getString("cover", "");
        profile.signature = sp.getString("signature", "");
        profile.oldCoins = sp.getInt("old_coins", 0);
        return profile;
    }

    // Shows the update dialog when a newer version is offered and not skipped.
    private static void showUpdateIfNeeded(Object activityObj, final ChatSettings update) {
        final Activity activity = (Activity) activityObj;
        // isDestroyed exists only from API 17. A finishing or destroyed activity cannot show a
        // dialog.
        if (update == null || activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return;
        int current = 0;
        try {
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        if (update.versionCode <= current || TextUtils.isEmpty(update.url)) return;
        final SharedPreferences prefs = activity.getSharedPreferences("oldchat_update", Context.MODE_PRIVATE);
        // A forced update ignores the stored skip; -1 means no version was skipped.
        if (!update.force && prefs.getInt("skip_version", -1) == update.versionCode) return;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
        TextView version = (TextView) content.findViewById(R.id.update_version);
        TextView message = (TextView) content.findViewById(R.id.update_message);
        final CheckBox skip = (CheckBox) content.findViewById(R.id.update_skip);
        version.setText(activity.getString(R.string.update_version_format,
                TextUtils.isEmpty(update.versionName) ? "" : update.versionName, Integer.valueOf(update.versionCode)));
        message.setText(TextUtils.isEmpty(update.message) ? activity.getString(R.string.update_message_default) : update.message);
        skip.setVisibility(update.force ? View.GONE : View.VISIBLE);
        DialogWrapper builder = new DialogWrapper(activity);
        builder.setTitle(update.force ? R.string.update_title_force : R.string.update_title);
        builder.setView(content);
        ((DialogParams) builder.params).cancelable = !update.force;
        builder.setPositiveButton(R.string.update_now, new ChatDialogClickListener(activity, update, 5));
        if (update.force) builder.setNegativeButton(R.string.update_exit, new FinishListener(activity, 1));
        else builder.setNegativeButton(R.string.update_later, new DialogActionListener(skip, prefs, update, 4));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!update.force);
        dialog.setOnCancelListener(new SkipVersionListener(update, skip, prefs));
        dialog.show();
    }
}
