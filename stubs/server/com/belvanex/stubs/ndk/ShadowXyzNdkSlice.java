/*
 * Stand-in for the native slicing library behind com.belvanex.xyzndk.slice.XyzNdkSlice (libXyzNdkSlice),
 * whose engine can't be had. A Robolectric shadow (robolectric.properties: instrumentedPackages and shadows),
 * so it runs wherever the JVM runs and System.loadLibrary is never reached. It does plain real work:
 * fnXYZ3r reads the command line and the STL it names, slices the mesh into layers and writes G-code with the
 * "; key = value" header the app reads; encryptGcode wraps that G-code into its own simple .3w layout (no
 * encryption); get3wHeader reads the header back from that .3w or from plain G-code.
 */
package com.belvanex.stubs.ndk;

import com.belvanex.xyzndk.slice.Xyz3wHeader;
import com.belvanex.xyzndk.slice.XyzNdkSlice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(value = XyzNdkSlice.class, isInAndroidSdk = false)
public class ShadowXyzNdkSlice {
    /** First bytes of the stand-in's .3w: magic, then mode, G-code name, header text and G-code body. */
    static final byte[] MAGIC = "X3W\u0001".getBytes(StandardCharsets.US_ASCII);
    private static final double FILAMENT_AREA = Math.PI * 0.875 * 0.875; // 1.75 mm filament

    /** The library loads nothing here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * 0 on success; 1 no --oxyz output and input, 2 unreadable STL, 3 no --machine, 4 the model is wider than
     * --bed_size, 5 the G-code can't be written.
     */
    @Implementation
    protected static int fnXYZ3r(String cmdLine, String option) {
        Map<String, String> options = parseOptions(cmdLine);
        String[] io = options.containsKey("oxyz") ? options.get("oxyz").split(" ") : new String[0];
        if (io.length < 2) {
            return 1;
        }
        StlMesh mesh;
        try {
            mesh = StlMesh.read(io[io.length - 1]);
        } catch (IOException | RuntimeException e) {
            return 2;
        }
        String machine = options.get("machine");
        if (machine == null || machine.isEmpty()) {
            return 3;
        }
        Slicer slicer = new Slicer(options, mesh);
        if (!slicer.fitsBed()) {
            return 4;
        }
        File out = new File(io[0]);
        try (Writer writer = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
            String body = slicer.gcode();
            writer.write(slicer.header(out.getName(), headerMachine(machine)));
            writer.write(body);
        } catch (IOException e) {
            return 5;
        }
        return 0;
    }

    /** The F11 family's print files carry the title FXX; every other family's title is its machine id. */
    private static String headerMachine(String machine) {
        return machine.equals("daVinciF11") ? "FXX" : machine;
    }

    /**
     * Options are "--key" followed by the words up to the next option (so "--Call_From_APP Mobile SDK 1.1"
     * keeps its spaces and "--oxyz out in" holds both paths); a repeated option keeps its last value; words
     * before the first option are ignored.
     */
    static Map<String, String> parseOptions(String cmdLine) {
        Map<String, String> options = new LinkedHashMap<>();
        String key = null;
        for (String word : cmdLine.trim().split(" +")) {
            if (word.startsWith("--")) {
                key = word.substring(2);
                options.put(key, "");
            } else if (key != null && !word.isEmpty()) {
                String value = options.get(key);
                options.put(key, value.isEmpty() ? word : value + " " + word);
            }
        }
        return options;
    }

    /**
     * Wraps the G-code at gcodePath into out3wPath, writing through a scratch file in workDir. mode is kept in
     * the file. A missing G-code file leaves no output, as the app expects of a failed encryption.
     */
    @Implementation
    protected static void encryptGcode(String workDir, String gcodePath, String out3wPath, long mode) {
        File gcode = new File(gcodePath);
        File scratch = new File(workDir, gcode.getName() + ".3w.part");
        try {
            byte[] body = Files.readAllBytes(gcode.toPath());
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(scratch))) {
                out.write(MAGIC);
                out.writeLong(mode);
                out.writeUTF(gcode.getName());
                out.writeUTF(headerOf(new String(body, StandardCharsets.UTF_8)));
                out.writeInt(body.length);
                out.write(body);
            }
            Files.move(scratch.toPath(), new File(out3wPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            scratch.delete();
        }
    }

