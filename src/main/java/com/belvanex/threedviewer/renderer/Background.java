package com.belvanex.threedviewer.renderer;

import android.opengl.GLES20;

import com.belvanex.threedviewer.geometry.ModelBounds;
import com.belvanex.threedviewer.shader.Material;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The printer's build volume, drawn as a wire box: a cube of edge getSize() standing on the bed
 * (z = 0) and centred on the z axis, where the renderer puts the model.
 */
public class Background {

    private static final float[] color = {0.5f, 0.5f, 0.5f, 1.0f};

    /**
     * Edge length in mm. Starts at the largest build volume until a printer is chosen.
     */
    private volatile float size = 200;
    private float bufferSize = -1;
    private FloatBuffer lineBuffer;
    private Material material;

    public Background() {
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * Sets the edge length to a printer's box size (SlicerParam.getPrinterBoxSize).
     */
    public void zoomBy(float boxSize) {
        size = boxSize;
    }

    public float getSize() {
        return size;
    }

    /**
     * A new object each call, so callers may change it.
     */
    public ModelBounds getCenter() {
        return new ModelBounds(0, 0, size * 0.5);
    }

    /**
     * The extent a model must fit in.
     */
    public ModelBounds getRoot() {
        return new ModelBounds(size, size, size);
    }

    public static boolean fitsWithin(ModelBounds root, ModelBounds modelSize) {
        return modelSize.x <= root.x && modelSize.y <= root.y && modelSize.z <= root.z;
    }

    /**
     * Draws the twelve edges as lines; runs on the GL thread.
     */
    public void draw(float[] mvpMatrix) {
        if (material == null) return;
        float current = size;
        if (bufferSize != current) {
            lineBuffer = buildLines(current);
            bufferSize = current;
        }
        material.useProgram();
        material.setPositionPointer(lineBuffer);
        material.setColor(color);
        material.setMvpMatrix(mvpMatrix);
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 24);
        material.disablePosition();
    }

    private static FloatBuffer buildLines(float edge) {
        float h = edge * 0.5f;
        float[] corners = {
                -h, -h, 0,   h, -h, 0,   h, h, 0,   -h, h, 0,
                -h, -h, edge, h, -h, edge, h, h, edge, -h, h, edge
        };
        int[] edges = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};
        float[] lines = new float[edges.length * 3];
        for (int i = 0; i < edges.length; i++) {
            System.arraycopy(corners, edges[i] * 3, lines, i * 3, 3);
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(lines.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(lines);
        buffer.position(0);
        return buffer;
    }
}
