/*
 * Drives search from the main screen through four screens under Robolectric: the toolbar's search
 * bar opens the search screen with its history, a submitted query opens the results, a result card
 * opens the model page, and one of its tags opens the tag search. Each screen is reached by taking
 * the intent the previous activity started and building the next activity from it, so the steps
 * only work in this order. Every check waits until the shown text matches, because lists are
 * filled after the screen is created.
 */
package com.belvanex.xyzapp.app.search;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static com.belvanex.xyzapp.app.gallery.GalleryHarness.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class SearchTest {

    /**
     * Asserts that the next activity started by from targets type, then creates, starts and
     * resumes that activity with the very same intent so its extras reach it. Robolectric removes
     * the intent it returns from the queue of started activities, so a second call on the same
     * activity looks at the one after it.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void toolbarSearchShowsHistoryAndResultsAndATagSearchesItsModels() throws Exception {
        MainActivity main = GalleryHarness.openMain("ada@example.com", "printer123");
        main.findViewById(R.id.search_bar).performClick();
        SearchModelActivity search = follow(main, SearchModelActivity.class);
        ListView history = search.findViewById(R.id.list_view);
        // The history shows past queries, newest first, one line per entry with each line ending
        // in a newline.
        waitFor(() -> visibleText(history).equals("vase\ngear\n"));

        EditText input = search.findViewById(R.id.search_textview);
        input.setText("spiral vase");
        // Pressing the keyboard's search action submits the query and also records it in the
        // history. The next wait reads the search screen's own list, which is still held here, and
        // expects the new query on top.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchModelResultActivity results = follow(search, SearchModelResultActivity.class);
        waitFor(() -> visibleText(history).equals("spiral vase\nvase\ngear\n"));
        RecyclerView found = results.findViewById(R.id.model_list_recycler);
        // Only one model matches "spiral vase", so exactly one card is shown.
        waitFor(() -> names(found).equals("Spiral Vase\n"));

        // The card opens the model's page, whose tag lists the models tagged so
        found.getChildAt(0).performClick();
        ModelInfoActivity model = follow(results, ModelInfoActivity.class);
        RecyclerView tags = model.findViewById(R.id.modelTag);
        // The model page lists its three tags in this order.
        waitFor(() -> visibleText(tags).equals("vase\nspiral\ndecor\n"));
        // Clicks the second tag row, "spiral", which opens the tag search for that tag.
        tags.getChildAt(1).findViewById(R.id.modelTagView).performClick();
        SearchModelByTagActivity tagged = follow(model, SearchModelByTagActivity.class);
        RecyclerView byTag = tagged.findViewById(R.id.recycler_view_modeltags);
        // Tag search for "spiral" finds the same single model.
        waitFor(() -> names(byTag).equals("Spiral Vase\n"));
    }
}
