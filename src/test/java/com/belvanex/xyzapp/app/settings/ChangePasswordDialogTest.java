/*
 * Checks the change-password dialog in Settings. A wrong old password is reported, and a correct
 * one changes the password on the server and sends the member back to login. Leaving with typed
 * input asks before discarding, and each field rule marks only its own field. open() must run once
 * the Settings screen is shown, and again after each reopening, because it refreshes the dialog
 * and field references that submit() and assertFlagged() use. messageAfter tells a newly shown
 * message dialog apart from the one answered before it.
 */
package com.belvanex.xyzapp.app.settings;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordDialogTest {
    /**
     * Set per test by openAs and open; they always refer to the most recently opened dialog.
     */
    private MainActivity activity;
    private ChangePasswordDialog dialog;
    private EditText oldEdit, newEdit, repeatEdit;

    /**
     * The click adds the dialog fragment. shown() idles the main looper first so that the fragment
     * is added before it is looked up. After the dialog is closed its views are gone, so the
     * fields must be read again here on the next opening.
     */
    private void open() {
        activity.findViewById(R.id.btnChangePassword).performClick();
        dialog = SettingsScreen.shown(activity, ChangePasswordDialog.class);
        oldEdit = dialog.getView().findViewById(R.id.edtOldPassword);
        newEdit = dialog.getView().findViewById(R.id.edtNewPassword);
        repeatEdit = dialog.getView().findViewById(R.id.edtRepeatPassword);
    }

    /**
     * All three fields are set on each call because typed text stays in the fields between
     * submissions.
     */
    private void submit(String oldPassword, String newPassword, String repeat) {
        oldEdit.setText(oldPassword);
        newEdit.setText(newPassword);
        repeatEdit.setText(repeat);
        dialog.getView().findViewById(R.id.doneButton).performClick();
    }

    /** Waits for a message dialog other than the given one; returns it. */
    private static AlertDialog messageAfter(Dialog previous) throws Exception {
        // Both checks are needed. A message dialog that has been answered can still be the latest
        // dialog, so passing it as previous makes the wait last until a new one is shown. With
        // null, the first AlertDialog is accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the main looper runs the work posted by the click, such as dismissing or starting the
     * next activity, before the caller asserts on it.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksTheOldPasswordSetsTheNewOneAndOpensLogin() throws Exception {
        activity = SettingsScreen.openAs("dee@example.com", "extruder01");
        open();
        // The old password is wrong ("…00" instead of "…01"), so the server rejects it and a
        // message says so.
        submit("extruder00", "extruder02", "extruder02");
        AlertDialog wrong = messageAfter(null);
        assertEquals(activity.getString(R.string.message_old_password_is_incorrect), text(wrong));
        press(wrong, AlertDialog.BUTTON_POSITIVE);

        // The dialog stays open after the error, so the same fields are filled again, this time
        // with the correct old password.
        submit("extruder01", "extruder02", "extruder02");
        AlertDialog done = messageAfter(wrong);
        assertEquals(activity.getString(R.string.message_update_password_succeed), text(done));
        press(done, AlertDialog.BUTTON_POSITIVE);
        // Confirming the success message starts the login screen and finishes the main activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The new token was not remembered, so the login form shows.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.login_button).isShown());

        // Logging in again proves the server now holds the new password: it returns code 0, while
        // the old password gets the nonzero code 30812002.
        assertEquals(0, SettingsScreen.login("dee@example.com", "extruder02").returnCode);
        assertEquals(30812002, SettingsScreen.login("dee@example.com", "extruder01").returnCode);
    }

    @Test
    public void leavingWithTypedInputAsksToDiscard() throws Exception {
        activity = SettingsScreen.openAs("ben@example.com", "nozzle456");
        open();
        // With every field empty, cancel closes the dialog at once without asking.
        dialog.getView().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());

        open();
        oldEdit.setText("x");
        // One typed character is enough to make a back press ask about discarding.
        dialog.getDialog().onBackPressed();
        AlertDialog ask = messageAfter(null);
        assertEquals(activity.getString(R.string.message_not_changed_password), text(ask));
        // The negative button keeps the dialog open. Cancel then asks again, and the positive
        // button discards the input and closes the dialog.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isAdded());
        dialog.getView().findViewById(R.id.cancelButton).performClick();
        AlertDialog again = messageAfter(ask);
        press(again, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isAdded());
    }

    /** Each rule flags only its field with its message, and nothing goes to the server. */
    @Test
    public void passwordFieldRules() throws Exception {
        activity = SettingsScreen.openAs("ben@example.com", "nozzle456");
        open();
        String required = activity.getString(R.string.text_validation_required);
        assertFlagged(oldEdit, required, "", "", "");
        // A new password of only spaces counts as empty. The repeat field is also empty yet stays
        // unflagged, so only the first failing field in order gets an error.
        assertFlagged(newEdit, required, "nozzle456", "  ", "");
        assertFlagged(repeatEdit, required, "nozzle456", "longer123", "");
        // " short77 " is nine characters as typed but seven once trimmed, so the length rule is
        // checked on trimmed text and fails against its minimum of 8.
        assertFlagged(newEdit, activity.getString(R.string.text_validation_at_least_8_characters), "nozzle456", " short77 ", " short77 ");
        assertFlagged(repeatEdit, activity.getString(R.string.text_validation_please_make_sure_the_new_passwords_are_the_same),
                "nozzle456", "longer12", "longer13");
        // " nozzle456" and "nozzle456 " differ as typed, yet both trim to the old password. The
        // new field is flagged as equal to the original, and no mismatch is reported on the repeat
        // field.
        assertFlagged(newEdit, activity.getString(R.string.text_validation_new_password_cant_be_same_as_original_password),
                "nozzle456", " nozzle456", "nozzle456 ");
        // No progress dialog was ever shown, which means no submission reached the server.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog);
        }
    }

    /**
     * Submits the values, then requires field's error to equal message and the other two fields to
     * have no error. String.valueOf turns a missing error into "null", so that case fails with a
     * plain text mismatch.
     */
    private void assertFlagged(EditText field, String message, String oldPassword, String newPassword, String repeat) {
        submit(oldPassword, newPassword, repeat);
        for (EditText edit : new EditText[]{oldEdit, newEdit, repeatEdit}) {
            if (edit == field) {
                assertEquals(message, String.valueOf(edit.getError()));
            } else {
                assertNull(edit.getError());
            }
        }
    }
}
