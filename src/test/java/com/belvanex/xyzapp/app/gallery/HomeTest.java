/*
 * Robolectric tests of the home screen in MainActivity, run against the stub web API. Each test
 * logs a member in through GalleryHarness.openMain and picks the home drawer item, then polls with
 * waitFor until work done off the main thread shows in the views. Banners are read through the
 * static BannerFragment.bannerPager. The model lists are read through the home fragment's child
 * fragments, one per tab, via tabList. The tests cover list loading and pull to refresh, banner
 * order and expiry, click and display reports, the offline error view with its retry button, and
 * the logout that follows when the server stops taking the app key.
 */
package com.belvanex.xyzapp.app.gallery;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static com.belvanex.xyzapp.app.gallery.GalleryHarness.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvanex.stubs.webapi.WebApiServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.category.CategoryFragment;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.util.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class HomeTest {

    /**
     * Takes the tab's page as the child fragment at that index, so it relies on the pages being
     * added in tab order and already having views. If the pager has not created the page yet,
     * get(tab) throws IndexOutOfBoundsException.
     */
    private static RecyclerView tabList(BannerFragment home, int tab) {
        return home.getChildFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recycler_view);
    }

    /** Shows the banner at the position, taps it and returns the page it opened. */
    private static String openBanner(MainActivity main, int position) {
        // Moving the pager to the position first gives the banner tagged "view" plus that position
        // a view that findViewWithTag can reach. The click then goes to that view's parent, not to
        // the tagged view itself.
        BannerFragment.bannerPager.setCurrentItem(position);
        ((View) BannerFragment.bannerPager.findViewWithTag("view" + position).getParent()).performClick();
        // getNextStartedActivity takes the oldest unread started intent, so each call returns the
        // page opened by this tap. Stripping the stub server's pages prefix leaves only the page
        // name to compare.
        return shadowOf(main).getNextStartedActivity().getDataString().replace("http://127.0.0.1:18085/pages/", "");
    }

    @Test
    public void homeShowsTheBannersAndTheNewAndPopularModels() throws Exception {
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        BannerFragment home = (BannerFragment) GalleryHarness.select(main, R.id.nav_best_for_you);
        // The banners load asynchronously, so wait until the pager holds at least one before
        // checking the placeholder banner.
        waitFor(() -> BannerFragment.bannerPager.getAdapter() != null && BannerFragment.bannerPager.getAdapter().getCount() > 0);
        assertEquals(View.GONE, home.getView().findViewById(R.id.default_banner).getVisibility());
        // names() ends every title with a newline, so this startsWith checks the first two cards
        // and their order.
        waitFor(() -> names(tabList(home, 0)).startsWith("Calibration Cube\nSpiral Vase\n"));
        // Pull to refresh empties the list, leaving the loading footer, and loads page 1 again
        AppHarness.pullToRefresh(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.laySwipe));
        // A count of exactly 1 right after the pull shows the refresh cleared the model cards
        // before any reply came back.
        assertEquals(1, tabList(home, 0).getAdapter().getItemCount());
        waitFor(() -> names(tabList(home, 0)).startsWith("Calibration Cube\nSpiral Vase\n"));

        ViewPager tabs = home.getView().findViewById(R.id.modelListViewPager);
        // Index 1 of the outer pager is the second list tab, which tabList(home, 1) reads. Its
        // order differs from the first tab's.
        tabs.setCurrentItem(1);
        waitFor(() -> names(tabList(home, 1)).startsWith("Gear Set\nSpiral Vase\n"));
    }

    @Test
    public void bannersDropTheExpiredOneFollowBannerOrderAndReportTheOneShown() throws Exception {
        // webApi returns the stub server, whose bannersDisplayed and bannersClicked lists record
        // the banner ids the app reports.
        WebApiServer server = AppHarness.webApi();
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        GalleryHarness.select(main, R.id.nav_best_for_you);
        waitFor(() -> BannerFragment.bannerPager.getAdapter() != null && BannerFragment.bannerPager.getAdapter().getCount() > 0);
        // Four banners are served but one has expired, so the pager holds 3.
        assertEquals(3, BannerFragment.bannerPager.getAdapter().getCount());
        // Cleared after the first load so that only the reports caused by the taps below are
        // counted.
        server.bannersDisplayed.clear();
        server.bannersClicked.clear();
        // Server order 11, 12, 13 (expired), 14; bannerOrder 3, 1, 2, 2
        assertEquals("contest", openBanner(main, 1));
        assertEquals("filament_offer", openBanner(main, 2));
        assertEquals("new_models", openBanner(main, 0));
        // Showing position 1 a second time adds a second click for 14 but no second display
        // report.
        assertEquals("contest", openBanner(main, 1));
        // A tap reports the banner's click; each banner shown is reported once. Volley's threads may
        // deliver the reports in any order.
        waitFor(() -> server.bannersClicked.stream().sorted().collect(Collectors.toList()).equals(Arrays.asList(11, 12, 14, 14)));
        waitFor(() -> server.bannersDisplayed.stream().sorted().collect(Collectors.toList()).equals(Arrays.asList(11, 12, 14)));
    }

    @Test
    public void withTheNetworkDownHomeShowsTheErrorViewAndItsRetryLoads() throws Exception {
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        // Keeps the real network info so it can be put back later; setting it to null makes the
        // app see no active network.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Moving to the category screen and back makes the home screen load again while offline.
        GalleryHarness.select(main, R.id.nav_category);
        BannerFragment home = (BannerFragment) GalleryHarness.select(main, R.id.nav_best_for_you);
        View error = home.getView().findViewById(R.id.networkError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(AppHarness.visibleText(error).contains(main.getString(R.string.message_network_io_error)));

        // A retry while still offline has to leave the error view showing.
        error.findViewById(R.id.retryButton).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        error.findViewById(R.id.retryButton).performClick();
        // The error view hides as soon as the retry is tapped, before the lists have loaded.
        assertEquals(View.GONE, error.getVisibility());
        // The pager's child fragments may not exist yet after the retry, so their count is checked
        // before tabList indexes into them.
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0
                && names(tabList(home, 0)).startsWith("Calibration Cube\n"));
        waitFor(() -> BannerFragment.bannerPager.getAdapter() != null && BannerFragment.bannerPager.getAdapter().getCount() == 3);
    }

    @Test
    public void aKeyTheServerNoLongerTakesMakesTheHomeListLogOut() throws Exception {
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        CategoryFragment categories = (CategoryFragment) GalleryHarness.select(main, R.id.nav_category);
        // Waiting for the category list means a request has succeeded with the current key before
        // the server is told to stop accepting it.
        waitFor(() -> ((ListView) categories.getView().findViewById(R.id.categories)).getAdapter() != null);
        AppHarness.webApi().expire(SessionStore.getAppKey());

        GalleryHarness.select(main, R.id.nav_best_for_you);
        // The home request made with the rejected key sets MainActivity.tokenExpired; the test
        // polls it before reading the dialog it comes with.
        waitFor(() -> MainActivity.tokenExpired);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHarness.visibleText(dialog.getWindow().getDecorView()).contains(main.getString(R.string.message_login_again)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the dialog button finish before the
        // session and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SessionStore.getAccessToken());
        assertNull(SessionStore.getMemberId());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
