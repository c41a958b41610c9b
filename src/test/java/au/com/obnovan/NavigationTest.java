/*
 * Checks drawer navigation, screen titles, the drawer lock and the back and up actions. shows()
 * checks four things together for each screen: the fragment in the container, the action bar
 * title, the drawer lock mode and the drawer indicator. Drawer positions are 0 Dashboard, 1 Quiz,
 * 2 Logbook and 3 Settings. Screens opened from the dashboard stack, so back returns to the
 * previous one.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import au.com.obnovan.fragments.LogbookGraphsFragment;
import au.com.obnovan.fragments.MainFragment;
import au.com.obnovan.fragments.NavigationDrawerFragment;
import au.com.obnovan.fragments.QuizFragment;
import au.com.obnovan.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Drawer items, titles, drawer lock and up arrow on pushed screens, back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity a;

    private void shows(Class<?> screen, String title, boolean pushed) {
        assertTrue(screen.isInstance(
                a.getSupportFragmentManager().findFragmentById(R.id.container)));
        assertEquals(title, String.valueOf(a.getSupportActionBar().getTitle()));
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // A pushed screen locks the drawer closed and hides the drawer indicator so the up arrow
        // shows. The dashboard leaves the drawer unlocked with the indicator showing.
        assertEquals(pushed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                drawer.getDrawerLockMode(Gravity.START));
        NavigationDrawerFragment nav = (NavigationDrawerFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertEquals(!pushed, nav.isDrawerIndicatorEnabled());
    }

    @Test
    public void drawerItemsBackAndUp() throws Exception {
        a = TestSupport.launch();
        shows(MainFragment.class, "Dashboard", false);

        ListView list = (ListView) a.findViewById(R.id.navigation_drawer);
        // Clicks a drawer item by position without a view.
        list.performItemClick(null, 1, 1);
        TestSupport.idle();
        shows(QuizFragment.class, "Quiz", true);

        // Calls the activity's drawer callback directly instead of clicking the list.
        a.onNavigationDrawerItemSelected(2);
        TestSupport.idle();
        shows(LogbookGraphsFragment.class, "Logbook", true);

        // Back pops Logbook and returns to Quiz, the screen below it.
        a.onBackPressed();
        TestSupport.idle();
        shows(QuizFragment.class, "Quiz", true);

        // Up goes straight to the Dashboard rather than one screen back.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        TestSupport.idle();
        shows(MainFragment.class, "Dashboard", false);

        list.performItemClick(null, 3, 3);
        TestSupport.idle();
        shows(SettingsFragment.class, "Settings", true);
        a.onBackPressed();
        TestSupport.idle();

        list.performItemClick(null, 0, 0);
        TestSupport.idle();
        shows(MainFragment.class, "Dashboard", false);
        assertFalse(a.isFinishing());
        // Back on the Dashboard finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
