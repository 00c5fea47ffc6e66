/*
 * Robolectric tests that drive the maintenance screen, opened from the dashboard, against the
 * simulated printer and check both what each page shows and which commands the printer received.
 * Each test opens the page with openMaintenance, clicks through steps with click, which idles the
 * main looper so posted UI work runs first, and polls with waitOn until page and printer agree.
 * Command counts read printer.commands(), which grows across a whole test, so the expected counts
 * are running totals. closeMaintenance relies on the controller that openMaintenance stored and
 * resumes the dashboard that it stopped, so the two calls come in pairs.
 */
package com.belvanex.xyzapp.app.dashboard;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.xyzapp.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The maintenance pages, each step following the printer's states. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest extends DashboardFixture {
    /**
     * Set by openMaintenance and read by every helper below; maintenance is the created activity
     * of this controller, so calling these helpers before openMaintenance would fail on null.
     */
    private ActivityController<MaintenanceActivity> maintenanceScreen;
    private MaintenanceActivity maintenance;

    /** The dashboard's maintain menu, which a nano w or mini w shows. */
    private void openMaintenance() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails here at once if the dashboard hides the menu for the chosen printer, instead of
        // leaving a null intent for the next step.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_maintain).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_maintain);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The dashboard is paused and stopped as Android would do when the maintenance activity
        // covers it; closeMaintenance later restarts and resumes it in the reverse order.
        main.pause().stop();
        maintenanceScreen = Robolectric.buildActivity(MaintenanceActivity.class, intent);
        maintenance = open(maintenanceScreen);
    }

    private void closeMaintenance() {
        close(maintenanceScreen);
        main.restart().resume();
        // Lets the resumed dashboard run its posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits like waitWithClock; a time-out tells what the printer got and what the page shows. */
    private void waitOn(long seconds, Callable<Boolean> condition) throws Exception {
        try {
            waitWithClock(seconds, condition);
        } catch (AssertionError e) {
            // The original time-out is kept as the cause, and the message adds the command log,
            // the printer's state pair and the page's visible text, read from maintenance, so this
            // is only usable while that page is open.
            throw new AssertionError("printer got " + printer.commands() + ", is at "
                    + Arrays.toString(printer.stateAndAction()) + "; the page shows\n"
                    + visibleText(maintenance.getWindow().getDecorView()), e);
        }
    }

    private View view(int id) {
        return maintenance.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a shown TextView, or "" when it is hidden. */
    private String shown(int id) {
        TextView view = (TextView) view(id);
        // A missing view gives "" as well, since the cast of null succeeds; a view that is not a
        // TextView would throw here instead.
        return view != null && view.isShown() ? view.getText().toString() : "";
    }

    private int count(String command) {
        int n = 0;
        for (String c : printer.commands()) {
            n += c.equals(command) ? 1 : 0;
        }
        return n;
    }

    private String lastCommand() {
        List<String> commands = printer.commands();
        // Throws IndexOutOfBoundsException when no command has been sent yet.
        return commands.get(commands.size() - 1);
    }

    private boolean printerIdle() {
        // Both values of stateAndAction are compared with fixed codes, and the array is fetched
        // afresh for each check.
        return printer.stateAndAction()[0] == 9511 && printer.stateAndAction()[1] == 0;
    }

    private boolean onList() {
        // The list page is recognised only by its load button being in the current layout; the
        // step pages don't contain it.
        return view(R.id.btn_load_filament) != null;
    }

    @Test
    public void loadUnloadAndCleanFollowThePrinter() throws Exception {
        printer.serial = "3FNAWXUS0A00002";
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("SimPrinter");
        openMaintenance();

        // Load: heating, then loading; the printer ends it, which turns Retry on.
        click(R.id.btn_load_filament);
        assertEquals(maintenance.getString(R.string.load_filament_desc_start), shown(R.id.text_guide_message));
        click(R.id.button_start);
        assertEquals(maintenance.getString(R.string.heating_desc), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.text_guide_message).equals(maintenance.getString(R.string.load_filament_desc_finish)));
        assertEquals(1, count("XYZv3/action=load:new"));
        assertTrue(view(R.id.button_retry).isShown());
        assertFalse(view(R.id.button_retry).isEnabled());
        waitOn(20, () -> view(R.id.button_retry).isEnabled());
        click(R.id.button_retry);
        assertEquals(View.VISIBLE, view(R.id.extruder_block).getVisibility());
        waitOn(60, () -> count("XYZv3/action=load:retry") == 1
                && shown(R.id.text_guide_message).equals(maintenance.getString(R.string.load_filament_desc_finish)));
        click(R.id.button_cancel);
        assertTrue(onList());
        // Two load:cancel commands are expected in all by now, not one.
        waitOn(30, () -> count("XYZv3/action=load:cancel") == 2 && printerIdle());

        // Unload: heating, then unloading, until the printer is done.
        click(R.id.btn_unload_filament);
        click(R.id.button_start);
        assertEquals(maintenance.getString(R.string.heating_desc), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.text_guide_message).equals(maintenance.getString(R.string.unload_filament_desc_finish)));
        waitOn(20, () -> view(R.id.button_retry).isEnabled());
        click(R.id.button_finish);
        assertTrue(onList());
        // Finish is expected to send unload:cancel, while the start command was sent only once.
        waitOn(30, () -> count("XYZv3/action=unload:cancel") == 1);
        assertEquals(1, count("XYZv3/action=unload:new"));

        // Clean nozzle: heating, then cleaning until Finish.
        click(R.id.btn_clean_nozzle);
        click(R.id.button_start);
        assertEquals(maintenance.getString(R.string.heating_desc), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.text_guide_message).equals(maintenance.getString(R.string.clean_nozzle_desc_finish)));
        assertEquals(1, count("XYZv3/action=cleannozzle:new"));
        click(R.id.button_finish);
        assertTrue(onList());
        waitOn(30, () -> count("XYZv3/action=cleannozzle:cancel") == 1 && printerIdle());
        closeMaintenance();
    }

    @Test
    public void calibrationOfNanoAndJrFollowsThePrinter() throws Exception {
        // A nano w whose bed needs knob turns: adjust, the knob view, then finish.
        printer.serial = "3FNAWXUS0A00002";
        // The last three values 2, -1 and 1 are expected to appear on the knob view as 2.0, 1.0
        // and 1.0 after Adjust.
        printer.calibration = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, -1, 1};
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("SimPrinter");
        openMaintenance();
        click(R.id.btn_calibration);
        click(R.id.button_start);
        assertEquals(maintenance.getString(R.string.calibration_desc_progress), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.button_next).equals(maintenance.getString(R.string.button_adjust)));
        assertEquals(maintenance.getString(R.string.calibration_nano_desc_adjust), shown(R.id.information_text));
        assertTrue(view(R.id.button_cancel).isShown());
        click(R.id.button_next);
        assertEquals(maintenance.getString(R.string.button_finish), shown(R.id.button_next));
        assertEquals("2.0 1.0 1.0", shown(R.id.topValue) + " " + shown(R.id.leftValue) + " " + shown(R.id.rightValue));
        click(R.id.button_next);
        // Next turns disabled once Finish is pressed, until the printer reports the finish step.
        assertFalse(view(R.id.button_next).isEnabled());
        waitOn(40, () -> shown(R.id.information_text).equals(maintenance.getString(R.string.calibration_nano_desc_finish)));
        assertTrue(view(R.id.button_finish).isShown());
        assertEquals(1, count("XYZv3/action=calibratejr:cancel"));
        click(R.id.button_finish);
        assertTrue(onList());
        // Release is expected twice for this one calibration run.
        waitOn(30, () -> count("XYZv3/action=calibratejr:release") == 2 && printerIdle());

        // Cancel at the adjust step leaves the page once the printer has stopped.
        click(R.id.btn_calibration);
        click(R.id.button_start);
        waitOn(40, () -> view(R.id.button_cancel).isShown());
        click(R.id.button_cancel);
        waitOn(40, this::onList);
        assertEquals(2, count("XYZv3/action=calibratejr:cancel"));
        waitOn(30, () -> count("XYZv3/action=calibratejr:release") == 4 && printerIdle());
        closeMaintenance();

        // A mini w calibrates as a Jr: press the detector, Next, then finish.
        printer.serial = "3FM1WXUS0A00009";
        printer.name = "Mini Bench";
        choosePrinter("Mini Bench");
        openMaintenance();
        click(R.id.btn_calibration);
        click(R.id.button_start);
        assertEquals(maintenance.getString(R.string.calibration_desc_extruder_moving), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.information_text).equals(maintenance.getString(R.string.calibration_desc_press_button_a)));
        click(R.id.button_next);
        assertEquals(maintenance.getString(R.string.calibration_desc_progress), shown(R.id.information_text));
        waitOn(40, () -> shown(R.id.information_text).equals(maintenance.getString(R.string.calibration_desc_finish)));
        assertEquals(1, count("XYZv3/action=calibratejr:detectorok"));
        click(R.id.button_finish);
        assertTrue(onList());
        // Release commands from the earlier runs in this test are already in the log, so the last
        // command is checked instead of a count.
        waitOn(30, () -> lastCommand().equals("XYZv3/action=calibratejr:release") && printerIdle());
        closeMaintenance();
    }

    @Test
    public void jogHomeZOffsetAndOtherSettingsReachThePrinterAndTheDashboardKeepsItsStatus() throws Exception {
        printer.serial = "3FNAWXUS0A00002";
        printer.zOffset = 125;
        selectDrawerItem(R.id.nav_dashboard);
        choosePrinter("SimPrinter");
        openMaintenance();

        // Jog mode: only Home until homing is done, then a 10 mm jog along X.
        click(R.id.btn_jog_mode);
        // Jog buttons stay disabled until homing is done, so only Home can be used first.
        assertFalse(view(R.id.button_positive).isEnabled());
        click(R.id.button_home);
        waitOn(30, () -> view(R.id.button_positive).isEnabled());
        assertEquals("XYZv3/action=home", lastCommand());
        click(R.id.button_positive);
        assertFalse(view(R.id.button_positive).isEnabled());
        waitOn(30, () -> view(R.id.button_positive).isEnabled());
        assertEquals("XYZv3/action=jog:{\"axis\":\"x\",\"dir\":\"+\",\"len\":\"10\"}", lastCommand());
        maintenance.onBackPressed();

        // Z offset: homes, reads the offset, moves it, resets it and cancels back to the first value.
        click(R.id.btn_z_offset);
        click(R.id.button_start);
        // zOffset 125 is shown as "1.25mm"; one Up step gives "1.3 mm" and, after Reset, one Down
        // step gives "1.2 mm", so each step is 0.05 mm.
        waitOn(40, () -> shown(R.id.before_value).equals("1.25mm") && view(R.id.button_up).isEnabled());
        click(R.id.button_up);
        waitOn(30, () -> shown(R.id.after_value).equals("1.3 mm") && view(R.id.button_up).isEnabled());
        click(R.id.button_reset);
        waitOn(40, () -> shown(R.id.after_value).equals("1.25 mm") && view(R.id.button_down).isEnabled());
        assertEquals("XYZv3/action=home", lastCommand());
        click(R.id.button_down);
        waitOn(30, () -> shown(R.id.after_value).equals("1.2 mm") && view(R.id.button_down).isEnabled());
        click(R.id.button_cancel);
        assertTrue(onList());
        // By the time the list is shown, set[125] is expected twice in the log, and the printer's
        // stored offset is back at its first value.
        waitOn(30, () -> count("XYZv3/config=zoffset:set[125]") == 2);
        assertEquals(125, printer.zOffset);

        // Other: the switches show the printer's options; only changes are sent; restore defaults.
        click(R.id.btn_others);
        CompoundButton autoLevel = (CompoundButton) view(R.id.autoLevel);
        CompoundButton buzzer = (CompoundButton) view(R.id.buzzer);
        waitOn(20, autoLevel::isEnabled);
        assertTrue(autoLevel.isChecked() && buzzer.isChecked());
        // The page binds the printer again when it comes back to the foreground.
        maintenanceScreen.pause().resume();
        waitOn(20, autoLevel::isEnabled);
        autoLevel.setChecked(false);
        buzzer.setChecked(false);
        click(R.id.button_finish);
        // The switches are disabled while the changes are sent and are enabled again when the
        // printer has answered.
        assertFalse(autoLevel.isEnabled());
        waitOn(30, autoLevel::isEnabled);
        assertTrue(printer.commands().containsAll(List.of("XYZv3/config=autolevel:off", "XYZv3/config=buzzer:off")));
        assertFalse(autoLevel.isChecked() || buzzer.isChecked());
        click(R.id.restoreDefault);
        waitOn(30, () -> autoLevel.isEnabled() && autoLevel.isChecked() && buzzer.isChecked());
        assertEquals("XYZv3/config=restoredefault:on", lastCommand());
        maintenance.onBackPressed();
        closeMaintenance();

        // The dashboard opened afresh after a maintenance visit still gets the printer's status.
        selectDrawerItem(R.id.nav_settings);
        settle(1000);
        selectDrawerItem(R.id.nav_dashboard);
        printer.firmware = "4.0.0";
        // waitWithClock is used directly because waitOn reads the maintenance window, which is
        // closed here; the firmware is changed only after the dashboard reopens, so the text can
        // only match through a fresh status.
        waitWithClock(20, () -> text(R.id.text_printer_firmware_version).equals("4.0.0"));
    }
}
