/*
 * Exercises the native repair library on an ASCII STL. It covers detection on the file, a repair
 * from vertex data with a progress callback, an in-place repair of the file, and a reduction. The
 * progress callback calls into the library again while a repair is running, and that call must be
 * refused with a fixed message. A callback that throws must leave the library usable for the next
 * call.
 */
package com.belvanex.xyzndk.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvanex.xyzapp.app.viewer3D.StlFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XyzNdkRepairTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A cube with one facet repeated and one without area: found, repaired in place, and one call at a time. */
    @Test
    public void repairApiFindsAndMendsFlawsOneCallAtATime() throws Exception {
        float[] cube = StlFiles.cube(10);
        // Leaves room for two extra facets after the cube's 108 floats. Arrays.copyOf fills that
        // room with zeroes.
        float[] flawed = Arrays.copyOf(cube, cube.length + 18);
        // Facet 13 repeats facet 1.
        System.arraycopy(cube, 0, flawed, cube.length, 9);
        // Facet 14 has all three corners at (5, 5, 5), so it has no area.
        Arrays.fill(flawed, cube.length + 9, cube.length + 18, 5f);
        File stl = StlFiles.ascii(folder.newFile("flawed.stl"), flawed);

        assertTrue(XyzNdkRepair.flawsDetect(stl.getPath(), 0));
        XyzStlData read = XyzNdkRepair.meshPreprocessorFromFile(stl.getPath(), null);
        // Both flawed facets are read in, giving 12 + 2 = 14.
        assertEquals(14, read.facets_num);
        assertTrue(read.flawsDetect > 0);

        final List<String> progress = new ArrayList<>();
        XyzStlData mended = XyzNdkRepair.modelRepairFromData(read.vertex_array, read.facets_num, new XyzNdkRepair.OnProgressListener() {
            @Override
            public void showProgress(int percentage) {
                progress.add(String.valueOf(percentage));
                try {
                    // Calls the library again while the repair is running and records the message
                    // of the exception that comes back.
                    XyzNdkRepair.flawsDetect(stl.getPath(), 0);
                } catch (Exception e) {
                    progress.add(e.getMessage());
                }
            }
        });
        // The duplicate and the zero-area facet are gone, leaving the cube's 12.
        assertEquals(12, mended.facets_num);
        assertEquals(0, mended.flawsDetect);
        assertTrue(progress.toString(), progress.contains("100") && progress.contains("At same time, only one thread can use Repair API."));

        XyzNdkRepair.modelRepair(stl.getPath());
        assertFalse(XyzNdkRepair.flawsDetect(stl.getPath(), 0));
        assertEquals(12, XyzNdkRepair.meshPreprocessorFromFile(stl.getPath(), null).facets_num);
        XyzStlData reduced = XyzNdkRepair.meshReduceFromFile(stl.getPath(), null);
        assertEquals(12, reduced.facets_num);
        // 12 facets × 9 floats = 108, the cube's own length.
        assertEquals(cube.length, reduced.vertex_array.length);

        // A call that fails midway still lets the next one in.
        try {
            // The callback's exception propagates out of the repair call.
            XyzNdkRepair.modelRepairFromData(read.vertex_array, read.facets_num, percentage -> {
                throw new IllegalStateException("screen closed");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // This call succeeds without the one-thread exception, so the failed repair released the
        // library.
        assertFalse(XyzNdkRepair.flawsDetect(stl.getPath(), 0));
    }
}
