/*
 * Robolectric tests for MainActivity's drawer, log-out, toolbar search and expired-token handling.
 * setUp logs in through AppHarness, and each test then calls open, which wires the service binder
 * and builds the activity. select drives the drawer menu and returns the fragment left in the
 * container. Session checks go through SessionStore's static getters, and started activities are
 * read from the shadow's queue of next intents.
 */
package com.belvanex.xyzapp.app;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.belvanex.xyzapp.app.category.CategoryFragment;
import com.belvanex.xyzapp.app.dashboard.DashboardNavigationFragment;
import com.belvanex.xyzapp.app.ftp.FolderNavigationFragment;
import com.belvanex.xyzapp.app.gallery.BannerFragment;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.mymodel.MyModelFragment;
import com.belvanex.xyzapp.app.print.PrintFragment;
import com.belvanex.xyzapp.app.search.SearchModelActivity;
import com.belvanex.xyzapp.app.settings.SettingsFragment;
import com.belvanex.xyzapp.service.SyncDataService;
import com.belvanex.xyzapp.util.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /** Logs in as LoginActivity does; each test opens MainActivity. */
    @Before
    public void setUp() throws Exception {
        AppHarness.login("ben@example.com", "nozzle456");
    }

    /**
     * Registers the binder before the activity is built, so any bind made during setup finds it.
     */
    private void open() {
        // Robolectric binds no service by itself: hand FolderNavigationFragment the real SyncDataService's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SyncDataService.class),
                Robolectric.setupService(SyncDataService.class).onBind(null));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private Fragment select(int id) {
        NavigationView navigation = activity.findViewById(R.id.slice_drawer);
        // Fires the item through the drawer's menu, which calls the navigation listener as a tap
        // would.
        navigation.getMenu().performIdentifierAction(id, 0);
        // Idling the main looper runs the posted fragment transaction; without it findFragmentById
        // could still return the previous section.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachDrawerItemOpensItsSection() throws Exception {
        open();
        assertTrue(select(R.id.nav_print) instanceof PrintFragment);
        assertTrue(select(R.id.my_models) instanceof MyModelFragment);
        assertTrue(select(R.id.nav_settings) instanceof SettingsFragment);
        assertTrue(select(R.id.nav_category) instanceof CategoryFragment);
        assertTrue(select(R.id.nav_folder) instanceof FolderNavigationFragment);
        assertTrue(select(R.id.nav_dashboard) instanceof DashboardNavigationFragment);
        assertTrue(select(R.id.nav_best_for_you) instanceof BannerFragment);
    }

    @Test
    public void logOutAsksThenClearsTheSessionAndReturnsToLogin() throws Exception {
        open();
        // Waits, up to waitFor's 20 s limit, for SessionStore to hold session info before logging
        // out.
        waitFor(() -> SessionStore.getSessionInfo() != null);
        select(R.id.nav_log_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The token is still there while the dialog shows, so the log-out item only asks and
        // clears nothing yet.
        assertNotNull(SessionStore.getAccessToken());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(SessionStore.getAccessToken());
        assertNull(SessionStore.getMemberId());
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is checked once.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen finishes itself rather than staying under the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarSearchBarOpensTheSearchScreen() {
        open();
        activity.findViewById(R.id.search_bar).performClick();
        assertEquals(SearchModelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedTokenShowsTheExpiredDialogThatLogsOut() throws Exception {
        new SessionStore(RuntimeEnvironment.getApplication()).saveAccessToken("no-such-token", true);
        open();
        // login in setUp reset this static flag to false, so its turning true shows the rejection
        // from this run.
        waitFor(() -> MainActivity.tokenExpired);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(SessionStore.getAccessToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
