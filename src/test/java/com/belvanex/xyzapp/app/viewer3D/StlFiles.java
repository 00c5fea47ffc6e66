/*
 * Builds triangle meshes as flat float arrays, with nine floats (three x, y, z corners) per facet,
 * and writes them as ASCII or binary STL files for tests to load. cube makes the array, and ascii
 * and binary each take any such array. Both writers return the file they were given, so the call
 * can sit inside a test's setup expression.
 */
package com.belvanex.xyzapp.app.viewer3D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes small STL models for the viewer, slicing and repair tests. */
public final class StlFiles {
    private StlFiles() {
    }

    /** The twelve facets of a cube of the given edge standing on z = 0 with its corner at the origin, wound outwards. */
    public static float[] cube(float edge) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of the corner index pick x, y and z. Corner 5 (binary 101) with edge
            // 10 is (10, 0, 10).
            c[i] = new float[]{(i & 1) * edge, (i >> 1 & 1) * edge, (i >> 2 & 1) * edge};
        }
        // Three corner indices per triangle and two triangles per face give 36 indices and 108
        // floats. The first triangle, corners 0, 2, 1, has normal (0, 0, -edge²), pointing down
        // out of the bottom face.
        int[] faces = {0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4, 2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5};
        float[] v = new float[faces.length * 3];
        for (int i = 0; i < faces.length; i++) {
            System.arraycopy(c[faces[i]], 0, v, i * 3, 3);
        }
        return v;
    }

    public static File ascii(File file, float[] vertices) throws IOException {
        try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
            out.println("solid cube");
            // Integer division drops any trailing floats that fall short of a whole facet.
            for (int f = 0; f < vertices.length / 9; f++) {
                // Normals are written as zero, so a reader has to take the facing from the vertex
                // order.
                out.println("  facet normal 0 0 0");
                out.println("    outer loop");
                for (int i = 0; i < 3; i++) {
                    // Floats print in Java's string form, so an edge of 10 appears as 10.0.
                    out.println("      vertex " + vertices[f * 9 + i * 3] + " " + vertices[f * 9 + i * 3 + 1] + " " + vertices[f * 9 + i * 3 + 2]);
                }
                out.println("    endloop");
                out.println("  endfacet");
            }
            out.println("endsolid cube");
        }
        return file;
    }

    public static File binary(File file, float[] vertices) throws IOException {
        int facets = vertices.length / 9;
        // The layout is an 80-byte header, a 4-byte facet count and 50 bytes per facet,
        // little-endian. The cube's 12 facets need 84 + 600 = 684 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(84 + facets * 50).order(ByteOrder.LITTLE_ENDIAN);
        // The header stays as the zeroes allocate leaves it.
        buffer.position(80);
        buffer.putInt(facets);
        for (int f = 0; f < facets; f++) {
            buffer.putFloat(0).putFloat(0).putFloat(0);
            for (int i = 0; i < 9; i++) {
                buffer.putFloat(vertices[f * 9 + i]);
            }
            // The two-byte attribute field after each facet's 48 bytes of floats is zero.
            buffer.putShort((short) 0);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
        return file;
    }
}
