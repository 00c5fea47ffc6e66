package com.belvanex.xyzapp.app.dashboard;

import static com.belvanex.xyzapp.app.AppHarness.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.fragment.dialog.SetPrinterIpDialog;
import com.belvanex.dashboard.view.XyzSpinnerView;
import com.belvanex.threedviewer.Viewer3DFragment;
import com.belvanex.threedviewer.renderer.GlRenderer;
import com.belvanex.threedviewer.view.XyzGLSurfaceView;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.app.viewer3D.StlFiles;
import com.belvanex.xyzndk.slice.Xyz3wHeader;
import com.belvanex.xyzndk.slice.XyzNdkSlice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The dashboard fixture (printer simulator, logged-in MainActivity) plus the screens that send print jobs: the
 * 3D viewer with its slice drawer and the send-file screen, and their printer list's "add by IP".
 */
public abstract class PrintJobFixture extends DashboardFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The screen whose printer list the test uses. */
    protected Activity screen;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected XyzSpinnerView spinner() {
        return screen.findViewById(R.id.spinner);
    }

    /**
     * Opens the viewer on the STL as the model screens do, runs the GL thread's first callbacks as that thread
     * would, waits for the model, and opens the slice drawer from the menu.
     */
    protected SliceAnd3DViewerActivity openViewer(File stl) throws Exception {
        final SliceAnd3DViewerActivity viewer = open(Robolectric.buildActivity(SliceAnd3DViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SliceAnd3DViewerActivity.class)
                        .putExtra("Stl_File_AbsolutePath", stl.getPath())));
        screen = viewer;
        GlRenderer renderer = ((XyzGLSurfaceView) viewer.findViewById(R.id.modelPreview)).getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        final Viewer3DFragment model = (Viewer3DFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_3d_viewer);
        waitWithClock(10, () -> model.getModel() != null);
        shadowOf(viewer).clickMenuItem(R.id.menu_slice);
        final DrawerLayout drawer = viewer.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the drawer's slide (which moves on in computeScroll, called from draw) is
        // moved on here as drawing would.
        waitWithClock(5, () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        return viewer;
    }

    /** Picks "add new" on the printer list and types the simulator's address, then waits for its first status. */
    protected void addPrinterByIp() throws Exception {
        final XyzSpinnerView spinner = spinner();
        final String serial = printer.serial;
        spinner.setSelection(spinner.getCount() - 1);
        waitWithClock(5, () -> ShadowDialog.getLatestDialog() instanceof SetPrinterIpDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipaddress)).setText("127.0.0.1");
        dialog.findViewById(R.id.SaveButton).performClick();
        waitWithClock(10, () -> QueryDispatcher.getPrinter() != null && serial.equals(QueryDispatcher.getPrinter().serialNumber));
    }

    protected void waitShown(final int id) throws Exception {
        waitWithClock(15, () -> screen.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Waits for a new alert (not a progress dialog, nor a dialog already seen) and checks its message. */
    protected AlertDialog waitDialog(final AlertDialog previous, final String message) throws Exception {
        waitWithClock(25, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    protected void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen starts the dashboard, as it does once the printer has the job. */
    protected Intent waitForDashboard() throws Exception {
        waitWithClock(30, () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(com.belvanex.xyzapp.app.MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_dashboard_fragment", false));
        return next;
    }

    /** A .3w print file of a 10 mm cube, sliced with the options and wrapped by the native library. */
    static File printFile(File dir, String name, String options) throws Exception {
        File stl = StlFiles.ascii(new File(dir, name + ".stl"), StlFiles.cube(10));
        File gcode = new File(dir, name + ".gcode");
        assertEquals(0, XyzNdkSlice.fnXYZ3r(options + " --oxyz " + gcode + " " + stl, null));
        File printFile = new File(dir, name + ".3w");
        XyzNdkSlice.encryptGcode(dir.getPath(), gcode.getPath(), printFile.getPath(), 2L);
        return printFile;
    }

    /** The header of what the printer received, read as the app reads print files. */
    protected Xyz3wHeader.Detail uploadedHeader() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), printer.lastUpload());
        return XyzNdkSlice.get3wHeader(file.getPath()).getDetail();
    }
}
