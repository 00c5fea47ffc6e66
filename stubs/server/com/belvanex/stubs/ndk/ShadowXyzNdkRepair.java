/*
 * Stand-in for the native mesh repair library behind com.belvanex.xyzndk.repair.XyzNdkRepair (libXyzNdkRepair),
 * whose engine can't be had. A Robolectric shadow of the private natives only (robolectric.properties:
 * instrumentedPackages and shadows), so XyzNdkRepair's own public methods run as written and System.loadLibrary
 * is never reached. Plain real work on the STL: flaws are facets without area, repeated facets and edges not
 * shared by exactly two facets; repair drops the first two; reduce clusters vertices on a grid.
 */
package com.belvanex.stubs.ndk;

import com.belvanex.xyzndk.repair.XyzNdkRepair;
import com.belvanex.xyzndk.repair.XyzStlData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(value = XyzNdkRepair.class, isInAndroidSdk = false)
public class ShadowXyzNdkRepair {

    /** The library loads nothing here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Repairs the STL in place (written back as binary STL); an unreadable file is left as it is. */
    @Implementation
    protected static void cModelRepair(String path) {
        try {
            StlMesh repaired = repair(StlMesh.read(path), null);
            try (FileOutputStream out = new FileOutputStream(path)) {
                repaired.writeBinary(out);
            }
        } catch (IOException e) {
            // nothing to repair
        }
    }

    /** data holds nine floats per facet, as every XyzStlData does; flawsDetect counts the flaws left. */
    @Implementation
    protected static XyzStlData cModelRepairFromData(float[] data, int facetsNum, XyzNdkRepair.OnProgressListener listener) {
        StlMesh repaired = repair(new StlMesh(Arrays.copyOf(data, facetsNum * 9)), listener);
        return toData(repaired, flaws(repaired));
    }

    /** Reads the STL as it is, with the count of its flaws; null when it can't be read. */
    @Implementation
    protected static XyzStlData cMeshPreprocessorFromFile(String path, XyzNdkRepair.OnProgressListener listener) {
        try {
            progress(listener, 0);
            StlMesh mesh = StlMesh.read(path);
            progress(listener, 50);
            XyzStlData data = toData(mesh, flaws(mesh));
            progress(listener, 100);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Vertex clustering: every vertex moves to the centre of its cell in a grid of 1/50 of the largest extent,
     * and facets whose corners fall into fewer than three cells go. Null when the STL can't be read.
     */
    @Implementation
    protected static XyzStlData cMeshReduceFromFile(String path, XyzNdkRepair.OnProgressListener listener) {
        StlMesh mesh;
        try {
            mesh = StlMesh.read(path);
        } catch (IOException e) {
            return null;
        }
        float[] b = mesh.bounds();
        float cell = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2])) / 50;
        float[] out = new float[mesh.vertices.length];
        int size = 0;
        for (int f = 0; f < mesh.facets(); f++) {
            progress(listener, f * 100 / mesh.facets());
            float[] facet = new float[9];
            for (int i = 0; i < 9; i++) {
                facet[i] = cell == 0 ? mesh.vertices[f * 9 + i]
                        : b[i % 3] + (float) (Math.floor((mesh.vertices[f * 9 + i] - b[i % 3]) / cell) + 0.5) * cell;
            }
            if (!samePoint(facet, 0, 3) && !samePoint(facet, 3, 6) && !samePoint(facet, 0, 6)) {
                System.arraycopy(facet, 0, out, size, 9);
                size += 9;
            }
        }
        progress(listener, 100);
        StlMesh reduced = new StlMesh(Arrays.copyOf(out, size));
        return toData(reduced, flaws(reduced));
    }

    /** True when the STL has flaws; format is not used, the stand-in reads STL only (binary or ASCII). */
    @Implementation
    protected static boolean cFlawsDetect(String filePath, int format) {
        try {
            return flaws(StlMesh.read(filePath)) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean samePoint(float[] v, int a, int b) {
        return v[a] == v[b] && v[a + 1] == v[b + 1] && v[a + 2] == v[b + 2];
    }

    private static void progress(XyzNdkRepair.OnProgressListener listener, int percentage) {
        if (listener != null) {
            listener.showProgress(percentage);
        }
    }

    private static XyzStlData toData(StlMesh mesh, int flaws) {
        XyzStlData data = new XyzStlData();
        data.facets_num = mesh.facets();
        data.vertex_array = mesh.vertices;
        data.flawsDetect = flaws;
        return data;
    }

    /** Drops facets without area and repeats of a facet already kept. */
    private static StlMesh repair(StlMesh mesh, XyzNdkRepair.OnProgressListener listener) {
        Set<String> seen = new HashSet<>();
        float[] out = new float[mesh.vertices.length];
        int size = 0;
        for (int f = 0; f < mesh.facets(); f++) {
            progress(listener, f * 100 / mesh.facets());
            if (mesh.doubleArea(f) > 0 && seen.add(facetKey(mesh, f))) {
                System.arraycopy(mesh.vertices, f * 9, out, size, 9);
                size += 9;
            }
        }
        progress(listener, 100);
        return new StlMesh(Arrays.copyOf(out, size));
    }

    /** The same three corners in any order make the same key. */
    private static String facetKey(StlMesh mesh, int f) {
        String[] corners = new String[3];
        for (int i = 0; i < 3; i++) {
            corners[i] = pointKey(mesh.vertices, f * 9 + i * 3);
        }
        Arrays.sort(corners);
        return corners[0] + "|" + corners[1] + "|" + corners[2];
    }

    private static String pointKey(float[] v, int i) {
        return v[i] + "," + v[i + 1] + "," + v[i + 2];
    }

    /** Facets without area, repeated facets, and edges not shared by exactly two facets. */
    static int flaws(StlMesh mesh) {
        int flaws = 0;
        Set<String> seen = new HashSet<>();
        Map<String, Integer> edges = new HashMap<>();
        for (int f = 0; f < mesh.facets(); f++) {
            if (mesh.doubleArea(f) == 0) {
                flaws++;
                continue;
            }
            if (!seen.add(facetKey(mesh, f))) {
                flaws++;
                continue;
            }
            for (int i = 0; i < 3; i++) {
                String a = pointKey(mesh.vertices, f * 9 + i * 3), b = pointKey(mesh.vertices, f * 9 + ((i + 1) % 3) * 3);
                String edge = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
                edges.merge(edge, 1, Integer::sum);
            }
        }
        for (int count : edges.values()) {
            if (count != 2) {
                flaws++;
            }
        }
        return flaws;
    }
}
