/*
 * Tests of the My Models screen: a profile header above a pager with three tabs, filled from the
 * stub web API and from the local list of recently opened models. The tab helper selects a page
 * without animation, runs the main looper so that the page's fragment has a view, and returns that
 * view. Each test logs in first, because the lists and ModelCache are set up for the logged-in
 * member.
 */
package com.belvanex.xyzapp.app.mymodel;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.gallery.BannerFragment;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.modelDetail.DetailHarness;
import com.belvanex.xyzapp.app.mymodel.adapter.ModelPagerAdapter;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoActivity;
import com.belvanex.xyzapp.prefs.ModelCache;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
// A tall screen, as the gallery tests use: on the default 320x470 dp the pages below the model header get no height
@Config(qualifiers = "w360dp-h1280dp")
public class MyModelFragmentTest {

    /** Shows a tab (0 collections, 1 recent models, 2 my uploads) and returns its view. */
    private static View tab(MyModelFragment fragment, int position) {
        ViewPager pager = fragment.getView().findViewById(R.id.modelListViewPager);
        pager.setCurrentItem(position, false);
        // Idling lets the pager attach the page's fragment and create its view before getView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the view of the fragment that the pager's adapter returns for this position.
        return ((ModelPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void myModelsShowsTheProfileAndTheThreeLists() throws Exception {
        MainActivity main = GalleryHarness.openMain("ada@example.com", "printer123");
        MyModelFragment fragment = (MyModelFragment) GalleryHarness.select(main, R.id.my_models);
        ImageView avatar = fragment.getView().findViewById(R.id.head);
        // The avatar loads in the background; once it is a BitmapDrawable, the header has been
        // filled.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        String header = visibleText(fragment.getView());
        // The header shows the member's name on the first line and the email on the second.
        assertTrue(header, header.startsWith("Ada Maker\nada@example.com\n"));

        // Collections: the first folder, newest addition first; my uploads: the member's own models, newest first
        RecyclerView collections = tab(fragment, 0).findViewById(R.id.recycler_view);
        // The lists load in the background, so the test waits until names, the card titles joined
        // by newlines, matches.
        waitFor(() -> GalleryHarness.names(collections).equals("Dragon Figurine\nSpiral Vase\n"));
        RecyclerView uploads = tab(fragment, 2).findViewById(R.id.recycler_view);
        waitFor(() -> GalleryHarness.names(uploads).equals("Calibration Cube\nGear Set\n"));
        // Nothing opened yet: the recent list is empty
        assertEquals(main.getString(R.string.no_model) + "\n", visibleText(tab(fragment, 1)));

        // Index 1 is Gear Set, the second upload in the order checked above.
        uploads.getChildAt(1).performClick();
        assertEquals(ModelInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentModelsKeepTheFifteenLastOpenedNewestFirst() throws Exception {
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        // ModelCache is set up for the logged-in member before any entries are added to it.
        ModelCache.init(SessionStore.getMemberId(), main);
        for (int i = 1; i <= 15; i++) {
            // Ids run from mt001 to mt015 because of %03d; each entry added becomes the newest, so
            // the list reads tile 15 down to tile 1.
            ModelCache.addRecentModel(String.format("mt%03d", i), "m0000000102", "Calibration tile " + i, "tile.png", 0f, i, 0, "Ben Layer", 0);
        }
        // A sixteenth model pushes out the oldest; one opened again moves to the front instead of being listed twice
        DetailHarness.openModel("md0002");
        // Reopening mt005 moves it to the front: 5, Spiral Vase, 15 to 6, then 4, 3, 2, as the
        // expected string below gives.
        DetailHarness.openModel("mt005");

        MyModelFragment fragment = (MyModelFragment) GalleryHarness.select(main, R.id.my_models);
        RecyclerView recent = tab(fragment, 1).findViewById(R.id.recycler_view);
        // The limit holds: there are still 15 entries after sixteen different models and one
        // reopened model were opened.
        assertEquals(15, recent.getAdapter().getItemCount());
        StringBuilder names = new StringBuilder();
        for (MemberModel model : ModelCache.getRecentModels()) {
            // The prefix is stripped to keep the expected string short; "Spiral Vase" has no
            // prefix and stays whole.
            names.append(model.modelName.replace("Calibration tile ", "")).append(',');
        }
        assertEquals("5,Spiral Vase,15,14,13,12,11,10,9,8,7,6,4,3,2,", names.toString());
        assertTrue(GalleryHarness.names(recent).startsWith("Calibration tile 5\nSpiral Vase\n"));
        // Pulled down, the list is read again
        AppHarness.pullToRefresh(tab(fragment, 1).findViewById(R.id.laySwipe));
        waitFor(() -> GalleryHarness.names(recent).startsWith("Calibration tile 5\nSpiral Vase\n"));
    }

    @Test
    public void aMemberWithNoFolderGetsTheHeartPutBackAndNoCollection() throws Exception {
        // eve has no collection folder, so adding a favourite has nowhere to go.
        MainActivity main = GalleryHarness.openMain("eve@example.com", "filament22");
        BannerFragment home = (BannerFragment) GalleryHarness.select(main, R.id.nav_best_for_you);
        // The home page builds its child fragments and cards in the background, so the test waits
        // for the first child list to show Gear Set.
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0
                && GalleryHarness.card(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view), "Gear Set") != null);
        View heart = GalleryHarness.card(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view), "Gear Set")
                .findViewById(R.id.collectionView);
        heart.performClick();
        // The heart's tag returning to "dislike" shows that the failed add was undone.
        waitFor(() -> "dislike".equals(heart.getTag()));

        MyModelFragment fragment = (MyModelFragment) GalleryHarness.select(main, R.id.my_models);
        View collections = tab(fragment, 0);
        // The collections tab ends up with only the no_model text.
        waitFor(() -> visibleText(collections).equals(main.getString(R.string.no_model) + "\n"));
    }

    @Test
    public void aKeyTheServerNoLongerTakesEndsACollectionRefreshAtTheLoginDialog() throws Exception {
        MainActivity main = GalleryHarness.openMain("ada@example.com", "printer123");
        MyModelFragment fragment = (MyModelFragment) GalleryHarness.select(main, R.id.my_models);
        View collections = tab(fragment, 0);
        waitFor(() -> GalleryHarness.names(collections.findViewById(R.id.recycler_view)).equals("Dragon Figurine\nSpiral Vase\n"));
        // Expiring the current app key in the stub web API makes the next request with that key
        // fail.
        AppHarness.webApi().expire(SessionStore.getAppKey());
        AppHarness.pullToRefresh(collections.findViewById(R.id.laySwipe));
        // MainActivity.tokenExpired is a static flag that the app sets when the server turns the
        // key down.
        waitFor(() -> MainActivity.tokenExpired);
        // The latest alert dialog must contain the log-in-again message.
        assertTrue(visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.message_login_again)));
    }
}
