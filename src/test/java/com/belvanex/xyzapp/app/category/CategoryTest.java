/*
 * Robolectric tests that go from the drawer's category list into one category's models, its
 * keyword search and results, paging and the sort sheet. Screens are chained with follow, which
 * reads the intent the last activity started and builds the next activity from it as the system
 * would. Tests wait on the text a list shows, through visibleText and GalleryHarness.names, rather
 * than on network calls.
 */
package com.belvanex.xyzapp.app.category;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static com.belvanex.xyzapp.app.gallery.GalleryHarness.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.search.adapter.SearchResultListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import org.robolectric.annotation.Config;

/**
 * Runs on a tall 360 by 1280 dp screen, so a RecyclerView lays out more rows at once for the name
 * checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CategoryTest {

    /** Starts the activity the last one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is taken off the queue before the check, and the test fails if the last
        // activity started something else.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void categoryListOpensItsModelsAndTheSearchInIt() throws Exception {
        MainActivity main = GalleryHarness.openMain("ben@example.com", "nozzle456");
        CategoryFragment categories = (CategoryFragment) GalleryHarness.select(main, R.id.nav_category);
        ListView list = categories.getView().findViewById(R.id.categories);
        // The exact string also proves no other row is shown: five categories, each ended by a
        // newline.
        waitFor(() -> visibleText(list).equals("Art\nHousehold\nTools\nToys\nEducation\n"));

        // Position 2 is the third row, Tools.
        shadowOf(list).performItemClick(2);
        ModelListActivity tools = follow(main, ModelListActivity.class);
        RecyclerView models = tools.findViewById(R.id.recycler_view);
        waitFor(() -> names(models).startsWith("Calibration Cube\nGear Set\nCalibration tile 1\n"));
        // The count shown for Tools; openTools passes the same 56 as an extra.
        assertEquals("56", ((TextView) tools.findViewById(R.id.countTotal)).getText().toString());

        // Its search bar: the member's keyword history, then a typed keyword searched in this category
        tools.findViewById(R.id.search_bar).performClick();
        SearchModelByCategoryActivity search = follow(tools, SearchModelByCategoryActivity.class);
        ListView history = search.findViewById(R.id.list_view);
        waitFor(() -> visibleText(history).equals("dragon\ncalibration\ncube\n"));
        EditText input = search.findViewById(R.id.search_textview);
        input.setText("gear set");
        // Sends the keyboard's search action on the text set above, as pressing search on the soft
        // keyboard would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchModelByCategoryResultActivity results = follow(search, SearchModelByCategoryResultActivity.class);
        // The history keeps the newest keyword first: gear set goes ahead of the three older ones.
        waitFor(() -> visibleText(history).equals("gear set\ndragon\ncalibration\ncube\n"));
        RecyclerView found = results.findViewById(R.id.model_list_recycler);
        waitFor(() -> names(found).equals("Gear Set\n"));

        // Pull to refresh loads the results again and leaves paging open
        AppHarness.pullToRefresh(results.findViewById(R.id.laySwipe2));
        // Waits until the adapter reports it is no longer loading, as well as for the reloaded
        // row.
        waitFor(() -> !((SearchResultListAdapter) found.getAdapter()).isLoading() && names(found).equals("Gear Set\n"));
    }

    /** Opens the Tools category as its row's tap does. */
    private static CategoryModelListFragment openTools() throws Exception {
        GalleryHarness.openMain("ben@example.com", "nozzle456");
        // Builds the intent the category row's tap would send; every extra is a string, the
        // position and the count included.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelListActivity.class)
                .putExtra("category_title", "Tools").putExtra("category_position", "3").putExtra("category_model_count", "56");
        ModelListActivity tools = Robolectric.buildActivity(ModelListActivity.class, intent).setup().get();
        return (CategoryModelListFragment) tools.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        RecyclerView models = openTools().getView().findViewById(R.id.recycler_view);
        // The first page holds 50 of the category's 56 models.
        waitFor(() -> models.getAdapter().getItemCount() == 50 && names(models).startsWith("Calibration Cube\n"));
        models.smoothScrollToPosition(49);
        waitFor(() -> {
            // Moving the clock on 100 ms each pass lets the smooth scroll animation run; idling
            // alone would not advance it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // 56 is the 50 rows of page one plus the 6 of page two.
            return models.getAdapter().getItemCount() == 56;
        });
        // Index 55 is the last of the 56 rows, so the last two names get laid out.
        models.scrollToPosition(55);
        waitFor(() -> names(models).endsWith("Calibration tile 53\nCalibration tile 54\n"));
    }

    @Test
    public void theSortSheetReloadsInTheChosenOrderAndFormats() throws Exception {
        View list = openTools().getView();
        RecyclerView models = list.findViewById(R.id.recycler_view);
        waitFor(() -> names(models).startsWith("Calibration Cube\nGear Set\n"));

        // Opens the sort sheet as a dialog; its views are reached through the latest dialog.
        list.findViewById(R.id.filterButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Picks download ordering, which the sheet still shows checked the next time it opens.
        sheet.findViewById(R.id.linear_download).performClick();
        ((CheckBox) sheet.findViewById(R.id.check_stl)).setChecked(true);
        sheet.findViewById(R.id.button_done).performClick();
        RecyclerView sorted = list.findViewById(R.id.recycler_view);
        waitFor(() -> names(sorted).startsWith("Gear Set\nCalibration tile 47\nCalibration tile 5\n"));

        list.findViewById(R.id.filterButton).performClick();
        sheet = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) sheet.findViewById(R.id.radio_download)).isChecked());
        ((CheckBox) sheet.findViewById(R.id.check_stl)).setChecked(false);
        ((CheckBox) sheet.findViewById(R.id.check_3w)).setChecked(true);
        sheet.findViewById(R.id.button_done).performClick();
        // Only one model in the category matches the 3W format alone.
        waitFor(() -> names(list.findViewById(R.id.recycler_view)).equals("Calibration Cube\n"));
    }
}
