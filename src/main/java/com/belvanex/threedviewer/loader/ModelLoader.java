/*
 * Loads an STL mesh from a file path into a SceneNode for the viewer. load uses isBinary to choose
 * the binary or the ASCII reader. Each reader returns two arrays, the vertices and then one normal
 * per vertex, and load adds a sequential index list over them. Both readers call checkMemory once
 * the facet count is known and before the final arrays are built. Both also pass every facet
 * through putNormal, which computes a normal when the file gives a zero one. I/O and number-parse
 * errors reach the caller wrapped in LoadException.
 */
package com.belvanex.threedviewer.loader;

import com.belvanex.threedviewer.exception.LoadException;
import com.belvanex.threedviewer.io.CountingDataInput;
import com.belvanex.threedviewer.scene.objects.SceneNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a binary or ASCII STL file into a SceneNode: 9 floats per facet (three xyz vertices), the
 * facet normal repeated for each of its vertices, and one index per vertex.
 */
public class ModelLoader {

    /**
     * The binary layout is an 80-byte header, then a little-endian unsigned 32-bit facet count,
     * then 50 bytes per facet: 12 floats plus a 2-byte attribute count.
     */
    private static final int HEADER_SIZE = 80;
    private static final int FACET_SIZE = 50;
    /**
     * Bytes one facet takes once loaded: vertices, normals and indices, each also copied into a
     * buffer for GL.
     */
    private static final long BYTES_PER_FACET = 2 * (9 * 4 + 9 * 4 + 3 * 4);

    private final String path;

    public ModelLoader(String path) {
        this.path = path;
    }

    /**
     * A file that parses but would not fit in the memory left fails with a cause whose message is
     * "Big size."; any read or parse error is the cause otherwise.
     */
    public SceneNode load() throws LoadException {
        File file = new File(path);
        float[][] data;
        try {
            data = isBinary(file) ? readBinary(file) : readAscii(file);
        } catch (IOException | NumberFormatException e) {
            throw new LoadException(e);
        }
        // Gives one index per vertex, with no vertices shared between facets. For example, 2
        // facets give 18 floats, which is 6 vertices with indices 0 to 5.
        int[] indices = new int[data[0].length / 3];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        SceneNode node = new SceneNode();
        node.setData(data[0], data[1], indices);
        return node;
    }

    /**
     * Binary when the facet count in the header matches the file length, or when the header does
     * not start with "solid" (some binary writers leave trailing bytes).
     */
    private static boolean isBinary(File file) throws IOException {
        // A file too short to hold the header and the count cannot be binary, so it goes to the
        // ASCII reader, which rejects it unless it starts with solid and holds a whole facet.
        if (file.length() < HEADER_SIZE + 4) {
            return false;
        }
        byte[] head = new byte[HEADER_SIZE + 4];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(head);
        } finally {
            in.close();
        }
        // The mask reads the count as unsigned, so values of 2^31 and above stay positive. For
        // example, a count of 2 expects a length of 84 + 2 * 50 = 184 bytes.
        long count = ByteBuffer.wrap(head, HEADER_SIZE, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        if (file.length() == HEADER_SIZE + 4 + count * FACET_SIZE) {
            return true;
        }
        // This test comes after the length test because a binary header may itself begin with
        // solid.
        return !new String(head, 0, HEADER_SIZE, "US-ASCII").trim().startsWith("solid");
    }

    private static float[][] readBinary(File file) throws IOException {
        CountingDataInput in = new CountingDataInput(new BufferedInputStream(new FileInputStream(file)));
        try {
            in.readFully(new byte[HEADER_SIZE]);
            long count = in.readInt() & 0xFFFFFFFFL;
            // Rejects an empty mesh and a file shorter than its count claims, so the loop below
            // cannot run out of bytes in the middle of a facet. Bytes past the last facet are
            // ignored.
            if (count == 0 || file.length() < HEADER_SIZE + 4 + count * FACET_SIZE) {
                throw new IOException("STL holds " + count + " facets in " + file.length() + " bytes");
            }
            // Checked before allocating, so an oversized mesh fails with Big size instead of
            // running out of memory while the two arrays are built.
            checkMemory(count);
            float[] vertices = new float[(int) count * 9];
            float[] normals = new float[(int) count * 9];
            float[] normal = new float[3];
            for (int f = 0; f < count; f++) {
                normal[0] = in.readFloat();
                normal[1] = in.readFloat();
                normal[2] = in.readFloat();
                for (int i = 0; i < 9; i++) {
                    vertices[f * 9 + i] = in.readFloat();
                }
                // The attribute count is read and dropped only to move the stream to the start of
                // the next facet.
                in.readUnsignedShort(); // attribute byte count
                // Called after the nine coordinates are read, because a zero normal is computed
                // from them.
                putNormal(vertices, normals, f, normal);
            }
            return new float[][]{vertices, normals};
        } finally {
            in.close();
        }
    }

