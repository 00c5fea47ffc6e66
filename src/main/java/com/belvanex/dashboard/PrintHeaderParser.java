/*
 * Reads the "key = value" header of a print file into fields. A name ending in gcode is read as
 * plain text from its first 8192 bytes; any other file gets its header text from
 * XyzNdkSlice.get3wHeader. Both routes end in parseHeaderText, which fills every field from one
 * map, so a key absent from the header leaves its string field null and its numbers at 0. Any
 * failure while parsing reaches the caller as a HeaderParseException from the constructor.
 */
package com.belvanex.dashboard;

import android.content.Context;
import android.util.Log;

import com.belvanex.xyzndk.slice.XyzNdkSlice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PrintHeaderParser {
    // From Header
    private String filename, machine, material, layerHeight, fillDensity, raftLayers, supportMaterial,
            supportMaterialExtruder, supportDensity, shells, speed, totalLayers, version;
    private Context context;
    public PrintHeaderParser(Context context, File file) throws PrintHeaderParser.HeaderParseException {
        this.context = context;
        try {
            // The test is case-sensitive and needs no dot, so "x.GCODE" takes the 3w path while
            // any name ending in gcode is read as text.
            if (file.getName().endsWith("gcode")) {
                parseGcodeFile(file);
            } else {
                parse3wFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new HeaderParseException("parse header fail");
        }

    }

    private String filamentId;
    /**
     * Field initializers run before the constructor body even though they are declared after it,
     * so they never overwrite parsed values; each number stays 0 when its key is missing or
     * malformed.
     */
    private float totalFilament = (float)0.0, extruderFilamentFirst = (float)0.0, extruderFilamentSecond = (float)0.0;
    private String dimension;
    private String extruder;
    private void parse3wFile(File file) throws PrintHeaderParser.HeaderParseException {

        Log.i("xyz-3w-parser", "prepare use lib to get header");

        String headerTx = XyzNdkSlice.get3wHeader(file.getAbsolutePath()).text;
        // A null or empty header text counts as a failure rather than producing an object whose
        // fields are all null.
        if (headerTx == null || headerTx.equals("")) {
            Log.e("xyz-3w-parser", "Data: [Header Decrypt fail]");
            throw new PrintHeaderParser.HeaderParseException("IOException");
        }
        Log.d("xyz-3w-parser", "Data: [Header Decrypt successfully]");

        parseHeaderText(headerTx);
    }

    private void parseHeaderText(String headerText) {
        String[] txLines = headerText.replace("\r\n", "\n").split("\n");

        Map<String, String> headerMap = new HashMap<>();

        for (String line : txLines) {
            // replace drops every "; " in the line, not just a leading one: "; layer_height = 0.2"
            // becomes "layer_height = 0.2" and maps layer_height to "0.2". Pieces after a second "
            // = " are ignored, and a repeated key keeps its last value.
            line = line.replace("; ", ""); // filter line start ";"
            String[] kv = line.split(" = ");
            if (kv.length >= 2) {
                headerMap.put(kv[0], kv[1]);
                Log.i("xyz-3w-parser", "; " + kv[0] + " = " + kv[1]);
            }
        }

        filename = headerMap.get("filename");
        machine = headerMap.get("machine");
        material = headerMap.get("material");
        layerHeight = headerMap.get("layer_height");
        fillDensity = headerMap.get("fill_density");
        raftLayers = headerMap.get("raft_layers");
        supportMaterial = headerMap.get("support_material");
        supportMaterialExtruder = headerMap.get("support_material_extruder");
        supportDensity = headerMap.get("support_density");
        shells = headerMap.get("shells");
        speed = headerMap.get("speed");
        totalLayers = headerMap.get("total_layers");
        version = headerMap.get("version1");
        filamentId = headerMap.get("filamentid");

        try {
            // A missing key passes null to parseFloat, which throws, so totalFilament keeps 0.
            totalFilament = Float.parseFloat(headerMap.get("total_filament"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // "12.5:3.0" sets the first value to 12.5 and the second to 3.0; any other number of
            // parts leaves both at 0, and if only the second number fails, the first keeps its new
            // value.
            String[] extruderFilament = headerMap.get("extruder_filament").split(":");
            if (extruderFilament.length == 2) {
                extruderFilamentFirst = Float.parseFloat(extruderFilament[0]);
                extruderFilamentSecond = Float.parseFloat(extruderFilament[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dimension = headerMap.get("dimension");
        extruder = headerMap.get("extruder"); //single, dual

    }

    private void parseGcodeFile(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            // the header is taken from the first 8192 bytes of the file
            byte[] buffer = new byte[8192];
            // A single read may return fewer bytes than the buffer holds. An empty file returns
            // -1, which is clamped to 0, giving empty text and leaving all fields unset.
            int length = inputStream.read(buffer);
            String headerTx = new String(buffer, 0, Math.max(length, 0), "UTF-8");
            parseHeaderText(headerTx);
        }
    }

    public String getMachine() {
        // Returns an empty string instead of null when the header had no machine key.
        return (machine != null) ? machine : "";
    }

    /**
     * As a non-static inner class, it needs an enclosing parser instance, which the constructor
     * and parse methods supply implicitly.
     */
    public class HeaderParseException extends Exception {
        public HeaderParseException(String message) {
            super(message);
        }
    }
}
