/*
 * Checks the Settings screen. Link rows open their pages in a browser, the app version is shown,
 * and clearing the cache empties the cache directory, but only after confirmation. The
 * registration reminder and log upload switches keep their state across sessions, the reminder
 * separately for each member and the upload switch for all members alike.
 */
package com.belvanex.xyzapp.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Clicks the view and requires the started intent to be a VIEW of exactly the string resource
     * url. Two different rows lead to the privacy policy.
     */
    private static void assertOpens(MainActivity activity, int view, int url) {
        activity.findViewById(view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(url), intent.getDataString());
    }

    @Test
    public void pagesVersionAndClearingTheCache() throws Exception {
        MainActivity activity = SettingsScreen.openAs("ben@example.com", "nozzle456");
        assertOpens(activity, R.id.btnTermsOfUse, R.string.url_terms_of_service);
        assertOpens(activity, R.id.btnPrivacyPolicy, R.string.url_privacy_policy);
        assertOpens(activity, R.id.textPrivacyPolicyReminder, R.string.url_privacy_policy);
        // The version must appear on a line of its own, "1.0".
        assertTrue(AppHarness.visibleText(activity.findViewById(R.id.container)).contains("\n1.0\n"));

        // A file in a subfolder checks that clearing removes nested folders too, since the cache
        // directory must end up with zero entries.
        File cached = new File(activity.getCacheDir(), "thumbs/model.png");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        activity.findViewById(R.id.txtClearCache).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is shown and the file still exists: nothing is deleted before the
        // answer.
        assertTrue(ask.isShowing() && cached.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getCacheDir().list().length);
    }

    private static Switch reminder(MainActivity activity) {
        return activity.findViewById(R.id.RegistrationReminder);
    }

    private static Switch uploadLog(MainActivity activity) {
        // The log upload switch is the view with id PrivacyPolicyReminder.
        return activity.findViewById(R.id.PrivacyPolicyReminder);
    }

    @Test
    public void switchesAreKeptAndTheReminderPerMember() throws Exception {
        // Another member first, so that ben's reminder is read from this test's preferences.
        SettingsScreen.openAs("cy@example.com", "pending789");
        MainActivity ben = SettingsScreen.openAs("ben@example.com", "nozzle456");
        // By default the reminder is on and log upload is off.
        assertTrue(reminder(ben).isChecked());
        assertFalse(uploadLog(ben).isChecked());
        reminder(ben).performClick();
        uploadLog(ben).performClick();

        MainActivity cy = SettingsScreen.openAs("cy@example.com", "pending789");
        // The other member still has the reminder on but sees log upload on, so only the reminder
        // is kept per member.
        assertTrue(reminder(cy).isChecked());
        assertTrue(uploadLog(cy).isChecked());
        ben = SettingsScreen.openAs("ben@example.com", "nozzle456");
        // Logging back in shows both of this member's changes were kept.
        assertFalse(reminder(ben).isChecked());
        assertTrue(uploadLog(ben).isChecked());
    }
}
