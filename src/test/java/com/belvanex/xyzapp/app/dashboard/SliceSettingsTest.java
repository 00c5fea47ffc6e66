/*
 * Checks that registering a printer reconfigures the slice screen and that the chosen settings end
 * up in the uploaded file's header. A 130 mm cube is opened and the renderer's scene size follows
 * the printer: 200 with none, 120 and out of bounds for the first, 150 and in bounds for the
 * second. Quality, the second filament, raft and supports are then turned on, the model is
 * printed, and the header read back from the simulator is compared.
 */
package com.belvanex.xyzapp.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvanex.threedviewer.renderer.GlRenderer;
import com.belvanex.threedviewer.view.XyzGLSurfaceView;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.app.viewer3D.StlFiles;
import com.belvanex.xyzndk.slice.Xyz3wHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceSettingsTest extends PrintJobFixture {

    /**
     * Searches one fragment's view, because the viewer and slice-setting fragments both hold an
     * errorMessage view and an activity-wide search could return the wrong one.
     */
    private static View in(SliceAnd3DViewerActivity viewer, int fragment, int id) {
        return viewer.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(id);
    }

    /**
     * The printer chosen in the slice drawer sizes the print-space box, decides whether the model is out of
     * bounds and names its cartridges; quality, filament slot, raft and support reach the sliced file.
     */
    @Test
    public void settingsFollowThePrinterAndReachTheSlicer() throws Exception {
        printer.printMillis = 0;
        final SliceAnd3DViewerActivity viewer = openViewer(StlFiles.binary(folder.newFile("vase.stl"), StlFiles.cube(130)));
        GlRenderer renderer = ((XyzGLSurfaceView) viewer.findViewById(R.id.modelPreview)).getRenderer();
        final TextView modelError = (TextView) in(viewer, R.id.fragment_3d_viewer, R.id.errorMessage);
        // 200 is the scene size before any printer is added.
        assertEquals(200f, renderer.getScene().getSize(), 0);

        addPrinterByIp(); // a nano w: 120 mm
        assertEquals(120f, renderer.getScene().getSize(), 0);
        AppHarness.waitWithClock(15, () -> in(viewer, R.id.fragment_slice_setting, R.id.errorMessageBlock).isShown());
        // 130 is more than 120, so the cube no longer fits: both fragments show an error and the
        // print button is GONE; at 150 it fits and the model error hides.
        assertEquals(viewer.getString(R.string.out_of_bounds), modelError.getText().toString());
        assertEquals(viewer.getString(R.string.message_out_of_bounds),
                ((TextView) in(viewer, R.id.fragment_slice_setting, R.id.errorMessage)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.button_print).getVisibility());

        printer.serial = "3F2JWXUS0A00001";
        printer.cartridges = new String[]{"PMP6W00D5A0001", "PMA6W00D5A0002"};
        printer.filamentLeft = new int[]{150000, 150000};
        addPrinterByIp(); // a Jr. 2.0 Mix: 150 mm, two cartridges
        assertEquals(150f, renderer.getScene().getSize(), 0);
        waitShown(R.id.button_print);
        assertEquals(View.GONE, modelError.getVisibility());
        TextView second = viewer.findViewById(R.id.filament2);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("ABS/" + viewer.getString(R.string.color_white), second.getText().toString());

        ((CompoundButton) viewer.findViewById(R.id.quality_excellent)).setChecked(true);
        ((CompoundButton) second).setChecked(true);
        ((CompoundButton) viewer.findViewById(R.id.raft)).setChecked(true);
        ((CompoundButton) viewer.findViewById(R.id.supports)).setChecked(true);
        // The checks above are applied only when print is pressed, since the header is built from
        // the slice run that follows.
        viewer.findViewById(R.id.button_print).performClick();
        AlertDialog confirm = waitDialog(null, viewer.getString(R.string.message_slicing_cannot_stop_alert));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitForDashboard();

        // Checking the second filament chip moves all material to extruder 2: the type is ABS,
        // extruder 1 uses 0 and extruder 2 some; excellent quality gives 0.2, raft gives 3 layers
        // and supports gives 1.
        Xyz3wHeader.Detail header = uploadedHeader();
        assertEquals("daVinciJR20W", header.getMachineId());
        assertEquals("ABS", header.getFilamentType());
        assertEquals("0.2", header.getLayerHeight());
        assertEquals("3", header.getRaftLayers());
        assertEquals("1", header.getSupportMaterial());
        assertEquals(0f, header.getExtruder1Filament(), 0);
        assertTrue(header.getExtruder2Filament() > 0);
    }
}
