/*
 * Holds one mesh's vertex, normal and index arrays, measures their axis-aligned box, and turns the
 * arrays into native buffers that a Material binds for drawing. setData is the entry point: it
 * stores the arrays, then updateBounds fills boundsMin, boundsMax and size, then initBuffers
 * derives the offset in min and the translation in max and builds the buffers. setPosition later
 * combines a caller's point with that offset. draw and drawClipped hand the buffers and matrices
 * to the material before the draw call.
 */
package com.belvanex.threedviewer.scene.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.belvanex.threedviewer.geometry.ModelBounds;
import com.belvanex.threedviewer.shader.Material;
import com.belvanex.threedviewer.io.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class SceneNode {

    /**
     * Per node, so each SceneNode keeps its own box. Its last constructor, updateBounds or
     * setBounds call decides what drawClipped and initBuffers read.
     */
    private ModelBounds boundsMin;

    private ModelBounds boundsMax;


    protected float[]       vertices;

    protected IntBuffer     indexBuffer;

    protected FloatBuffer   vertexBuffer;

    protected float[]       normals;

    protected FloatBuffer   normalBuffer;

    protected int[]         indices;
    protected Material      material;

    /**
     * First assigned in initBuffers, so setData must run before setPosition reads it.
     */
    private ModelBounds     min;
    private ModelBounds     max;
    private ModelBounds     bounds;
    private ModelBounds     size;

    private static final float[] color = {0.20f, 0.70980394f, 0.8980392f, 1.0f };

    public SceneNode() {
        bounds = new ModelBounds();
        max = new ModelBounds();
        boundsMin = new ModelBounds();
        boundsMax = new ModelBounds();
        this.size = new ModelBounds();
    }

    /**
     * Copies src into a direct buffer of 4 bytes per int in native byte order, the layout GL reads
     * from native memory. The position is reset to 0 so reading starts at the first element; null
     * in gives null out.
     */
    protected IntBuffer toIntBuffer (int[] src)
    {
        if (src == null) return null;

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(src.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        IntBuffer intBuf = byteBuf.asIntBuffer();
        intBuf.put(src);
        intBuf.position(0);
        return intBuf;
    }

    /**
     * max is overwritten with the given point and then combined with min through add. updateBounds
     * then re-measures the unchanged vertices, so the box stays in model coordinates.
     */
    public void setPosition(double x, double y, double z) {
        max.x = x;
        max.y = y;
        max.z = z;
        max.add(min);
        updateBounds();
        Logger.logf(this.getClass(), "diff {%f, %f, %f}", min.x, min.y, min.z);
        Logger.logf(this.getClass(), "pos {%f, %f, %f}", max.x, max.y, max.z);
    }

    /**
     * Writes into this node's boxes without touching vertices. The next updateBounds
     * overwrites these values.
     */
    public void setBounds(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
        boundsMin.x = minx;
        boundsMin.y = miny;
        boundsMin.z = minz;
        boundsMax.x = maxx;
        boundsMax.y = maxy;
        boundsMax.z = maxz;
        size = ModelBounds.extent(boundsMax, boundsMin);
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * With no material nothing is drawn. Uniforms are set after useProgram because glUniform
     * writes into the program in use.
     */
    public void draw(float[] mvpMatrix, float[] mvMatrix, ModelBounds lightpos) {
        if(material == null) return;
        material.useProgram();
        material.setPositionPointer(vertexBuffer);
        material.setNormalPointer(normalBuffer);
        material.applyColor();
        material.setMvMatrix(mvMatrix);
        material.setMvpMatrix(mvpMatrix);
        material.setLightPos(lightpos);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, indices.length);
        material.disablePosition();
    }

    /**
     * Same binding as draw minus the colour, plus camera position and flag for the cross-section
     * shaders. For a flag above 2 it also passes an eye-space depth range taken from two box
     * corners.
     */
    public void drawClipped(float[] mvpMatrix, float[] mvMatrix, ModelBounds lightpos, ModelBounds eyepos, int flag) {
        if(material == null) return;
        material.useProgram();
        material.setPositionPointer(vertexBuffer);
        material.setNormalPointer(normalBuffer);
        material.setMvMatrix(mvMatrix);
        material.setMvpMatrix(mvpMatrix);
        material.setLightPos(lightpos);
        material.setCameraPos(eyepos);
        material.setFlag(flag);
        if(flag > 2) {
            // Eye-space depth range of the bounding box corners
            float[] nearVec = {(float)boundsMax.x, (float)boundsMax.y, (float)boundsMax.z, 1};
            float[] nearResult = new float[4];
            Matrix.multiplyMV(nearResult, 0, mvMatrix, 0, nearVec, 0);
            float near = - nearResult[2];
            float[] farVec = {(float)boundsMin.x, (float)boundsMin.y, (float)boundsMin.z, 1};
            float[] farResult = new float[4];
            Matrix.multiplyMV(farResult, 0, mvMatrix, 0, farVec, 0);
            float far = - farResult[2];
            // Swap so near holds the larger depth. Example: corner depths 5 and 8 become near 8
            // and far 5, and setNearFar(5, 8) gives the shader near 5 and far 8. Its (far - zval)
            // / (far - near) then maps depth 5 to 1 and depth 8 to 0.
            if(near < far) {
                float temp = near;
                near = far;
                far = temp;
            }
            material.setNearFar(far, near);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, indices.length);
        material.disablePosition();
    }

    public void setData ( float[] vertices,
                          float[] normals,
                          int[] indices) {
        this.vertices = vertices;
        this.normals = normals;
        this.indices = indices;
        // updateBounds must run first, since initBuffers reads the fresh box.
        updateBounds();
        initBuffers();
    }

    protected FloatBuffer toFloatBuffer (float[] src) {
        if (src == null) return null;

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(src.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer intBuf = byteBuf.asFloatBuffer();
        intBuf.put(src);
        intBuf.position(0);
        return intBuf;
    }

    /**
     * Rebuilds all three buffers from the current arrays; a null array leaves its buffer null.
     */
    public void initBuffers() {
        // Position from half the x/y extent and the lowest z; min holds its negation
        ModelBounds newsize = ModelBounds.difference(boundsMax, boundsMin);
        max = new ModelBounds(newsize.x *0.5, newsize.y * 0.5, boundsMin.z);
        min = new ModelBounds(-max.x, -max.y, -max.z);
        Logger.logf(this.getClass(), "initBuffer pos {%f, %f, %f}", max.x, max.y, max.z);
        vertexBuffer = toFloatBuffer(vertices);
        indexBuffer = toIntBuffer(indices);
        normalBuffer = toFloatBuffer(normals);
    }

    public ModelBounds getMin() {
        return min;
    }

    public ModelBounds getMax() {
        return max;
    }

    public ModelBounds getBounds() {
        return bounds;
    }

    public void destroy() {

        // clear only resets position and limit. Once the arrays are null, setData must run again
        // before the next draw, whose indices.length would otherwise throw.
        if(null != vertexBuffer) vertexBuffer.clear();
        if(null != indexBuffer) indexBuffer.clear();
        if(null != normalBuffer) normalBuffer.clear();
        vertices = null;
        normals = null;
        indices = null;
    }

    /**
     * The translation the model is drawn with: the point given to setPosition, moved back by half
     * the x/y extent and down by the lowest z (so an STL in the positive octant stands centred on
     * it).
     */
    public ModelBounds getCenter() {
        return max;
    }

    public ModelBounds getSize() {
        return size;
    }

    public float[]    getVertices() {
        return vertices;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Reads vertices as packed x, y, z triples, with i % 3 choosing the axis. Example: {1, 2, 3,
     * -1, 5, 0} gives min (-1, 2, 0) and max (1, 5, 3). An empty array leaves the start values in
     * place; a null one throws NullPointerException.
     */
    public void updateBounds() {

        boundsMin = new ModelBounds(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        boundsMax = new ModelBounds(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        for(int i = 0; i < vertices.length; i++) {
            switch (i % 3) {
                case 0:
                    boundsMax.x = Math.max(vertices[i], boundsMax.x);
                    boundsMin.x = Math.min(vertices[i], boundsMin.x);
                    break;
                case 1:
                    boundsMax.y = Math.max(vertices[i], boundsMax.y);
                    boundsMin.y = Math.min(vertices[i], boundsMin.y);
                    break;
                case 2:
                    boundsMax.z = Math.max(vertices[i], boundsMax.z);
                    boundsMin.z = Math.min(vertices[i], boundsMin.z);
                    break;
                default:
                    break;
            }
        }
        size = ModelBounds.extent(boundsMax, boundsMin);
    }


}
