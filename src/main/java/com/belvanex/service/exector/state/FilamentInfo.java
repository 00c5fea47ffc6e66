/*
 * Decodes fixed character positions of a filament serial into display values. Index 2 selects the
 * material and, in getTotalLength, the length table. Index 3 selects a spool size within that
 * table, and index 4 selects a color. The manufacture date comes from three characters read
 * through a 33-symbol alphabet. Every method is static and stateless. All but the date method
 * catch read failures and return a fallback ("--", NONE or "OtherMaterial") instead of throwing.
 */
package com.belvanex.service.exector.state;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FilamentInfo {

    /**
     * Each constant carries the one-character code that appears at index 4 of a serial. NONE
     * carries "--", which is two characters long, so it can never match a single-character code
     * and serves only as the fallback.
     */
    public enum Color {
        COLOR_PURPLE("A"),
        COLOR_BLUE("B"),
        COLOR_NEON_TANGERINE("C"),
        COLOR_VIRIDITY("D"),
        COLOR_OLIVINE("E"),
        COLOR_GOLD("F"),
        COLOR_GREEN("G"),
        COLOR_NEON_GREEN("H"),
        COLOR_SNOW_WHITE("I"),
        COLOR_NEON_YELLOW("J"),
        COLOR_BLACK("K"),
        COLOR_VIOLET("L"),
        COLOR_GRAPE_PURPLE("M"),
        COLOR_PURPURINE("N"),
        COLOR_CLEAR_YELLOW("O"),
        COLOR_CLEAR_GREEN("P"),
        COLOR_CLEAR_TANGERINE("Q"),
        COLOR_RED("R"),
        COLOR_CYBER_YELLOW("S"),
        COLOR_TANGERINE("T"),
        COLOR_CLEAR_BLUE("U"),
        COLOR_CLEAR_PURPLE("V"),
        COLOR_WHITE("W"),
        COLOR_CLEAR_MANGENTA("X"),
        COLOR_YELLOW("Y"),
        COLOR_NATURE("Z"),
        COLOR_GREY("1"),
        COLOR_CLEAR_RED("2"),
        COLOR_CLEAR("3"),
        COLOR_BOTTLE_GREEN("4"),
        COLOR_NEON_MAGENTA("5"),
        COLOR_STEEL_BLUE("6"),
        COLOR_SUN_ORANGE("7"),
        COLOR_PEARL_WHITE("8"),
        NONE("--");

        private final String value;

        Color(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public static Color getFilamentColorID(String serial) {
        try {
            // Appending "" turns the char into a one-character String, so it can be compared with
            // the constants' values. A null serial or one shorter than five characters throws
            // here, prints a stack trace and yields NONE.
            String colorCode = serial.charAt(4) + "";

            // This is a linear scan in declaration order. Each code is unique, so at most one
            // constant matches.
            for (Color color : Color.values()) {
                if (colorCode.equals(color.getValue())) {
                    return color;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Color.NONE;
    }

    public static String getFilamentType(String serial) {
        // An empty or null serial gives "OtherMaterial". A non-empty serial shorter than three
        // characters instead throws at charAt and gives "--".
        if (TextUtils.isEmpty(serial)) {
            return "OtherMaterial";
        }

        String model;

        try {
            char kind = serial.charAt(2);

            switch (kind) {
                case 'A':
                    model = "ABS";
                    break;
                case 'P':
                case 'Q':
                    model = "PLA";
                    break;
                case 'T':
                    model = "Tough PLA";
                    break;
                case 'G':
                    model = "PETG";
                    break;
                case 'M':
                    model = "Metallic PLA";
                    break;
                case 'B':
                    model = "Anti-Bact PLA";
                    break;
                case 'R':
                // Codes 'R' and 'N' share one name, as do 'P' and 'Q' above.
                case 'N':
                    model = "Color Inkjet PLA";
                    break;
                case 'E':
                    model = "Carbon fiber PLA";
                    break;
                case 'V':
                    model = "Water soluble";
                    break;
                case 'F':
                    model = "Flexible";
                    break;
                default:
                    model = "OtherMaterial";
            }
        } catch (Exception e) {
            model = "--";
        }

        return model;
    }

    public static String getTotalLength(String serial) {
        if (TextUtils.isEmpty(serial)) {
            return "--";
        }

        int len;

        try {
            // Index 2 picks which table index 3 is read from. Each table has its own default for
            // an unlisted size code.
            char kind = serial.charAt(2);

            switch (kind) {
                case 'P':
                case 'Q':
                // For example, the serial "xxPA..." selects this branch, and 'A' at index 3 gives
                // 335000, returned as "335".
                case 'R':
                case 'T':
                case 'B':
                case 'N':
                    switch (serial.charAt(3)) {
                        case 'A':
                            len = 335000;
                            break;

                        case '3':
                            len = 100000;
                            break;

                        case '6':
                            len = 200000;
                            break;

                        case 'X':
                            len = 1002000;
                            break;

                        default:
                            len = 200000;
                    }

                    break;

                case 'G':
                    // A serial of exactly three characters throws here, and in every branch that
                    // reads index 3, and returns "--".
                    switch (serial.charAt(3)) {
                        case 'A':
                            len = 325000;
                            break;

                        case '6':
                            len = 195000;
                            break;

                        case 'X':
                            len = 975000;
                            break;

                        default:
                            len = 195000;
                    }

                    break;

                case 'A':
                    switch (serial.charAt(3)) {
                        case 'A':
                            len = 404000;
                            break;

                        case '3':
                            len = 120000;
                            break;

                        case '6':
                            len = 240000;
                            break;

                        case 'X':
                            len = 1212000;
                            break;

                        default:
                            len = 240000;
                    }

                    break;

                case 'M':
                    switch (serial.charAt(3)) {
                        case 'A':
                            len = 175000;
                            break;

                        case '6':
                            len = 105000;
                            break;

                        default:
                            len = 105000;
                    }

                    break;

                case 'V':
                    switch (serial.charAt(3)) {
                        case '3':
                            len = 100000;
                            break;

                        default:
                            len = 200000;
                    }

                    break;

                case 'F':
                    // This is the only branch that ignores index 3, so a three-character serial
                    // with 'F' at index 2 still gives "185".
                    len = 185000;
                    break;

                case 'E':
                    switch (serial.charAt(3)) {
                        case 'A':
                            len = 327000;
                            break;

                        case '6':
                            len = 195000;
                            break;

                        default:
                            len = 195000;
                    }

                    break;

                default:
                    // With an unlisted material code, only '3', '5' and '6' give a length.
                    // Anything else gives 0, which is returned as "0" rather than "--".
                    switch (serial.charAt(3)) {
                        case '3':
                            len = 120000;
                            break;

                        case '5':
                            len = 185000;
                            break;

                        case '6':
                            len = 240000;
                            break;

                        default:
                            len = 0;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "--";
        }

        return toLength(len);
    }

    private static String toLength(int length) {
        // Integer division by 1000 truncates any remainder. Every constant above is a multiple of
        // 1000, so nothing is lost; for example, 1212000 becomes "1212".
        return (length / 1000) + "";
    }

    public static Date getFilamentManufactureDate(String serial) {
        // The alphabet has 33 symbols: the ten digits followed by letters with I, O and U left
        // out, so each symbol's index is its value. For example, 'A' is 10 and 'H' is 17.
        String helper = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ";

        // This is the only method here that signals bad input with null rather than a placeholder.
        if (serial == null || serial.length() < 14) {
            return null;
        } else {
            // A 20-character serial is cut to its last 14 characters, so the offsets below apply
            // to both forms. Other lengths of 14 or more are read as they are.
            if (serial.length() == 20) {
                serial = serial.substring(6, 20);
            }
            // year (offset from 2010), month and day are single digits in the helper alphabet
            int year = helper.indexOf(serial.charAt(7)) + 2010;
            // A character missing from the alphabet gives indexOf -1, which is not rejected. The
            // default lenient Calendar rolls such values and zero values into neighbouring months
            // or years instead of failing.
            int month = helper.indexOf(serial.charAt(8));
            int day = helper.indexOf(serial.charAt(9));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Calendar months count from 0, so the decoded month is reduced by one. For example,
            // 'A' gives month 10, passed as 9.
            calendar.set(year, month - 1, day, 0, 0, 0);
            // Clearing milliseconds, together with the fixed GMT zone and zeroed time, makes two
            // serials with the same date characters give equal Date objects.
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
    }
}
