/*
 * Parses a printer's text status reply into the XyzPrinterInfo held in mPrinterInfo. transformData
 * stores the reply, turning null into an empty string, and then runs parseData. parseData gathers
 * single-character key/value pairs into a map and fills each group of printer fields in its own
 * try block, so a missing or malformed value skips only that group. The values under keys "s" and
 * "4" are decoded as JSON through parseJson. verify then checks only the first character of the
 * stored reply, and the static helpers derive a filament's total length and manufacture date from
 * its serial.
 */
package com.belvanex.service.upload_log.json_import;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XyzPrinterQueryV3Result {

    private static String TAG = "XyzPrinterQueryV3Result";

    /**
     * Holds the last reply given to transformData, for use by verify; it is never null, because
     * transformData replaces null with an empty string.
     */
    private String result = "";

    private Gson gson = new Gson();

    /**
     * Created once per instance and updated in place, so a field group that fails on a later reply
     * keeps the value from an earlier one.
     */
    public XyzPrinterInfo mPrinterInfo = new XyzPrinterInfo();


    public XyzPrinterQueryV3Result() {
    }

    /**
     * Reads year, month and day from characters 7, 8 and 9 of a 14-character serial, each taken as
     * its index in the alphabet string (digits, then letters without I, O and U). Null or shorter
     * input gives null. For example, '9', 'C' and 'F' give 9 + 2010 = 2019, month 12 and day 15,
     * which is midnight GMT on 15 December 2019.
     */
    public static Date getFilamentManufactureDate(String serial) {
        if (serial == null || serial.length() < 14) {
            return null;
        }

        // A 20-character serial is cut to its last 14 characters; any other length of 14 or more
        // is used as it is.
        if (serial.length() == 20) {
            serial = serial.substring(6, 20);

        }
        // A character missing from the alphabet makes indexOf return -1, giving year 2009 or a
        // month or day of -1, which Calendar's default lenient mode rolls into an earlier date
        // instead of rejecting.
        int year = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ".indexOf(serial.charAt(7)) + 2010;
        int month = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ".indexOf(serial.charAt(8));
        int day = "0123456789ABCDEFGHJKLMNPQRSTVWXYZ".indexOf(serial.charAt(9));

        Calendar c = Calendar.getInstance();
        // The time zone is set before the fields so the result means midnight GMT. The
        // milliseconds are cleared separately because set(year, month, day, hour, minute, second)
        // leaves the current milliseconds from getInstance.
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.set(year, month - 1, day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Picks a length from the third and fourth serial characters. For the A, V and P/N/G/T/Q/R
     * families, a '3' in fourth place selects the smaller value; F always gives 185000; any other
     * third character is decided by the fourth alone. For example, "xxV3…" gives 100000, "xxV5…"
     * gives 200000 and "xxZ6…" gives 240000. Unlike the date method, a 20-character serial is not
     * trimmed first.
     */
    public static int getFilamentTotalLength(String serial) {
        if (serial == null || serial.length() < 14) {
            return 0;
        }
        try {
            switch (serial.charAt(2)) {
                case 'A':
                    if (serial.charAt(3) == '3') {
                        return 120000;
                    } else {
                        return 240000;
                    }

                case 'V':
                    if (serial.charAt(3) == '3') {
                        return 100000;
                    } else {
                        return 200000;
                    }
                case 'F':
                    return 185000;
                case 'P':
                case 'N':
                case 'G':
                case 'T':
                case 'Q':
                case 'R':
                    if (serial.charAt(3) == '3') {
                        return 100000;
                    } else {
                        return 200000;
                    }
                // Here a fourth character other than '5', '3' or '6' gives 0.
                default:
                    switch (serial.charAt(3)) {
                        case '5':
                            return 185000;
                        case '3':
                            return 120000;
                        case '6':
                            return 240000;
                        default:
                            return 0;
                    }
            }
        } catch (Exception e) {
            // A thrown exception is printed and reported as 0, the same result as an unknown
            // serial.
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Every field group is parsed on its own. Assignments taken straight from the map cannot throw
     * and set null when their key is absent. Split-based groups throw on a missing key and leave
     * the earlier values in mPrinterInfo untouched.
     */
    private void parseData(String str) {
        // Collects every "<key>:<value>" pair of the response
        Pattern pairPattern = Pattern.compile("(\\w):([{}\\\" '.:,\\-\\+\\w]+)");

        // A key is one word character, and its value runs greedily over letters, digits,
        // underscores, spaces, quotes, braces, colons, commas, dots, plus and minus signs. So two
        // pairs must be separated by some other character, such as a newline or tab, or the second
        // pair becomes part of the first value.
        Matcher matcher = pairPattern.matcher(str);

        Map<String, String> fields = new HashMap<>();
        // Keys are case-sensitive, so "L" and "X" differ from "l" and "x"; if a key repeats, its
        // last value wins.
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        try {
            mPrinterInfo.printerModelName = fields.get("p");
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            mPrinterInfo.PrinterCustomerName = fields.get("n");
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            mPrinterInfo.printerSerialNumber = fields.get("i");
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // w and f are parallel comma lists of serials and remaining lengths, and element 0 of
            // each is skipped. For example, w "0,S1,S2" with f "0,R1,R2" yields two filaments
            // indexed "1" and "2".
            String[] serials = fields.get("w").split(",");
            String[] filaments = fields.get("f").split(",");
            // The list is replaced only after both keys split. Entries are added as they are
            // built, so an f shorter than w stops the loop with an index error but keeps the
            // entries added so far.
            mPrinterInfo.filamentInfoList = new ArrayList<>();
            for (int x = 1; x < serials.length; ++x) {
                FilamentInfo fi = new FilamentInfo();
                fi.Index = "" + x;
                fi.RemainingLength = filaments[x];
                fi.SerialNumber = serials[x];
                fi.TotalFilamentLength = "" + getFilamentTotalLength(serials[x]);
                mPrinterInfo.filamentInfoList.add(fi);
            }
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // One nozzle, numbered from 1, is added for each temperature value after the first;
            // when the ID list is shorter, the later nozzles get an empty serial.
            String[] temperatures = fields.get("t").split(",");
            String[] nozzleIds = fields.get("X").split(",");
            mPrinterInfo.nozzleInfoList = new ArrayList<>();
            //t:0.0  17.3,"X":"dv_0-0a-10-04-17-05-01-AS0-dv_0-0a-10-04-17-06-02-AS1
            for (int x = 1; x < temperatures.length; ++x) {
                NozzleInfo ni = new NozzleInfo();
                ni.Index = "" + x;
                if (x < nozzleIds.length) {
                    // A nozzle ID needs at least seven dash-separated parts. The first six are
                    // joined into the serial, the first two characters of the seventh give the
                    // type, and the last part gives the life time. For example,
                    // "a-b-c-d-e-f-XY9-77" gives "abcdef", "XY" and "77".
                    String[] info = nozzleIds[x].split("-");
                    if (info.length > 6) {
                        ni.SerialNumber = info[0] + info[1] + info[2] + info[3] + info[4] + info[5];
                        // A seventh part shorter than two characters throws here and ends the loop
                        // before this nozzle is added.
                        ni.NozzleType = info[6].substring(0, 2);
                        ni.NozzleLifeTime = info[info.length-1];
                    } else {
                        ni.SerialNumber = "";
                    }
                } else {
                    ni.SerialNumber = "";
                }
                ni.Temperature = temperatures[x];
                mPrinterInfo.nozzleInfoList.add(ni);
            }
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            mPrinterInfo.printerStatus = fields.get("j");
        } catch (Exception e) { /* DO NOTHING */ }

        try {
            // Each comma-separated entry is parsed as a decimal int, so a masked extruder code
            // arrives as, for example, 1073742081. A single non-numeric entry, or a missing key,
            // aborts the group and leaves errorCode unchanged.
            String err[] = fields.get("e").split(",");
            String errorCodeString = "";
            for (int x = 0; x < err.length; ++x) {

                errorCodeString += XyzErrorCode.getServiceCode(Integer.parseInt(err[x]));

                // A comma follows every entry except the last, and unmapped codes still keep their
                // slot. For example, "258,0" becomes "0003,", because 258 (0x102) maps to "0003"
                // and 0 maps to an empty string.
                if (x != 0 || err.length >= 1) {
                    if (x != err.length - 1) {
                        errorCodeString += ",";
                    }
                }

            }
            mPrinterInfo.errorCode = errorCodeString;

        } catch (Exception e) { /* DO NOTHING */ }

        try {
            mPrinterInfo.printerBedTemperature = fields.get("b");
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // One value is taken as the engine version, and three as the OS, app and engine
            // versions; any other count still adds a FirmwareVersionInfo with no version set.
            String[] versions = fields.get("v").split(",");
            mPrinterInfo.firmwareVersionInfoList = new ArrayList<>();
            FirmwareVersionInfo info = new FirmwareVersionInfo();
            if (versions.length == 1) {
                info.firmwareEngineVersion = versions[0];
            } else if (versions.length == 3) {
                info.firmwareOSVersion = versions[0];
                info.firmwareAPPVersion = versions[1];
                info.firmwareEngineVersion = versions[2];
            }
            mPrinterInfo.firmwareVersionInfoList.add(info);

        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // L: values 1 and 2 are printer and extruder life time, value 3 (optional) the last printing time
            String[] lifeTimes = fields.get("L").split(",");
            // The list is reset before indexing, so an L with fewer than three values leaves an
            // empty list rather than the previous one.
            mPrinterInfo.lifeTimeList = new ArrayList<>();
            LifeTimeInfo info = new LifeTimeInfo();
            info.printerLifeTime = lifeTimes[1];
            info.extruderLifeTime = lifeTimes[2];

            if (lifeTimes.length == 4) {
                info.lastPrintingTime = lifeTimes[3];
            }
            mPrinterInfo.lifeTimeList.add(info);

        } catch (Exception e) { /* DO NOTHING */ }

        try {
            String[] options = fields.get("o").split(",");
            // The second character of the first value is read as a digit and scaled by 1024, so
            // "x8" gives 8192. PackageSize is set before options[3] is read, so a value with fewer
            // than four entries keeps PackageSize but skips isAutoLeveling.
            mPrinterInfo.PackageSize = "" + Integer.parseInt(options[0].substring(1, 2)) * 1024;
            mPrinterInfo.isAutoLeveling = options[3].equals("a+");


        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // parseJson gives null for malformed JSON, and Gson gives null for a missing key;
            // either case skips the block. A missing "dr" object throws after the buzzer, SD card,
            // engraver and open-filament flags are set, so both door flags stay unchanged.
            XyzSensor xyzSensor = parseJson(fields.get("s"), XyzSensor.class);
            if (xyzSensor != null) {
                if (xyzSensor.buzzer != null) {
                    // Each flag changes only when its JSON member is present: buzzer and doors
                    // test for "on", the SD card for "yes", and the engraver and open filament for
                    // "1".
                    mPrinterInfo.isBuzzOn = xyzSensor.buzzer.equals("on");
                }
                if (xyzSensor.sdCard != null) {
                    mPrinterInfo.isSDCardExisting = xyzSensor.sdCard.equals("yes");
                }
                if (xyzSensor.engraver != null) {
                    mPrinterInfo.isSupportsEngraving = xyzSensor.engraver.equals("1") ? true : false;
                }
                if (xyzSensor.openFilament != null) {
                    mPrinterInfo.isOpenFilament = xyzSensor.openFilament.equals("1") ? true : false;
                }
                if (xyzSensor.xyzSensorDoor.topDoor != null) {
                    mPrinterInfo.isTopDoorOpening = xyzSensor.xyzSensorDoor.topDoor.equals("on");
                }
                if (xyzSensor.xyzSensorDoor.FrontDoor != null) {
                    mPrinterInfo.isFrontDoorOpening = xyzSensor.xyzSensorDoor.FrontDoor.equals("on");
                }
            }

        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // Fills percentage, elapsed and estimated from the first three values in that order;
            // with fewer values, the leading fields are still assigned before the index error.
            String[] progress = fields.get("d").split(",");
            mPrinterInfo.printingPercentage = progress[0];
            mPrinterInfo.printingElapsed = progress[1];
            mPrinterInfo.printingEstimated = progress[2];
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            // The final value comes from the k lookup further down, which always runs and assigns
            // null when k is absent, replacing this one.
            mPrinterInfo.printerCalibrated = fields.get("c");
        } catch (Exception e) { /* DO NOTHING */ }

        try {
            // The value is decoded as JSON with a nested wlan object; a null result or a missing
            // wlan throws and keeps the earlier IP and SSID.
            XyzWireless xyzWifi = parseJson(fields.get("4"), XyzWireless.class);
            mPrinterInfo.printerIP = xyzWifi.xyzWirelessData.ip;
            mPrinterInfo.wirelessAPssid = xyzWifi.xyzWirelessData.ssid;
        } catch (Exception e) { /* DO NOTHING */ }
        try {
            mPrinterInfo.printerCalibrated = fields.get("k");
        } catch (Exception e) { /* DO NOTHING */ }


    }

    /**
     * Returns null when gson.fromJson throws JsonSyntaxException; other exceptions reach the caller.
     */
    private <T> T parseJson(String jsonString, Class<T> classOfT) {
        T t = null;
        try {
            // Gson returns null for a null input string, so a missing key also yields null here.
            t = gson.fromJson(jsonString, classOfT);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Unexpected JSON Format : " + jsonString);
        }
        return t;
    }

    /**
     * Turning null into an empty string keeps verify from failing on null. Parsing fills
     * mPrinterInfo in place, and returning this allows chaining a call to verify.
     */
    public XyzPrinterQueryV3Result transformData(String reply) {

        result = reply == null ? "" : reply;
        parseData(result);
        return this;
    }

    /**
     * Fails only when the stored reply starts with "E"; an empty reply, including one that came in
     * as null, passes.
     */
    public boolean verify() {
        String raw = result.length() > 0 ? result.substring(0, 1) : "";
        return !raw.equals("E");
    }

}
