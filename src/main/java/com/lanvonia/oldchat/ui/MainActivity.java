/*
 * Hosts the four main tabs and the counters drawn over them. onCreate starts WsService and picks
 * up tab fragments restored by tag. It then installs the navigation listener and badges and
 * selects the chats tab. obtainTab creates tab fragments lazily, and hideIfOther hides the
 * unselected ones during a switch. onResume recounts unread messages from the local database and
 * asks the server for friend and group requests, with the results going to MainListResultCallback
 * at indexes 0 and 1.
 */
package com.lanvonia.oldchat.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import api.ApiClient;
import app.actions.ActionDialogClickListener;
import app.actions.ChatListFragment;
import app.actions.ContactsFragment;
import app.actions.DiscoverFragment;
import app.actions.MainListResultCallback;
import app.actions.NavigationListener;
import app.actions.ProfileFragment;
import app.chat.model.UserProfile;
import app.font.request.DialogWrapper;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;

/**
 * The main screen: four tabs (chats, contacts, discover, me) switched by NavigationListener, badges
 * for unread messages and new requests, and a "mark all as read" menu entry on the chats tab.
 */
public class MainActivity extends BaseActivity {
    /** The chats tab comes first. */
    public static final int initialTabIndex = 0;
    /**
     * Item id of the only entry this activity adds; onOptionsItemSelected matches on it.
     */
    public static final int MENU_MARK_ALL_READ = Menu.FIRST;

    public Toolbar toolbar;
    public BottomNavigationView bottomNav;
    /**
     * Starts at 0 before any selection; isChatTab treats that as the chats tab, because it only
     * rules out three other ids.
     */
    public int currentTabId;
    public Fragment chatFragment;
    /** The same fragment as chatFragment. */
    public Fragment chatTab;
    public Fragment contactsFragment;
    public Fragment discoverFragment;
    public Fragment profileFragment;
    public ActionDispatcher session;
    /**
     * Recounted from the database in every onResume.
     */
    public int unreadCount;
    public int newContactCount;
    public int pendingContactCount;
    public TextView chatBadge;
    public TextView contactsBadge;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        session = new ActionDispatcher(this);
        // Called on every creation; if the service is already running, Android delivers the intent
        // to it instead of starting a second instance.
        startService(new Intent(this, WsService.class));

        // Tabs restored after a recreate are found by tag, so the first selection hides them.
        FragmentManager manager = getSupportFragmentManager();
        chatFragment = manager.findFragmentByTag("tab_chat");
        chatTab = chatFragment;
        contactsFragment = manager.findFragmentByTag("tab_contacts");
        discoverFragment = manager.findFragmentByTag("tab_discover");
        profileFragment = manager.findFragmentByTag("tab_profile");

        bottomNav = (BottomNavigationView) findViewById(R.id.main_bottom_nav);
        // The chats tab is selected at every start, so the item state is not restored.
        bottomNav.setSaveEnabled(false);
        bottomNav.setOnNavigationItemSelectedListener(new NavigationListener(this));
        // Index 0 is the chats item and 1 the contacts item, in menu order.
        chatBadge = addBadge(initialTabIndex);
        contactsBadge = addBadge(1);
        // The activity's title is put on the toolbar after onCreate, so it names the first tab.
        setTitle(R.string.main_tab_chat);
        // BottomNavigationView passes this selection to the listener set above, so the listener
        // must be installed before this call.
        bottomNav.setSelectedItemId(R.id.menu_chat);
        ApiClient.probeServerVersion(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Recounted on each resume, so messages read on other screens lower the badge when the
        // user comes back.
        unreadCount = countUnread();
        updateBadges();
        UserProfile user = session.loadProfile();
        // Without a stored profile only the local unread badge is refreshed.
        if (user != null) {
            ApiClient.fetchFriendRequests(user.phone, new MainListResultCallback(this, 0));
            ApiClient.fetchGroupRequests(user.phone, new MainListResultCallback(this, 1));
        }
    }

