package com.belvanex.xyzapp.app.gallery;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logs a member in as LoginActivity does, opens MainActivity and its drawer items, and reads model lists. */
public final class GalleryHarness {
    private GalleryHarness() {
    }

    public static MainActivity openMain(String email, String password) throws Exception {
        AppHarness.login(email, password);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> SessionStore.getSessionInfo() != null);
        return main;
    }

    /** Picks a drawer item and returns the fragment it shows. */
    public static Fragment select(MainActivity main, int id) {
        NavigationView navigation = main.findViewById(R.id.slice_drawer);
        navigation.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown card of the model with this name, or null. */
    public static View card(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.textView);
            if (title != null && ((android.widget.TextView) title).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The model names the list's cards show, in order. */
    public static String names(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.textView);
            if (title != null && title.isShown()) {
                sb.append(((android.widget.TextView) title).getText()).append('\n');
            }
        }
        return sb.toString();
    }
}
