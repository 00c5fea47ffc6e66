package com.belvanex.xyzndk.slice;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlicerParamTest {
    /** The presets are read through com.belvanex.service.R's fixed ids, which public.xml keeps. */
    @Test
    public void miniPresetComesFromTheFixedStringIds() {
        String params = new SlicerParam().setMini_SliceParams(RuntimeEnvironment.getApplication(),
                SlicerParam.Quality.SUPERIOR, 'T', false, true, "0.4");
        assertTrue(params, params.contains("--machine dv1MW0A000"));
        assertTrue(params, params.contains("--layer_height 0.1 --nozzle_diameter 0.4"));
        assertTrue(params, params.contains("--perimeter_speed 30"));
    }
}
