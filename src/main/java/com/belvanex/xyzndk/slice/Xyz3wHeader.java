/*
 * Holds one sliced print job's names, paths and raw header text, and parses that text on demand
 * into a Detail of named settings. getDetail builds the Detail on first use and caches it. Parsing
 * reads each "key = value" line into a map, copies known keys into string fields and parses the
 * filament totals as floats.
 */
package com.belvanex.xyzndk.slice;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Header lines have the form "; key = value", e.g. "; layer_height = 0.2".

public class Xyz3wHeader {
    public String gcodeName;
    public String path3w;
    public String pathGcode;
    public int model;
    public String text;
    private Detail mDetail = null;

    /**
     * Parses text only once; changing text after the first call does not refresh the cached
     * Detail.
     */
    public Detail getDetail(){
        if(mDetail==null)
            mDetail = new Detail(text);
        return mDetail;
    }

    public final static class Detail{
        String filename;
        String machineId;
        String material;
        String layerHeight;
        String fillDensity;
        String raftLayers;
        String supportMaterial;
        String supportMaterialExtruder;
        String supportDensity;
        String shells;
        String speed;
        String totalLayers;
        String version;
        String filamentId;
        String dimension;
        String extruder;
        float totalFilament = 0;
        float extruder1Filament = 0;
        float extruder2Filament = 0;

        Detail(String rawText){
            // A null rawText leaves every string field null and every float at 0.
            if(rawText==null) {
                return;
            }
            // Normalizes Windows line endings so a trailing carriage return does not end up in the
            // values.
            rawText = rawText.replace("\r\n", "\n");
            String[] rawLines = rawText.split("\n");
            Map<String, String> m = new HashMap<String, String>();
            String[] rawLineEach;
            for(String rawLine : rawLines) {
                // Removes every "; " in the line, not only the leading one, then splits on " = ":
                // "; layer_height = 0.2" gives key layer_height and value 0.2. Lines without " = "
                // are skipped, a value containing " = " keeps only its part before the next " = ",
                // and a repeated key keeps its last value.
                rawLineEach = rawLine.replace("; ", "").split(" = ");
                if(rawLineEach.length>=2) {
                    m.put(rawLineEach[0], rawLineEach[1]);
                    Log.d("Xyz3wHeader", "; " + rawLineEach[0] + " = " + rawLineEach[1]);
                }
            }
            filename = m.get("filename");
            machineId = m.get("machine");
            material = m.get("material");
            layerHeight = m.get("layer_height");
            fillDensity = m.get("fill_density");
            raftLayers = m.get("raft_layers");
            supportMaterial = m.get("support_material");
            supportMaterialExtruder = m.get("support_material_extruder");
            supportDensity = m.get("support_density");
            shells = m.get("shells");
            speed = m.get("speed");
            totalLayers = m.get("total_layers");
            version = m.get("version1");
            filamentId = m.get("filamentid");
            dimension = m.get("dimension");
            extruder = m.get("extruder");
            // A missing key makes parseFloat throw on null; the exception is caught and the total
            // stays 0, as it does for text that is not a number.
            try {
                totalFilament = Float.parseFloat(m.get("total_filament"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Expects two numbers joined by a colon, e.g. "12.5:3.0" gives 12.5 and 3.0. Any
                // other count of parts leaves both at 0, and if only the second part fails to
                // parse, the first value is kept.
                rawLineEach = m.get("extruder_filament").split(":");
                if(rawLineEach.length==2) {
                    extruder1Filament = Float.parseFloat(rawLineEach[0]);
                    extruder2Filament = Float.parseFloat(rawLineEach[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public String getFilename() {
            return filename;
        }
        public String getMachineId() {
            // Returns an empty string rather than null when the header had no machine key; the
            // other string getters can return null.
            if(machineId==null) return "";
            return machineId;
        }
        public String getMaterial() {
            return material;
        }
        public String getLayerHeight() {
            return layerHeight;
        }
        public String getFillDensity() {
            return fillDensity;
        }
        public String getRaftLayers() {
            return raftLayers;
        }
        public String getSupportMaterial() {
            return supportMaterial;
        }
        public String getSupportMaterialExtruder() {
            return supportMaterialExtruder;
        }
        public String getSupportDensity() {
            return supportDensity;
        }
        public String getShells() {
            return shells;
        }
        public String getSpeed() {
            return speed;
        }
        public String getTotalLayers() {
            return totalLayers;
        }
        public String getVersion() {
            return version;
        }
        public String getDimension() {
            return dimension;
        }
        public String getExtruder() {
            return extruder;
        }
        public float getExtruder1Filament() {
            return extruder1Filament;
        }
        public float getExtruder2Filament() {
            return extruder2Filament;
        }
        public float getTotalFilament() {
            return totalFilament;
        }
        /**
         * Commas are stripped before matching, so "41,41" and "4141" both map to ABS; a missing or
         * unlisted id gives an empty string.
         */
        public String getFilamentType(){
            if(filamentId==null) return "";
            if(filamentId.replace(",","").equals("4141")) return "ABS";
            if(filamentId.replace(",","").equals("5050")) return "PLA";
            if(filamentId.replace(",","").equals("5151")) return "PLA";
            if(filamentId.replace(",","").equals("5252")) return "Color Inkjet PLA";
            if(filamentId.replace(",","").equals("5454")) return "Tough PLA";
            if(filamentId.replace(",","").equals("5656")) return "Water soluble";
            if(filamentId.replace(",","").equals("4646")) return "Flexible";
            if(filamentId.replace(",","").equals("4747")) return "PETG";
            if(filamentId.replace(",","").equals("2020")) return "OtherMaterial";
            if(filamentId.replace(",","").equals("4242")) return "Anti-Bact PLA";
            return "";
        }
    }
}
