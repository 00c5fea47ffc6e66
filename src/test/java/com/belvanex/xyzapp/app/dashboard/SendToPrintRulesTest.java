/*
 * Checks the upload task and the TCP client directly against the simulated printer, with no screen
 * involved. send builds a printer record the way a chosen list entry would look, runs
 * SendToPrintTask on it and drains the main looper so the listener's onError has run before the
 * result is read. Between sends the tests change the simulator's serial, cartridges, filament
 * left, error codes and print state to bring out each refusal. uploadFraming speaks the v3 upload
 * commands itself and watches chunk sizes through the progress callback.
 */
package com.belvanex.xyzapp.app.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exector.PrinterExecutor;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.state.PrinterType;
import com.belvanex.service.listener.OnProgressListener;
import com.belvanex.service.task.SendToPrintTask;
import com.belvanex.stubs.printer.PrinterSimulator;
import com.belvanex.xyzapp.app.AppHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SendToPrintRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PrinterSimulator printer;

    @Before
    public void startPrinter() throws Exception {
        printer = AppHarness.printer();
        // A print time of 0 lets an accepted print end at once, so one send does not leave the
        // printer busy for the next.
        printer.printMillis = 0;
    }

    private File printFile(String name, String options) throws Exception {
        return PrintJobFixture.printFile(folder.getRoot(), name, options);
    }

    /** Sends as the printer manager does to the printer the list chose; the error the task reports, or null. */
    private Exception send(File file) {
        // The record carries the simulator's address, port and serial, and a type derived from
        // that serial, so changing printer.serial changes which files the header check accepts.
        XyzPrinter chosen = new XyzPrinter();
        chosen.ip = "127.0.0.1";
        chosen.port = PrinterSimulator.TCP_PORT;
        chosen.serialNumber = printer.serial;
        chosen.printerType = PrinterType.getPrinterTypeFromSerialNumber(printer.serial);
        PrinterExecutor executor = new PrinterExecutor();
        executor.setConnectPrinter(chosen);
        // A one-element array because the anonymous listener can only capture effectively final
        // locals; it stays null when the task reports no error.
        final Exception[] error = new Exception[1];
        new SendToPrintTask(executor.getTcpClient(), file, new OnProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }

            @Override
            public void onFinish() {
            }
        }).execute();
        // Idling the main looper runs what the task posted there, including the listener
        // callbacks, before the stored error is read.
        shadowOf(Looper.getMainLooper()).idle();
        return error[0];
    }

    /**
     * A null result or an exception other than PrintException makes this throw, so the test fails
     * instead of comparing error ids.
     */
    private static PrintException.ErrorId refusal(Exception e) {
        return ((PrintException) e).getErrorId();
    }

    /** Before uploading, the file's header must suit the chosen printer, its cartridges and the filament left. */
    @Test
    public void headerChecksBeforeUpload() throws Exception {
        File nanoPla = printFile("nano", "--machine dv1NW0A000 --filamentid 50,50");
        assertNull(send(nanoPla));
        assertArrayEquals(Files.readAllBytes(nanoPla.toPath()), printer.lastUpload());

        // Text bytes under a .3w name give UNKNOWN_FILE, since there is no print header to read.
        File junk = folder.newFile("junk.3w");
        Files.write(junk.toPath(), "not a print file".getBytes("UTF-8"));
        assertEquals(PrintException.ErrorId.UNKNOWN_FILE, refusal(send(junk)));
        // Both refusals come from the header alone: another machine id gives INVALID_PRINTER, and
        // a filament id that does not suit the loaded cartridge gives INVALID_FILAMENT.
        assertEquals(PrintException.ErrorId.INVALID_PRINTER, refusal(send(printFile("mini", "--machine dv1MW0A000 --filamentid 50,50"))));
        assertEquals(PrintException.ErrorId.INVALID_FILAMENT, refusal(send(printFile("abs", "--machine dv1NW0A000 --filamentid 41,41"))));

        // With this cartridge loaded, a file with filament id 56 passes, so the filament check
        // follows the cartridge the simulator reports.
        printer.cartridges = new String[]{"PMV6W00D5A0001"};
        assertNull(send(printFile("soluble", "--machine dv1NW0A000 --filamentid 56,56")));

        printer.cartridges = new String[]{"PMP6W00D5A0001"};
        // Only 10 left in the spool is below what the file's header asks for; the value is then
        // put back to 150000 so the next refusal comes from the error code alone.
        printer.filamentLeft = new int[]{10};
        assertEquals(PrintException.ErrorId.NO_ENOUGH_FILAMENT, refusal(send(nanoPla)));
        printer.filamentLeft = new int[]{150000};
        // A nonzero error reported by the printer gives PRINTER_ERROR_CODE, and the exception
        // carries the reported codes in getErrors.
        printer.errors = new int[]{258};
        Exception coded = send(nanoPla);
        assertEquals(PrintException.ErrorId.PRINTER_ERROR_CODE, refusal(coded));
        assertTrue(((PrintException) coded).getErrors().contains(258));
        printer.errors = new int[]{0};
        // A 60000 ms print started on the simulator keeps it busy, which the task reports as
        // BusyException rather than as a PrintException.
        printer.printMillis = 60000;
        printer.startPrint(0);
        assertTrue(send(nanoPla) instanceof BusyException);
    }

    /** The Jr. 1.0 3in1 also takes the files made for the Jr. 1.0w. */
    @Test
    public void jr3in1TakesJr10wFiles() throws Exception {
        // Only the serial changes here; send derives the printer type from it.
        printer.serial = "3F1JSXUS0A00001";
        assertNull(send(printFile("jrw", "--machine daVinciJR10W --filamentid 50,50")));
    }

    /** The Jr. 2.0 Mix takes the filament of either cartridge and checks the second extruder's share against the second spool. */
    @Test
    public void mixAndPackageFiles() throws Exception {
        printer.serial = "3F2JWXUS0A00001";
        printer.cartridges = new String[]{"PMP6W00D5A0001", "PMA6W00D5A0002"};
        printer.filamentLeft = new int[]{150000, 150000};
        // Dropping the second spool to 10 while the first stays full is enough to refuse, so the
        // second spool alone decides this failure.
        File mix = printFile("mix", "--machine daVinciJR20W --mix_color_printing 2 --blends_color_height 0,150 --blends_color_percent 0,0 --filamentid 41,41");
        assertNull(send(mix));
        printer.filamentLeft = new int[]{150000, 10};
        assertEquals(PrintException.ErrorId.NO_ENOUGH_FILAMENT, refusal(send(mix)));

        // A .3cp package is checked by the print.3w beside it, and sent whole.
        printer.filamentLeft = new int[]{150000, 150000};
        File dir = folder.newFolder("job");
        // The copy must exist beside the package before sending, since the check reads it there;
        // the zip holds the same bytes and is what gets uploaded.
        Files.copy(mix.toPath(), new File(dir, "print.3w").toPath());
        File pack = new File(dir, "cube.3cp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("print.3w"));
            zip.write(Files.readAllBytes(mix.toPath()));
            zip.closeEntry();
        }
        assertNull(send(pack));
        assertArrayEquals(Files.readAllBytes(pack.toPath()), printer.lastUpload());
    }

    /** v3 upload frames: sequence, length, payload, zero footer; 8 KiB chunks, 256 KiB for .3cp, no empty last frame. */
    @Test
    public void uploadFraming() throws Exception {
        // Each case is file name, size in bytes and expected progress counts. 16384 bytes in
        // 8192-byte chunks reports 8192 then 16384 with no third, empty frame; 8193 gives a full
        // chunk and a 1-byte frame; 300000 in a .3cp uses 262144-byte chunks, so two frames; 10000
        // gives 8192 then 1808.
        Object[][] cases = {{"a.3w", 16384, new int[]{8192, 16384}}, {"b.3w", 8193, new int[]{8192, 8193}},
                {"c.3cp", 300000, new int[]{262144, 300000}}, {"d.gcode", 10000, new int[]{8192, 10000}}};
        for (Object[] c : cases) {
            byte[] bytes = new byte[(Integer) c[1]];
            // A fixed seed gives the same bytes on each run, so a failing case repeats.
            new Random(7).nextBytes(bytes);
            File file = folder.newFile((String) c[0]);
            Files.write(file.toPath(), bytes);
            TcpClient client = new TcpClient();
            client.connect("127.0.0.1", PrinterSimulator.TCP_PORT);
            // The command announces a name and the length before any data, and the reply must
            // contain ok before framing starts; the name is print-file.3w in every case, so only
            // the local file's extension differs between the .3w and .3cp chunk sizes.
            client.send("XYZv3/upload=print-file.3w," + bytes.length);
            assertTrue(client.receive("").contains("ok"));
            final List<Integer> progress = new ArrayList<>();
            client.sendDataWithProgressV3(file, (count, total) -> progress.add(count));
            client.send("XYZv3/uploadDidFinish");
            assertTrue(client.receive("").contains("ok"));
            client.close();
            // The case name is the assertion message, so a failure shows which file broke.
            assertEquals((String) c[0], Arrays.toString((int[]) c[2]), progress.toString());
            assertArrayEquals(bytes, printer.lastUpload());
        }
    }
}
