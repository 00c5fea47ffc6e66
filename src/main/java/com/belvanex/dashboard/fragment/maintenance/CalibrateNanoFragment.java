/*
 * Runs a printer calibration as a screen that moves through stages driven by status reports. The
 * Start button asks the controller to calibrate with this fragment as listener. Each QueryResult
 * passed to onReceive is stored, used to draw the extruder temperature, and mapped by its action
 * code to a stage: waiting, finished, failed, or one of two knob-adjust screens. Cancel and the
 * second press of Next do not end the task at once. They send a CANCEL command and set a flag, and
 * a later report with action 44 completes the exit. The Next button's label doubles as state,
 * telling the first adjust screen from the finish screen that shows knob turns.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.view.StepsAdapter;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.CalibrateTask;

public class CalibrateNanoFragment extends BaseMaintenanceFragment implements OnQueryListener {

    /**
     * Passed to newStateArray in onCreateView to build the states of the step indicator.
     */
    private final int mode = 2;

    private View rootView;

    private View startBlock;
    private View startButton;
    private TextView startText; 

    private ImageView imageView;

    private View extruderBlock;
    private ProgressBar extruderProgress;
    private TextView extruderTempText;
    private TextView extruderUnitText;

    private View infoBlock;
    private ImageView infoIcon;
    private TextView infoText;

    private TextView guideMessage;

    private TextView buttonsBarText;

    private View troubleshootingButton;
    private View cancelButton;
    private View nextButton;
    private View retryButton;
    private View finishButton;

    private RecyclerView stepsRecycler;
    private StepsAdapter stepsAdapter;

    /**
     * Taken from the controller's current task on each report in onCalibrationState, so it stays
     * null until the first report arrives; the Cancel and Next clicks send their commands through
     * it.
     */
    private CalibrateTask calibrateTask;
    /**
     * Latest report from onReceive; showFinishState reads the knob values from it.
     */
    private QueryResult queryResult;

    private View adjustBlock;
    private TextView topValue;
    private TextView leftValue;
    private TextView rightValue;
    private ImageView topArrow;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Starts at -1, the same value onCreateView passes to setCalibrationStage, so the first draw
     * of the start screen does not animate the step indicator.
     */
    private int currentStage = -1;
    /**
     * Set by the Cancel click and not cleared anywhere here, so every later report takes the
     * cancel path in onCalibrationState.
     */
    private boolean cancelRequested = false;
    /**
     * Set by the second Next click and cleared once a report with action 44 lets the task be
     * cancelled.
     */
    private boolean finishRequested = false;

    @Override
    public void onError(Exception e) {
        e.printStackTrace();

        // A null message becomes an empty string so the dialog always gets a body.
        String errorMessage = getErrorMessage(e);
        showErrorDialog((errorMessage == null) ? "" : errorMessage);
    }

    @Override
    public void onReceive(final QueryResult result) {
        // Null results are dropped without touching the screen.
        if (result != null) {
            int printerState = result.getPrinterState();
            int printerActionState= result.getPrinterActionState();

            Log.i("NanoCalibrateFragment", "state:" + printerState + " action:" + printerActionState);

            // Stored before onCalibrationState runs, because an action-46 report can lead to
            // showFinishState, which reads this field.
            queryResult = result;

            // Buttons are re-enabled on every report; while a cancel or finish is pending,
            // onCalibrationState disables them again within the same call.
            setButtonsEnabled(true);
            showExtruderTemperature(result);
            onCalibrationState(printerState, printerActionState);
        }
    }

    /**
     * Returns value as a whole-number percentage of total, e.g. "180" of "200" gives 90, and "199" of
     * "200" gives 99 because the division truncates. Empty, "--", non-numeric or zero-divisor
     * input yields 0. Results above 100 are possible.
     */
    private int calculatePercent(final String value, final String total) {
        int percent = 0;
        try {
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(total) || value.equals("--") || total.equals("--")) {
                return percent;
            }

            int totalInt = Integer.valueOf(total);

            return (totalInt != 0) ? (Integer.valueOf(value) * 100) / totalInt : percent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return percent;
    }

    private void onCalibrationState(int state, int action) {
        // Reports that arrive while some other task is current are only logged.
        if (controller.getCurrentTask() instanceof CalibrateTask) {
            calibrateTask = (CalibrateTask) controller.getCurrentTask();

            if (cancelRequested) {
                // first when cancel stop and wait then exit
                if (action == 44) {
                    // Action 44 is the same code that otherwise shows the finished stage; on the
                    // cancel path it means the printer has stopped, so the screen is left.
                    getActivity().onBackPressed();
                }
                // Runs on every cancel-path report, including the one that backs out, undoing the
                // re-enable done in onReceive.
                setButtonsEnabled(false);
                return;
            } else if (finishRequested) {
                // The task is cancelled only once the printer reports 44, and then the finished
                // stage is drawn; earlier reports just keep the buttons disabled.
                if (action == 44) {
                    controller.cancelCurrentTask();
                    finishRequested = false;
                    setCalibrationStage(1);
                } else {
                    setButtonsEnabled(false);
                }
                return;
            }

            // printer action states reported while calibrating
            switch (action) {
                // Codes 40 to 43 show the waiting stage, 44, 48 and 49 the finished stage, and 45
                // and 47 the failure screen; any other code leaves the screen as it is.
                case 40:
                case 41:
                case 42:
                case 43:
                    setCalibrationStage(0);
                    break;
                case 44:
                case 48:
                case 49:
                    setCalibrationStage(1);
                    break;

                case 45:
                case 47:
                    showFailState(getStringSafe(AppResources.Strings.calibration_nano_desc_fail));
                    break;
                case 46: {
                    // The label records whether Next was already pressed. After showFinishState it
                    // reads button_finish, so later 46 reports redraw the finish screen with fresh
                    // knob values instead of falling back to the adjust screen.
                    CharSequence nextText = ((Button) nextButton).getText();
                    if (nextText.equals(getStringSafe(AppResources.Strings.button_finish))) {
                        showFinishState();
                    } else {
                        showAdjustState();
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            Log.e("NanoCalibrateFragment", "This is not calibration task");
        }
    }

    private void setupSteps(StepsAdapter adapter) {
        stepsRecycler = (RecyclerView) rootView.findViewById(AppResources.Ids.recyclerView_steps);

        // A horizontal, non-reversed list, so the step indicator is drawn as a single row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        stepsRecycler.setLayoutManager(layoutManager);
        stepsRecycler.setHasFixedSize(true);
        stepsRecycler.setAdapter(adapter);
    }

    private void showExtruderTemperature(QueryResult result) {
        try {
            // Only the first extruder temperature and the first cartridge are read; the target
            // comes from that cartridge through ExtruderInfo.
            String currentTemp = result.getExtruderTemperatures()[0];
            String targetTemp = ExtruderInfo.getExtruderTargetTemperature(result.getCartridges()[0]);
            int percent = calculatePercent(currentTemp, targetTemp);
            // Capped because calculatePercent returns more than 100 once the temperature passes
            // the target, for example 210 of 200 gives 105.
            percent = (percent > 100) ? 100 : percent;

            // set currentTemp to text
            extruderTempText.setText(currentTemp);

            extruderProgress.setProgress(percent);
            // set colored
            if (Integer.valueOf(currentTemp) >= Integer.valueOf(targetTemp) + 10) {
                extruderTempText.setTextColor(Color.RED);
                extruderUnitText.setTextColor(Color.RED);
            } else {
                extruderTempText.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
                extruderUnitText.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }

    @Override
    public void onBegin() {
        // DO NOTHING
    }

    @Override
    public void onFinish() {
        // DO NOTHING
    }

    /**
     * Toggles the five bottom buttons together; the start button is not among them.
     */
    private void setButtonsEnabled(boolean enabled) {
        troubleshootingButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        retryButton.setEnabled(enabled);
        finishButton.setEnabled(enabled);
    }

    /**
     * Second adjust screen. Next is relabelled button_finish, which onClick and onCalibrationState
     * both read as the sign that this screen is up, and the knob block is filled from the last
     * report.
     */
    private void showFinishState() {
        startBlock.setVisibility(View.GONE);
        troubleshootingButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        ((Button) nextButton).setText(getStringSafe(AppResources.Strings.button_finish));
        buttonsBarText.setVisibility(View.VISIBLE);
        buttonsBarText.setText(getStringSafe(AppResources.Strings.calibration_nano_button_finish_desc));

        stepsRecycler.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        extruderBlock.setVisibility(View.GONE);

        infoBlock.setVisibility(View.VISIBLE);
        infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainGreen);
        infoIcon.setImageResource(AppResources.Drawables.icon_gear);
        infoText.setText(getStringSafe(AppResources.Strings.calibration_nano_desc_knob));

        guideMessage.setVisibility(View.GONE);
        adjustBlock.setVisibility(View.VISIBLE);
        try {
            // Entries 9, 10 and 11 of the calibration array are the top, left and right knob
            // values. A short array or a non-numeric entry throws and is caught below, leaving the
            // knob views as they were.
            float topValue = Float.valueOf(queryResult.getCalibration()[9]);
            float leftValue = Float.valueOf(queryResult.getCalibration()[10]);
            float rightValue = Float.valueOf(queryResult.getCalibration()[11]);

            // set arrows and values
            this.topArrow.setImageResource((topValue > 0) ? AppResources.Drawables.ic_arrow_rightturn_upper : AppResources.Drawables.ic_arrow_leftturn_upper);
            // Left and right arrows turn left for negative values and right otherwise, while the
            // top arrow above turns right only for positive values; a zero therefore shows a
            // left-turn arrow on top and right-turn arrows at the sides.
            this.leftArrow.setImageResource((leftValue < 0) ? AppResources.Drawables.ic_arrow_leftturn : AppResources.Drawables.ic_arrow_rightturn);
            this.rightArrow.setImageResource((rightValue < 0) ? AppResources.Drawables.ic_arrow_leftturn : AppResources.Drawables.ic_arrow_rightturn);
            // Only the size is shown, the arrow carries the direction: a left value of -0.5
            // appears as "0.5" beside a left-turn arrow.
            this.topValue.setText("" + Math.abs(topValue));
            this.rightValue.setText("" + Math.abs(rightValue));
            this.leftValue.setText("" + Math.abs(leftValue));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Dispatch is by view id; an id without a branch does nothing.
        if (viewId == AppResources.Ids.button_start) {

            // This fragment becomes the listener for the calibration's reports, and the waiting
            // stage is drawn at once rather than on the first report.
            controller.calibrate(this);

            setCalibrationStage(0);
            // allow back off when calibrate
            if (getActivity() instanceof MaintenanceActivity) {
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);
            }
        } else if (viewId == AppResources.Ids.button_cancel) {
            // Sending CANCEL does not leave the screen. The exit happens in onCalibrationState
            // when a report with action 44 arrives, and until then the buttons stay disabled.
            calibrateTask.setCommand(CalibrateTask.Command.CANCEL);
            cancelRequested = true;

            setButtonsEnabled(false);
        } else if (viewId == AppResources.Ids.button_next) {
            // The first press, while the label is still button_adjust, only switches to the finish
            // screen. The second press, now labelled button_finish, sends CANCEL and waits for
            // action 44.
            CharSequence nextText = ((Button) nextButton).getText();
            if (!nextText.equals(getStringSafe(AppResources.Strings.button_finish))) {
                showFinishState();
                return;
            }

            calibrateTask.setCommand(CalibrateTask.Command.CANCEL);
            finishRequested = true;

            setButtonsEnabled(false);
        } else if (viewId == AppResources.Ids.button_finish) {
            // The task is cancelled and back navigation re-allowed before the activity is asked to
            // go back.
            controller.cancelCurrentTask();
            ((MaintenanceActivity) getActivity()).setBackAllowed(true);
            // back off automatically
            getActivity().onBackPressed();
        } else if (viewId == AppResources.Ids.button_troubleshooting) {
            try {
                // The troubleshooting address comes from a string resource. Any failure to parse
                // or open it, such as no app able to handle the view intent, is caught and
                // printed.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.Strings.url_troubleshooting)));
                startActivity(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showErrorDialog(String message) {
        // The dialog is built inside a Runnable handed to postToHandler; message can be used
        // inside it because the parameter is effectively final.
        postToHandler(new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).createTitledDialog(
                        getStringSafe(AppResources.Strings.title_alert), message,
                        getStringSafe(AppResources.Strings.button_ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // OK backs out of the screen and then re-allows back navigation.
                                getActivity().onBackPressed();
                                ((MaintenanceActivity) getActivity()).setBackAllowed(true);
                            }

                        }).show();
            }
        });
    }

    private void bindViews() {
        startBlock = rootView.findViewById(AppResources.Ids.start_block);
        startButton = rootView.findViewById(AppResources.Ids.button_start);
        startText = (TextView) rootView.findViewById(AppResources.Ids.text_start);
        startText.setText(getStringSafe(AppResources.Strings.button_start_desc_continue));
        imageView = (ImageView) rootView.findViewById(AppResources.Ids.image_view);
        extruderBlock = rootView.findViewById(AppResources.Ids.extruder_block);
        extruderProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.extruder_progressBar);
        extruderTempText = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperatures);
        extruderUnitText = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperature_unit);

        infoBlock = rootView.findViewById(AppResources.Ids.informationBlock);
        infoIcon = (ImageView) rootView.findViewById(AppResources.Ids.information_icon);
        infoText = (TextView) rootView.findViewById(AppResources.Ids.information_text);

        guideMessage = (TextView) rootView.findViewById(AppResources.Ids.text_guide_message);

        buttonsBarText = (TextView) rootView.findViewById(AppResources.Ids.text_buttons_bar);

        troubleshootingButton = rootView.findViewById(AppResources.Ids.button_troubleshooting);
        cancelButton = rootView.findViewById(AppResources.Ids.button_cancel);
        nextButton = rootView.findViewById(AppResources.Ids.button_next);
        retryButton = rootView.findViewById(AppResources.Ids.button_retry);
        finishButton = rootView.findViewById(AppResources.Ids.button_finish);

        // add knob image
        ViewGroup layout = (ViewGroup) rootView.findViewById(AppResources.Ids.primary_layout);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // startBlock is passed only so the inflated layout gets matching layout params; with
        // attachToRoot false, the view is added to primary_layout instead.
        View contentView = inflater.inflate(AppResources.Layouts.block_maintain_nano_knob, (ViewGroup) startBlock, false);
        layout.addView(contentView);

        adjustBlock  = rootView.findViewById(AppResources.Ids.adjust_block);
        // Hidden until showFinishState shows it; every other screen hides it again.
        adjustBlock.setVisibility(View.GONE);
        topValue = (TextView) rootView.findViewById(AppResources.Ids.topValue);
        leftValue = (TextView) rootView.findViewById(AppResources.Ids.leftValue);
        rightValue = (TextView) rootView.findViewById(AppResources.Ids.rightValue);
        topArrow = (ImageView) rootView.findViewById(AppResources.Ids.topArrow);
        leftArrow = (ImageView) rootView.findViewById(AppResources.Ids.leftArrow);
        rightArrow = (ImageView) rootView.findViewById(AppResources.Ids.rightArrow);

        // Every button reports to onClick, which tells them apart by id.
        startButton.setOnClickListener(this);
        troubleshootingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * Failure screen: only Troubleshooting and Finish remain, with the message in a red info
     * block. Finish then cancels the task and leaves.
     */
    private void showFailState(String message) {
        startBlock.setVisibility(View.GONE);
        troubleshootingButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        buttonsBarText.setVisibility(View.GONE);

        stepsRecycler.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(AppResources.Drawables.maintain_calibrate_fail);

        infoBlock.setVisibility(View.VISIBLE);
        infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainRedLight);
        infoIcon.setImageResource(AppResources.Drawables.icon_error);
        infoText.setText(message);

        guideMessage.setVisibility(View.GONE);
    }

    /**
     * First adjust screen, shown on action 46 while Next still reads button_adjust. It sets that
     * label again and keeps the knob block hidden.
     */
    private void showAdjustState() {
        startBlock.setVisibility(View.GONE);
        troubleshootingButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        ((Button) nextButton).setText(getStringSafe(AppResources.Strings.button_adjust));
        buttonsBarText.setVisibility(View.VISIBLE);
        buttonsBarText.setText(getStringSafe(AppResources.Strings.calibration_nano_button_adjust_desc));

        stepsRecycler.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(AppResources.Drawables.maintain_calibrate_adjust);
        extruderBlock.setVisibility(View.GONE);

        infoBlock.setVisibility(View.VISIBLE);
        infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainRedLight);
        infoIcon.setImageResource(AppResources.Drawables.icon_infor);
        infoText.setText(getStringSafe(AppResources.Strings.calibration_nano_desc_adjust));

        guideMessage.setVisibility(View.GONE);
        adjustBlock.setVisibility(View.GONE);
    }

    /**
     * Draws stage -1 (start), 0 (waiting) or 1 (finished); any other value only updates
     * currentStage and animates the indicator.
     */
    private void setCalibrationStage(int stage) {
        // when stage is changed
        if (currentStage != stage) {
            // Animates only on a change, so repeated reports of one stage redraw the views without
            // re-animating.
            animateStep(stepsRecycler, stage);
            currentStage = stage;
        }

        switch (stage) {
            case -1:
                startBlock.setVisibility(View.VISIBLE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                ((Button) nextButton).setText(getStringSafe(AppResources.Strings.button_adjust));
                buttonsBarText.setVisibility(View.GONE);

                // INVISIBLE rather than GONE keeps the indicator's space in the layout on the
                // start screen.
                stepsRecycler.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.GONE);
                extruderBlock.setVisibility(View.GONE);

                infoBlock.setVisibility(View.VISIBLE);
                infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainBlue);
                infoIcon.setImageResource(AppResources.Drawables.icon_infor);
                infoText.setText(getStringSafe(AppResources.Strings.calibration_desc_start));

                guideMessage.setVisibility(View.GONE);
                adjustBlock.setVisibility(View.GONE);
                break;
            case 0:
                startBlock.setVisibility(View.GONE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                buttonsBarText.setVisibility(View.GONE);

                stepsRecycler.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(AppResources.Drawables.maintain_calibrate_wait);
                extruderBlock.setVisibility(View.GONE);

                infoBlock.setVisibility(View.VISIBLE);
                infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainGreen);
                infoIcon.setImageResource(AppResources.Drawables.icon_printbed);
                infoText.setText(getStringSafe(AppResources.Strings.calibration_desc_progress));

                guideMessage.setVisibility(View.GONE);
                adjustBlock.setVisibility(View.GONE);
                break;
            case 1:
                startBlock.setVisibility(View.GONE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                // Only Finish is offered; its click cancels the task, re-allows back and leaves.
                finishButton.setVisibility(View.VISIBLE);
                buttonsBarText.setVisibility(View.GONE);

                stepsRecycler.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(AppResources.Drawables.maintain_calibrate_finish);
                extruderBlock.setVisibility(View.GONE);

                infoBlock.setVisibility(View.VISIBLE);
                infoBlock.setBackgroundResource(AppResources.Colors.xyzMaintainGreen);
                infoIcon.setImageResource(AppResources.Drawables.icon_infor);
                infoText.setText(getStringSafe(AppResources.Strings.calibration_nano_desc_finish));

                guideMessage.setVisibility(View.GONE);
                adjustBlock.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before setupSteps and setCalibrationStage, which both use them, and
        // setupSteps assigns stepsRecycler before any stage change can animate it.
        rootView = inflater.inflate(AppResources.Layouts.fragment_maintain_common, container, false);
        bindViews();
        stepsAdapter = new StepsAdapter(newStateArray(mode));
        setupSteps(stepsAdapter);
        // currentStage already equals -1, so this draws the start screen without animating.
        setCalibrationStage(-1);
        return rootView;
    }

}
