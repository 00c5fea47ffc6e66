/*
 * Robolectric tests of the ModelInfoActivity detail page, run against the stub web API. A test
 * opens the page either by tapping a home card through DetailHarness.openFromHome, or by model id
 * after logging in. The tests check the shown detail text and the recent-models cache, then the
 * thumbnail preview, tag search and share intents. They also check that collect and uncollect
 * reach the server only when the page closes, and never if the detail did not load. firstFolder
 * reads the member's first collection folder straight from the server over HTTP, separate from the
 * app's views.
 */
package com.belvanex.xyzapp.app.modelDetail;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitWithClock;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.search.SearchModelByTagActivity;
import com.belvanex.xyzapp.prefs.ModelCache;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// A tall screen, as the gallery tests use: on the default 320x470 dp the pages below the model header get no height
@Config(qualifiers = "w360dp-h1280dp")
public class ModelInfoActivityTest {

    @Test
    public void cardTapShowsTheModelAndRecordsItAsRecent() throws Exception {
        ModelInfoActivity page = DetailHarness.openFromHome("ada@example.com", "printer123", "Calibration Cube").get();
        String text = visibleText(page.getWindow().getDecorView());
        // Text from the whole window is joined line by line, so each contains checks neighbouring
        // values in their screen order.
        assertTrue(text, text.contains("Calibration Cube\nDesigner\nAda Maker\n2024/06/01\n"));
        assertTrue(text, text.contains("A 10 mm cube to check the printer's dimensions.\n"));
        // Dimensions and the first of the two print configs
        assertTrue(text, text.contains("Length\n10 mm\nWidth\n10 mm\nHeight\n10 mm\n"));
        assertTrue(text, text.contains("Shells\n2\nDensity\n20%\nLayer height\n0.2 mm\nSpeed\nnormal\nSupport\nno\nRaft\nno\nPrint time\n25 min\n"));
        assertTrue(text, text.contains("calibration\ncube\nbeginner\n"));
        // The visit itself is counted: the seed has 120 views
        assertTrue(Integer.parseInt(((TextView) page.findViewById(R.id.modelViewInfoValue)).getText().toString()) > 120);

        // Index 0 of the recent models must be the model just opened, with its id, name, member,
        // thumbnail file and author.
        MemberModel recent = ModelCache.getRecentModels().get(0);
        assertEquals(Arrays.asList("md0001", "Calibration Cube", "m0000000101", "cube.png", "Ada Maker"),
                Arrays.asList(recent.modelId, recent.modelName, recent.memberId, recent.thumbnailFilename, recent.authorName));
    }

