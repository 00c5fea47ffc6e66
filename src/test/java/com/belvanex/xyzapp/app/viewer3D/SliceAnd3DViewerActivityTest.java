/*
 * Checks the slicing and 3D viewer screen. It opens a model from a file path, a download URL,
 * content uris and shares, turns and zooms the view, and shows a message when a model is too
 * large, unreadable or missing. Each test opens the activity through open(), which also runs the
 * renderer's first surface callbacks, then calls waitLoaded so the background load can finish. The
 * controller field holds the current activity: a test destroys it before opening the next one, and
 * tearDown ends the last. Storage permissions are granted and the dispatcher's printer is cleared
 * before each test.
 */
package com.belvanex.xyzapp.app.viewer3D;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.threedviewer.Viewer3DFragment;
import com.belvanex.threedviewer.renderer.GlRenderer;
import com.belvanex.threedviewer.view.XyzGLSurfaceView;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SliceAnd3DViewerActivityTest {
    /**
     * Gives each test a fresh folder for the model files it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<SliceAnd3DViewerActivity> controller;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears a printer left in the class-level dispatcher by an earlier test.
        QueryDispatcher.setPrinter(null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the viewer as the model screens do; the GL thread's first callbacks are run here, as that thread would. */
    private SliceAnd3DViewerActivity open(Intent intent) {
        // Only the target class is set, so the caller's extras, action, type and data stay as
        // given.
        intent.setClass(RuntimeEnvironment.getApplication(), SliceAnd3DViewerActivity.class);
        controller = Robolectric.buildActivity(SliceAnd3DViewerActivity.class, intent).setup();
        GlRenderer renderer = glView(controller.get()).getRenderer();
        // Runs the GL thread's first callbacks on this thread with null GL objects and an 800x600
        // surface, so the renderer has a viewport before any drawing.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        return controller.get();
    }

    static Viewer3DFragment viewer(SliceAnd3DViewerActivity activity) {
        return (Viewer3DFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_3d_viewer);
    }

    static XyzGLSurfaceView glView(SliceAnd3DViewerActivity activity) {
        return activity.findViewById(R.id.modelPreview);
    }

    /** Waits until the loader thread has ended and its result reached the screen. */
    private static void waitLoaded(final SliceAnd3DViewerActivity activity) throws Exception {
        // Loading ends in one of two ways, a model in the viewer or a visible error message, and
        // either one ends the wait. Idling then applies any UI updates still posted.
        waitFor(() -> viewer(activity).getModel() != null
                || activity.findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAModelFileDrawsItAndTurnsAndZoomsTheView() throws Exception {
        File stl = StlFiles.binary(folder.newFile("cube.stl"), StlFiles.cube(20));
        SliceAnd3DViewerActivity activity = open(new Intent().putExtra("Stl_File_AbsolutePath", stl.getPath()));
        waitLoaded(activity);
        Viewer3DFragment viewer = viewer(activity);
        assertFalse(viewer.isModelLoadFailed());
        // cube(20) spans 20 on every axis, so its height is 20.
        assertEquals(20.0, viewer.getModel().getSize().z, 1e-6);
        assertEquals(View.GONE, activity.findViewById(R.id.errorMessage).getVisibility());

        GlRenderer renderer = glView(activity).getRenderer();
        // Draws one frame with the loaded model.
        renderer.onDrawFrame(null);

        activity.findViewById(R.id.btn_view_top).performClick();
        // The top view sets azimuth 180 and elevation 0.1, and the left view sets azimuth 270 and
        // elevation 90.
        assertEquals(180f, renderer.getAzimuth(), 0);
        assertEquals(0.1f, renderer.getElevation(), 0);
        activity.findViewById(R.id.btn_view_left).performClick();
        assertEquals(270f, renderer.getAzimuth(), 0);
        assertEquals(90f, renderer.getElevation(), 0);

        SeekBar zoom = activity.findViewById(R.id.seekbar);
        // Progress 50 gives a camera distance of 525. Each zoom-in takes off 47.5 (525 - 47.5 =
        // 477.5) and each zoom-out adds 47.5, so two zoom-outs from 477.5 reach 572.5.
        zoom.setProgress(50);
        assertEquals(525f, renderer.getCameraDistance(), 0);
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(477.5f, renderer.getCameraDistance(), 0.01);
        activity.findViewById(R.id.zoom_out).performClick();
        activity.findViewById(R.id.zoom_out).performClick();
        assertEquals(572.5f, renderer.getCameraDistance(), 0.01);
        renderer.onDrawFrame(null);
    }

    /** The other ways in: a download URL, a VIEW uri, a shared 3D-scanner STL (kept in the gallery) and a shared scan zip. */
    @Test
    public void opensModelsFromAUrlAUriAndAShare() throws Exception {
        // The same ASCII cube of 12 is served over HTTP and later by the content uris.
        final byte[] body = java.nio.file.Files.readAllBytes(StlFiles.ascii(folder.newFile("served.stl"), StlFiles.cube(12)).toPath());
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blob/cube.stl", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            FileUtils.createGalleryDir("77"); // as the model's file list does before it opens the viewer
            SliceAnd3DViewerActivity activity = open(new Intent()
                    .putExtra("Stl_File_Url", "http://127.0.0.1:" + server.getAddress().getPort() + "/blob/cube.stl")
                    .putExtra("Stl_File_Name", "cube.stl").putExtra("Stl_File_ModelID", "77"));
            waitLoaded(activity);
            assertEquals(12.0, viewer(activity).getModel().getSize().x, 1e-6);
            // The downloaded model is kept in the gallery under its model id and file name.
            assertTrue(new File(FileUtils.getGalleryFilePath("77", "cube.stl")).isFile());
        } finally {
            // The server stops even if an assertion above fails.
            server.stop(0);
        }
        controller.pause().stop().destroy();

        Uri shared = Uri.parse("content://com.example.files/model/7");
        // The content uri serves the same bytes through the resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(body));
        SliceAnd3DViewerActivity activity = open(new Intent(Intent.ACTION_VIEW, shared));
        waitLoaded(activity);
        assertEquals(12.0, viewer(activity).getModel().getSize().y, 1e-6);
        controller.pause().stop().destroy();

        // A provider that streams, as a pipe does, tells nothing of its size up front.
        Uri piped = Uri.parse("content://com.example.files/model/8");
        // With available() reporting 0, the model still loads, so the loader reads to the end of
        // the stream and does not size its buffer from available().
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(piped,
                new java.io.FilterInputStream(new ByteArrayInputStream(body)) {
                    @Override
                    public int available() {
                        return 0;
                    }
                });
        activity = open(new Intent(Intent.ACTION_VIEW, piped));
        waitLoaded(activity);
        assertEquals(12.0, viewer(activity).getModel().getSize().y, 1e-6);
        controller.pause().stop().destroy();

        File scan = StlFiles.binary(folder.newFile("scan.stl"), StlFiles.cube(30));
        // A shared STL with a subject is copied under that subject's name in the gallery's 3D
        // Creator folder; the matching length shows a full copy.
        activity = open(new Intent(Intent.ACTION_SEND).setType("application/sla")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scan)).putExtra(Intent.EXTRA_SUBJECT, "Scanned cup"));
        waitLoaded(activity);
        assertEquals(30.0, viewer(activity).getModel().getSize().z, 1e-6);
        File kept = new File(Environment.getExternalStorageDirectory(), "XyzGallery/3D Creator/Scanned cup.stl");
        assertEquals(scan.length(), kept.length());
        controller.pause().stop().destroy();

        // A share of the scan zip type, here with STL content, gets an alert. Confirming it
        // finishes the activity with no model loaded.
        activity = open(new Intent(Intent.ACTION_SEND).setType("application/vnd.sony.scan3d")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scan)).putExtra(Intent.EXTRA_SUBJECT, "Scanned cup"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not Supported zip file", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, viewer(activity).getModel());
    }

    /** Too big for the build volume, not an STL, and no file at all. */
    @Test
    public void tellsWhenTheModelIsTooBigUnreadableOrMissing() throws Exception {
        // cube(250) is too large to print, so the out-of-bounds message is shown.
        SliceAnd3DViewerActivity activity = open(new Intent().putExtra("Stl_File_AbsolutePath",
                StlFiles.binary(folder.newFile("tower.stl"), StlFiles.cube(250)).getPath()));
        waitLoaded(activity);
        assertEquals(activity.getString(R.string.out_of_bounds), errorText(activity));
        controller.pause().stop().destroy();

        File text = folder.newFile("notes.stl");
        // Plain text saved as .stl fails to parse: the load-failed flag is set and the parse
        // message is shown.
        java.nio.file.Files.write(text.toPath(), "shopping list: filament".getBytes("UTF-8"));
        activity = open(new Intent().putExtra("Stl_File_AbsolutePath", text.getPath()));
        waitLoaded(activity);
        assertTrue(viewer(activity).isModelLoadFailed());
        assertEquals(activity.getString(R.string.message_parse_fail), errorText(activity));
        controller.pause().stop().destroy();

        // With no file at the path, choosing Slice shows file-not-found and does not open the end
        // drawer. On failure the assertion reports the screen's text.
        activity = open(new Intent().putExtra("Stl_File_AbsolutePath", new File(folder.getRoot(), "gone.stl").getPath()));
        shadowOf(activity).clickMenuItem(R.id.menu_slice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppHarness.visibleText(activity.getWindow().getDecorView()), AppHarness.visibleText(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.message_file_not_found)));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.END));
    }

    /**
     * Requires the error view to be visible before returning its text.
     */
    private static String errorText(SliceAnd3DViewerActivity activity) {
        TextView error = activity.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.getText().toString();
    }
}
