/*
 * Derives extruder display strings from serial and version strings. A target temperature is chosen
 * by the third character of a serial. A nozzle diameter is chosen by a numeric version code, with
 * an exact serial match as the fallback. Both methods are static and return "--" for input they
 * cannot read, rather than throwing.
 */
package com.belvanex.service.exector.state;

import android.text.TextUtils;
import android.util.Log;

public class ExtruderInfo {
    private static final String TAG = "ExtruderState";

    public static String getExtruderTargetTemperature(String serial) {
        if (TextUtils.isEmpty(serial)) {
            return "--";
        }

        String model;

        try {
            // A serial shorter than three characters throws here, and the catch turns that into
            // "--".
            char kind = serial.charAt(2);

            switch (kind) {
                case 'P':
                case 'Q':
                case 'R':
                case 'T':
                case 'G':
                    model = "190";
                    break;
                case 'A':
                    model = "210";
                    break;
                default:
                    model = "--";
            }
        } catch (Exception e) {
            model = "--";
        }

        return model;
    }

    public static String getNozzleDiameter(String version, String serial) {
        String model;

        try {
            // A null or non-numeric version throws here, so the method logs an error and returns
            // "--".
            int ver = Integer.valueOf(version);

            switch (ver) {
                case 3:
                case 84:
                    model = "0.3";
                    break;
                case 57:
                    model = "0.4";
                    break;
                default:
                    // This is the same string that PrinterType maps to DAVINCI_NANO, so only that
                    // exact title gets "0.3". A null serial throws and ends in "--".
                    if (serial.compareTo("dv1NX0A000") == 0) {
                        model = "0.3";
                    } else {
                        model = "0.4";
                    }
            }
        } catch (Exception e) {
            model = "--";
            Log.e(TAG, "get nozzle diameter error!");
        }

        return model;
    }
}