    @Test
    public void thumbnailsOpenTheFullScreenPreviewAndTagsAndShareLeaveThePage() throws Exception {
        GalleryHarness.openMain("ada@example.com", "printer123");
        ModelInfoActivity page = DetailHarness.openModel("md0001").get();

        RecyclerView carousel = page.findViewById(R.id.recycleView);
        // Wait until both thumbnails are bound and the first has its image before tapping the
        // second.
        waitFor(() -> carousel.getChildCount() == 2 && ((ImageView) carousel.getChildAt(0).findViewById(R.id.image_view)).getDrawable() != null);
        carousel.getChildAt(1).findViewById(R.id.image_view).performClick();
        Intent previewIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(Arrays.asList("http://127.0.0.1:18085/blob/101thumbnail/cube.png", "http://127.0.0.1:18085/blob/101thumbnail/cube_top.png"),
                previewIntent.getStringArrayListExtra("thumbnail_url"));
        ThumbnailPreview preview = Robolectric.buildActivity(ThumbnailPreview.class, previewIntent).setup().get();
        ViewPager pager = preview.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The preview starts on item 1, the index of the thumbnail tapped, out of 2 pages.
        assertEquals(1, pager.getCurrentItem());
        preview.findViewById(R.id.imgClose).performClick();
        assertTrue(preview.isFinishing());

        RecyclerView tags = page.findViewById(R.id.modelTag);
        // Tag index 1 is the second tag shown, which the search intent carries as "cube".
        tags.getChildAt(1).findViewById(R.id.modelTagView).performClick();
        Intent tagSearch = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchModelByTagActivity.class.getName(), tagSearch.getComponent().getClassName());
        assertEquals("cube", tagSearch.getStringExtra("tagName"));

        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.model_share, 0);
        // The share action starts a chooser that wraps the send intent in EXTRA_INTENT, so that
        // inner intent is the one checked.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Calibration Cube", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1:18085/pages/3dgallery/md0001?utm_source=android&utm_medium=share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The model ids in the member's first collection folder, as the server holds them now. */
    private static String firstFolder() throws Exception {
        // Asks for page 1 with up to 100 items, enough to hold the whole folder for these checks.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18085/api/get_member_collection_list?memberID=m0000000101"
                + "&collectionID=c1001&currentPage=1&pageItems=100&region=en&orderBy=0").openConnection();
        // The request carries the app's current key in the "key" header, as the app's own calls
        // do.
        c.setRequestProperty("key", SessionStore.getAppKey());
        // Returns the raw response body; callers search it as text, and the quoted id forms match
        // the id only as a whole JSON string.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Taps the collect item in the toolbar and returns the collection count then shown. */
    private static String toggleCollect(ModelInfoActivity page) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.model_collection, 0);
        // The count view is read right after the tap, so it shows the change made locally with no
        // server round trip.
        return ((TextView) page.findViewById(R.id.modelCollectionInfoValue)).getText().toString();
    }

    @Test
    public void collectAndUncollectAreSentOnlyWhenThePageCloses() throws Exception {
        GalleryHarness.openMain("ada@example.com", "printer123");
        ActivityController<ModelInfoActivity> controller = DetailHarness.openModel("md0003");
        int before = Integer.parseInt(((TextView) controller.get().findViewById(R.id.modelCollectionInfoValue)).getText().toString());
        assertFalse(firstFolder().contains("md0003"));
        // Three taps go before+1, before, before+1. An odd number of taps ends collected, yet the
        // server must still lack the model until the page closes.
        assertEquals(String.valueOf(before + 1), toggleCollect(controller.get()));
        assertEquals(String.valueOf(before), toggleCollect(controller.get()));
        assertEquals(String.valueOf(before + 1), toggleCollect(controller.get()));
        assertFalse(firstFolder().contains("md0003"));
        controller.pause().stop().destroy();
        // Destroying the page sends the collect, and the folder is polled until it shows the
        // model.
        waitFor(() -> firstFolder().contains("\"md0003\""));

        // Opened again it shows as collected; uncollecting is sent on close as well
        controller = DetailHarness.openModel("md0003");
        // Reopened, the page starts as collected, so a single tap drops the count back to before.
        assertEquals(String.valueOf(before), toggleCollect(controller.get()));
        // The uncollect is still held locally, so the server keeps the model until this page
        // closes too.
        assertTrue(firstFolder().contains("md0003"));
        controller.pause().stop().destroy();
        waitFor(() -> !firstFolder().contains("md0003"));
    }

    @Test
    public void closingAPageWhoseDetailNeverLoadedLeavesTheCollectionAlone() throws Exception {
        MainActivity main = GalleryHarness.openMain("ada@example.com", "printer123");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network the detail never loads, and the page runs its whole lifecycle to
        // destroy while still offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent intent = new Intent(main, ModelInfoActivity.class).putExtra("xyz-model-id", "md0002");
        Robolectric.buildActivity(ModelInfoActivity.class, intent).setup().pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // No event marks a request that never comes, so the test waits 3000 ms of wall-clock time
        // to give any late request a chance to arrive.
        long end = System.currentTimeMillis() + 3000;
        waitWithClock(10, () -> System.currentTimeMillis() > end);
        // md0002 must still be in the folder, showing that closing the unloaded page sent no
        // uncollect.
        assertTrue(firstFolder().contains("\"md0002\""));
    }
}
