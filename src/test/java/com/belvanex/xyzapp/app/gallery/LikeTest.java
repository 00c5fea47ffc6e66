/*
 * A single Robolectric test that follows one model's collect state across two screens against the
 * stub web API. A heart tap on the first home list collects the model; the same card in a
 * category's ModelListActivity then shows it as collected and uncollects it. Card state is read
 * through likes(), and the server's record is checked with collectedModels for the member. Polling
 * with waitFor covers the gap between the tap and the request reaching the server.
 */
package com.belvanex.xyzapp.app.gallery;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static com.belvanex.xyzapp.app.gallery.GalleryHarness.card;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanex.stubs.webapi.WebApiServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.category.CategoryFragment;
import com.belvanex.xyzapp.app.category.ModelListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class LikeTest {

    /**
     * Joins the heart view's tag and the count text, so "dislike 1" means not collected with a
     * count of 1. String concatenation turns an unset tag into "null".
     */
    private static String likes(View card) {
        return card.findViewById(R.id.collectionView).getTag() + " " + ((TextView) card.findViewById(R.id.collectionCount)).getText();
    }

    @Test
    public void aHeartOnAHomeCardCollectsTheModelAndOneInTheCategoryListDropsIt() throws Exception {
        WebApiServer server = AppHarness.webApi();
        MainActivity main = GalleryHarness.openMain("cy@example.com", "pending789");
        BannerFragment home = (BannerFragment) GalleryHarness.select(main, R.id.nav_best_for_you);
        // The child fragments and the card both appear asynchronously, so both are checked in one
        // polled condition before the card is read.
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0
                && card(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view), "Gear Set") != null);
        View gear = card(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view), "Gear Set");
        assertEquals("dislike 1", likes(gear));
        gear.findViewById(R.id.collectionView).performClick();
        // The card changes at once: the tag flips to like and the count goes from 1 to 2 without
        // waiting for the server.
        assertEquals("like 2", likes(gear));
        waitFor(() -> server.collectedModels("m0000000103").equals(Arrays.asList("md0003")));

        CategoryFragment categories = (CategoryFragment) GalleryHarness.select(main, R.id.nav_category);
        ListView list = categories.getView().findViewById(R.id.categories);
        waitFor(() -> list.getAdapter() != null);
        // Robolectric records the started activity instead of launching it, so ModelListActivity
        // is built by hand from the recorded intent.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ModelListActivity tools = Robolectric.buildActivity(ModelListActivity.class, intent).setup().get();
        RecyclerView models = tools.findViewById(R.id.recycler_view);
        waitFor(() -> card(models, "Gear Set") != null);
        View listed = card(models, "Gear Set");
        // This card was never tapped on this screen, so "like 2" must come from the collect done
        // on the home card.
        assertEquals("like 2", likes(listed));
        listed.findViewById(R.id.collectionView).performClick();
        assertEquals("dislike 1", likes(listed));
        waitFor(() -> server.collectedModels("m0000000103").equals(Collections.emptyList()));
        // Scrolled away and back, the card is drawn again from what was stored
        models.scrollToPosition(49);
        waitFor(() -> card(models, "Gear Set") == null);
        models.scrollToPosition(0);
        waitFor(() -> card(models, "Gear Set") != null && likes(card(models, "Gear Set")).equals("dislike 1"));
    }
}
