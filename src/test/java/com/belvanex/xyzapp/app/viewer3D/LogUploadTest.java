/*
 * Checks that, with the Settings privacy switch on, sending a sliced job to a printer makes the
 * app post three kinds of logs to the web API server: machine, slice and location. The fields of
 * each log are matched against the printer, the model and the member. It uses the activity,
 * printer and helpers from PrintJobFixture. The server's uploaded logs are cleared first so that
 * only this job's posts are counted.
 */
package com.belvanex.xyzapp.app.viewer3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Switch;

import com.belvanex.stubs.webapi.WebApiServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.PrintJobFixture;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest extends PrintJobFixture {

    /**
     * Returns the last record posted for that kind.
     */
    private static JsonObject record(WebApiServer server, String kind) {
        return server.uploadedLogs.get(kind).get(server.uploadedLogs.get(kind).size() - 1);
    }

    /** With the Settings privacy switch on, a sent job posts the machine, slice and location logs. */
    @Test
    public void sentJobUploadsItsLogsWhileTheSwitchIsOn() throws Exception {
        final WebApiServer server = AppHarness.webApi();
        server.uploadedLogs.clear();
        printer.printMillis = 0;
        // The switch is set in Settings before the viewer opens, so it is on when the job is sent.
        selectDrawerItem(R.id.nav_settings);
        ((Switch) activity.findViewById(R.id.PrivacyPolicyReminder)).setChecked(true);

        // A cube of 20 on each side, written as a binary STL, is opened in the viewer.
        SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20)));
        addPrinterByIp();
        waitShown(R.id.button_print);
        viewer.findViewById(R.id.button_print).performClick();
        // The alert warns that slicing can't be stopped; confirming it starts slicing and sending.
        click(waitDialog(null, viewer.getString(R.string.message_slicing_cannot_stop_alert)), DialogInterface.BUTTON_POSITIVE);
        waitForDashboard();
        // Logs are posted after the job is sent, so the test waits until all three kinds have
        // arrived.
        AppHarness.waitWithClock(10, () -> server.uploadedLogs.keySet().size() == 3);

        JsonObject machine = record(server, "machine").getAsJsonArray("r").get(0).getAsJsonObject();
        // The machine log names the printer by its serial and lists its first cartridge.
        assertEquals(printer.serial, machine.getAsJsonObject("m").get("n").getAsString());
        assertEquals(printer.cartridges[0], machine.getAsJsonArray("c").get(0).getAsJsonObject().get("n").getAsString());
        JsonObject slice = record(server, "slice").getAsJsonArray("r").get(0).getAsJsonObject();
        assertEquals(12, slice.getAsJsonObject("m").get("fa").getAsInt());
        // The model's size on each axis, written with two decimals, matches the 20-unit cube.
        assertEquals("20.00,20.00,20.00", slice.getAsJsonObject("m").get("mo_di").getAsString());
        assertNotNull(slice.getAsJsonObject("t").get("t1"));
        assertNotNull(slice.getAsJsonObject("t").get("t2"));
        JsonObject location = record(server, "location");
        // The location log ties the member's email to the printer's serial, with a time that is
        // not empty.
        assertEquals("ben@example.com", location.get("email").getAsString());
        assertEquals(printer.serial, location.get("n").getAsString());
        assertTrue(location.get("t").getAsString().length() > 0);
    }
}
