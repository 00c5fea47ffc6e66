package com.belvanex.xyzapp.app.modelDetail;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.gallery.BannerFragment;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the model page the way a card's tap does, and reaches into its tabs and lists. */
public final class DetailHarness {
    private DetailHarness() {
    }

    /** Taps the card of a list that shows the model's name, once the list shows it. */
    public static void tapCard(RecyclerView list, String name) throws Exception {
        View[] card = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.textView);
                if (title != null && name.equals(title.getText().toString())) {
                    card[0] = list.getChildAt(i);
                }
            }
            return card[0] != null;
        });
        card[0].performClick();
    }

    /** Logs the member in, taps the model's card on the home screen's NEW tab and opens the page it asks for. */
    public static ActivityController<ModelInfoActivity> openFromHome(String email, String password, String name) throws Exception {
        MainActivity main = GalleryHarness.openMain(email, password);
        BannerFragment home = (BannerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        tapCard(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view), name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelInfoActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /** Opens the model page as a card's tap does, and waits until the detail has loaded. */
    public static ActivityController<ModelInfoActivity> openModel(String modelId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelInfoActivity.class);
        intent.putExtra("xyz-model-id", modelId);
        return start(intent);
    }

    /** Starts the model page for the intent a card's tap sent, and waits until the detail has loaded. */
    public static ActivityController<ModelInfoActivity> start(Intent intent) throws Exception {
        AppHarness.webApi();
        ActivityController<ModelInfoActivity> controller = Robolectric.buildActivity(ModelInfoActivity.class, intent).setup();
        ModelInfoActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.reloadProgressBar).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Shows one of the model page's tabs (0 details, 1 files, 2 comments) and returns its view. */
    public static View tab(ModelInfoActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.modelInfoFragmentPager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TabPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }
}
