/*
 * Robolectric tests of LoginActivity against the stub web API. Each test starts from a cleared
 * SessionStore. submit() fills the email and password fields and clicks either the login or the
 * forgot-password button. The test then checks the started activity and the stored session, or the
 * text of the resulting alert dialog. One test stores a remembered token first, so the activity
 * goes on to MainActivity without showing its form.
 */
package com.belvanex.xyzapp.app.login;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Set by submit() or directly by a test, then read by the assertions and by the shadow lookups
     * of started activities.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test here talks to the stub server. Clearing the stored session keeps a token
        // saved by an earlier test from sending LoginActivity past its form.
        AppHarness.webApi();
        new SessionStore(RuntimeEnvironment.getApplication()).clearSession();
    }

    private void submit(String email, String password, int button) {
        // setupActivity brings the activity up to resumed before the fields are filled; the button
        // id passed in decides which request is sent.
        activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(button).performClick();
    }

    private String dialogMessage() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so a progress dialog still showing would
        // otherwise be read as the message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // android.R.id.message is the platform's message view inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginOpensMainWithTheMembersNameAndEmail() throws Exception {
        submit("ada@example.com", "printer123", R.id.login_button);
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still receives it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("m0000000101", SessionStore.getMemberId());

        // Robolectric does not launch the started activity, so MainActivity is built from the
        // intent LoginActivity sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView name = main.findViewById(R.id.profile_Name);
        // The profile name is filled in after the app's own requests return, so it is polled
        // rather than read once.
        waitFor(() -> "Ada Maker".equals(name.getText().toString()));
        assertEquals("ada@example.com", ((TextView) main.findViewById(R.id.txtUserEmail)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        submit("ada@example.com", "wrong", R.id.login_button);
        assertEquals(activity.getString(R.string.message_incorrect_email_or_password), dialogMessage());
        // A failed login must leave no access token stored and must start no activity.
        assertNull(SessionStore.getAccessToken());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void forgotPasswordForUnknownEmailSaysMemberNotFound() throws Exception {
        // The forgot-password flow is driven only by the email, so the password is left empty.
        submit("nobody@example.com", "", R.id.forgot_password);
        assertEquals(activity.getString(R.string.message_mail_can_not_find_member), dialogMessage());
    }

    @Test
    public void forgotPasswordForInactiveAccountSaysSo() throws Exception {
        submit("cy@example.com", "", R.id.forgot_password);
        assertEquals(activity.getString(R.string.message_mail_not_active), dialogMessage());
    }

    @Test
    public void rememberedSessionSkipsTheForm() throws Exception {
        new SessionStore(RuntimeEnvironment.getApplication()).saveAccessToken("remembered-token", true);
        activity = Robolectric.setupActivity(LoginActivity.class);
        // With a token already stored the form is never inflated, so the login button's view is
        // null.
        assertNull(activity.findViewById(R.id.login_button));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The app key is fetched on the way to MainActivity even though no form was submitted.
        assertNotNull(SessionStore.getAppKey());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
