/*
 * Checks, by substring, the command strings SlicerParam builds for the slicer for each printer
 * family, quality, raft, support, filament, slot and nozzle. One test feeds a built command to the
 * native slicer and reads back the header of the file it writes. The tests run under a plain
 * Application through @Config, and the resource-based presets are read from it. setSliceParams
 * returns false for some families, so the helper asserts that it succeeded before calling
 * getSliceParams.
 */
package com.belvanex.xyzndk.slice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belvanex.xyzapp.app.viewer3D.StlFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlicerParamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The presets are read through com.belvanex.service.R's fixed ids, which public.xml keeps. */
    @Test
    public void miniPresetComesFromTheFixedStringIds() {
        // SUPERIOR gives this preset a 0.1 layer height and a perimeter speed of 30, and the
        // nozzle string "0.4" becomes the nozzle_diameter value.
        String params = new SlicerParam().setMini_SliceParams(RuntimeEnvironment.getApplication(),
                SlicerParam.Quality.SUPERIOR, 'T', false, true, "0.4");
        assertTrue(params, params.contains("--machine dv1MW0A000"));
        assertTrue(params, params.contains("--layer_height 0.1 --nozzle_diameter 0.4"));
        assertTrue(params, params.contains("--perimeter_speed 30"));
    }

    /**
     * Every command uses the same output path and model, so each check can match the same --oxyz
     * tail.
     */
    private static String command(SlicerParam.Machine machine, SlicerParam.Quality quality, boolean raft, boolean support,
                                  String filament, SlicerParam.FilamentNumber slot, String nozzle) {
        SlicerParam param = new SlicerParam();
        assertTrue(param.setSliceParams(machine, quality, raft, support, filament, slot, "/cache/temp.gcode", new File("/cache/print.stl"), nozzle));
        return param.getSliceParams();
    }

    /** What each printer family's command carries, and the families it refuses. */
    @Test
    public void commandPerMachine() {
        // With raft on and support off, the command has --raft_layers 3 and no --support_material.
        // For this family NORMAL gives a 0.4 layer height, and no temperature appears.
        String jr = command(SlicerParam.Machine.DA_VINCI_JR_10W, SlicerParam.Quality.NORMAL, true, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4");
        assertTrue(jr, jr.startsWith("--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine daVinciJR10W "));
        assertTrue(jr, jr.contains("--infill_speed 60 --layer_height 0.4 --raft_layers 3 --filamentid 50,50 --nozzle_diameter 0.4 "));
        assertFalse(jr, jr.contains("--support_material ") || jr.contains("--temperature"));
        // The output path follows --oxyz, and the model path comes last after a space.
        assertTrue(jr, jr.endsWith(" --oxyz /cache/temp.gcode /cache/print.stl"));

        // For this family SUPERIOR gives 0.2. ABS adds retraction, bed temperatures of 90 and a
        // nozzle temperature of 210. Support on adds --support_material, and raft off gives
        // --raft_layers 0.
        String pro = command(SlicerParam.Machine.DA_VINCI_1_0_PRO, SlicerParam.Quality.SUPERIOR, false, true,
                SlicerParam.FilamentMaterial.ABS, SlicerParam.FilamentNumber.FILAMENT1, "0.3");
        assertTrue(pro, pro.contains("--machine daVinciAW10 --retract_length 4 --retract_speed 30 --bed_temperature 90 --first_layer_bed_temperature 90 --temperature 210 "));
        assertTrue(pro, pro.contains("--layer_height 0.2 --support_material --raft_layers 0 --filamentid 41,41 --nozzle_diameter 0.3 "));
        // PLA on the 3-in-1 model gives a nozzle temperature of 190.
        assertTrue(command(SlicerParam.Machine.DA_VINCI_1_0_PRO_3_IN_1, SlicerParam.Quality.GOOD, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("--temperature 190 "));
        // PETG on the same family adds no temperature of any kind.
        assertFalse(command(SlicerParam.Machine.DA_VINCI_1_0_PRO, SlicerParam.Quality.GOOD, false, false,
                SlicerParam.FilamentMaterial.PETG, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("temperature"));

        // On the mixing family, slot 2 gives blend percentages 0,0 and slot 1 gives 100,100, with
        // a blend height of 0,150.
        assertTrue(command(SlicerParam.Machine.DA_VINCI_JR_MIX, SlicerParam.Quality.GOOD, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT2, "0.4").contains("--blends_color_height 0,150 --blends_color_percent 0,0 "));
        assertTrue(command(SlicerParam.Machine.DA_VINCI_JR_MIX, SlicerParam.Quality.GOOD, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("--blends_color_percent 100,100 "));
        // NANO_W at NORMAL gives a 0.3 layer height and an infill speed of 50.
        assertTrue(command(SlicerParam.Machine.DA_VINCI_NANO_W, SlicerParam.Quality.NORMAL, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("--layer_height 0.3 --infill_speed 50 "));
        assertTrue(command(SlicerParam.Machine.DA_VINCI_MINI, SlicerParam.Quality.SUPERIOR, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("--machine dv1MW0A000 "));
        assertTrue(command(SlicerParam.Machine.DA_VINCI_F11, SlicerParam.Quality.NORMAL, false, false,
                SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "0.4").contains("--machine daVinciF11 --retract_length 1 "));

        // setSliceParams refuses these three families and returns false for each.
        for (SlicerParam.Machine refused : new SlicerParam.Machine[]{SlicerParam.Machine.DAVINCI_Color,
                SlicerParam.Machine.PartPro_200xTCS, SlicerParam.Machine.UNKONW_TYPE}) {
            assertFalse(new SlicerParam().setSliceParams(refused, SlicerParam.Quality.NORMAL, false, false,
                    SlicerParam.FilamentMaterial.PLA, SlicerParam.FilamentNumber.FILAMENT1, "/cache/temp.gcode", new File("/cache/print.stl"), "0.4"));
        }
        // The serial number alone picks the machine and the box size. The two serials here give
        // 120 and 180.
        assertEquals(SlicerParam.Machine.DA_VINCI_NANO_W, SlicerParam.getMachineFromSerialNumber("3FNAWXUS0A00001"));
        assertEquals(120f, SlicerParam.getPrinterBoxSize("3FNAWXUS0A00001"), 0);
        assertEquals(180f, SlicerParam.getPrinterBoxSize("3F1JAXUS0A00001"), 0);

        String nanoW = new SlicerParam().setNanoW_SliceParams(RuntimeEnvironment.getApplication(),
                SlicerParam.Quality.SUPERIOR, 'T', true, false, "0.3");
        // The double space after the machine id is part of the expected text.
        assertTrue(nanoW, nanoW.contains("--machine dv1NW0A000  --raft_layers 3 "));
        assertTrue(nanoW, nanoW.contains("--layer_height 0.1 --nozzle_diameter 0.3 --temperature 215 "));
    }

    /** The command, as built, is what the slicer reads: it writes the G-code after --oxyz from the model named last. */
    @Test
    public void theSlicerReadsTheCommand() throws Exception {
        File dir = folder.getRoot();
        // The model is a 10 mm ASCII cube.
        File stl = StlFiles.ascii(new File(dir, "print.stl"), StlFiles.cube(10));
        File gcode = new File(dir, "temp.gcode");
        SlicerParam param = new SlicerParam();
        param.setSliceParams(SlicerParam.Machine.DA_VINCI_JR_MIX, SlicerParam.Quality.GOOD, true, false,
                SlicerParam.FilamentMaterial.ABS, SlicerParam.FilamentNumber.FILAMENT2, gcode.getPath(), stl, "0.4");
        // Runs the native slicer on the command string, where 0 means success.
        assertEquals(0, XyzNdkSlice.fnXYZ3r(param.getSliceParams(), null));
        Xyz3wHeader.Detail header = XyzNdkSlice.get3wHeader(gcode.getPath()).getDetail();
        // The header names daVinciJR20W for the DA_VINCI_JR_MIX family.
        assertEquals("daVinciJR20W", header.getMachineId());
        assertEquals("ABS", header.getFilamentType());
        // GOOD gives this family a 0.3 layer height, and raft on gives 3 raft layers.
        assertEquals("0.3", header.getLayerHeight());
        assertEquals("3", header.getRaftLayers());
        assertEquals("37", header.getTotalLayers());
        // Slot 2 was chosen, so only extruder 2 shows any filament.
        assertEquals(0, header.getExtruder1Filament(), 0);
        assertTrue(header.getExtruder2Filament() > 0);
    }
}
