/*
 * Switches MainActivity's bottom tabs. It maps the chosen menu id to a fragment tag and a toolbar
 * title. Then, in one transaction, it hides every other tab fragment and shows or adds the chosen
 * one. main.currentTabId records the selected item between calls and is what lets a repeated tap
 * on the visible tab return early.
 */
package app.actions;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.MainActivity;

/** Bottom navigation of MainActivity: shows the selected tab and hides the others. */
public final class NavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public NavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        MainActivity main = activity;
        int itemId = item.getItemId();
        String tag;
        int title;
        // The groups item uses the "tab_discover" tag; any other id is the chat tab.
        if (itemId == R.id.menu_contacts) {
            tag = "tab_contacts";
            title = R.string.main_tab_contacts;
        } else if (itemId == R.id.menu_groups) {
            tag = "tab_discover";
            title = R.string.main_tab_groups;
        } else if (itemId == R.id.menu_profile) {
            tag = "tab_profile";
            title = R.string.main_tab_me;
        } else {
            tag = "tab_chat";
            title = R.string.main_tab_chat;
        }
        // Reselecting the current tab changes nothing while its fragment is added and shown.
        if (main.currentTabId == itemId) {
            Fragment current = main.getSupportFragmentManager().findFragmentByTag(tag);
            if (current != null && current.isAdded() && !current.isHidden()) {
                return true;
            }
        }
        // The id is stored before the transaction, so the reselection check above can match on the
        // next tap of the same item.
        main.currentTabId = itemId;
        Fragment fragment = main.obtainTab(tag);
        main.toolbar.setTitle(title);
        FragmentTransaction transaction = main.getSupportFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        // Every other tab is hidden before the chosen one is shown or added under its tag.
        MainActivity.hideIfOther(transaction, main.chatFragment, fragment);
        MainActivity.hideIfOther(transaction, main.contactsFragment, fragment);
        MainActivity.hideIfOther(transaction, main.discoverFragment, fragment);
        MainActivity.hideIfOther(transaction, main.profileFragment, fragment);
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // On first use the fragment is added under its tag, which is the tag findFragmentByTag
            // looks up when the same item is tapped again.
            transaction.add(R.id.main_container, fragment, tag);
        }
        transaction.commit();
        main.invalidateOptionsMenu();
        // Returning true, on both paths, keeps the item marked as selected in the bottom bar.
        return true;
    }
}
