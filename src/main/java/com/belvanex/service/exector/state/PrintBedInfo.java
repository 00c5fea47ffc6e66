/*
 * Maps the third character of a serial to a print bed target temperature string, returning "--"
 * for empty, short or unlisted serials.
 */
package com.belvanex.service.exector.state;

import android.text.TextUtils;

public class PrintBedInfo {
    public static String getBedTargetTemperature(String serial) {
        if (TextUtils.isEmpty(serial)) {
            return "--";
        }

        String model;

        try {
            char kind = serial.charAt(2);

            switch (kind) {
                // Unlike the extruder table, 'R' is not listed here, so it falls to "--".
                case 'P':
                case 'Q':
                case 'T':
                case 'G':
                    model = "45";
                    break;
                case 'A':
                    model = "90";
                    break;
                default:
                    model = "--";
            }
        } catch (Exception e) {
            model = "--";
        }

        return model;
    }
}
