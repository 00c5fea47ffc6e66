/*
 * Fragment that shows a 3D model in a GLSurfaceView, with buttons for fixed view angles, a zoom
 * seek bar kept in step with pinch zoom, and a stereo toggle on landscape-only devices.
 * onCreateView must run first: it sets the cross-eye mode before the renderer reads it and creates
 * the Handler that showError and hideError post to. loadModel parses the file on a worker thread,
 * queues the result on the renderer, then on the handler's thread dismisses the progress dialog
 * and checks the model's size against the scene.
 */
package com.belvanex.threedviewer;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvanex.threedviewer.exception.LoadException;
import com.belvanex.threedviewer.loader.ModelLoader;
import com.belvanex.threedviewer.geometry.ModelBounds;
import com.belvanex.threedviewer.renderer.Background;
import com.belvanex.threedviewer.renderer.GlRenderer;
import com.belvanex.threedviewer.scene.objects.SceneNode;
import com.belvanex.threedviewer.view.XyzGLSurfaceView;
import com.belvanex.xyzapp.app.R;

/**
 * 3D Viewer Fragment
 */
public class Viewer3DFragment extends Fragment {
	private GlRenderer renderer;
	private XyzGLSurfaceView glView;
	private View rootView;
	private View zoomInButton, zoomOutButton;

	/**
	 * Set by the loader thread in loadModel and read on the main thread by checkOutOfBounds; null
	 * until a load succeeds.
	 */
	private SceneNode model;
	/**
	 * Current stereo mode: MODEL on ordinary devices, otherwise toggled between the two cross
	 * modes by the button.
	 */
	private ViewerSettings.ViewMode crossEyeMode;
	private Handler handler;

	private View progressView;
	private Dialog progressDialog;
	private View backButton, topButton, bottomButton, rightButton, leftButton, frontButton;
	private View crossEyeButton;

	private SeekBar seekBar;
	/**
	 * False while two fingers are down, so seek bar updates made during a pinch do not call
	 * setZoom back on the view.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Starts true, so isModelLoadFailed reports failure until a load finishes without error.
	 */
	private boolean modelLoadFailed = true;
	private TextView errorMessageView;
	/***********************
	 * SPECIAL_EYE_TYPE_IDS@Viewer3DFragment
	 **********************/
	public static boolean isLandscapeOnlyDevice() {
		// Matches the lower-cased device model against fixed substrings and exact names; any hit
		// marks the device landscape-only.
		return Build.MODEL.toLowerCase().contains("numy_note") ||
				Build.MODEL.toLowerCase().contains("t607") ||
				Build.MODEL.toLowerCase().contains("k3dx") ||
				Build.MODEL.toLowerCase().contains("7v01") ||
				Build.MODEL.toLowerCase().contains("dcolor") ||
				Build.MODEL.toLowerCase().contains("k3dx") ||
				Build.MODEL.toLowerCase().contains("see c") ||
				Build.MODEL.toLowerCase().contains("see k") ||
				Build.MODEL.toLowerCase().contains("gal-") ||
				Build.MODEL.toLowerCase().equals("x1") ||
				Build.MODEL.toLowerCase().equals("pp6000") ||
				Build.MODEL.toLowerCase().equals("v5g") ||
				Build.MODEL.toLowerCase().equals("oni 3d") ||
				Build.MODEL.toLowerCase().equals("dynasty") ||
				Build.MODEL.toLowerCase().equals("ym-1") ||
				Build.MODEL.toLowerCase().equals("zte-c2017") ||
				Build.MODEL.toLowerCase().equals("p201");

	}

