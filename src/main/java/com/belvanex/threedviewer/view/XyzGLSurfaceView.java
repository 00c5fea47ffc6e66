/*
 * Shows the GL scene and turns touch gestures into camera changes on the attached GlRenderer. A
 * one-finger drag changes azimuth and elevation, and a two-finger pinch scales the camera
 * distance. Each public setter writes to the renderer and then asks for a redraw. The renderer
 * field is filled only when setRenderer receives a GlRenderer, so most methods depend on that call
 * having come first.
 */
package com.belvanex.threedviewer.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belvanex.threedviewer.ViewerSettings;
import com.belvanex.threedviewer.io.Logger;
import com.belvanex.threedviewer.renderer.GlRenderer;
import com.belvanex.threedviewer.scene.objects.SceneNode;

import java.util.List;

public class XyzGLSurfaceView extends GLSurfaceView {

  /**
   * Factor that turns a drag distance in pixels into an angle change.
   */
  private final float rotateSpeed = 0.05f;
  private GlRenderer renderer;
  /**
   * 0 means no finger is down, 1 means one finger drags, 2 means two fingers pinch.
   */
  private int touchMode = 0;
  private double lastDistance;
  private double distance;
  private float lastX;
  private float lastY;
  /**
   * Set when one of two fingers lifts; moves are then ignored until the next ACTION_DOWN, so the
   * remaining finger does not rotate the view.
   */
  private boolean pointerReleased = false;

  public XyzGLSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setRenderer(Renderer renderer) {
    super.setRenderer(renderer);
    if (renderer instanceof GlRenderer) {
      this.renderer = (GlRenderer) renderer;
      // The renderer's timer asks this view for each frame.
      this.renderer.setSurfaceView(this);
    }
  }

  public void setZoom(float zoom) {
    renderer.setCameraDistance(zoom);
    requestRender();
  }

  public void setAngleX(float anglex) {
      if (renderer!=null) renderer.setAzimuth(anglex);
    requestRender();
  }

  public void setAngleY(float angley) {
      if (renderer!=null) renderer.setElevation(angley);
    requestRender();
  }

  public void setAutoRotate(boolean rotate) {
      if (renderer==null) return;
      renderer.setAutoRotate(rotate);
      requestRender();
  }

  public void zoomBy(float ratio) {
      if (renderer==null) return;
      renderer.getScene().zoomBy(ratio);
      requestRender();
  }

  public interface Listener
  {
    void onModelsLoaded(List<SceneNode> models);
    void onProgress(int value);
  }

  public GlRenderer getRenderer() {
    return renderer;
  }

  public float getZoom() {
    return renderer.getCameraDistance();
  }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      Logger.log("surfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    /**
     * Distance between pointers 0 and 1; it is only called while a second pointer is down.
     */
    private double pointerDistance(MotionEvent event) {
    float w, h;
    h = (event.getY(0) - event.getY(1));
    w = (event.getX(0) - event.getX(1));
    return Math.sqrt(w * w + h * h);
  }

  /**
   * Vertical drag lowers elevation. While elevation, taken modulo 360, is above 180, horizontal
   * drag is applied in reverse. Example: elevation 2 with yMove 100 gives 2 - 5 = -3, which wraps
   * to 357.
   */
  private void rotateBy(float xMove,float yMove) {
    float y = renderer.getAzimuth();
    float x = renderer.getElevation();
    x = x - yMove * rotateSpeed;
    if (((x % 360) + 360) % 360 > 180)
      y = y - xMove * rotateSpeed;
    else
      y = y + xMove * rotateSpeed;
    if (y > 360) y = y - 360;
    if (y < 0) y = 360 + y;

    if (x > 360) x = x - 360;
    // Zero wraps to 360 as well, so elevation stays in (0, 360].
    if (x <= 0) x = 360 + x;

    renderer.setAzimuth(y);
    renderer.setElevation(x);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        touchMode = 1;
        pointerReleased = false;
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        touchMode = 2;
        lastDistance = pointerDistance(event);
        break;

      case MotionEvent.ACTION_POINTER_UP:
        touchMode = 1;
        pointerReleased = true;
        break;

      case MotionEvent.ACTION_UP:
        touchMode = 0;
        pointerReleased = false;
        break;

      case MotionEvent.ACTION_MOVE:

        // Deltas are taken from the previous event's position, because lastX and lastY are updated
        // after every event type.
        float xMove = x - lastX;
        float yMove = y - lastY;

        if(!pointerReleased)
        {
          if (touchMode == 1) {
              rotateBy(xMove, yMove);
          }
          if (touchMode == 2) {
            distance = pointerDistance(event);
            // Ratio of the new finger spread to the old one; spreading from 100 to 200 px gives 2,
            // which halves the camera distance.
            double multiply = distance / lastDistance;

            setZoom(getZoom() / (float) (multiply));
            // Storing the new spread makes the next move scale relative to this one, not to the
            // first touch.
            lastDistance = distance;
          }
        }

        requestRender();
        break;
    }

    lastX = x;
    lastY = y;

    requestRender();
    return true;
  }

  public void setCrossEyedType(ViewerSettings.ViewMode crossEyedType) {
    renderer.setViewMode(crossEyedType);
  }
}
