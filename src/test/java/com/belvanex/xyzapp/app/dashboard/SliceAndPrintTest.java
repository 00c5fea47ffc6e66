/*
 * Runs whole print flows from the 3D viewer against the simulated printer: open an STL cube,
 * register the printer by IP, press print, answer dialogs, and follow slicing and upload until the
 * dashboard starts or an error remains. Dialogs are awaited by message through the fixture's
 * waitDialog, which is given the dialog answered just before, or null. sendingDialog finds the
 * upload progress dialog by its title. Between attempts the tests change the simulator's state to
 * bring out each refusal, and read the uploaded file's header back through uploadedHeader.
 */
package com.belvanex.xyzapp.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.stubs.printer.PrinterSimulator;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.app.viewer3D.StlFiles;
import com.belvanex.xyzndk.slice.Xyz3wHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SliceAndPrintTest extends PrintJobFixture {

    /** Print with a low cartridge: warning, confirm, slice, encrypt, upload with progress, then the dashboard. */
    @Test
    public void slicesSendsAndOpensTheDashboard() throws Exception {
        // The web stub is shared, so logs from earlier tests are cleared before the empty check at
        // the end.
        AppHarness.webApi().uploadedLogs.clear();
        // 50000 is low enough to raise the low-filament warning, while the header's extruder 1 use
        // asserted below stays under it, so the print goes ahead once the warning is confirmed.
        printer.filamentLeft = new int[]{50000};
        SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20)));
        addPrinterByIp();
        waitShown(R.id.button_print);
        assertEquals("PLA/" + viewer.getString(R.string.color_white), ((TextView) viewer.findViewById(R.id.filament1)).getText().toString());

        viewer.findViewById(R.id.button_print).performClick();
        // The warning comes before the slicing confirm, which is then awaited as newer than it.
        AlertDialog low = waitDialog(null, viewer.getString(R.string.low_filament_message));
        click(low, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = waitDialog(low, viewer.getString(R.string.message_slicing_cannot_stop_alert));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The intent the viewer started is kept so MainActivity can be opened from it at the end.
        Intent next = waitForDashboard();

        ProgressDialog sending = sendingDialog();
        // The max equals the uploaded byte count and the progress reached it, so the dialog
        // followed the whole upload.
        assertEquals(printer.lastUpload().length, sending.getMax());
        assertEquals(sending.getMax(), sending.getProgress());

        Xyz3wHeader.Detail header = uploadedHeader();
        assertEquals("dv1NW0A000", header.getMachineId());
        assertEquals("PLA", header.getFilamentType());
        // No quality was chosen in this test; SliceSettingsTest shows 0.2 once excellent is
        // checked.
        assertEquals("0.3", header.getLayerHeight());
        assertTrue(header.getExtruder1Filament() > 0 && header.getExtruder1Filament() < 50000);
        assertTrue("the privacy switch is off: no log is sent", AppHarness.webApi().uploadedLogs.isEmpty());

        MainActivity dashboard = open(Robolectric.buildActivity(MainActivity.class, next));
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardNavigationFragment);
    }

    /** The last upload progress dialog shown. */
    private ProgressDialog sendingDialog() {
        ProgressDialog found = null;
        // Every shown dialog is scanned and the last match kept, so after retries this returns the
        // newest sending dialog; it returns null when none has been shown, which the waits below
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && screen.getString(R.string.sending_file).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (ProgressDialog) dialog;
            }
        }
        return found;
    }

    /**
     * Cancel while sending, then Retry after each refusal the printer gives (busy, other filament, too little
     * filament, another model) until it takes the job.
     */
    @Test
    public void cancelsAndRetriesUntilThePrinterTakesTheJob() throws Exception {
        printer.printMillis = 0;
        SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20)));
        addPrinterByIp();
        waitShown(R.id.button_print);

        viewer.findViewById(R.id.button_print).performClick();
        AlertDialog confirm = waitDialog(null, viewer.getString(R.string.message_slicing_cannot_stop_alert));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The upload takes a few of the printer's replies, so its dialog shows for a while.
        AppHarness.waitWithClock(20, () -> sendingDialog() != null && sendingDialog().isShowing());
        // The negative button cancels the upload; the wait then needs the simulator back at IDLE
        // and the dialog closed.
        click(sendingDialog(), DialogInterface.BUTTON_NEGATIVE);
        AppHarness.waitWithClock(10, () -> printer.stateAndAction()[0] == PrinterSimulator.IDLE && !sendingDialog().isShowing());
        // Six more seconds pass on the looper so that any late success handling would have started
        // an activity; none has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(viewer).peekNextStartedActivity());

        // A running 60000 ms print makes the next send meet a busy printer, bringing up the dialog
        // whose positive button retries.
        printer.printMillis = 60000;
        printer.startPrint(0);
        viewer.findViewById(R.id.button_print).performClick();
        confirm = waitDialog(confirm, viewer.getString(R.string.message_slicing_cannot_stop_alert));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = waitDialog(confirm, viewer.getString(R.string.error_machine_busy));

        // The simulator is changed before each Retry, so each press meets the next refusal in
        // turn: the filament, then too little filament, then the model.
        printer.printMillis = 0;
        printer.cartridges = new String[]{"PMA6W00D5A0001"};
        click(retry, DialogInterface.BUTTON_POSITIVE);
        retry = waitDialog(retry, viewer.getString(R.string.message_3w_file_filament_id_not_match));

        printer.cartridges = new String[]{"PMP6W00D5A0001"};
        printer.filamentLeft = new int[]{100};
        click(retry, DialogInterface.BUTTON_POSITIVE);
        retry = waitDialog(retry, viewer.getString(R.string.not_enough_filament));

        printer.filamentLeft = new int[]{150000};
        // A new serial needs addPrinterByIp again so the app uses that printer's type.
        printer.serial = "3FM1WXUS0A00001";
        addPrinterByIp();
        click(retry, DialogInterface.BUTTON_POSITIVE);
        retry = waitDialog(retry, viewer.getString(R.string.message_3w_file_machine_not_match));

        printer.serial = "3FNAWXUS0A00001";
        addPrinterByIp();
        click(retry, DialogInterface.BUTTON_POSITIVE);
        waitForDashboard();
        // The accepted upload's header names dv1NW0A000, the same machine id as in the first test.
        assertEquals("dv1NW0A000", uploadedHeader().getMachineId());
    }

    /** A send the printer refuses with a code that has no message of its own is not reported as done. */
    @Test
    public void aSendRefusedWithAnUnlistedCodeDoesNotOpenTheDashboard() throws Exception {
        printer.printMillis = 0;
        // The code is set before the viewer opens, so the printer reports it from the first send
        // on.
        printer.errors = new int[]{1073742851};
        SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20)));
        addPrinterByIp();
        waitShown(R.id.button_print);
        viewer.findViewById(R.id.button_print).performClick();
        click(waitDialog(null, viewer.getString(R.string.message_slicing_cannot_stop_alert)), DialogInterface.BUTTON_POSITIVE);
        // Waits until a progress dialog has appeared and none is still showing, so the attempt has
        // ended; settle then lets any late step run before checking that no activity started and
        // nothing was uploaded.
        AppHarness.waitWithClock(30, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        settle(2000);
        assertNull(shadowOf(viewer).peekNextStartedActivity());
        assertNull(printer.lastUpload());
    }

    /** The F11 gets plain G-code, the 1.0 Pro family is handed to the hub app, the Color can't print. */
    @Test
    public void printerFamiliesTheAppTreatsApart() throws Exception {
        printer.printMillis = 0;
        // With this serial the upload is plain G-code text, seen in its first header lines, not a
        // .3w.
        printer.serial = "3F11XXUS0A00001";
        SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20)));
        addPrinterByIp();
        waitShown(R.id.button_print);
        viewer.findViewById(R.id.button_print).performClick();
        click(waitDialog(null, viewer.getString(R.string.message_slicing_cannot_stop_alert)), DialogInterface.BUTTON_POSITIVE);
        waitForDashboard();
        assertTrue(new String(printer.lastUpload(), "UTF-8").startsWith("; filename = temp.gcode\n; machine = FXX\n"));

        // Registering another printer switches the open viewer to it; for this one a dialog offers
        // the hub app and the print button turns INVISIBLE.
        printer.serial = "3F1AWXUS0A00001";
        addPrinterByIp();
        AlertDialog hub = waitDialog(null, viewer.getString(R.string.Redirect_to_XYZprint_Hub_content));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.button_print).getVisibility());
        // Without the hub app installed the positive button opens its store page; the test then
        // registers the app's launcher activity, so the second press starts it with JobFileCache's
        // status text as the URL extra.
        click(hub, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.belvanex.xyzprinthub", shadowOf(viewer).getNextStartedActivity().getDataString());
        ComponentName hubApp = new ComponentName("com.belvanex.xyzprinthub", "com.belvanex.xyzprinthub.MainActivity");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(hubApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(hubApp, launcher);
        // The dialog shows again after the first press; waiting for it keeps the second click off
        // a closed dialog.
        AppHarness.waitWithClock(15, hub::isShowing);
        click(hub, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.belvanex.xyzprinthub", opened.getComponent().getPackageName());
        assertEquals(JobFileCache.getStatusText(), opened.getStringExtra("URL"));

        printer.serial = "3FC1XXUS0A00001";
        addPrinterByIp();
        // The error view is looked up inside the slice-setting fragment, since the viewer fragment
        // uses the same errorMessage id.
        final TextView error = viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_slice_setting).getView().findViewById(R.id.errorMessage);
        AppHarness.waitWithClock(15, () -> error.isShown());
        assertEquals("Not support printing!", error.getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.button_print).getVisibility());
    }
}
