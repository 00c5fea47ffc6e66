/*
 * Renders a list of scene nodes over a background with OpenGL ES 2.0, and asks a GLSurfaceView to
 * redraw from a timer thread paced at the display's refresh rate. Other threads hand nodes in
 * through enqueue. On each frame the GL thread moves at most one node into the shared object list,
 * places an orbiting camera from azimuth, elevation and distance, and draws either one full view
 * or two offset views for the cross modes. The node queue and list are static, so every renderer
 * instance shares them. onSurfaceCreated builds materials and the background, onSurfaceChanged
 * sets the projection and starts the timer, and a requested snapshot is read back after each frame
 * is drawn.
 */
package com.belvanex.threedviewer.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.SparseArray;
import android.view.WindowManager;

import com.belvanex.threedviewer.ViewerSettings;
import com.belvanex.threedviewer.geometry.ModelBounds;
import com.belvanex.threedviewer.exception.LoadException;
import com.belvanex.threedviewer.scene.objects.SceneNode;
import com.belvanex.threedviewer.shader.Material;
import com.belvanex.threedviewer.io.Logger;
import com.belvanex.threedviewer.view.XyzGLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer {

    /**
     * Nodes waiting to enter the scene; guarded by its own monitor because enqueue and
     * loadPendingObject can run on different threads.
     */
    private final static LinkedList<SceneNode> pendingObjects;
    /**
     * Nodes being drawn; only loadPendingObject adds to it, and release clears it.
     */
    private final static List<SceneNode> objects;

    static {
        pendingObjects = new LinkedList<SceneNode>();
        objects = new ArrayList<SceneNode>();
    }

    private GLSurfaceView surfaceView;
    private Context context;
    private static Background scene;
    private XyzGLSurfaceView.Listener callback;
    protected ScheduledExecutorService renderTimer;
    /**
     * Orbit radius in scene units; setCameraDistance keeps it between 50 and 1000.
     */
    private float cameraDistance = 350;

    /**
     * Set by a request and cleared by captureFrame once the next frame has been read back into
     * snapshot.
     */
    private boolean captureRequested;
    private Bitmap snapshot;

    /**
     * Replaced with identity by updateMvpMatrix for the background, then rebuilt by
     * updateModelMatrix for the selected node.
     */
    private volatile float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] eyePosition = new float[4];
    private final float[] translationMatrix = new float[16];
    /**
     * cameraEye, leftEye and rightEye get fixed positions in initScene only on special devices;
     * computeCamera rewrites the eye it is given on every frame.
     */
    private final ModelBounds cameraEye = new ModelBounds();
    private final ModelBounds leftEye = new ModelBounds();
    private final ModelBounds rightEye = new ModelBounds();

    /**
     * Sign of the up vector's z component; computeCamera sets it to -1 when the wrapped elevation
     * lies above 180 degrees.
     */
    private float upSign = 1;
    private float azimuth = 0;
    /**
     * At 90 degrees the sine is 1 and the cosine 0, so the camera starts level with the target in
     * its XY plane.
     */
    private float elevation = 90;

    protected int viewWidth;
    protected int viewHeight;
    protected boolean ready;
    protected double refreshRate;
    private boolean autoRotate = false;
    private boolean updateModelEnabled = true;
    /**
     * Half the near-plane extent on the shorter screen axis; onSurfaceChanged widens the longer
     * axis by aspectRatio.
     */
    private float frustumScale = 0.25f;
    private float aspectRatio = 1;
    private float modelScale = 1.0f;
    private float yOffset = 0.0f;
    private int selectedIndex = 0;
    /**
     * Picks the camera target in computeCamera; it starts at 1 and no method here assigns it.
     */
    private int viewMode = 1;

    /**
     * Materials keyed by ViewMode value; filled in initScene, then read when a node is loaded or
     * the mode changes.
     */
    private SparseArray<Material> modeBuffers = new SparseArray<Material>();
    private ViewerSettings.ViewMode viewerMode = ViewerSettings.ViewMode.MODEL;

    public GlRenderer(Context context, XyzGLSurfaceView.Listener listener) {
        this.context = context;
        this.callback = listener;
        ready = false;
        // Needs the context's window service, so the refresh rate is fixed when the renderer is
        // built.
        refreshRate = queryRefreshRate();
    }

    /**
     * Places the eye on a sphere of radius cameraDistance around a target and writes the view
     * matrix. The horizontal angle is azimuth plus offsetDegree, which lets the stereo passes
     * shift by ±2.5 degrees. Example: azimuth 0, elevation 90, distance 350 gives an eye at target
     * + (0, 350, 0).
     */
    private void computeCamera(ModelBounds eye, float offsetDegree) {
        final float cosAzimuth = (float) Math.cos(Math.toRadians(azimuth + offsetDegree));
        final float sinAzimuth = (float) Math.sin(Math.toRadians(azimuth + offsetDegree));
        final float cosElevation = (float) Math.cos(Math.toRadians(elevation));
        final float sinElevation = (float) Math.sin(Math.toRadians(elevation));
        ModelBounds targetProj = new ModelBounds(0, 0, 0);
        switch (viewMode) {
            // Target the selected node's center shifted by minus its minimum corner; with no valid
            // selection it stays at the origin.
            case 1:
                if (hasSelectedObject()) {
                    ModelBounds min = objects.get(selectedIndex).getMin();
                    ModelBounds center = objects.get(selectedIndex).getCenter();
                    targetProj = center.copy();
                    targetProj.x += -min.x;
                    targetProj.y += -min.y;
                    targetProj.z += -min.z;
                }
                break;
            case 3:
                float shift = getScene().getSize() * 0.5f;
                targetProj = new ModelBounds(shift, shift, 0);
                break;
            default:
                // getCenter's result is shifted by half the scene size on every axis.
                float offset = getScene().getSize() * 0.5f;
                targetProj = getScene().getCenter();
                targetProj.x += offset;
                targetProj.y += offset;
                targetProj.z += offset;
                break;
        }

        // Spherical to Cartesian: elevation is measured from +z, so it sets the z part through its
        // cosine and scales the XY part through its sine.
        eye.x = targetProj.x + cameraDistance * sinElevation * sinAzimuth;
        eye.y = targetProj.y + cameraDistance * sinElevation * cosAzimuth;
        eye.z = targetProj.z + cameraDistance * cosElevation;
        // Java's % keeps the sign, so the elevation is wrapped into 0..360 first; a negative
        // elevation such as -30 becomes 330. Only the 180..360 range flips the up vector.
        upSign = ((elevation % 360) + 360) % 360 > 180 ? -1 : 1;
        // The up vector lies along z, so the camera stays upright while azimuth turns it around
        // the z axis.
        Matrix.setLookAtM(viewMatrix, 0, (float) eye.x, (float) eye.y, (float) eye.z, (float) targetProj.x, (float) targetProj.y, (float) targetProj.z, 0f, 0f, upSign);
    }

    /**
     * Combines the current view and model matrices into modelViewMatrix and mvpMatrix before
     * drawing the list, so it needs computeCamera and updateModelMatrix to have run first.
     */
    private void drawObjects(final ModelBounds eye, final int eyeIndex) {
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        drawList(objects, cameraEye, eye, eyeIndex);
    }

    private void drawList(Iterable<SceneNode> nodes, final ModelBounds cameraEye, final ModelBounds eye, final int eyeIndex) {

        for (SceneNode node : nodes) {
            if (node == null) continue;
            // Index 0 is the plain single-view draw; any other index goes to drawClipped along
            // with the eye for that pass.
            if (eyeIndex == 0)
                node.draw(mvpMatrix, modelViewMatrix, cameraEye);
            else
                node.drawClipped(mvpMatrix, modelViewMatrix, cameraEye, eye, eyeIndex);
        }
    }

    /**
     * Copies the centered square of the framebuffer into a bitmap. Example: 1920x1080 gives a
     * 1080x1080 region starting at x = 420, y = 0. Call it after drawing, so the pixels read are
     * those of the finished frame.
     */
    private void captureFrame(GL10 gl) {
        if (captureRequested) {

            int x, y, w, h;

            if (viewHeight < viewWidth) {
                w = h = viewHeight;
                x = (viewWidth - viewHeight) / 2;
                y = 0;
            } else {
                w = h = viewWidth;
                x = 0;
                y = (viewHeight - viewWidth) / 2;
            }

            int bitmapBuffer[] = new int[w * h];
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmapBuffer.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            // RGBA bytes read in native order; on a little-endian device each int holds them as
            // 0xAABBGGRR, so red and blue reach the bitmap in each other's slots, which the swap
            // loop below restores.
            gl.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
            IntBuffer intBuffer = byteBuffer.asIntBuffer();
            intBuffer.get(bitmapBuffer);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // Starting at the last row with a negative stride flips the image, since GL rows start
            // at the bottom and Bitmap rows at the top.
            bitmap.setPixels(bitmapBuffer, bitmapBuffer.length - w, -w, 0, 0, w, h);

            short s, sBuffer[] = new short[w * h];
            ShortBuffer shortBuffer = ShortBuffer.wrap(sBuffer);
            bitmap.copyPixelsToBuffer(shortBuffer);

            // swap the red and blue channels of each RGB565 pixel
            for (int i = 0; i < w * h; i++) {
                s = sBuffer[i];
                // Example: a pure red pixel 0xF800 becomes 0x001F, while green's six bits in
                // 0x07E0 stay put.
                sBuffer[i] = (short) (s & 0x7e0 | (s & 0x1f) << 11 | (s & 0xf800) >> 11);
            }

            shortBuffer.rewind();
            bitmap.copyPixelsFromBuffer(shortBuffer);

            // Recycles the previous snapshot before replacing it, so only the newest capture holds
            // pixel memory.
            if (snapshot != null) {
                snapshot.recycle();
                snapshot = null;
            }

            snapshot = bitmap;
            captureRequested = false;
        }
    }

    /**
     * True only when the index points into a non-empty list; negative or too large indices count
     * as no selection.
     */
    private boolean hasSelectedObject() {
        return objects != null && objects.size() != 0 && selectedIndex < objects.size() && selectedIndex >= 0;
    }

    /**
     * Moves at most one queued node per call into the object list. The node is placed at the
     * origin and, if it has no material, gets the one for the current view mode.
     */
    private void loadPendingObject() {
        synchronized (pendingObjects) {
            SceneNode imported = pendingObjects.poll();
            if (imported != null) {
                imported.setPosition(0, 0, 0);
                if (imported.getMaterial() == null) {
                    imported.setMaterial(modeBuffers.get(viewerMode.getValue()));
                }
                objects.add(imported);
            }
        }
    }

    /**
     * Gives every object the current mode's material, replacing any material its node already had.
     */
    private void refreshObjectBuffers() {
        for (int i = 0; i < objects.size(); i++) {
            Material buffer = modeBuffers.get(viewerMode.getValue());
            objects.get(i).setMaterial(buffer);
        }
    }

    /**
     * Transforms the point leftEye into view space: translate the origin by leftEye, then apply
     * the view matrix. drawSelected passes the result on as the eye position.
     */
    private void updateEyePosition() {
        Matrix.setIdentityM(translationMatrix, 0);
        float[] scratch = new float[4];
        final float[] eyeVector = new float[]{0.0f, 0.0f, 0, 1};
        Matrix.translateM(translationMatrix, 0, (float) leftEye.x, (float) leftEye.y, (float) leftEye.z);
        Matrix.multiplyMV(scratch, 0, translationMatrix, 0, eyeVector, 0);
        Matrix.multiplyMV(eyePosition, 0, viewMatrix, 0, scratch, 0);
    }

    /**
     * Draws the background with an identity model matrix. It has to run before updateModelMatrix,
     * which overwrites modelMatrix for the selected node.
     */
    private void updateMvpMatrix() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        if (scene != null) {
            scene.draw(mvpMatrix);
        }
    }

    /**
     * Builds model = scale * rotation * translation. With column vectors, a vertex is moved by the
     * node center first, then rotated about X, then Y, then Z by the getBounds values in degrees,
     * then scaled. The local arrays leave the translationMatrix field alone.
     */
    private void updateModelMatrix() {
        if (!hasSelectedObject()) {
            return;
        }
        SceneNode node = objects.get(selectedIndex);
        float[] rotationMatrix = new float[16];
        float[] scaleMatrix = new float[16];
        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);

        // Axes with a zero angle are skipped; rotating by zero would leave the matrix unchanged
        // anyway.
        if (node.getBounds().x != 0.0) {
            Matrix.rotateM(rotationMatrix, 0, (float) node.getBounds().x, +1.0f, 0.0f, 0.0f);
        }
        if (node.getBounds().y != 0.0) {
            Matrix.rotateM(rotationMatrix, 0, (float) node.getBounds().y, 0.0f, +1.0f, 0.0f);
        }
        if (node.getBounds().z != 0.0) {
            Matrix.rotateM(rotationMatrix, 0, (float) node.getBounds().z, 0.0f, 0.0f, +1.0f);
        }

        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, (float) node.getCenter().x, (float) node.getCenter().y, (float) node.getCenter().z);

        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, modelScale, modelScale, modelScale);

        float scrat[] = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.multiplyMM(scrat, 0, scaleMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, scrat, 0, translationMatrix, 0);
    }

    private void drawSelected() {
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        drawList(objects, new ModelBounds(eyePosition[0], eyePosition[1], eyePosition[2]), null, 0);
    }

    /**
     * Does nothing until onSurfaceChanged has set ready, or while a timer already runs. The period
     * is truncated to whole milliseconds: 60 Hz gives 16 ms.
     */
    public void startRendering() {
        if (!ready) return;
        if (renderTimer != null) return;

        renderTimer = Executors.newScheduledThreadPool(1);
        renderTimer.scheduleAtFixedRate(new RenderTask(), 0, (long) (1000.0 / refreshRate), TimeUnit.MILLISECONDS);
    }

    public void setAzimuth(float value) {
        azimuth = value;
    }

    public void setSurfaceView(GLSurfaceView view) {
        surfaceView = view;
    }

    public void setAutoRotate(boolean rotate) {
        autoRotate = rotate;
    }

    /**
     * Channels are scaled from 0..255 to 0..1: 0xf2 becomes about 0.949. GLES20 calls act on the
     * current context, so this belongs on the GL thread, as in initScene.
     */
    public void setClearColor(int color) {
        GLES20.glClearColor(
                (float) Color.red(color) / 255,
                (float) Color.green(color) / 255,
                (float) Color.blue(color) / 255,
                (float) Color.alpha(color) / 255);
    }

    /**
     * Existing objects switch to the new mode's material at once; nodes loaded later also pick it
     * up if they have none.
     */
    public void setViewMode(ViewerSettings.ViewMode mode) {
        viewerMode = mode;
        refreshObjectBuffers();
    }

    /**
     * Callable from any thread; the node becomes visible only when a later frame's
     * loadPendingObject takes it.
     */
    public boolean enqueue(SceneNode node) {
        synchronized (pendingObjects) {
            return pendingObjects.offer(node);
        }
    }

    public void setElevation(float value) {
        elevation = value;
    }

    /**
     * Returns true only if a timer was running; shutdownNow stops any pending redraw requests.
     */
    protected boolean stopRendering() {
        if (renderTimer != null) {
            renderTimer.shutdownNow();
            renderTimer = null;
            return true;
        }
        return false;
    }

    public double queryRefreshRate() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRefreshRate();
    }

    /**
     * Out-of-range values are clamped: 1200 becomes 1000 and 20 becomes 50.
     */
    public void setCameraDistance(float distance) {
        cameraDistance = distance;

        if (cameraDistance > 1000)
            cameraDistance = 1000;
        else if (cameraDistance < 50)
            cameraDistance = 50;
    }

    /**
     * Destroys each object before clearing the list, then stops the timer so no further redraws
     * are requested.
     */
    public void release() {
        if (pendingObjects != null) {
            pendingObjects.clear();
        }

        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                objects.get(i).destroy();
            }

            objects.clear();
        }

        stopRendering();
    }

    /**
     * Runs on the GL thread from onSurfaceCreated, because the materials, background and clear
     * color need a live context.
     */
    protected void initScene() {

        Material buffer1 = new Material(ViewerSettings.ViewMode.MODEL);
        Material buffer2 = new Material(ViewerSettings.ViewMode.CROSS_HORIZONTALLY);
        Material buffer3 = new Material(ViewerSettings.ViewMode.CROSS_VERTICALLY);
        modeBuffers.put(ViewerSettings.ViewMode.MODEL.getValue(), buffer1);
        modeBuffers.put(ViewerSettings.ViewMode.CROSS_HORIZONTALLY.getValue(), buffer2);
        modeBuffers.put(ViewerSettings.ViewMode.CROSS_VERTICALLY.getValue(), buffer3);
        setClearColor(0xf2f2f2f2);

        scene = new Background();
        scene.setMaterial(new Material(ViewerSettings.ViewMode.PRINTSPACE));

        int progress = 0;

        // The callback fills the pending queue directly; progress stays 0 on success and becomes a
        // distinct non-zero code for each kind of failure.
        if (callback != null)
            try {
                callback.onModelsLoaded(pendingObjects);
            } catch (LoadException e) {
                e.printStackTrace();
                progress = 0x98;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                progress = 0x99;
            }

        if (ViewerSettings.isSpecialDevice()) {

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            // Eyes sit at ±2.5 degrees and 35.4 degrees around the y axis at the current distance.
            // Example: distance 350 puts leftEye near x = -15.27, z = 349.67.
            leftEye.x = (float) (Math.sin(Math.toRadians(-2.5f)) * cameraDistance + 0);
            leftEye.y = 0;
            leftEye.z = (float) (Math.cos(Math.toRadians(-2.5f)) * cameraDistance + 0);
            rightEye.x = (float) (Math.sin(Math.toRadians(2.5f)) * cameraDistance);
            rightEye.y = 0;
            rightEye.z = (float) (Math.cos(Math.toRadians(2.5f)) * cameraDistance);
            cameraEye.x = (float) (Math.sin(Math.toRadians(35.4f)) * cameraDistance + 0);
            cameraEye.y = 0;
            cameraEye.z = (float) (Math.cos(Math.toRadians(35.4f)) * cameraDistance + 0);
        }

        // The result is sent through the UI thread, so context has to be an Activity here.
        if (callback != null) {
            final int value = progress;

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(value);
                }
            });
        }
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public float getCameraDistance() {
        return cameraDistance;
    }

    public Background getScene() {
        return scene;
    }

    /**
     * One frame: take in a queued node, advance auto-rotation by one degree, clear, draw for the
     * current mode, then capture if a snapshot was requested.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        loadPendingObject();

        if (autoRotate) {
            azimuth += 1;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        switch (viewerMode) {
            case CROSS_HORIZONTALLY:
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(GLES20.GL_BACK);
                // Left half of the screen; >> 1 halves the width, so 1081 pixels give 540 per
                // half.
                GLES20.glViewport(0, 0, viewWidth >> 1, viewHeight);
                computeCamera(leftEye, -2.5f);
                updateModelMatrix();
                drawObjects(leftEye, 1);
                GLES20.glViewport(viewWidth >> 1, 0, viewWidth >> 1, viewHeight);
                // Only depth is cleared, so the left half's colors survive while the right half is
                // drawn with the same camera and eye index 3.
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                drawObjects(leftEye, 3);
                break;

            case CROSS_VERTICALLY:
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(GLES20.GL_BACK);
                // Both passes share the full viewport and differ only in camera offset and eye
                // index.
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                computeCamera(leftEye, -2.5f);
                updateModelMatrix();
                drawObjects(leftEye, 1);
                computeCamera(rightEye, 2.5f);
                updateModelMatrix();
                drawObjects(rightEye, 2);
                break;

            default:
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                // The single view uses no azimuth offset; updateEyePosition reads the view matrix
                // just written.
                computeCamera(leftEye, 0);
                updateEyePosition();

                if (updateModelEnabled) {
                    updateMvpMatrix();
                }

                if (hasSelectedObject()) {
                    updateModelMatrix();
                    drawSelected();
                }

                // These states are set after drawing, so they apply from the next frame onward.
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glDisable(GLES20.GL_BLEND);
                break;
        }

        captureFrame(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.log("onSurfaceChanged");

        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        float longSide;
        float shortSide;

        if (width > height) {
            longSide = width;
            shortSide = height;
        } else {
            longSide = height;
            shortSide = width;
        }

        // The long-to-short ratio is always at least 1. Example: 1920x1080 gives 1.78, so the
        // frustum spans ±0.444 wide and ±0.25 high, from near 0.5 to far 2000.
        aspectRatio = longSide / shortSide;

        if (width > height) {
            Matrix.frustumM(
                    projectionMatrix,
                    0,
                    -aspectRatio * frustumScale,
                    aspectRatio * frustumScale,
                    -frustumScale,
                    frustumScale,
                    0.5f, 2000);
        } else {
            Matrix.frustumM(
                    projectionMatrix,
                    0,
                    -frustumScale,
                    frustumScale,
                    -aspectRatio * frustumScale,
                    aspectRatio * frustumScale,
                    0.5f, 2000);
        }

        // Rendering can only start once the viewport size and projection exist.
        ready = true;
        startRendering();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.log("onSurfaceCreated");
        initScene();
    }

    /**
     * Runs on the timer thread and only asks the view to redraw; the drawing itself happens in
     * onDrawFrame on the GL thread.
     */
    private class RenderTask implements java.lang.Runnable {

        @Override
        public void run() {
            if (surfaceView != null) {
                surfaceView.requestRender();
            }
        }
    }
}
