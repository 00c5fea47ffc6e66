/*
 * Drives the send screen on ready-made print files against the fixture's simulated printer. Each
 * case opens the activity with the file's name and path as extras, registers the printer by IP,
 * presses send and waits for the dashboard, then compares the simulator's last upload with the
 * file's bytes. A .3cp package is unpacked beside itself so its print.3w can be checked, and a
 * file made for another machine id leaves an error listed and the send button hidden.
 */
package com.belvanex.xyzapp.app.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SendFileToPrinterTest extends PrintJobFixture {

    /** Opens the send screen on a print file, as the file lists do. */
    private SendFileToPrinterActivity openSender(File file) {
        // The activity is stored in the fixture's shared screen field, so later waitShown,
        // waitForDashboard and findViewById calls act on this newest sender rather than on one
        // opened earlier in the same test.
        screen = open(Robolectric.buildActivity(SendFileToPrinterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendFileToPrinterActivity.class)
                        .putExtra("Stl_File_Name", file.getName()).putExtra("Stl_File_AbsolutePath", file.getPath())));
        return (SendFileToPrinterActivity) screen;
    }

    private void sendAndWaitForDashboard() throws Exception {
        // Waiting for the button first means the click lands only once the screen has made it
        // visible; a refused file keeps it GONE.
        waitShown(R.id.button_SendGcode);
        screen.findViewById(R.id.button_SendGcode).performClick();
        waitForDashboard();
    }

    /** A .3w, then a .3cp (checked by the print.3w unpacked beside it) go to the printer; a file for another model can't. */
    @Test
    public void sendsPrintFilesThatSuitThePrinter() throws Exception {
        // A print time of 0 lets the first accepted print end at once, so the printer is not busy
        // when the package is sent.
        printer.printMillis = 0;
        File dir = folder.newFolder("downloads");
        File cube = printFile(dir, "cube", "--machine dv1NW0A000 --filamentid 50,50");
        openSender(cube);
        assertEquals("cube.3w", ((TextView) screen.findViewById(R.id.file_type)).getText().toString());
        addPrinterByIp();
        sendAndWaitForDashboard();
        assertArrayEquals(Files.readAllBytes(cube.toPath()), printer.lastUpload());

        File packageDir = folder.newFolder("package");
        File pack = new File(packageDir, "cube.3cp");
        // The package holds print.3w, header.3w and a preview; the checks below show the send
        // unpacked print.3w next to the package but not the preview, while the upload is still the
        // whole zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("print.3w"));
            zip.write(Files.readAllBytes(cube.toPath()));
            zip.putNextEntry(new ZipEntry("header.3w"));
            zip.write(Files.readAllBytes(cube.toPath()));
            zip.putNextEntry(new ZipEntry("preview.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        openSender(pack);
        sendAndWaitForDashboard();
        assertArrayEquals(Files.readAllBytes(cube.toPath()), Files.readAllBytes(new File(packageDir, "print.3w").toPath()));
        assertTrue(!new File(packageDir, "preview.png").exists());
        assertArrayEquals(Files.readAllBytes(pack.toPath()), printer.lastUpload());

        // This machine id differs from the simulator's, so the screen lists an error instead of
        // showing the send button; the list fills later, so the wait advances the clock until it
        // has an item.
        openSender(printFile(dir, "mini", "--machine dv1MW0A000 --filamentid 50,50"));
        final ListView errors = screen.findViewById(R.id.error_list_info);
        AppHarness.waitWithClock(15, () -> errors.getAdapter() != null && errors.getAdapter().getCount() > 0);
        assertEquals("Printer type is not match", errors.getAdapter().getItem(0));
        assertEquals(View.GONE, screen.findViewById(R.id.button_SendGcode).getVisibility());
    }
}
