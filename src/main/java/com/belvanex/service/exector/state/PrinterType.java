/*
 * Resolves printer model names from two kinds of keys: the first five characters of a printer
 * serial number and an exact file title. Both lookups go through static maps that are filled once
 * in the class initializer and never changed afterwards. Either lookup falls back to
 * UNKNOWN_MACHINE. isFileSupported combines the file lookup with a case-insensitive name
 * comparison, plus one cross-model allowance.
 */
package com.belvanex.service.exector.state;

import java.util.HashMap;
import java.util.Map;

public class PrinterType {
    private static final String TAG = "PrinterType";
    /**
     * This map is keyed by a five-character serial prefix. It is read only through
     * getPrinterTypeFromSerialNumber.
     */
    private static final Map<String, String> MODELS;
    /**
     * This map is keyed by a complete file title, with no prefix matching. It is read through
     * getPrinterTypeFromFile.
     */
    private static final Map<String, String> FILES;

    public static final String DAVINCI_JR_10_WIFI = "da Vinci Jr. 1.0w";
    public static final String DAVINCI_JR_3IN1 = "da Vinci Jr. 1.0 3in1";
    public static final String DAVINCI_10_PRO_3IN1 = "da Vinci 1.0 Pro 3in1";
    public static final String DAVINCI_10_PRO = "da Vinci 1.0 Pro";
    public static final String DAVINCI_JR_MIX = "da Vinci Jr. 2.0 Mix";
    public static final String DAVINCI_MINI_WIFI = "da Vinci mini w";
    public static final String DAVINCI_MINI_WIFI_PLUS = "da Vinci mini w+";
    public static final String DAVINCI_NANO = "da Vinci nano";
    public static final String DAVINCI_JR_10A = "da Vinci Jr. 1.0A";
    public static final String DAVINCI_F11_PLUS = "da Vinci  1.1 Plus";
    public static final String DAVINCI_Color = "da Vinci Color";
    public static final String DAVINCI_Color_AIO = "PartPro 200xTCS";
    public static final String DAVINCI_NANO_W = "da Vinci nano w";
    public static final String UNKNOWN_MACHINE = "Unknown Printer Type";

    static {
        MODELS = new HashMap<>();
        //Serial number prefix to model name
        MODELS.put("3F11X", DAVINCI_F11_PLUS);
        MODELS.put("3F1JW", DAVINCI_JR_10_WIFI);
        MODELS.put("3F1JS", DAVINCI_JR_3IN1);
        MODELS.put("3F2JW", DAVINCI_JR_MIX);
        MODELS.put("3F1AW", DAVINCI_10_PRO);
        MODELS.put("3F1AS", DAVINCI_10_PRO_3IN1);
        // Two prefixes map to the same model, so a lookup from model back to prefix would not be
        // unique.
        MODELS.put("3FM1W", DAVINCI_MINI_WIFI);
        MODELS.put("3FM1J", DAVINCI_MINI_WIFI);
        MODELS.put("3FNAX", DAVINCI_NANO);
        MODELS.put("3F1JA", DAVINCI_JR_10A);
        MODELS.put("3FC1X", DAVINCI_Color);
        MODELS.put("3FC1S", DAVINCI_Color_AIO);
        MODELS.put("3FNAW", DAVINCI_NANO_W);
        MODELS.put("3FM3W", DAVINCI_MINI_WIFI_PLUS);

        FILES = new HashMap<>();
        //File title to model name
        FILES.put("FXX", DAVINCI_F11_PLUS);
        FILES.put("daVinciJR10W", DAVINCI_JR_10_WIFI);
        FILES.put("daVinciJR10S", DAVINCI_JR_3IN1);
        FILES.put("daVinciJR20W", DAVINCI_JR_MIX);
        FILES.put("daVinciAW10", DAVINCI_10_PRO);
        FILES.put("daVinciAS10", DAVINCI_10_PRO_3IN1);
        FILES.put("dv1MW0A000", DAVINCI_MINI_WIFI);
        FILES.put("dv1MW0B000", DAVINCI_MINI_WIFI);
        FILES.put("dv1MW0C000", DAVINCI_MINI_WIFI_PLUS);
        FILES.put("dv1NX0A000", DAVINCI_NANO);
        FILES.put("dv1JA0A000", DAVINCI_JR_10A);
        FILES.put("dv1CP0A000", DAVINCI_Color);
        FILES.put("dv1CPSA000", DAVINCI_Color_AIO);
        FILES.put("dv1NW0A000", DAVINCI_NANO_W);
    }

    public static String getPrinterTypeFromFile(String fileTile) {
        // HashMap accepts a null key, so a null title just misses and falls through to
        // UNKNOWN_MACHINE.
        String printerType = FILES.get(fileTile);
        if (printerType == null) {
            printerType = UNKNOWN_MACHINE;
        }
        return printerType;
    }

    public static String getPrinterTypeFromSerialNumber(String serialNumber) {
        if (serialNumber == null) {
            return UNKNOWN_MACHINE;
        }

        String printerType;
        try {
            // A serial shorter than five characters makes substring throw, and the catch maps that
            // to UNKNOWN_MACHINE. Longer serials are matched on their prefix only; for example,
            // "3FNAW..." gives DAVINCI_NANO_W.
            printerType = MODELS.get(serialNumber.substring(0, 5));

            if (printerType == null) {
                printerType = UNKNOWN_MACHINE;
            }

        } catch (Exception e) {
            printerType = UNKNOWN_MACHINE;
        }

        return printerType;
    }

    /**
     * A null or unlisted fileTile counts as UNKNOWN_MACHINE. The model names are compared ignoring
     * case, and a null printerType always gives false.
     */
    public static boolean isFileSupported(String fileTile, String printerType) {
        // A da Vinci Jr. 1.0 3in1 printer also takes files made for the da Vinci Jr. 1.0w
        if (DAVINCI_JR_3IN1.equalsIgnoreCase(printerType)
                && DAVINCI_JR_10_WIFI.equals(getPrinterTypeFromFile(fileTile))) {
            return true;
        }
        String type = PrinterType.getPrinterTypeFromFile(fileTile);
        // type is never null, so this call cannot throw even when printerType is null.
        return type.equalsIgnoreCase(printerType);
    }
}
