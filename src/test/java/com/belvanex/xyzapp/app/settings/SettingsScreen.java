package com.belvanex.xyzapp.app.settings;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.LoginApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the drawer's Settings for a member, with the web API stand-in running. */
final class SettingsScreen {
    private SettingsScreen() {
    }

    /** Logs in through the app's LoginApi, as LoginActivity does; returns the reply (token or error). */
    static ApiResponse login(String email, String password) throws Exception {
        AppHarness.webApi();
        final LoginApi api = new LoginApi(RuntimeEnvironment.getApplication());
        final ApiResponse[] reply = new ApiResponse[1];
        api.prepare(r -> api.login(email, password, (ApiResponse response) -> reply[0] = response));
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** MainActivity for the member, once its profile is loaded, with the Settings section open. */
    static MainActivity openAs(String email, String password) throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        store.clearSession();
        MainActivity.tokenExpired = false;
        store.saveAccessToken(login(email, password).returnMessage, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> SessionStore.getSessionInfo() != null);
        ((NavigationView) activity.findViewById(R.id.slice_drawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown fragment of the type, or null. */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
