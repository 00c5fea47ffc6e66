/*
 * Tests the FTP folder screen of MainActivity against GalleryFtpServer, a stub server taken from
 * AppHarness. Once settings are saved, opening the folder screen starts a sync that mirrors the
 * server into the local gallery folder; the tests then read the folder list, open a folder's file
 * tabs, or check the message a failing sync leaves. awaitDialogMessage reads and dismisses the
 * latest alert, and tearDown waits for a running sync to end so it does not carry into the next
 * test.
 */
package com.belvanex.xyzapp.app.ftp;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.belvanex.stubs.ftp.GalleryFtpServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.service.FtpHarness;
import com.belvanex.xyzapp.service.FtpSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderNavigationFragmentTest {
    private GalleryFtpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stub's username and password are what saveSettings and the dialog test enter.
        server = AppHarness.ftpServer();
    }

    @After
    public void tearDown() throws Exception {
        FtpHarness.awaitSyncEnd();
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void saveSettings(String password) {
        // Settings are saved before openFolder so the sync can start with them; with none saved
        // the screen only asks for settings, as the first test shows.
        new FtpSettings(RuntimeEnvironment.getApplication()).save(GalleryFtpServer.HOST, server.username(), password);
    }

    private FolderNavigationFragment openFolder() throws Exception {
        activity = FtpHarness.openMain();
        return (FolderNavigationFragment) FtpHarness.select(activity, R.id.nav_folder);
    }

    private void awaitToast(int id) throws Exception {
        // waitFor polls until the newest toast shows the string for id.
        waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String awaitDialogMessage() throws Exception {
        // Waits for a showing dialog, reads its message, then presses OK and idles the looper so
        // the dismissal is handled before the caller goes on.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void ipActionOpensFtpSettingsThatChecksAndSavesThem() throws Exception {
        openFolder();
        // With no saved settings the screen toasts a request for them instead of syncing.
        awaitToast(R.string.message_enter_ftp_settings);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_ip_setting).getActionView().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FtpSettingsDialog);
        EditText ip = dialog.findViewById(R.id.ipaddress);
        EditText user = dialog.findViewById(R.id.username);
        EditText password = dialog.findViewById(R.id.password);

        // 256 is outside an IPv4 octet, so the field drops the text and stays empty; 10.0.0 has
        // only three parts, so it can be typed but Save flags it.
        ip.setText("256.1.1.1");
        assertEquals("", ip.getText().toString());
        ip.setText("10.0.0");
        dialog.findViewById(R.id.SaveButton).performClick();
        assertEquals(text(R.string.invalid_ip_address), ip.getError().toString());
        ip.setText(GalleryFtpServer.HOST);
        dialog.findViewById(R.id.SaveButton).performClick();
        // Save checks IP, then user, then password, showing one error per press, and nothing
        // reaches the preferences until all three pass.
        assertEquals(text(R.string.text_validation_required), user.getError().toString());
        user.setText(server.username());
        dialog.findViewById(R.id.SaveButton).performClick();
        assertEquals(text(R.string.text_validation_required), password.getError().toString());
        SharedPreferences prefs = activity.getSharedPreferences("xyz-preferences", Context.MODE_PRIVATE);
        assertNull(prefs.getString("ftp-ip-address", null));

        // Valid values bring a success alert, close the dialog and write the three preference
        // keys.
        password.setText(server.password());
        dialog.findViewById(R.id.SaveButton).performClick();
        assertEquals(text(R.string.message_update_ftp_success), awaitDialogMessage());
        assertFalse(dialog.isShowing());
        assertEquals(GalleryFtpServer.HOST, prefs.getString("ftp-ip-address", null));
        assertEquals(server.username(), prefs.getString("ftp-username", null));
        assertEquals(server.password(), prefs.getString("ftp-password", null));
    }

    @Test
    public void syncMirrorsTheServerFoldersIntoTheList() throws Exception {
        // This folder exists only locally; it is gone after the sync, so local folders the server
        // lacks are deleted.
        File old = new File(FtpHarness.gallery(), "Old/old.stl");
        old.getParentFile().mkdirs();
        old.createNewFile();
        saveSettings(server.password());
        FolderNavigationFragment fragment = openFolder();
        awaitToast(R.string.success);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = fragment.getView().findViewById(R.id.folder_list);
        assertEquals(2, list.getAdapter().getCount());
        // Only the server's two folders are listed, Brackets before Toys.
        assertEquals("Brackets\nToys\n", AppHarness.visibleText(list));
        assertFalse(old.getParentFile().exists());
        // The STL is copied at the server's length and the .3cp too, while the .txt and the
        // top-level PDF are not; the PDF inside Brackets is opened below.
        assertEquals(new File(server.home(), "Toys/cube.stl").length(), new File(FtpHarness.gallery(), "Toys/cube.stl").length());
        assertTrue(new File(FtpHarness.gallery(), "Toys/cube.3cp").exists());
        assertFalse(new File(FtpHarness.gallery(), "Toys/notes.txt").exists());
        assertFalse(new File(FtpHarness.gallery(), "welcome.pdf").exists());
    }

    @Test
    public void folderTapOpensItsDocumentsAnd3DFiles() throws Exception {
        saveSettings(server.password());
        FolderNavigationFragment fragment = openFolder();
        awaitToast(R.string.success);
        shadowOf(Looper.getMainLooper()).idle();
        ListView folders = fragment.getView().findViewById(R.id.folder_list);
        // Tapping Brackets opens a PrintableFileFragment, whose title and tab labels are read from
        // its visible text.
        folders.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        PrintableFileFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintableFileFragment) {
                dialog = (PrintableFileFragment) f;
            }
        }
        String shown = AppHarness.visibleText(dialog.getView());
        assertTrue(shown, shown.startsWith("Brackets\n" + text(R.string.ftp_document) + "\n" + text(R.string.ftp_3d) + "\n"));
        ListView documents = null;
        ListView stl = null;
        ListView printable = null;
        // FileListFragment is the documents tab; the other child is taken as the 3D tab, with
        // separate STL and printable lists.
        for (Fragment tab : dialog.getChildFragmentManager().getFragments()) {
            if (tab instanceof FileListFragment) {
                documents = tab.getView().findViewById(R.id.documentFileList);
            } else {
                stl = tab.getView().findViewById(R.id.stlFilesList);
                printable = tab.getView().findViewById(R.id.i3wFilesList);
            }
        }

        documents.performItemClick(null, 0, 0);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF goes through the app's content provider with read permission granted, so another
        // app can open it.
        assertEquals("content://com.belvanex.xyzapp.app.provider/gallery/Brackets/bracket-assembly.pdf", pdf.getData().toString());
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        stl.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SliceAnd3DViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The STL opens the viewer with its absolute path, while the .3w opens the sender after a
        // copy named temp.3w is made in the cache folder.
        assertEquals(new File(FtpHarness.gallery(), "Brackets/bracket.stl").getAbsolutePath(), viewer.getStringExtra("Stl_File_AbsolutePath"));

        printable.performItemClick(null, 0, 0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendFileToPrinterActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("bracket.3w", send.getStringExtra("Stl_File_Name"));
        assertTrue(new File(activity.getCacheDir(), "temp.3w").exists());

        dialog.dismiss();
        // Toys' printable list holds the .3cp, which reaches the sender by name.
        folders.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintableFileFragment) {
                dialog = (PrintableFileFragment) f;
            }
        }
        for (Fragment tab : dialog.getChildFragmentManager().getFragments()) {
            if (tab instanceof ModelFileListFragment) {
                ((ListView) tab.getView().findViewById(R.id.i3wFilesList)).performItemClick(null, 0, 0);
            }
        }
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendFileToPrinterActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("cube.3cp", send.getStringExtra("Stl_File_Name"));
    }

    @Test
    public void syncResultsAreShown() throws Exception {
        // A wrong password ends the sync with the network I/O error alert.
        saveSettings("wrong");
        FolderNavigationFragment fragment = openFolder();
        assertEquals(text(R.string.message_network_io_error), awaitDialogMessage());

        saveSettings(server.password());
        // With 0 bytes of storage the sync fails with the out-of-space alert before cube.stl is
        // written.
        FtpHarness.mountStorage(0);
        AppHarness.pullToRefresh(fragment.getView().findViewById(R.id.refreshList));
        assertEquals(text(R.string.ftp_outof_space), awaitDialogMessage());
        assertFalse(new File(FtpHarness.gallery(), "Toys/cube.stl").exists());

        FtpHarness.mountStorage(1L << 30);
        // A 500 ms listing delay keeps the sync running, so the second pull arrives mid-sync and
        // only toasts the downloading message; the refresh layout stays disabled until success
        // enables it again.
        server.listDelayMillis = 500;
        AppHarness.pullToRefresh(fragment.getView().findViewById(R.id.refreshList));
        FtpHarness.awaitSyncStart();
        AppHarness.pullToRefresh(fragment.getView().findViewById(R.id.refreshList));
        awaitToast(R.string.ftp_downloading);
        SwipeRefreshLayout layout = fragment.getView().findViewById(R.id.refreshList);
        assertFalse(layout.isEnabled());
        awaitToast(R.string.success);
        assertTrue(layout.isEnabled());
        assertTrue(new File(FtpHarness.gallery(), "Toys/cube.stl").exists());
    }
}
