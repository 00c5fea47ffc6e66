/*
 * Tests of the Print tab's cloud entries: each one starts ACTION_GET_CONTENT aimed at one picker
 * app, gets a document back, copies it locally and routes it by extension. A .stl opens the 3D
 * viewer; a .3w or .3cp opens the send-to-printer screen. PickedFiles is a content provider,
 * registered under each picker's authority, that serves stub FTP files by document id. pick makes
 * the picker look installed, registers the provider, hands back the result and returns the next
 * started screen.
 */
package com.belvanex.xyzapp.app.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.belvanex.stubs.ftp.GalleryFtpServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.service.FtpHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintFragmentTest {
    /** The picker apps' document provider: serves the FTP server's files under opaque document ids. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Maps a document id ("doc" plus a number) to the file it serves. The map is static, so
         * every registered provider shares it, and nothing in this class clears it between picks.
         */
        static final Map<String, File> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider is ready.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The document id is the last segment of the uri.
            File file = FILES.get(uri.getLastPathSegment());
            // Display name and size are the columns OpenableColumns defines for a client that asks
            // what a picked document is.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor over the real file lets the app copy the file's bytes.
            return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;

    /**
     * Registering a launcher ResolveInfo makes a launcher query for this package resolve, so the
     * app appears installed.
     */
    private void installApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Launcher";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** Taps the entry, checks the picker it starts, and hands back the picked document. */
    private Intent pick(int entry, String pickerPackage, String authority, File file) {
        installApp(pickerPackage);
        Robolectric.setupContentProvider(PickedFiles.class, authority);
        // The new id uses the map's size before the put, so it is unique; the uri below rebuilds
        // the same id from size minus 1.
        PickedFiles.FILES.put("doc" + PickedFiles.FILES.size(), file);
        activity.findViewById(entry).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker intent must be limited to the chosen app's package.
        assertEquals(pickerPackage, picker.intent.getPackage());
        Uri document = Uri.parse("content://" + authority + "/document/doc" + (PickedFiles.FILES.size() - 1));
        // Delivers RESULT_OK with the document uri as data, as a picker returns it, to the
        // activity that started the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // Idling lets the copy finish and the next screen start before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void anStlPickOpensTheViewerA3wOr3cpPickTheSendScreenAndMyDownloadItsScreen() throws Exception {
        GalleryFtpServer server = AppHarness.ftpServer();
        activity = FtpHarness.openMain();
        assertTrue(FtpHarness.select(activity, R.id.nav_print) instanceof PrintFragment);

        File stl = new File(server.home(), "Toys/cube.stl");
        Intent viewer = pick(R.id.linear_drive, "com.google.android.apps.docs", "com.google.android.apps.docs.storage", stl);
        assertEquals(SliceAnd3DViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File copy = new File(viewer.getStringExtra("Stl_File_AbsolutePath"));
        assertTrue(copy.getName().endsWith(".stl"));
        // The copy the viewer opens has the same bytes as the FTP source file.
        assertArrayEquals(Files.readAllBytes(stl.toPath()), Files.readAllBytes(copy.toPath()));

        File threeW = new File(server.home(), "Brackets/bracket.3w");
        Intent send = pick(R.id.linear_dropbox, "com.dropbox.android", "com.dropbox.android.document", threeW);
        assertEquals(SendFileToPrinterActivity.class.getName(), send.getComponent().getClassName());
        // The name extra is the DISPLAY_NAME that PickedFiles returns, which is the file's own
        // name.
        assertEquals("bracket.3w", send.getStringExtra("Stl_File_Name"));
        assertArrayEquals(Files.readAllBytes(threeW.toPath()), Files.readAllBytes(new File(send.getStringExtra("Stl_File_AbsolutePath")).toPath()));

        // This second Drive pick registers the provider again under the same authority and serves
        // doc2.
        Intent sendCp = pick(R.id.linear_drive, "com.google.android.apps.docs", "com.google.android.apps.docs.storage", new File(server.home(), "Toys/cube.3cp"));
        assertEquals(SendFileToPrinterActivity.class.getName(), sendCp.getComponent().getClassName());
        assertEquals("cube.3cp", sendCp.getStringExtra("Stl_File_Name"));
        // The local copy keeps the .3cp extension.
        assertTrue(sendCp.getStringExtra("Stl_File_AbsolutePath").endsWith(".3cp"));

        activity.findViewById(R.id.linear_Mydownload).performClick();
        // My Download is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult myDownload = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyDownloadActivity.class.getName(), myDownload.intent.getComponent().getClassName());
    }
}
