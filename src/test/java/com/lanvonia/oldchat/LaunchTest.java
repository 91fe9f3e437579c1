/*
 * Covers the two ways the launcher can go. With no stored session, LoginActivity shows its phone
 * and password fields and its submit label. With a stored session it starts MainActivity, whose
 * bottom navigation has four items and shows each tab as a fragment found by tag.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.MainActivity;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_phone));
        assertNotNull(login.findViewById(R.id.login_password));
        String shown = texts(login.getWindow().getDecorView());
        assertTrue(shown, shown.contains(login.getString(R.string.login_submit)));
    }

    @Test
    public void storedSessionOpensTheMainScreenWithFourTabs() throws Exception {
        // The session is stored before the launcher starts. startNext then picks up the
        // MainActivity that LoginActivity started.
        storeSession(registerUser("13800000001", "Ann"));
        start(LoginActivity.class);
        MainActivity main = startNext(MainActivity.class);
        BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        assertEquals(4, nav.getMenu().size());
        // settle lets the initial fragment transaction commit before the chat tab is looked up by
        // its tag.
        settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("tab_chat"));
        // Selecting the contacts item both changes the selected id and adds the fragment tagged
        // tab_contacts.
        nav.findViewById(R.id.menu_contacts).performClick();
        settle();
        assertEquals(R.id.menu_contacts, nav.getSelectedItemId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("tab_contacts"));
    }
}
