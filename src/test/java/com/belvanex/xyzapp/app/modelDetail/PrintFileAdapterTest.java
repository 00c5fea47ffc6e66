/*
 * Robolectric tests of the Files tab, which is page 1 of the model detail pager: they tap file
 * rows and check which screen each tap starts and what extras it carries. tapRow finds a row by
 * the name it shows, clicks it and polls for the next started activity. blob reads the stub
 * server's bytes so that downloads and cached copies can be compared byte for byte. Each test logs
 * in through the harness before it opens a model.
 */
package com.belvanex.xyzapp.app.modelDetail;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.ModelWebView;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
// A tall screen, as the gallery tests use: on the default 320x470 dp the pages below the model header get no height
@Config(qualifiers = "w360dp-h1280dp")
public class PrintFileAdapterTest {

    /** Taps the file row that shows the name and returns the screen it asks for, once asked. */
    private static Intent tapRow(ModelInfoActivity page, String name) throws Exception {
        // Only rows that are laid out are children of the RecyclerView, so a row below the visible
        // area is never found; the tall screen in the config keeps every row on screen.
        RecyclerView rows = DetailHarness.tab(page, 1).findViewById(R.id.stlFiles);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row whose name matches is clicked, not just the first one.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.fileName)).getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
            }
        }
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Polling is needed because some taps first download the file in the background.
        // getNextStartedActivity removes the intent it returns, so each call sees only screens
        // started since the last call.
        waitFor(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        return next[0];
    }

    private static byte[] blob(String name) throws Exception {
        // The path is relative, so it resolves against the test's working directory.
        return Files.readAllBytes(Paths.get("stubs/data/blobs", name));
    }

    @Test
    public void filesTabOpensEachKindOfFile() throws Exception {
        ModelInfoActivity page = DetailHarness.openFromHome("ben@example.com", "nozzle456", "Spiral Vase").get();
        String text = visibleText(DetailHarness.tab(page, 1));
        // Passing the text as the message shows the whole tab when the check fails; startsWith
        // also fixes "Vase body" as the first row.
        assertTrue(text, text.startsWith("Vase body\n") && text.contains("Vase (two colours)\n") && text.contains("Vase colour model\n"));

        // An STL not yet in the gallery opens the viewer on its blob; the model's picture is saved into the gallery
        Intent viewer = tapRow(page, "Vase body");
        assertEquals(SliceAnd3DViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the blob URL rather than a local path, because the STL is not on disk
        // yet.
        assertEquals("http://127.0.0.1:18085/blob/102stl/pyramid.stl", viewer.getStringExtra("Stl_File_Url"));
        File picture = new File(FileUtils.getGalleryDirPath("md0002"), "md0002.jpg");
        // The picture is written in the background, so the test waits until its length matches the
        // vase.png blob.
        waitFor(() -> picture.length() == blob("vase.png").length);

        // A .3cp is downloaded from the blob host into the cache, then goes to the printer screen
        Intent printer = tapRow(page, "Vase (two colours)");
        assertEquals(SendFileToPrinterActivity.class.getName(), printer.getComponent().getClassName());
        // The downloaded file keeps its blob name inside the activity's cache directory.
        assertEquals(new File(page.getCacheDir(), "vase.3cp").getPath(), printer.getStringExtra("Stl_File_AbsolutePath"));
        assertArrayEquals(blob("vase.3cp"), Files.readAllBytes(new File(page.getCacheDir(), "vase.3cp").toPath()));

        Intent web = tapRow(page, "Vase colour model");
        assertEquals(ModelWebView.class.getName(), web.getComponent().getClassName());
        // The web viewer's page gets the zip's blob URL as its url query parameter.
        assertEquals("https://files.example/script/viewer2.0/stlViewer.html?url=http://127.0.0.1:18085/blob/102zip/vase_colour.zip",
                web.getStringExtra("model_link"));
    }

    @Test
    public void theFilesTabIsBuiltAgainAfterARotation() throws Exception {
        GalleryHarness.openMain("ben@example.com", "nozzle456");
        ActivityController<ModelInfoActivity> controller = DetailHarness.openModel("md0002");
        // recreate destroys and rebuilds the activity, as a rotation does.
        controller.recreate();
        ViewPager pager = controller.get().findViewById(R.id.modelInfoFragmentPager);
        waitFor(() -> {
            // Page 1 is selected again on every pass, so the check holds whatever pager state the
            // rebuild leaves behind.
            pager.setCurrentItem(1, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return visibleText(pager).contains("Vase body\n");
        });
    }

    @Test
    public void printFilesComeFromTheCacheOnceDownloadedAndUnboughtOnesDoNothing() throws Exception {
        GalleryHarness.openMain("ben@example.com", "nozzle456");
        ModelInfoActivity cube = DetailHarness.openModel("md0001").get();
        File cached = new File(cube.getCacheDir(), "cube.3w");
        Intent printer = tapRow(cube, "Cube (PLA).3w");
        assertEquals(SendFileToPrinterActivity.class.getName(), printer.getComponent().getClassName());
        assertArrayEquals(blob("cube.3w"), Files.readAllBytes(cached.toPath()));
        // Tapped again, the cached copy is sent at once
        assertTrue(cached.setLastModified(1000));
        assertEquals(cached.getPath(), tapRow(cube, "Cube (PLA).3w").getStringExtra("Stl_File_AbsolutePath"));
        assertEquals(1000, cached.lastModified());

        // An STL already in the gallery at its listed size opens from there
        File stl = new File(FileUtils.createGalleryDir("md0001"), "Cube");
        // Writing the cube.stl blob under the row's name "Cube" in md0001's gallery folder makes
        // the tap return this local path instead of a URL.
        Files.write(stl.toPath(), blob("cube.stl"));
        assertEquals(stl.getPath(), tapRow(cube, "Cube").getStringExtra("Stl_File_AbsolutePath"));

        // A paid .3w that was not bought offers no print and ignores taps
        ModelInfoActivity dragon = DetailHarness.openModel("md0004").get();
        RecyclerView rows = DetailHarness.tab(dragon, 1).findViewById(R.id.stlFiles);
        assertEquals("Dragon (PLA).3w", ((TextView) rows.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        // INVISIBLE hides the print button but keeps its place in the row's layout.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.stlButton).getVisibility());
        rows.getChildAt(0).performClick();
        // Draining the main looper lets any reaction to the tap run, so the null check below
        // proves that no screen was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(dragon).getNextStartedActivity());
    }
}