    /** Incoming messages not read yet, over all conversations. */
    public final int countUnread() {
        // The helper is closed after each count, so every call opens the database again.
        DatabaseHelper helper = (DatabaseHelper) new MessageStore(this).dbHelper;
        try {
            Cursor cursor = helper.getReadableDatabase()
                    .rawQuery("SELECT COUNT(*) FROM messages WHERE is_read = 0 AND is_outgoing = 0", null);
            try {
                // COUNT(*) always yields one row; the moveToFirst check returns 0 for an empty
                // cursor instead of failing.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }

    /** Returns the tab fragment for the tag, creating it the first time. */
    public final Fragment obtainTab(String tag) {
        // These tags match the ones searched in onCreate, so a restored fragment is reused instead
        // of a second copy being added.
        if ("tab_contacts".equals(tag)) {
            if (contactsFragment == null) {
                contactsFragment = new ContactsFragment();
            }
            return contactsFragment;
        }
        if ("tab_discover".equals(tag)) {
            if (discoverFragment == null) {
                discoverFragment = new DiscoverFragment();
            }
            return discoverFragment;
        }
        if ("tab_profile".equals(tag)) {
            if (profileFragment == null) {
                profileFragment = new ProfileFragment();
            }
            return profileFragment;
        }
        // Any other tag, including null and "tab_chat", yields the chats tab.
        if (chatFragment == null) {
            chatFragment = new ChatListFragment();
        }
        // Keeps the alias equal to chatFragment once it has been created here.
        chatTab = chatFragment;
        return chatFragment;
    }

    /** Hides tab in the transaction unless it is the selected one or was never added. */
    public static void hideIfOther(FragmentTransaction transaction, Fragment tab, Fragment selected) {
        // Null slots are tabs not opened yet, and a fragment never added to the manager is left
        // out of the transaction.
        if (tab != null && tab != selected && tab.isAdded()) {
            transaction.hide(tab);
        }
    }

    public final boolean isChatTab() {
        // Any id other than these three, including the starting 0, counts as the chats tab.
        return currentTabId != R.id.menu_contacts && currentTabId != R.id.menu_groups && currentTabId != R.id.menu_profile;
    }

    /** A small counter drawn over the bottom navigation item at index. */
    public final TextView addBadge(int index) {
        // Takes the bottom navigation's first child as its menu view, with one child per item in
        // menu order.
        ViewGroup menuView = (ViewGroup) bottomNav.getChildAt(0);
        ViewGroup itemView = (ViewGroup) menuView.getChildAt(index);
        TextView badge = new TextView(this);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        // Sizes are dp scaled by density: at density 2.0 the padding is 8 px, the corner radius 16
        // px and the left margin 28 px.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        badge.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE53935);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        badge.setBackgroundDrawable(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The positive left margin pushes the top-centred badge to the right of centre.
        params.leftMargin = (int) (14 * getResources().getDisplayMetrics().density);
        // Hidden until showBadge is given a positive count.
        badge.setVisibility(View.GONE);
        itemView.addView(badge, params);
        return badge;
    }

    public final void updateBadges() {
        showBadge(chatBadge, unreadCount);
        // The two request counts are added together: 2 and 3 show as 5 on the contacts badge.
        showBadge(contactsBadge, newContactCount + pendingContactCount);
    }

    public final void showBadge(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        // Zero or negative hides the badge; above 99 the unread_count_more string replaces the
        // number, so a count of 150 does not widen it.
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(count > 99 ? getString(R.string.unread_count_more) : String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the tab; NavigationListener rebuilds it after each switch.
        if (isChatTab()) {
            menu.add(Menu.NONE, MENU_MARK_ALL_READ, Menu.NONE, R.string.main_mark_all_read);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_MARK_ALL_READ) {
            DialogWrapper dialog = new DialogWrapper(this);
            dialog.setTitle(R.string.main_mark_all_read);
            dialog.setMessage(R.string.main_mark_all_read_confirm);
            // Confirming runs an ActionDialogClickListener with index 0 and this activity.
            dialog.setPositiveButton(R.string.action_confirm, new ActionDialogClickListener(0, this));
            dialog.setNegativeButton(R.string.action_cancel, null);
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
