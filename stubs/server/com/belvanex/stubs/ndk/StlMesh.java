/*
 * Part of the stand-ins for the native slicing and repair libraries (libXyzNdkSlice, libXyzNdkRepair), whose
 * engines can't be had: the triangle mesh both engines read from an STL file (binary or ASCII) and write back.
 */
package com.belvanex.stubs.ndk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** A triangle soup: nine floats per facet (three xyz vertices), in mm. */
final class StlMesh {
    final float[] vertices;

    StlMesh(float[] vertices) {
        this.vertices = vertices;
    }

    int facets() {
        return vertices.length / 9;
    }

    static StlMesh read(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        if (bytes.length >= 84) {
            long count = ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            boolean solid = new String(bytes, 0, 80, StandardCharsets.US_ASCII).trim().startsWith("solid");
            if (bytes.length == 84 + count * 50 || !solid) {
                return readBinary(bytes, count);
            }
        }
        return readAscii(bytes);
    }

    private static StlMesh readBinary(byte[] bytes, long count) throws IOException {
        if (count == 0 || bytes.length < 84 + count * 50) {
            throw new IOException("binary STL cut short: " + count + " facets in " + bytes.length + " bytes");
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        float[] vertices = new float[(int) count * 9];
        for (int f = 0; f < count; f++) {
            in.position(84 + f * 50 + 12);
            for (int i = 0; i < 9; i++) {
                vertices[f * 9 + i] = in.getFloat();
            }
        }
        return new StlMesh(vertices);
    }

    private static StlMesh readAscii(byte[] bytes) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.US_ASCII));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("solid")) {
            throw new IOException("not an STL file");
        }
        float[] vertices = new float[900];
        int size = 0;
        while ((line = reader.readLine()) != null) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens[0].equals("vertex")) {
                if (tokens.length < 4) {
                    throw new IOException("bad vertex line: " + line);
                }
                if (size + 3 > vertices.length) {
                    vertices = Arrays.copyOf(vertices, vertices.length * 2);
                }
                for (int i = 1; i <= 3; i++) {
                    vertices[size++] = Float.parseFloat(tokens[i]);
                }
            }
        }
        if (size == 0 || size % 9 != 0) {
            throw new IOException("STL holds no whole facets");
        }
        return new StlMesh(Arrays.copyOf(vertices, size));
    }

    /** Writes the mesh as binary STL, each facet with the normal its winding gives. */
    void writeBinary(OutputStream out) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(84 + facets() * 50).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(Arrays.copyOf("stand-in repaired mesh".getBytes(StandardCharsets.US_ASCII), 80));
        buffer.putInt(facets());
        for (int f = 0; f < facets(); f++) {
            float[] n = normal(f);
            buffer.putFloat(n[0]).putFloat(n[1]).putFloat(n[2]);
            for (int i = 0; i < 9; i++) {
                buffer.putFloat(vertices[f * 9 + i]);
            }
            buffer.putShort((short) 0);
        }
        out.write(buffer.array());
    }

    /** The facet's unit normal from its winding; zero for a facet without area. */
    float[] normal(int f) {
        int b = f * 9;
        float ax = vertices[b + 3] - vertices[b], ay = vertices[b + 4] - vertices[b + 1], az = vertices[b + 5] - vertices[b + 2];
        float bx = vertices[b + 6] - vertices[b], by = vertices[b + 7] - vertices[b + 1], bz = vertices[b + 8] - vertices[b + 2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return length == 0 ? new float[3] : new float[]{nx / length, ny / length, nz / length};
    }

    /** Twice the facet's area. */
    double doubleArea(int f) {
        int b = f * 9;
        double ax = vertices[b + 3] - vertices[b], ay = vertices[b + 4] - vertices[b + 1], az = vertices[b + 5] - vertices[b + 2];
        double bx = vertices[b + 6] - vertices[b], by = vertices[b + 7] - vertices[b + 1], bz = vertices[b + 8] - vertices[b + 2];
        double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        return Math.sqrt(nx * nx + ny * ny + nz * nz);
    }

    /** min x, y, z, then max x, y, z. */
    float[] bounds() {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < vertices.length; i++) {
            b[i % 3] = Math.min(b[i % 3], vertices[i]);
            b[3 + i % 3] = Math.max(b[3 + i % 3], vertices[i]);
        }
        return b;
    }
}
