/*
 * Robolectric tests of the dashboard against the printer simulator from DashboardFixture. They
 * cover discovery and choosing a printer, adding one by address, the print monitor with its errors
 * and its pause, resume and stop, the status bar and info panel, and the registration prompt. Each
 * test sets the simulator's fields before choosing the printer and reads what the app then shows.
 * Waits use waitWithClock, so delayed posts and the status loop run. Dialogs are reached through
 * Robolectric's latest-dialog shadows, and the commands the app sent are read back from the
 * simulator.
 */
package com.belvanex.xyzapp.app.dashboard;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.view.XyzSpinnerView;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Printer discovery and choice, the monitor, the status bar and info panel, registration. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends DashboardFixture {

    /**
     * Runs only what is already due on the main looper, without moving its clock as waitWithClock
     * does.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnerDiscoversPrintersAndAddByIpChecksTheAddress() throws Exception {
        // Set before discovery, so the simulator reports this serial from its first reply.
        printer.serial = "3FNAWXUS0A00002";
        selectDrawerItem(R.id.nav_dashboard);
        XyzSpinnerView spinner = spinner();
        // Before a choice, row 0 is the prompt, which is why choosePrinter scans from row 1.
        assertTrue(row(spinner, 0).startsWith(activity.getString(R.string.select_printer)));

        choosePrinter("SimPrinter");
        // Once chosen, the printer takes row 0 as name / type.
        assertEquals("SimPrinter / da Vinci nano w", row(spinner, 0));
        // An idle simulator reports no print job.
        waitWithClock(10, () -> text(R.id.status_text).equals(activity.getString(R.string.printing_none)));

        // The last row opens the IP dialog.
        spinner.performClick();
        spinner.setSelection(spinner.getCount() - 1);
        waitWithClock(5, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ipaddress) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.ipaddress);
        // 256 is outside the 0 to 255 range of an octet, so Save sets an error on the field and
        // keeps the dialog open.
        address.setText("256.1.1.1");
        dialog.findViewById(R.id.SaveButton).performClick();
        assertEquals(activity.getString(R.string.invalid_ip_address), address.getError().toString());
        address.setText("127.0.0.2");
        dialog.findViewById(R.id.SaveButton).performClick();
        assertFalse(dialog.isShowing());
        // Waits up to 20 s, as the alert only comes once the connection attempt has failed.
        waitWithClock(20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("127.0.0.2"));
        assertEquals("Cannot connect to the printer at 127.0.0.2.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A new name tells the printer found by address apart from the one discovered earlier.
        printer.name = "Bench Printer";
        spinner.performClick();
        spinner.setSelection(spinner.getCount() - 1);
        // A new dialog instance is needed, as the first one stays the latest until the tap opens
        // another.
        waitWithClock(5, () -> ShadowDialog.getLatestDialog() != dialog);
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.ipaddress)).setText(" 127.0.0.1 ");
        second.findViewById(R.id.SaveButton).performClick();
        waitWithClock(20, () -> "Bench Printer".equals(QueryDispatcher.getPrinter().printerName));
        // One printer row plus the last row for adding by address.
        assertEquals(2, spinner.getCount());
        assertEquals("Bench Printer / da Vinci nano w", row(spinner, 0));
        // The status loop runs for the printer found by its address.
        printer.firmware = "2.0.1";
        // Changed after the choice, so seeing it proves the status loop keeps polling.
        waitWithClock(20, () -> text(R.id.text_printer_firmware_version).equals("2.0.1"));
    }

    @Test
    public void monitorShowsProgressErrorsAndSendsPauseResumeStop() throws Exception {
        printer.serial = "3FNAWXUS0A00002";
        // A 90-minute job started 45 minutes in: 45 of 90 gives the 50%, the 0h:45m elapsed and
        // the 1h:30m estimate asserted below.
        printer.printMillis = 90 * 60000;
        printer.startPrint(45 * 60000);
        // Two codes that show in the error list rather than as alert dialogs.
        printer.errors = new int[]{258, 1025};
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("SimPrinter");
        waitWithClock(10, () -> activity.findViewById(R.id.progressBlock).getVisibility() == View.VISIBLE);
        assertEquals("50%", text(R.id.printProgressText));
        assertEquals("0h:45m", text(R.id.elapsedTimeText));
        assertEquals("1h:30m", text(R.id.estimatedTimeText));
        // While the progress block shows, the status text is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.status_text).getVisibility());

        // Two errors: their count, and the list dialog.
        assertEquals("2", text(R.id.errorCount));
        // Tapping the error block opens a dialog that lists each message.
        activity.findViewById(R.id.errorMessageBlock).performClick();
        idle();
        Dialog errors = ShadowDialog.getLatestDialog();
        String list = visibleText(errors.getWindow().getDecorView());
        assertTrue(list, list.contains(activity.getString(R.string.error_thermal_bed_out_timer)));
        assertTrue(list, list.contains(activity.getString(R.string.error_top_door_open)));
        errors.dismiss();

        // An alert code pops a dialog instead.
        printer.errors = new int[]{514};
        waitWithClock(15, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_fw_update_error), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A single 0 code leaves no error, so the count is hidden.
        printer.errors = new int[]{0};
        waitWithClock(15, () -> activity.findViewById(R.id.errorCount).getVisibility() == View.GONE);

        // Pause and resume share one button; the question it asks tells which action it will send.
        confirm(R.id.resume_pause, R.string.pause_printing_description);
        waitWithClock(30, () -> text(R.id.status_text).equals(activity.getString(R.string.printing_task_paused)));
        // The simulator records each command it received, in order.
        assertTrue(printer.commands().contains("XYZv3/config=print:[pause]"));
        confirm(R.id.resume_pause, R.string.resume_printing_description);
        waitWithClock(30, () -> activity.findViewById(R.id.progressBlock).getVisibility() == View.VISIBLE);
        confirm(R.id.stop, R.string.stop_printing_description);
        waitWithClock(30, () -> text(R.id.status_text).equals(activity.getString(R.string.printing_none)));
        // Cancel is the last command sent, after pause and resume.
        assertEquals("XYZv3/config=print:[cancel]", printer.commands().get(printer.commands().size() - 1));
    }

    /** Taps a monitor button and confirms its dialog, which must ask the given question. */
    private void confirm(int button, int question) throws Exception {
        // Remembered so the wait below can tell a newly shown dialog from one left by an earlier
        // step.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Waits up to 15 s for the button to be enabled before tapping it.
        waitWithClock(15, () -> activity.findViewById(button).isEnabled());
        activity.findViewById(button).performClick();
        waitWithClock(5, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
        // Confirms with the positive button, then idles so the work the click posts can run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void statusBarAndInfoPanelShowThePrinter() throws Exception {
        printer.name = "Colour Bench";
        printer.serial = "3FC1XXUS0A00003";
        printer.productType = "dv1CP0A000";
        printer.firmware = "3.1.4";
        // Two cartridges and two remaining lengths fill both filament blocks.
        printer.cartridges = new String[]{"PMA6K00D5A0001", "PMG6R00D5A0002"};
        // Shown divided by 1000: 120500 reads 120 and 45000 reads 45.
        printer.filamentLeft = new int[]{120500, 45000};
        printer.extruderTemps = new int[]{205};
        printer.inks = new int[]{80, 60, 40, 20};
        printer.ssid = "Workshop";
        // A signal of 35 is reported as wifi_good.
        printer.rssi = 35;
        // Twelve values in rows of three: 1 2 3 shows as 3 2 1 and 4 5 6 starts with 6, giving the
        // asserted 3 2 1 6.
        printer.calibration = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0};
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("Colour Bench");
        waitWithClock(10, () -> text(R.id.extruder_temperatures).equals("205"));

        assertEquals("120", text(R.id.filament1_length));
        assertEquals("/240 m", text(R.id.filament1_total_length));
        assertEquals("45", text(R.id.filament2_length));
        assertEquals("/195 m", text(R.id.filament2_total_length));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filament2_block).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.printBed_block).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ink_color).getVisibility());
        assertEquals("80 60 40 20", text(R.id.ink_black_remain) + " " + text(R.id.ink_blue_remain) + " "
                + text(R.id.ink_red_remain) + " " + text(R.id.ink_yellow_remain));

        assertEquals("0.3", text(R.id.text_nozzle_diameter));
        assertEquals("0a1004170501", text(R.id.text_extruder_serial_number));
        assertEquals("20h : 34m", text(R.id.text_extruder_life_time));
        assertEquals("ABS", text(R.id.text_filament1_material));
        assertEquals(activity.getString(R.string.color_black), text(R.id.text_filament1_color));
        assertEquals("PMG6R00D5A0002", text(R.id.text_filament2_serial_number));
        assertEquals("PETG", text(R.id.text_filament2_material));
        assertEquals("3.1.4", text(R.id.text_printer_firmware_version));
        assertEquals("3FC1XXUS0A00003", text(R.id.text_printer_serial_number));
        assertEquals("60h : 0m", text(R.id.text_printer_life_time));
        assertEquals("127.0.0.1", text(R.id.text_printer_ip_address));
        assertEquals(activity.getString(R.string.wifi_good), text(R.id.text_printer_signal_strength));
        assertEquals("00:11:22:33:44:55", text(R.id.text_printer_mac));
        assertEquals("Workshop", text(R.id.text_printer_ssid));
        // Each row of three calibration values is shown reversed.
        assertEquals("3 2 1 6", text(R.id.text_calibrate_value1) + " " + text(R.id.text_calibrate_value2) + " "
                + text(R.id.text_calibrate_value3) + " " + text(R.id.text_calibrate_value4));
        // A colour printer has no maintenance menu.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_maintain).isVisible());

        // A 1.0 Pro shows its bed temperature and has no ink.
        printer.name = "Pro Bench";
        // A new serial and name, so choosePrinter finds the simulator under this name.
        printer.serial = "3F1AWXUS0A00004";
        printer.bedTemp = 60;
        // No inks, so the ink row is hidden.
        printer.inks = new int[0];
        choosePrinter("Pro Bench");
        waitWithClock(10, () -> text(R.id.printBed_temperature).equals("60"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.printBed_block).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ink_color).getVisibility());
    }

    @Test
    public void unregisteredPrinterPromptsOncePerSerialAndLeadsToRegistration() throws Exception {
        // The reminder switch lives on Settings, so the dashboard is opened after it.
        setReminder(true);
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("SimPrinter");
        // The prompt is a support-library AlertDialog, unlike the platform alerts the monitor
        // uses, so the type check picks it out.
        waitWithClock(15, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(prompt.getWindow().getDecorView()).contains(activity.getString(R.string.register_dialog_message)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued for getNextStartedActivity below.
        waitWithClock(15, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("RegistrationURL");
        // The serial is the simulator's default, as this test sets none, and a token parameter
        // follows it.
        assertTrue(url, url.startsWith("http://127.0.0.1:18085/pages/registration?serial=3FNAWXUS0A00001&token="));
        // Opened through open, so the fixture destroys it after the test.
        ProductRegistrationActivity page = open(Robolectric.buildActivity(ProductRegistrationActivity.class, intent));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.cancelButton).performClick();
        assertTrue(page.isFinishing());

        // Back on the dashboard, the same serial is not asked about again.
        main.pause().resume();
        idle();
        // Still the first prompt: no new dialog was made for the same serial.
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // With the Settings switch off, another unregistered printer is not asked about.
        setReminder(false);
        // A serial not asked about before, so only the switch keeps the prompt away.
        printer.serial = "3F1JWXUS5AB1234567";
        printer.name = "Jr Bench";
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("Jr Bench");
        // Two seconds of looper time give a prompt the chance to show if one were coming.
        settle(2000);
        assertSame(prompt, ShadowDialog.getLatestDialog());
        // Switched on again, the dashboard asks about it.
        setReminder(true);
        selectDrawerItem(R.id.nav_dashboard);
        // Reopening the dashboard with the switch on prompts for the Jr Bench serial.
        waitWithClock(15, () -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRegistrationLinkRefusedAfterTheUserLeftTheDashboardIsDropped() throws Exception {
        // A serial no other test chooses, as the ones asked about are kept for the whole run
        printer.serial = "3F1JWXUS5AB0000005";
        printer.name = "Jr Bench";
        setReminder(true);
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("Jr Bench");
        waitWithClock(15, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt is the activity's, so it is still there to answer once the dashboard is gone
        selectDrawerItem(R.id.nav_settings);
        settle(1000);
        AppHarness.webApi().expire(SessionStore.getAccessToken());
        ((android.support.v7.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2000);
        // Still the same prompt: no new dialog appears after the refusal.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    /** Sets the registration reminder switch on the Settings screen. */
    private void setReminder(boolean on) {
        // Leaves the dashboard, so callers reopen it with selectDrawerItem afterwards.
        selectDrawerItem(R.id.nav_settings);
        ((CompoundButton) activity.findViewById(R.id.RegistrationReminder)).setChecked(on);
    }
}
