/*
 * A maintenance screen that moves the printer head along one axis at a time. The seek bar picks a
 * distance, an axis button picks X, Y or Z, and the positive and negative buttons send a jog
 * command through `controller`. The home button sends a homing command. While any command runs,
 * every control in the work block is disabled; `onFinish` enables them again. The two jog buttons
 * ride on a circle around the home background, using the shared `pathMeasure`, so each axis has
 * its own pair of positions. An error shows a dialog whose OK button leaves the screen.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvanex.dashboard.R;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.JogModeTask;
import com.belvanex.service.task.JogModeTask.Axis;
import com.belvanex.service.task.JogModeTask.Direction;

public class JogModeFragment extends BaseMaintenanceFragment implements OnQueryListener {

    private View rootView;
    private ViewGroup workBlock;
    private View homeButton;
    private View positiveButton;
    private View negativeButton;
    private View xAxisButton;
    private View yAxisButton;
    private View zAxisButton;

    private SeekBar seekBar;
    private TextView valueText;
    private TextView totalValueText;

    private View homeBackground;
    /**
     * The axis the next jog applies to. It also decides which animation an axis click plays,
     * because each axis parks the two buttons at different angles on the circle.
     */
    private JogModeTask.Axis axis = Axis.X;
    /**
     * Built in the deferred layout task in `bindViews`; it stays null until that task runs.
     */
    private PathMeasure pathMeasure;

    /**
     * Moves a button along the circle from angle `start` to `end` over one second. Each frame maps
     * the angle to a distance along the path: for example, 90 degrees is 90/360, a quarter of the
     * circumference.
     */
    private void animateButton(final View button, int start, int end) {
        final ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float degree = (float) valueAnimator.getAnimatedValue();
                float point[] = new float[2]; // 0 is x, 1 is y.
                pathMeasure.getPosTan(pathMeasure.getLength() * (degree / 360), point, null);
                // Subtracting half the width and height centres the button on the path point
                // instead of placing its corner there.
                button.setX(point[0] - button.getWidth() / 2);
                button.setY(point[1] - button.getHeight() / 2);

                // The positive button turns to degree - 90 and the negative to degree + 90. At
                // their X places, 0 and 180, that gives -90 and 270, the same facing as the 270
                // set at layout.
                if (button.getId() == R.id.button_positive) {
                    button.setRotation(degree - 90);
                } else if (button.getId() == R.id.button_negative) {
                    button.setRotation(degree + 90);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Alpha is set only on leaf views. Nested groups get only `setEnabled`, so the half
     * transparency is not multiplied by a parent's alpha, which would give 0.25.
     */
    private void setGroupEnabled(boolean enable, ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enable, (ViewGroup) child);
            } else {
                child.setAlpha(enable ? 1f : 0.5f);
            }
        }
    }

    /**
     * The dialog is posted through `postToHandler` rather than built in place. Pressing OK calls
     * the activity's back action, so any error ends the jog screen.
     */
    private void showAlert(final String message) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                DialogFactory dialogFactory = new DialogFactory(getContext());
                dialogFactory.createTitledDialog(
                        getStringSafe(R.string.title_alert), message,
                        getStringSafe(R.string.button_ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        }
                ).show();
            }
        });
    }

    private void bindViews() {
        workBlock = (ViewGroup) rootView.findViewById(R.id.work_block);
        homeButton = rootView.findViewById(R.id.button_home);
        positiveButton = rootView.findViewById(R.id.button_positive);
        negativeButton = rootView.findViewById(R.id.button_negative);
        xAxisButton = rootView.findViewById(R.id.button_x_axis);
        yAxisButton = rootView.findViewById(R.id.button_y_axis);
        zAxisButton = rootView.findViewById(R.id.button_z_axis);
        homeBackground = rootView.findViewById(R.id.button_home_bg);
        homeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        xAxisButton.setOnClickListener(this);
        yAxisButton.setOnClickListener(this);
        zAxisButton.setOnClickListener(this);
        valueText = (TextView) rootView.findViewById(R.id.seekbar_value);
        totalValueText = (TextView) rootView.findViewById(R.id.seekbar_total_value);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress starts at 0, so the label shows progress + 1; progress 9 reads "10".
                valueText.setText(String.valueOf(i + 1));
                // The total uses the same +1 offset; a max of 99 shows "/100mm".
                totalValueText.setText("/" + (JogModeFragment.this.seekBar.getMax() + 1) + "mm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Deferred with `post` so the positions and sizes set by layout can be read; before layout
        // they are zero.
        homeBackground.post(new Runnable() {
            @Override
            public void run() {
                final float cx = homeBackground.getLeft() + homeBackground.getWidth() / 2;
                final float cy = homeBackground.getTop() + homeBackground.getHeight() / 2;
                // The radius is half the background width plus half a button height plus a small
                // gap, so the buttons sit just outside the background. With a width of 200, a
                // button height of 60 and a gap of 8, the radius is 100 + 30 + 8 = 138.
                final int padding = positiveButton.getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.small_space);
                final Path path = new Path();
                path.addCircle(
                        cx,
                        cy,
                        (float) (homeBackground.getWidth() / 2 + padding),
                        Path.Direction.CW);
                pathMeasure = new PathMeasure(path, true);
                float[] pos = new float[2];
                // A length fraction of 1 is the end of the closed contour, which is the same point
                // as fraction 0: the X-axis place of the positive button.
                pathMeasure.getPosTan(pathMeasure.getLength() * 1, pos, null);

                positiveButton.setX(pos[0] - positiveButton.getWidth() / 2);
                positiveButton.setY(pos[1] - positiveButton.getHeight() / 2);
                positiveButton.setRotation(270);
                positiveButton.invalidate();

                // Half the length puts the negative button opposite the positive one, at the
                // 180-degree place.
                pathMeasure.getPosTan(pathMeasure.getLength() * 0.5f, pos, null);
                negativeButton.setX(pos[0] - negativeButton.getWidth() / 2);
                negativeButton.setY(pos[1] - negativeButton.getHeight() / 2);
                negativeButton.setRotation(270);
                negativeButton.invalidate();
            }
        });
    }

    /**
     * Greys out the whole work block, then re-enables the home button. Setting progress 9 also
     * fires `onProgressChanged`, so the labels start at "10".
     */
    private void resetState() {
        setGroupEnabled(false, workBlock);
        homeButton.setAlpha(1f);
        homeButton.setEnabled(true);
        seekBar.setProgress(9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maintain_jog_mode, container, false);
        bindViews();
        resetState();
        return rootView;
    }

    @Override
    public void onBegin() {
    }

    /**
     * Every jog and home click disables the work block before sending its command, so a second
     * command cannot be sent until `onFinish` runs.
     */
    @Override
    public void onClick(View v) {
        int seekBarValue;
        int id = v.getId();
        if (id == R.id.button_home) {
            setGroupEnabled(false, workBlock);
            controller.homing(this);
        } else if (id == R.id.button_positive) {
            setGroupEnabled(false, workBlock);
            // add 1 , because seekbar value start at 0
            seekBarValue = seekBar.getProgress() + 1;
            if (axis.equals(Axis.X)) {
                controller.jog(Axis.X, Direction.POSITIVE, seekBarValue, this);
            } else if (axis.equals(Axis.Y)) {
                controller.jog(Axis.Y, Direction.POSITIVE, seekBarValue, this);
            } else if (axis.equals(Axis.Z)) {
                controller.jog(Axis.Z, Direction.POSITIVE, seekBarValue, this);
            }
        } else if (id == R.id.button_negative) {
            setGroupEnabled(false, workBlock);
            // add 1 , because seekbar value start at 0
            seekBarValue = seekBar.getProgress() + 1;
            if (axis.equals(Axis.X)) {
                controller.jog(Axis.X, Direction.NEGATIVE, seekBarValue, this);
            } else if (axis.equals(Axis.Y)) {
                controller.jog(Axis.Y, Direction.NEGATIVE, seekBarValue, this);
            } else if (axis.equals(Axis.Z)) {
                controller.jog(Axis.Z, Direction.NEGATIVE, seekBarValue, this);
            }
        } else if (id == R.id.button_x_axis) {
            // Angles per axis: X puts positive at 0 (or 360) and negative at 180; Y puts them at
            // 90 and 270; Z puts them at 270 and 90. Clicking the axis already chosen plays no
            // animation and only sets the tint again.
            if (axis == Axis.Y) {
                animateButton(positiveButton, 90, 0);
                animateButton(negativeButton, 270, 180);
            } else if (axis == Axis.Z) {
                // Starting from 270 rather than -90 and ending at 360 rather than 0 keeps the move
                // a 90-degree arc, since a fraction above 1 would fall outside the path.
                animateButton(positiveButton, 270, 360);
                animateButton(negativeButton, 90, 180);
            }
            axis = Axis.X;
            positiveButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainRed));
            negativeButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainRed));
        } else if (id == R.id.button_y_axis) {
            if (axis == Axis.X) {
                animateButton(positiveButton, 0, 90);
                animateButton(negativeButton, 180, 270);
            } else if (axis == Axis.Z) {
                animateButton(positiveButton, 270, 90);
                animateButton(negativeButton, 90, 270);
            }
            axis = Axis.Y;
            positiveButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainGreen));
            negativeButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainGreen));
        } else if(id == R.id.button_z_axis) {
            if (axis == Axis.X) {
                // Moving from 360 down to 270 is the short 90-degree arc. Going from 0 to 270
                // would swing three quarters of the way round.
                animateButton(positiveButton, 360, 270);
                animateButton(negativeButton, 180, 90);
            } else if (axis == Axis.Y) {
                animateButton(positiveButton, 90, 270);
                animateButton(negativeButton, 270, 90);
            }
            axis = Axis.Z;
            positiveButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainBlue));
            negativeButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.xyzMaintainBlue));
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // `getErrorMessage` is called twice; a null message becomes an empty string so the dialog
        // still shows.
        showAlert(getErrorMessage(e) == null ? "" : getErrorMessage(e));
    }

    @Override
    public void onFinish() {
        // This is the only place the work block is enabled again after a command, including after
        // the first homing.
        setGroupEnabled(true, workBlock);
    }

    @Override
    public void onReceive(QueryResult r) {
        // Results are only logged here; the controls do not react to printer state.
        if (r != null) {
            Log.i(JogModeFragment.class.getSimpleName(), "state:" + r.getPrinterState()
                    + " action:" + r.getPrinterActionState());
        }
    }
}