    /** The leading "; " comment lines of G-code. */
    private static String headerOf(String gcode) {
        StringBuilder header = new StringBuilder();
        for (String line : gcode.split("\n")) {
            if (!line.startsWith(";")) {
                break;
            }
            header.append(line).append('\n');
        }
        return header.toString();
    }

    /** The header of a stand-in .3w or of plain G-code; null for any other or unreadable file. */
    @Implementation
    protected static Xyz3wHeader get3wHeader(String path) {
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[MAGIC.length];
            int read = in.read(magic);
            Xyz3wHeader header = new Xyz3wHeader();
            if (read == MAGIC.length && Arrays.equals(magic, MAGIC)) {
                header.model = (int) in.readLong();
                header.gcodeName = in.readUTF();
                header.text = in.readUTF();
                header.path3w = path;
                return header;
            }
        } catch (IOException e) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && line.startsWith(";")) {
                text.append(line).append('\n');
            }
            if (text.length() == 0) {
                return null;
            }
            Xyz3wHeader header = new Xyz3wHeader();
            header.text = text.toString();
            header.pathGcode = path;
            header.gcodeName = file.getName();
            return header;
        } catch (IOException e) {
            return null;
        }
    }

    /** Cuts the mesh into layers and lays walls, sparse infill, raft and support as G-code moves. */
    static final class Slicer {
        final Map<String, String> options;
        final StlMesh mesh;
        final float[] bounds;
        final double layerHeight;
        final double nozzle;
        final double fillDensity;
        final int perimeters;
        final int raftLayers;
        final boolean support;
        final double supportDensity;
        final boolean mix;
        final double[] bed;
        int modelLayers;
        double extruder1;
        double extruder2;
        private double e;
        private final StringBuilder out = new StringBuilder();

        Slicer(Map<String, String> options, StlMesh mesh) {
            this.options = options;
            this.mesh = mesh;
            bounds = mesh.bounds();
            layerHeight = number("layer_height", 0.2);
            nozzle = number("nozzle_diameter", 0.4);
            fillDensity = number("fill_density", 0.2);
            perimeters = (int) number("perimeters", 2);
            raftLayers = (int) number("raft_layers", 0);
            support = options.containsKey("support_material");
            supportDensity = number("support_density", 0.15);
            mix = options.containsKey("mix_color_printing");
            bed = pair("bed_size", 0, 0);
        }

        private double number(String key, double otherwise) {
            String value = options.get(key);
            return value == null || value.isEmpty() ? otherwise : Double.parseDouble(value.split(" ")[0]);
        }

        private double[] pair(String key, double a, double b) {
            String value = options.get(key);
            if (value == null || !value.contains(",")) {
                return new double[]{a, b};
            }
            String[] parts = value.split(" ")[0].split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        }

        boolean fitsBed() {
            return bed[0] == 0 || (bounds[3] - bounds[0] <= bed[0] && bounds[4] - bounds[1] <= bed[1]);
        }

        /** Model x/y shift that centres it on the bed. */
        private double shiftX() {
            return bed[0] / 2 - (bounds[0] + bounds[3]) / 2;
        }

        private double shiftY() {
            return bed[1] / 2 - (bounds[1] + bounds[4]) / 2;
        }

        String gcode() {
            line("G21");
            line("G90");
            line("M82");
            if (options.containsKey("temperature")) {
                line("M104 S" + options.get("temperature").split(" ")[0]);
            }
            if (options.containsKey("bed_temperature")) {
                line("M140 S" + options.get("bed_temperature").split(" ")[0]);
            }
            line("G28 X0 Y0 Z0");
            line("G92 E0");
            double height = bounds[5] - bounds[2];
            modelLayers = Math.max(1, (int) Math.ceil(height / layerHeight - 1e-6));
            int layer = 0;
            double z = 0;
            for (int r = 0; r < raftLayers; r++, layer++) {
                z += layerHeight;
                line("; layer " + layer + " raft");
                line(String.format(Locale.US, "G1 Z%.3f F%d", z, speed("travel_speed", 100)));
                raft(z);
            }
            for (int m = 0; m < modelLayers; m++, layer++) {
                z += layerHeight;
                double cut = bounds[2] + (m + 0.5) * layerHeight;
                line("; layer " + layer);
                line(String.format(Locale.US, "G1 Z%.3f F%d", z, speed("travel_speed", 100)));
                double before = e;
                List<double[]> segments = section(cut);
                walls(segments);
                infill(segments);
                if (support) {
                    support(cut);
                }
                split(e - before, (m + 1) * layerHeight);
            }
            line("M104 S0");
            line("G28 X0");
            line("M84");
            return out.toString();
        }

        String header(String fileName, String machine) {
            String filamentId = options.containsKey("filamentid") ? options.get("filamentid").split(" ")[0] : "50,50";
            StringBuilder h = new StringBuilder();
            h.append("; filename = ").append(fileName).append('\n');
            h.append("; machine = ").append(machine).append('\n');
            h.append("; filamentid = ").append(filamentId).append('\n');
            h.append("; layer_height = ").append(fmt(layerHeight)).append('\n');
            h.append("; fill_density = ").append(fmt(fillDensity)).append('\n');
            h.append("; raft_layers = ").append(raftLayers).append('\n');
            h.append("; support_material = ").append(support ? 1 : 0).append('\n');
            h.append("; support_density = ").append(fmt(supportDensity)).append('\n');
            h.append("; shells = ").append(perimeters).append('\n');
            if (options.containsKey("infill_speed")) {
                h.append("; speed = ").append(options.get("infill_speed").split(" ")[0]).append('\n');
            }
            h.append("; total_layers = ").append(raftLayers + modelLayers).append('\n');
            h.append("; dimension = ").append(String.format(Locale.US, "%.2f,%.2f,%.2f",
                    bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2])).append('\n');
            h.append("; extruder = ").append(mix ? "dual" : "single").append('\n');
            h.append("; nozzle_diameter = ").append(fmt(nozzle)).append('\n');
            h.append("; total_filament = ").append(String.format(Locale.US, "%.2f", extruder1 + extruder2)).append('\n');
            h.append("; extruder_filament = ").append(String.format(Locale.US, "%.2f:%.2f", extruder1, extruder2)).append('\n');
            return h.toString();
        }

        private static String fmt(double value) {
            return new java.math.BigDecimal(value).round(new java.math.MathContext(6)).stripTrailingZeros().toPlainString();
        }

        private int speed(String key, double otherwise) {
            return (int) Math.round(number(key, otherwise) * 60);
        }

        private void line(String text) {
            out.append(text).append('\n');
        }

        /**
         * The outline at height z: one segment per facet that crosses it, each oriented so that the solid lies
         * to its left (the facet normal to its right), in bed coordinates.
         */
        private List<double[]> section(double z) {
            List<double[]> segments = new ArrayList<>();
            float[] v = mesh.vertices;
            for (int f = 0; f < mesh.facets(); f++) {
                double[] points = new double[4];
                int found = 0;
                for (int i = 0; i < 3 && found < 2; i++) {
                    int a = f * 9 + i * 3, b = f * 9 + ((i + 1) % 3) * 3;
                    double za = v[a + 2] - z, zb = v[b + 2] - z;
                    if ((za < 0) != (zb < 0)) {
                        double t = za / (za - zb);
                        points[found * 2] = v[a] + t * (v[b] - v[a]) + shiftX();
                        points[found * 2 + 1] = v[a + 1] + t * (v[b + 1] - v[a + 1]) + shiftY();
                        found++;
                    }
                }
                if (found == 2) {
                    float[] n = mesh.normal(f);
                    double dx = points[2] - points[0], dy = points[3] - points[1];
                    if (dy * n[0] - dx * n[1] < 0) {
                        points = new double[]{points[2], points[3], points[0], points[1]};
                    }
                    segments.add(points);
                }
            }
            return segments;
        }

        /** The perimeters are laid as one wall, perimeters nozzle widths wide. */
        private void walls(List<double[]> segments) {
            for (double[] s : segments) {
                travel(s[0], s[1]);
                extrude(s[2], s[3], Math.hypot(s[2] - s[0], s[3] - s[1]) * perimeters * nozzle * layerHeight, "perimeter_speed");
            }
        }

        /** Lines along x, spaced so that they cover fill_density of the section. */
        private void infill(List<double[]> segments) {
            if (fillDensity <= 0 || segments.isEmpty()) {
                return;
            }
            double spacing = nozzle / fillDensity;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (double[] s : segments) {
                minY = Math.min(minY, Math.min(s[1], s[3]));
                maxY = Math.max(maxY, Math.max(s[1], s[3]));
            }
            for (double y = minY + spacing / 2; y < maxY; y += spacing) {
                List<Double> xs = new ArrayList<>();
                for (double[] s : segments) {
                    if ((s[1] - y) * (s[3] - y) < 0) {
                        xs.add(s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]));
                    }
                }
                xs.sort(null);
                for (int i = 0; i + 1 < xs.size(); i += 2) {
                    travel(xs.get(i), y);
                    extrude(xs.get(i + 1), y, (xs.get(i + 1) - xs.get(i)) * nozzle * layerHeight, "infill_speed");
                }
            }
        }

        /** A solid layer over the footprint and a 3 mm margin. */
        private void raft(double z) {
            double x0 = bounds[0] + shiftX() - 3, x1 = bounds[3] + shiftX() + 3;
            double y0 = bounds[1] + shiftY() - 3, y1 = bounds[4] + shiftY() + 3;
            double before = e;
            for (double y = y0; y <= y1; y += nozzle) {
                travel(x0, y);
                extrude(x1, y, (x1 - x0) * nozzle * layerHeight, "support_material_speed");
            }
            split(e - before, 0);
        }

        /** Under each downward facet above this height, a line whose area is support_density of its shadow. */
        private void support(double z) {
            float[] v = mesh.vertices;
            for (int f = 0; f < mesh.facets(); f++) {
                float[] n = mesh.normal(f);
                double lowest = Math.min(v[f * 9 + 2], Math.min(v[f * 9 + 5], v[f * 9 + 8]));
                if (n[2] < -0.7 && lowest > z && lowest > bounds[2] + layerHeight) {
                    double shadow = mesh.doubleArea(f) / 2 * -n[2];
                    double length = shadow * supportDensity / nozzle;
                    double cx = (v[f * 9] + v[f * 9 + 3] + v[f * 9 + 6]) / 3 + shiftX();
                    double cy = (v[f * 9 + 1] + v[f * 9 + 4] + v[f * 9 + 7]) / 3 + shiftY();
                    travel(cx - length / 2, cy);
                    extrude(cx + length / 2, cy, length * nozzle * layerHeight, "support_material_speed");
                }
            }
        }

        private void travel(double x, double y) {
            line(String.format(Locale.US, "G0 X%.3f Y%.3f F%d", x, y, speed("travel_speed", 100)));
        }

        /** volume in mm3; E counts filament length in mm. */
        private void extrude(double x, double y, double volume, String speedKey) {
            e += volume / FILAMENT_AREA;
            line(String.format(Locale.US, "G1 X%.3f Y%.3f E%.4f F%d", x, y, e, speed(speedKey, 30)));
        }

        /**
         * Books filament to the extruders: all to the first, except on a mixing machine, where
         * blends_color_percent (first extruder's share at the two blends_color_height heights) decides.
         */
        private void split(double filament, double height) {
            if (!mix) {
                extruder1 += filament;
                return;
            }
            double[] heights = pair("blends_color_height", 0, 0);
            double[] percent = pair("blends_color_percent", 100, 100);
            double t = heights[1] > heights[0] ? Math.max(0, Math.min(1, (height - heights[0]) / (heights[1] - heights[0]))) : 0;
            double share = (percent[0] + t * (percent[1] - percent[0])) / 100;
            extruder1 += filament * share;
            extruder2 += filament * (1 - share);
        }
    }
}
