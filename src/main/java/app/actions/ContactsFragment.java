/*
 * Builds the contacts tab as a sectioned list: notice rows, friend requests, recently added
 * friends, the other friends and the user's groups, optionally narrowed by a search query.
 * refreshData first copies any cached friends and groups into the shared lists and redraws. It
 * then starts up to three network loads and sets pendingLoads to their count. onLoadFinished
 * counts that number down, and at zero it hides the spinner and calls refreshList. refreshList
 * reads friends, groups, friendRequests, notificationCount, hasNotifications and searchQuery, and
 * rebuilds the adapter from them each time. onCreateView must run first, because it creates the
 * views and adapter that refreshList waits for and the session that refreshData reads.
 */
package app.actions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.adapter.ContactListAdapter;
import app.adapter.NoticeTag;
import app.adapter.SectionHeaderItem;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import api.ApiClient;
import app.oldchat.callbacks.TaskCallback;
import app.compat.CompositeHelper;
import app.ui.ActionDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ContactsFragment extends android.support.v4.app.Fragment {

    public static final int NONE;
    public ContactListAdapter contactAdapter;
    public ProgressBar loadingView;
    public ActionDispatcher session;
    /**
     * Number of loads from the latest refreshData still outstanding. refreshData overwrites it,
     * and onLoadFinished lowers it but never below zero.
     */
    public int pendingLoads = 0;
    /**
     * True while a round of loads is pending. It stops a non-forced refreshData from starting a
     * second round, and it keeps the empty view hidden in refreshList.
     */
    public boolean loading = false;
    public TextView emptyView, countView;
    public EditText searchView;
    /**
     * Only the groups that pass filterGroups for the user's phone. They are shown in the group
     * section and scanned by loadNotifications.
     */
    public final ArrayList groups = new ArrayList();
    /**
     * The full friend list, from the cache or the network. refreshList splits it into recent and
     * other friends and also uses it for member profiles, remarks and the count label.
     */
    public final ArrayList friends = new ArrayList();
    /**
     * Added unchanged under the friend request header in refreshList, and dropped from view while
     * a search is active.
     */
    public final ArrayList friendRequests = new ArrayList();
    /**
     * Number shown on the second notice row. A negative value is shown as 0.
     */
    public int notificationCount = 0;
    /**
     * Decides whether the second notice row (NoticeTag type 1) is added. Only loadNotifications
     * sets it.
     */
    public boolean hasNotifications = false;
    /**
     * Filter text for the friend sections. An empty value means no filtering.
     */
    public String searchQuery = "";

    static {
        NONE = 0;
    }

    /** The same as onLoadFinished. */
    public static void finishPendingLoad(ContactsFragment fragment) {
        onLoadFinished(fragment);
    }

    /**
     * Counts one finished load. Because the decrement stops at zero, an extra call after every
     * load is done still hides the spinner again and rebuilds the list. Example: with pendingLoads
     * at 3, the first two calls only lower the count and the third triggers the rebuild.
     */
    public static void onLoadFinished(ContactsFragment fragment) {
        int pending = fragment.pendingLoads;
        if (pending > 0) {
            pending -= 1;
            fragment.pendingLoads = pending;
        }
        if (pending == 0) {
            fragment.loading = false;
            ProgressBar loading = fragment.loadingView;
            if (loading != null) {
                // 8 is View.GONE.
                loading.setVisibility(8);
            }
            fragment.refreshList();
        }
    }

    /**
     * Returns a new list and never changes the source. An empty query copies every entry, nulls
     * included. Otherwise null entries are dropped, and a profile matches when its userName,
     * oldChatId, phone or display name contains the lowercased query. Failing that, digits are
     * compared: query "138-00" becomes "13800", which matches phone "+86 138 0012 3456" because
     * its digits "8613800123456" contain it.
     */
    public static ArrayList filterContacts(String query, ArrayList source) {
        ArrayList filtered = new ArrayList();
        if (TextUtils.isEmpty(query)) {
            filtered.addAll(source);
            return filtered;
        }
        String needle = query.toLowerCase();
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            UserProfile profile = (UserProfile) iterator.next();
            if (profile != null) {
                boolean match;
                if (TextUtils.isEmpty(needle)) {
                    match = false;
                } else if (matchesText(profile.userName, needle)
                        || matchesText(profile.oldChatId, needle)
                        || matchesText(profile.phone, needle)
                        || matchesText(profile.getDisplayName(), needle)) {
                    match = true;
                } else {
                    // fall back to comparing only the digits of the query and the phone
                    String digits = extractDigits(needle);
                    // A query with no digits, such as a plain name, cannot match through the phone
                    // digits.
                    if (TextUtils.isEmpty(digits)) {
                        match = false;
                    } else {
                        String phoneDigits = extractDigits(profile.phone);
                        match = !TextUtils.isEmpty(phoneDigits) && phoneDigits.contains(digits);
                    }
                }
                if (match) {
                    filtered.add(profile);
                }
            }
        }
        return filtered;
    }

    @Override
    public final void onResume() {
        // Every return to the screen re-checks the cache. While loads are pending, this non-forced
        // call returns early.
        super.onResume();
        refreshData(false);
    }

    /**
     * With forceRefresh, the network loads start even if the cache is fresh and even while an
     * earlier round is pending. In that case pendingLoads is replaced by the new count, not added
     * to it.
     */
    public final void refreshData(boolean forceRefresh) {
        UserProfile user = session.loadProfile();
        // Without a user, when isAdded() is false or when getContext() is null, the load state is reset so the
        // spinner doesn't stay up.
        if (user == null || !isAdded() || getContext() == null) {
            pendingLoads = 0;
            loading = false;
            ProgressBar loading = loadingView;
            if (loading != null) {
                loading.setVisibility(8);
            }
            return;
        }
        if (loading && !forceRefresh) {
            return;
        }
        // Cached data is put on screen before any network result arrives, so the list already has
        // content while loading.
        ArrayList cachedFriends = ApiClient.loadCachedFriends(getContext());
        ArrayList cachedGroups = ApiClient.loadCachedGroups(getContext());
        boolean hasCache = !cachedFriends.isEmpty() || !cachedGroups.isEmpty();
        if (!cachedFriends.isEmpty()) {
            friends.clear();
            friends.addAll(cachedFriends);
            refreshList();
        }
        if (!cachedGroups.isEmpty()) {
            groups.clear();
            // Only groups whose member check passes for the user's phone are kept. A null phone
            // leaves the group list empty.
            groups.addAll(filterGroups(user.phone, cachedGroups));
            // Notification state is derived from groups, so it is recomputed right after groups
            // change.
            loadNotifications(user);
            refreshList();
        }
        boolean shouldRefreshFriends = forceRefresh
                || ApiClient.isCacheStale(getContext(), "friends", "friends_updated_at");
        boolean shouldRefreshGroups = forceRefresh
                || ApiClient.isCacheStale(getContext(), "groups", "groups_updated_at");
        // the friend request load always runs, the other two only when needed
        int countPending = 1 + (shouldRefreshFriends ? 1 : 0)
                + (shouldRefreshGroups ? 1 : 0);
        // Example: a stale friends cache and a fresh groups cache give 1 + 1 + 0 = 2 pending
        // loads.
        boolean useCache = !hasCache;
        pendingLoads = countPending;
        loading = pendingLoads > 0;
        ProgressBar loadingBar = loadingView;
        if (loadingBar != null) {
            // The spinner is visible only when nothing was cached and loads are pending. With
            // cached data, the existing list stays visible with no spinner.
            loadingBar.setVisibility(!useCache || !loading ? 8 : 0);
        }
        TextView emptyView = this.emptyView;
        if (emptyView != null && loading) {
            emptyView.setVisibility(8);
        }
        if (!loading) {
            refreshList();
        }
        if (shouldRefreshFriends) {
            ApiClient.fetchFriends(user.phone, new android.arch.lifecycle.AsyncTaskHandler(this, cachedFriends, 13));
        }
        ApiClient.fetchFriendRequests(user.phone, new ListResultCallback(this, 2));
        if (shouldRefreshGroups) {
            String userId = user.phone;
            // Groups are fetched with the generic get call. The user's phone is sent as user_id,
            // and the parameter is left out when the phone is null.
            TaskCallback groupsCallback = new TaskCallback(this, user, cachedGroups, 9);
            HashMap params = new HashMap();
            if (userId != null) {
                params.put("user_id", userId);
            }
            ApiClient.get("group/get_group_list", params, new CompositeHelper(7), groupsCallback);
        }
    }

    /**
     * Sets hasNotifications when any group has receiving enabled and also authorizes the user's
     * phone, stopping at the first such group. Only in that case does it request the group
     * requests, and notificationCount keeps its old value until that result arrives. Otherwise the
     * count is reset to 0. A null user clears both fields.
     */
    public final void loadNotifications(UserProfile user) {
        if (user == null) {
            hasNotifications = false;
            notificationCount = 0;
            return;
        }
        Iterator iterator = groups.iterator();
        boolean shouldLoadNotice = false;
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            GroupInfo group = (GroupInfo) iterator.next();
            if (group != null && group.isReceiveEnabled() && group.isAuthorized(user.phone)) {
                shouldLoadNotice = true;
                break;
            }
        }
        hasNotifications = shouldLoadNotice;
        if (shouldLoadNotice) {
            ApiClient.fetchGroupRequests(user.phone, new ListResultCallback(this, 3));
            return;
        }
        notificationCount = 0;
    }

    /**
     * Does nothing until the adapter and views from onCreateView() exist. Each call clears and refills the
     * adapter's items, so repeated calls don't duplicate entries.
     */
    public final void refreshList() {
        if (!isAdded() || getContext() == null || contactAdapter == null || emptyView == null || countView == null) {
            return;
        }
        // Recent means the phone has a positive added-at time no more than 86,400,000 ms old. A
        // friend with no phone, or with a missing or zero time, is never recent.
        ArrayList recentFriends = new ArrayList();
        if (getContext() != null && !friends.isEmpty()) {
            HashMap recentFriendAdds = ApiClient.loadFriendAddedTimes(getContext());
            if (!recentFriendAdds.isEmpty()) {
                long now = System.currentTimeMillis();
                Iterator iterator = friends.iterator();
                while (iterator.hasNext()) {
                    UserProfile friend = (UserProfile) iterator.next();
                    if (friend != null && !TextUtils.isEmpty(friend.phone)) {
                        Long addedAt = (Long) recentFriendAdds.get(friend.phone);
                        // added within the last 24 hours
                        if (addedAt != null && addedAt > 0L && now - addedAt <= 86400000L) {
                            recentFriends.add(friend);
                        }
                    }
                }
            }
        }

        // Every friend with a phone that is not in the recent set goes here, so a friend is not
        // listed in both sections. Friends with no phone appear in neither section.
        ArrayList allFriends = new ArrayList();
        if (!friends.isEmpty()) {
            HashSet recentPhones = new HashSet();
            Iterator recentIterator = recentFriends.iterator();
            while (recentIterator.hasNext()) {
                UserProfile recent = (UserProfile) recentIterator.next();
                if (recent != null && !TextUtils.isEmpty(recent.phone)) {
                    recentPhones.add(recent.phone);
                }
            }
            Iterator friendIterator = friends.iterator();
            while (friendIterator.hasNext()) {
                UserProfile friend = (UserProfile) friendIterator.next();
                if (friend != null && !TextUtils.isEmpty(friend.phone)
                        && !recentPhones.contains(friend.phone)) {
                    allFriends.add(friend);
                }
            }
        }

        List displayRequests = friendRequests;
        List displayGroups = groups;
        ArrayList displayFriends = recentFriends;
        ArrayList displayAllFriends = allFriends;
        int displayNoticeCount = notificationCount;
        boolean displayHasNotifications = hasNotifications;
        // While searching, only the two friend sections are filtered. Requests and groups become
        // empty and the counted notice row is hidden, but the first notice row stays.
        if (!TextUtils.isEmpty(searchQuery)) {
            displayFriends = filterContacts(searchQuery, recentFriends);
            displayAllFriends = filterContacts(searchQuery, allFriends);
            displayRequests = new ArrayList();
            displayGroups = new ArrayList();
            displayNoticeCount = 0;
            displayHasNotifications = false;
        }

        ContactListAdapter adapter = contactAdapter;
        // Profiles keyed by phone are filled from friends, then known users, then the current
        // user. A later source replaces an earlier entry with the same phone, and blank phones are
        // skipped.
        HashMap groupMembers = new HashMap();
        Iterator memberIterator = friends.iterator();
        while (memberIterator.hasNext()) {
            UserProfile friend = (UserProfile) memberIterator.next();
            if (friend != null && friend.phone != null && friend.phone.trim().length() > 0) {
                groupMembers.put(friend.phone, friend);
            }
        }
        Iterator knownIterator = ApiClient.loadKnownUsers(getContext()).iterator();
        while (knownIterator.hasNext()) {
            UserProfile member = (UserProfile) knownIterator.next();
            if (member != null && member.phone != null && member.phone.trim().length() > 0) {
                groupMembers.put(member.phone, member);
            }
        }
        UserProfile currentUser = session != null ? session.loadProfile() : null;
        if (currentUser != null && currentUser.phone != null && currentUser.phone.trim().length() > 0) {
            groupMembers.put(currentUser.phone, currentUser);
        }
        adapter.memberProfiles = groupMembers;
        adapter.notifyDataSetChanged();

        ContactListAdapter namesAdapter = contactAdapter;
        // Saved remarks keyed by phone, kept only for friends with a non-blank phone and a
        // non-blank remark.
        HashMap contactNames = new HashMap();
        if (getContext() != null) {
            Iterator remarkIterator = friends.iterator();
            while (remarkIterator.hasNext()) {
                UserProfile friend = (UserProfile) remarkIterator.next();
                if (friend != null && friend.phone != null && friend.phone.trim().length() > 0) {
                    String savedName = ApiClient.getRemark(getContext(), friend.phone);
                    if (savedName != null && savedName.trim().length() > 0) {
                        contactNames.put(friend.phone, savedName);
                    }
                }
            }
        }
        namesAdapter.contactRemarks = contactNames;
        namesAdapter.notifyDataSetChanged();

        // rebuild the sectioned item list shown by the adapter
        ContactListAdapter sectionsAdapter = contactAdapter;
        ArrayList items = sectionsAdapter.items;
        items.clear();
        // Each header gets its title from sectionTitle, which is given a string resource and a
        // built-in fallback text.
        items.add(new SectionHeaderItem(sectionsAdapter.sectionTitle(com.lanvonia.oldchat.re.R.string.notice_service_section, "\u670d\u52a1")));
        // The first notice row is always added, even during a search, so the list is never fully
        // empty.
        items.add(new NoticeTag(0, 0));
        if (displayHasNotifications) {
            items.add(new NoticeTag(1, Math.max(0, displayNoticeCount)));
        }
        if (displayRequests != null && !displayRequests.isEmpty()) {
            items.add(new SectionHeaderItem(sectionsAdapter.sectionTitle(com.lanvonia.oldchat.re.R.string.friend_requests_title, "\u597d\u53cb\u8bf7\u6c42")));
            items.addAll(displayRequests);
        }
        if (!displayFriends.isEmpty()) {
            items.add(new SectionHeaderItem(sectionsAdapter.sectionTitle(com.lanvonia.oldchat.re.R.string.contacts_recent_section, "\u6700\u65b0\u6dfb\u52a0")));
            items.addAll(displayFriends);
        }
        if (!displayAllFriends.isEmpty()) {
            items.add(new SectionHeaderItem(sectionsAdapter.sectionTitle(com.lanvonia.oldchat.re.R.string.main_tab_contacts, "\u597d\u53cb")));
            items.addAll(displayAllFriends);
        }
        if (displayGroups != null && !displayGroups.isEmpty()) {
            items.add(new SectionHeaderItem(sectionsAdapter.sectionTitle(com.lanvonia.oldchat.re.R.string.contacts_group_section, "\u7fa4\u804a")));
            items.addAll(displayGroups);
        }
        sectionsAdapter.notifyDataSetChanged();
        // Notice rows are not counted, so the empty view shows whenever the four contact sections
        // are all empty and nothing is loading.
        boolean emptyAll = displayAllFriends.isEmpty() && displayFriends.isEmpty()
                && displayRequests.isEmpty() && displayGroups.isEmpty();
        if (loading) {
            emptyView.setVisibility(8);
        } else {
            emptyView.setVisibility(emptyAll ? 0 : 8);
        }
        // The count uses the whole friends list rather than the filtered one, so it stays the same
        // while searching.
        countView.setText(getString(com.lanvonia.oldchat.re.R.string.label_contacts_count,
                friends.size()));
    }

    /**
     * Only the value is lowercased here, so callers must pass a query that is already lowercased,
     * as filterContacts does.
     */
    public static boolean matchesText(String value, String query) {
        return !TextUtils.isEmpty(value)
                && !TextUtils.isEmpty(query)
                && value.toLowerCase().contains(query);
    }

    /**
     * Keeps only ASCII 0 to 9, and null or empty input gives an empty string. Example: "+1 (555)
     * 010" gives "1555010".
     */
    public static String extractDigits(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits.append(ch);
            }
        }
        return digits.toString();
    }

    /**
     * Keeps non-null groups whose isMember accepts selfHash. A null list or a null key gives an
     * empty list. refreshData passes the user's phone as the key.
     */
    public final ArrayList filterGroups(String selfHash, List source) {
        ArrayList filtered = new ArrayList();
        if (source == null || selfHash == null) {
            return filtered;
        }
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            GroupInfo group = (GroupInfo) iterator.next();
            if (group != null && group.isMember(selfHash)) {
                filtered.add(group);
            }
        }
        return filtered;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All of emptyView, countView, loadingView, contactAdapter and session are assigned here.
        // Until this has run, refreshList returns at its first check.
        View view = inflater.inflate(com.lanvonia.oldchat.re.R.layout.fragment_contacts, container, false);
        RecyclerView listView = (RecyclerView) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_list);
        emptyView = (TextView) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_empty);
        countView = (TextView) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_count);
        loadingView = (ProgressBar) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_loading);
        ImageButton menuButton = (ImageButton) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_action_menu);
        searchView = (EditText) view.findViewById(com.lanvonia.oldchat.re.R.id.contacts_search);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(true);
        listView.setItemViewCacheSize(12);
        listView.setItemAnimator(null);
        contactAdapter = new ContactListAdapter();
        contactAdapter.contactChatListener = new FragmentHolder(this);
        contactAdapter.serviceNoticeListener = new FragmentHolder(this);
        contactAdapter.groupClickListener = new ListResultCallback(this, 0);
        contactAdapter.remarkListener = new FragmentHolder(this);
        contactAdapter.friendRequestListener = new ListResultCallback(this, 1);
        listView.setAdapter(contactAdapter);
        session = new ActionDispatcher(getContext());
        menuButton.setOnClickListener(new ActivityClickListener(2, this));
        if (searchView != null) {
            searchView.addTextChangedListener(new MultiTextWatcher(1, this));
        }
        return view;
    }
}