	/***********************
	 * CrossEyeSetting@Viewer3DFragment
	 **********************/
	private void setupCrossEyeButton() {
		crossEyeButton = rootView.findViewById(R.id.button_cross_eye);
		// Special Eye Setting By MODEL
		if (isLandscapeOnlyDevice()) {
			/*********
			 * Special Setting (Forced to APPLY Horizontal)
			 ********/
			ViewerSettings.setSpecialDevice(true);
			crossEyeMode = ViewerSettings.ViewMode.CROSS_HORIZONTALLY;
			// 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, which locks the activity to
			// landscape.
			getActivity().setRequestedOrientation(0);
			crossEyeButton.setVisibility(View.VISIBLE);
		} else {
			crossEyeMode = ViewerSettings.ViewMode.MODEL;
			crossEyeButton.setVisibility(View.GONE);
		}
		// Each click swaps the horizontal and vertical cross modes along with the icon; in MODEL
		// mode the switch changes nothing, and a GONE button receives no clicks.
		crossEyeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (crossEyeMode) {
					case CROSS_HORIZONTALLY:
						crossEyeButton.setBackgroundResource(R.drawable.button_cross_eye_tad_effect);
						crossEyeMode = ViewerSettings.ViewMode.CROSS_VERTICALLY;
						break;

					case CROSS_VERTICALLY:
						crossEyeButton.setBackgroundResource(R.drawable.button_cross_eye_sbs_effect);
						crossEyeMode = ViewerSettings.ViewMode.CROSS_HORIZONTALLY;
						break;

					default:
						break;
				}
				/**
				 * REFRESH GLVIEW
				 * */
				glView.setCrossEyedType(crossEyeMode);
				glView.requestRender();
			}
		});
	}

	/***********************
	 * GLSurfaceView Setting@Viewer3DFragment
	 **********************/
	private void setupGlView() {
		glView = (XyzGLSurfaceView) rootView.findViewById(R.id.modelPreview);
		glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		glView.setEGLContextClientVersion(2);
		// Asks to keep the EGL context across onPause, so GL resources can survive a pause instead
		// of being recreated.
		glView.setPreserveEGLContextOnPause(true);

		renderer = new GlRenderer(getContext(), null);
		renderer.setViewMode(crossEyeMode);
		glView.setRenderer(renderer);
		// Frames are drawn only on request, so code that changes the scene calls requestRender, as
		// the cross-eye button and loadModel do.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		glView.setOnTouchListener(new View.OnTouchListener() {
			private static final int NONE = 0;
			private static final int DRAG = 1;
			private static final int ZOOM = 2;

			private int touchState = NONE;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_MASK strips the pointer index, so a second finger touching or lifting
				// matches the POINTER cases whatever its index.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_POINTER_DOWN:
						/*
						 * Disable SeekBar Callback
						 */
						zoomEnabled = false;
						// A second finger starts a pinch; the seek bar stops driving zoom until
						// one finger lifts.
						touchState = ZOOM;
						break;

					case MotionEvent.ACTION_POINTER_UP:
						/*
						 * Re-enable SeekBar Callback
						 */
						zoomEnabled = true;
						touchState = DRAG;
						break;

					case MotionEvent.ACTION_UP:
						touchState = NONE;
						break;

					case MotionEvent.ACTION_MOVE:
						if (touchState == ZOOM) {
							// The cast applies before the multiply, so this is integer math
							// mapping zoom 50 to 1000 onto 0 to 100: zoom 525 gives 475*100/950 =
							// 50, which stays 50 after inversion; zoom 50 ends as progress 100 and
							// zoom 1000 as 0.
							int pos = (int) (glView.getZoom() - 50f) * 100 / 950;
							// pos value range 0-100
							// pos == 0 is zoom out to min
							// pos == 100 is zoom in to max
							pos = 100 - pos;
							seekBar.setProgress(pos);
						}
						break;

					default:
						break;
				}
				// Returning false leaves the event to the view's own onTouchEvent, so this
				// listener only observes the gesture.
				return false;
			}
		});

		glView.getRenderer().setAzimuth(25f);
		glView.getRenderer().setElevation(30f);
	}

	/***********************
	 * Model Rotation Button(Isometric)@Viewer3DFragment
	 **********************/
	private void setupViewButtons() {
		backButton = rootView.findViewById(R.id.btn_view_back);
		topButton = rootView.findViewById(R.id.btn_view_top);
		bottomButton = rootView.findViewById(R.id.btn_view_bottom);
		rightButton = rootView.findViewById(R.id.btn_view_right);
		leftButton = rootView.findViewById(R.id.btn_view_left);
		frontButton = rootView.findViewById(R.id.btn_view_front);

		// Each view button sets a fixed pair of angles on the view; front, back, right and left
		// share angleY 90 and differ in angleX by 90-degree steps.
		frontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(0f);
				glView.setAngleY(90f);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(180f);
				glView.setAngleY(90f);
			}
		});
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(180f);
				glView.setAngleY(0.1f);
			}
		});
		bottomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(180f);
				glView.setAngleY(180f);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(90f);
				glView.setAngleY(90f);
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glView.setAngleX(270f);
				glView.setAngleY(90f);
			}
		});

		seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
										  int progress, boolean fromUser) {
				if (!zoomEnabled) return;

				// Inverse of the touch mapping: progress 100 gives zoom 50, progress 0 gives 1000,
				// progress 50 gives 525.
				float zoomValue = (float) (100 - progress) * 950 / 100 + 50;
				glView.setZoom(zoomValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		zoomInButton = rootView.findViewById(R.id.zoom_in);
		zoomOutButton = rootView.findViewById(R.id.zoom_out);
		// Zoom buttons move the seek bar by 5, which through onProgressChanged changes the zoom
		// value by 47.5; SeekBar clamps progress to its range at either end.
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int step = 5;
				int pos = seekBar.getProgress();
				seekBar.setProgress(pos + step);
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int step = 5;
				int pos = seekBar.getProgress();
				seekBar.setProgress(pos - step);
			}
		});
	}

	/***********************
	 * Progress Dialog setting@Viewer3DFragment
	 **********************/
	private void setupProgressDialog() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// White at alpha 0 is fully transparent, so the dialog window draws no background around
		// the progress view.
		Drawable d = new ColorDrawable(0xFFFFFFFF);
		d.setAlpha(0);
		progressView = inflater.inflate(R.layout.frame_progressbar, null);
		progressDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
				.setView(progressView)
				.create();
		progressDialog.getWindow().setBackgroundDrawable(d);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Both error helpers post to the handler so they can be called from the loader thread; they
	 * need the handler, so call them only after onCreateView.
	 */
	private void hideError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				errorMessageView.setVisibility(View.GONE);
			}
		});
	}

	private void showError(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				errorMessageView.setText(message);
				errorMessageView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_3d_viewer, container, false);

		setupCrossEyeButton();

		// Created on the main thread, so posted UI work runs there; it must exist before any load
		// or bounds check.
		handler = new Handler();
		errorMessageView = (TextView) rootView.findViewById(R.id.errorMessage);
		errorMessageView.setVisibility(View.GONE);

		setupProgressDialog();

		setupGlView();

		setupViewButtons();

		return rootView;
	}

	public void setZoom(float pos) {
		glView.zoomBy(pos);
	}

	/**
	 * Compares the loaded model's size with the scene root through Background.fitsWithin; when it
	 * does not fit, auto-rotate is turned on and the out-of-bounds message is shown. Returns
	 * false, with a log entry, if anything throws, such as when no model has loaded.
	 */
	public boolean checkOutOfBounds() {
		boolean outOfBounds = false;

		try {
			ModelBounds bounds = model.getSize();
			if (!Background.fitsWithin(renderer.getScene().getRoot(), bounds)) {
				outOfBounds = true;
			}

			glView.setAutoRotate(outOfBounds);
			if(outOfBounds) {
				showError(getString(R.string.out_of_bounds));
			} else {
				hideError();
			}
		} catch (Exception e) {
			Log.e("Viewer3DFragment", "No find 3D model , so cannot check out of print bed!!!");
			e.printStackTrace();
			return false;
		}
		return outOfBounds;
	}

	/**
	 * Shows the progress dialog, then loads on a new thread. Whatever the outcome, the view is
	 * asked to redraw, and on the handler's thread the dialog is dismissed and checkOutOfBounds
	 * shows or hides the out-of-bounds message.
	 */
	public void loadModel(final String path) {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ModelLoader modelLoader;
					modelLoader = new ModelLoader(path);
					model = modelLoader.load();
					glView.getRenderer().enqueue(model);
					modelLoadFailed = false;
				} catch (OutOfMemoryError oome) {
					modelLoadFailed = true;
					oome.printStackTrace();
					showError(getString(R.string.message_oom));
				} catch (LoadException e) {
					// A "Big size." cause shows the out-of-memory message but leaves
					// modelLoadFailed as it was.
					if (e.getCause().getMessage() != null && e.getCause().getMessage().equals("Big size.")) {
						// loadable but too big.
						e.printStackTrace();
						showError(getString(R.string.message_oom));
					} else {
						modelLoadFailed = true;
						e.printStackTrace();
						showError(getString(R.string.message_parse_fail));
					}
				} catch (Exception e) {
					modelLoadFailed = true;
					e.printStackTrace();
					showError(getString(R.string.message_parse_fail));
				}

				glView.requestRender();

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// the dialog may already be gone
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						} catch (Exception e) {
						}
						checkOutOfBounds();
					}
				});
			}
		}).start();
	}

	public boolean isModelLoadFailed() {
		return modelLoadFailed;
	}

	public SceneNode getModel(){
		return model;
	}

	/**
	 * Releases the renderer when the fragment is destroyed; the null check covers destruction
	 * before onCreateView ran.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.e("Viewer3DFragment", "-- onDestroy()");
		if(renderer != null) {
			renderer.release();
		}
	}
}
