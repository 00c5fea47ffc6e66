/*
 * Tests of the My Download screen, which lists model files from the public Downloads folder, can
 * sort them by name, time, size or type, and opens a file in the 3D viewer or the send-to-printer
 * screen. setUp copies stub FTP files into Downloads with fixed timestamps, taps the Print tab's
 * My Download entry, and keeps the intent it starts. Each test builds the activity from that
 * intent. names reads adapter items as Files; sortBy picks an option in the sort dialog.
 */
package com.belvanex.xyzapp.app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanex.stubs.ftp.GalleryFtpServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.service.FtpHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadActivityTest {
    /**
     * The shared public Downloads folder; setUp fills it before each test.
     */
    private File downloads;
    /**
     * The intent that the My Download entry started; it is reused to build each activity.
     */
    private Intent open;

    /** The intent the Print tab's My Download entry starts. */
    @Before
    public void setUp() throws Exception {
        // The FTP stub server provides the source files through its home folder.
        GalleryFtpServer server = AppHarness.ftpServer();
        MainActivity main = FtpHarness.openMain();
        FtpHarness.select(main, R.id.nav_print);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Timestamps are in seconds and put scales them to milliseconds; bracket.stl is stored as
        // wedge.stl.
        put(new File(server.home(), "Toys/cube.stl"), "cube.stl", 1000);
        put(new File(server.home(), "Brackets/bracket.stl"), "wedge.stl", 3000);
        put(new File(server.home(), "Brackets/bracket.3w"), "bracket.3w", 2000);
        // notes.txt has the newest timestamp but is not a model file, so none of the lists below
        // includes it.
        put(new File(server.home(), "Toys/notes.txt"), "notes.txt", 4000);
        main.findViewById(R.id.linear_Mydownload).performClick();
        // The entry starts the screen for a result, so the intent is read from the for-result
        // queue.
        open = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private void put(File source, String name, long modified) throws Exception {
        File target = new File(downloads, name);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Seconds times 1000 gives the millisecond value that setLastModified takes.
        target.setLastModified(modified * 1000);
    }

    private static String names(Adapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(((File) adapter.getItem(i)).getName()).append(' ');
        }
        // trim drops the trailing space; an empty adapter gives an empty string.
        return sb.toString().trim();
    }

    private void sortBy(MyDownloadActivity activity, int radio) {
        activity.findViewById(R.id.sort_relative).performClick();
        // The latest alert dialog is the sort dialog that the tap on sort_relative just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(radio).performClick();
        // Idling lets the list be rebuilt in the new order before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSortsGroupsAndOpensTheDownloadedModels() throws Exception {
        MyDownloadActivity activity = Robolectric.buildActivity(MyDownloadActivity.class, open).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        TextView sort = activity.findViewById(R.id.sort_text);
        // The default order is by name.
        assertEquals("bracket.3w cube.stl wedge.stl", names(list.getAdapter()));

        sortBy(activity, R.id.radio_time);
        assertEquals(activity.getString(R.string.sort_by_time), sort.getText().toString());
        // Newest first: wedge at 3000 s, bracket.3w at 2000 s, then cube at 1000 s.
        assertEquals("wedge.stl bracket.3w cube.stl", names(list.getAdapter()));
        sortBy(activity, R.id.radio_size);
        // The size order follows the lengths of the three stub files.
        assertEquals("cube.stl wedge.stl bracket.3w", names(list.getAdapter()));

        sortBy(activity, R.id.radio_type);
        ListView types = activity.findViewById(R.id.listview_filetype);
        assertTrue(types.isShown());
        // The type list puts a header item before each group; headers are Files named after the
        // extension, such as ".stl".
        assertEquals(".stl cube.stl wedge.stl .3w bracket.3w", names(types.getAdapter()));
        // Position 3 is the .3w header, which shows the extension in capitals without the dot.
        TextView header = types.getAdapter().getView(3, null, types).findViewById(R.id.text_header);
        assertEquals("3W", header.getText().toString());

        // Position 1 is cube.stl, the first file under the .stl header.
        types.performItemClick(null, 1, 1);
        // This screen is started through the application context, so it is read from the
        // application's shadow.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SliceAnd3DViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(downloads, "cube.stl").getAbsolutePath(), viewer.getStringExtra("Stl_File_AbsolutePath"));

        sortBy(activity, R.id.radio_name);
        // After sorting by name, position 0 is bracket.3w, which goes to the send screen.
        list.performItemClick(null, 0, 0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendFileToPrinterActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(new File(downloads, "bracket.3w").getAbsolutePath(), send.getStringExtra("Stl_File_AbsolutePath"));
        // Sending a .3w also leaves a temp.3w copy in the cache directory.
        assertTrue(new File(activity.getCacheDir(), "temp.3w").exists());
    }

    @Test
    public void anEmptyOrMissingDownloadsFolderShowsNoModel() throws Exception {
        // notes.txt is kept, so the folder holds a file but no model.
        for (File f : downloads.listFiles()) {
            if (!f.getName().equals("notes.txt")) {
                f.delete();
            }
        }
        MyDownloadActivity activity = Robolectric.buildActivity(MyDownloadActivity.class, open).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_model), ShadowToast.getTextOfLatestToast());

        // File.delete only removes an empty folder, so notes.txt is deleted first.
        new File(downloads, "notes.txt").delete();
        downloads.delete();
        // Resetting the toasts makes the next check read a toast from the new activity and not
        // from the first one.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(MyDownloadActivity.class, open).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_model), ShadowToast.getTextOfLatestToast());
    }
}