    private static float[][] readAscii(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        FloatList vertices = new FloatList();
        FloatList facetNormals = new FloatList();
        float[] normal = new float[3];
        // Is -1 outside a facet and counts from 0 to 3 inside one. It rejects a vertex outside a
        // facet block, a fourth vertex, and an endfacet with fewer than three vertices.
        int facetVertices = -1;
        try {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("solid")) {
                throw new IOException("Not an STL file");
            }
            while ((line = reader.readLine()) != null) {
                // Lines such as outer loop, endloop and endsolid match no branch and are skipped;
                // a blank line yields an empty first token and is skipped as well.
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].equals("facet")) {
                    if (tokens.length < 5 || !tokens[1].equals("normal")) {
                        throw new IOException("Bad facet line: " + line);
                    }
                    for (int i = 0; i < 3; i++) {
                        normal[i] = Float.parseFloat(tokens[2 + i]);
                    }
                    facetVertices = 0;
                } else if (tokens[0].equals("vertex")) {
                    if (tokens.length < 4 || facetVertices < 0 || facetVertices == 3) {
                        throw new IOException("Bad vertex line: " + line);
                    }
                    for (int i = 0; i < 3; i++) {
                        vertices.add(Float.parseFloat(tokens[1 + i]));
                    }
                    facetVertices++;
                } else if (tokens[0].equals("endfacet")) {
                    if (facetVertices != 3) {
                        throw new IOException("Facet without three vertices");
                    }
                    // The normal is stored only once its facet has three vertices, which keeps
                    // facetNormals at 3 floats for every 9 vertex floats.
                    facetNormals.add(normal[0]);
                    facetNormals.add(normal[1]);
                    facetNormals.add(normal[2]);
                    facetVertices = -1;
                }
            }
        } finally {
            reader.close();
        }
        int count = facetNormals.size / 3;
        // A file that ends inside a facet leaves vertices without a normal, and this check catches
        // it. For example, 2 complete facets need exactly 18 vertex floats.
        if (count == 0 || vertices.size != count * 9) {
            throw new IOException("STL holds no complete facets");
        }
        checkMemory(count);
        float[] vertexArray = vertices.toArray();
        float[] normals = new float[vertexArray.length];
        for (int f = 0; f < count; f++) {
            normal[0] = facetNormals.data[f * 3];
            normal[1] = facetNormals.data[f * 3 + 1];
            normal[2] = facetNormals.data[f * 3 + 2];
            putNormal(vertexArray, normals, f, normal);
        }
        return new float[][]{vertexArray, normals};
    }

    private static void checkMemory(long facets) {
        Runtime runtime = Runtime.getRuntime();
        // This is the heap that can still be obtained: the maximum heap size minus the part in
        // use, where the part in use is the allocated heap minus its free portion.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // For example, 100000 facets need 100000 * 168 = 16,800,000 bytes, about 16 MB, which is
        // compared with that headroom.
        if (facets * BYTES_PER_FACET > available) {
            throw new LoadException(new IOException("Big size."));
        }
    }

    /**
     * Writes the facet normal for each of the facet's three vertices. Files that leave the normal
     * at zero get the one made by the vertex winding.
     */
    private static void putNormal(float[] vertices, float[] normals, int facet, float[] normal) {
        int base = facet * 9;
        float nx = normal[0], ny = normal[1], nz = normal[2];
        // Only an all-zero normal is replaced. Any other value is used exactly as given, even if
        // it is not of unit length.
        if (nx == 0 && ny == 0 && nz == 0) {
            // Uses the edges a = v1 - v0 and b = v2 - v0. For v0 (0,0,0), v1 (1,0,0) and v2
            // (0,1,0), the cross product below gives (0,0,1).
            float ax = vertices[base + 3] - vertices[base], ay = vertices[base + 4] - vertices[base + 1], az = vertices[base + 5] - vertices[base + 2];
            float bx = vertices[base + 6] - vertices[base], by = vertices[base + 7] - vertices[base + 1], bz = vertices[base + 8] - vertices[base + 2];
            nx = ay * bz - az * by;
            ny = az * bx - ax * bz;
            nz = ax * by - ay * bx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A facet with collinear vertices has length 0 and keeps the zero normal, which avoids
            // a division by zero.
            if (length > 0) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
        }
        // Flat shading: each of the three vertices receives the same facet normal.
        for (int v = 0; v < 3; v++) {
            normals[base + v * 3] = nx;
            normals[base + v * 3 + 1] = ny;
            normals[base + v * 3 + 2] = nz;
        }
    }

    /**
     * A growable float array, so ASCII files need no boxing.
     */
    private static class FloatList {
        /**
         * Starts with room for the vertices of 1024 facets and doubles when full, so each add
         * costs amortised constant time.
         */
        float[] data = new float[9 * 1024];
        int size;

        void add(float value) {
            if (size == data.length) {
                float[] bigger = new float[data.length * 2];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
            data[size++] = value;
        }

        /**
         * Copies only the filled part, so the result is exactly size floats long.
         */
        float[] toArray() {
            float[] result = new float[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        }
    }
}
