/*
 * Runs a four-step calibration screen. The start button asks the controller to calibrate, with
 * this fragment as the query listener. Each query result refreshes the temperature readout and
 * maps the printer's action state to a step. setState then turns that step into one fixed
 * arrangement of buttons, image and information banner. The Next button sends a command to the
 * CalibrateTask captured from the controller during those results, so it works only after at least
 * one result has arrived. Back navigation is turned off at start and turned on again by cancel,
 * finish or dismissing the error dialog.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.dashboard.R;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.view.StepsAdapter;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.CalibrateTask;

/**
 * The same object handles clicks for all six buttons and receives the printer results passed to
 * controller.calibrate, so user taps and query results both arrive here.
 */
public class CalibrateFragment extends BaseMaintenanceFragment implements OnQueryListener {

    /**
     * Number of step indicators given to StepsAdapter; setState uses steps 0 to 3 for the
     * calibration screens and -1 for the start panel.
     */
    private final int stepCount = 4;
    /**
     * Last step passed to setState. Starting at -1 matches the setState(-1) call in onCreateView,
     * so the step strip is not animated when the view is first built.
     */
    private int currentState = -1;
    private View rootView;
    private ImageView imageView;
    private TextView guideMessageText;
    private TextView buttonsBarText;
    private View troubleshootingButton, cancelButton, retryButton, nextButton, finishButton;
    private RecyclerView stepsRecycler;
    private StepsAdapter stepsAdapter;
    private View informationBlock;
    private ImageView informationIcon;
    private TextView informationText;
    private View extruderBlock;
    private ProgressBar progressBar;
    private TextView extruderTemperatureText, extruderUnitText;
    private View startBlock;
    private View startButton;
    private TextView startText;
    /**
     * Set by handleCalibrationState from controller.getCurrentTask() on each query result. It
     * stays null until a result arrives while a CalibrateTask is current, and the Next button does
     * nothing while it is null.
     */
    CalibrateTask calibrateTask;

    public CalibrateFragment() {
    }

    /**
     * Returns temp as a whole percentage of target, using integer division that truncates: "150"
     * against "200" gives 15000 / 200 = 75. Empty values, the "--" placeholder, a zero target or
     * text Integer.valueOf cannot parse all give 0 instead of an exception. Results above 100 are
     * possible ("215" against "200" gives 107), so the caller clamps.
     */
    private int calcPercent(String temp, String target) {
        int percent = 0;

        try {
            if (!TextUtils.isEmpty(temp) && !TextUtils.isEmpty(target)) {
                if (!temp.equals("--") && !target.equals("--")) {
                    int nTarget = Integer.valueOf(target);
                    // Guards the division below, so a zero target yields 0 rather than an
                    // ArithmeticException.
                    if (nTarget == 0) return percent;
                    percent = (Integer.valueOf(temp) * 100) / nTarget;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return percent;
    }

    /**
     * Picks the calibration step from the action state alone. 40 or 41 gives step 1, 43 gives step
     * 2 and 44 gives step 3, while 45, 46 and 47 show the failure banner instead.
     */
    private void handleCalibrationState(int printerStatePrinting, int printerStateDetailPrinting) {
        // Re-reads the controller's current task on every result, so calibrateTask follows the
        // running task. If that task is something else, the result is logged and the screen is
        // left as it is.
        if (controller.getCurrentTask() instanceof CalibrateTask) {
            calibrateTask = (CalibrateTask) controller.getCurrentTask();
        } else {
            Log.e("CalibrateFragment", "This is not calibration task");
            return;
        }

        // map the printer's action state to a calibration step
        int state;
        switch (printerStateDetailPrinting) {
            case 40:
            case 41:
                state = 1;
                break;
            case 43:
                state = 2;
                break;
            case 44:
                state = 3;
                break;
            case 45:
            case 46:
            case 47:
                // The error banner is shown without changing currentState, so a later mapped
                // action state can still switch the view back to a normal step.
                showError(getStringSafe(R.string.calibration_desc_fail));
                return;
            // Any other action state returns without touching the view. The step last shown, such
            // as 0 after the start click, stays on screen until a mapped state arrives.
            default:
                return;
        }

        // Runs for every matching result, not only on changes. setState animates only when the
        // step differs, but it reapplies the visibilities each time.
        setState(state);
    }

    /**
     * Lays the step indicators out horizontally. setHasFixedSize tells the RecyclerView that
     * adapter changes will not change its own size.
     */
    private void setupSteps(StepsAdapter adapter) {
        stepsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView_steps);
        stepsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        stepsRecycler.setHasFixedSize(true);
        stepsRecycler.setAdapter(adapter);
    }

    /**
     * Reads the first extruder's temperature and the target for the first cartridge. It fills the
     * bar with calcPercent clamped to 100 and turns the reading red once it is at least 10 above
     * target: against 200, a reading of 210 is red and 209 stays blue-grey.
     */
    private void updateTemperatures(QueryResult queryResult) {
        try {
            String temp = queryResult.getExtruderTemperatures()[0];
            String target = ExtruderInfo.getExtruderTargetTemperature(queryResult.getCartridges()[0]);
            int percent = calcPercent(temp, target);
            if (percent > 100) percent = 100;

            extruderTemperatureText.setText(temp);
            progressBar.setProgress(percent);
            // Integer.valueOf throws on "--" or other non-numeric text. The empty catch then skips
            // only the colour change, because the text and progress above are already applied.
            if (Integer.valueOf(temp) >= Integer.valueOf(target) + 10) {
                extruderTemperatureText.setTextColor(Color.RED);
                extruderUnitText.setTextColor(Color.RED);
            } else {
                extruderTemperatureText.setTextColor(getResources().getColor(R.color.blueGrey));
                extruderUnitText.setTextColor(getResources().getColor(R.color.blueGrey));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the dialog to the UI thread, since dialogs must be created there, and is reached from
     * onError. OK leaves the screen with onBackPressed and re-enables the back navigation that the
     * start click turned off.
     */
    private void showAlert(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).
                        createTitledDialog(getStringSafe(R.string.title_alert), message,
                                getStringSafe(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                        ((MaintenanceActivity) getActivity()).setBackAllowed(true);
                                    }
                                }).show();
            }
        });
    }

    /**
     * Looks up every view in the inflated layout and routes all six buttons to onClick. It must
     * run after rootView is inflated and before setState, which uses these fields.
     */
    private void bindViews() {
        startBlock = rootView.findViewById(R.id.start_block);
        startButton = rootView.findViewById(R.id.button_start);
        startText = (TextView) rootView.findViewById(R.id.text_start);
        startText.setText(getStringSafe(R.string.button_start_desc_continue));

        imageView = (ImageView) rootView.findViewById(R.id.image_view);

        extruderBlock = rootView.findViewById(R.id.extruder_block);
        progressBar = (ProgressBar) rootView.findViewById(R.id.extruder_progressBar);
        extruderTemperatureText = (TextView) rootView.findViewById(R.id.extruder_temperatures);
        extruderUnitText = (TextView) rootView.findViewById(R.id.extruder_temperature_unit);

        informationBlock = rootView.findViewById(R.id.informationBlock);
        informationIcon = (ImageView) rootView.findViewById(R.id.information_icon);
        informationText = (TextView) rootView.findViewById(R.id.information_text);
        guideMessageText = (TextView) rootView.findViewById(R.id.text_guide_message);

        buttonsBarText = (TextView) rootView.findViewById(R.id.text_buttons_bar);
        troubleshootingButton = rootView.findViewById(R.id.button_troubleshooting);
        cancelButton = rootView.findViewById(R.id.button_cancel);
        nextButton = rootView.findViewById(R.id.button_next);
        retryButton = rootView.findViewById(R.id.button_retry);
        finishButton = rootView.findViewById(R.id.button_finish);

        //bind buttons listeners
        startButton.setOnClickListener(this);
        troubleshootingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * Turns the screen into a failure view: a red banner with the given message, with only
     * Troubleshooting and Finish left as actions. The image and the extruder block keep whatever
     * visibility the last step gave them.
     */
    private void showError(String error) {
        startBlock.setVisibility(View.GONE);

        troubleshootingButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);

        buttonsBarText.setVisibility(View.VISIBLE);
        buttonsBarText.setText(getStringSafe(R.string.calibration_button_finish_desc));
        stepsRecycler.setVisibility(View.VISIBLE);

        informationBlock.setVisibility(View.VISIBLE);
        informationBlock.setBackgroundResource(R.color.xyzMaintainRedLight);
        informationIcon.setImageResource(R.drawable.icon_error);
        informationText.setText(error);
        guideMessageText.setVisibility(View.GONE);
    }

    /**
     * Shows one step: -1 is the start panel, 0 the extruder-moving message and 1 image A with
     * Next. Step 2 is the wait image with the progress message, and step 3 the green finish banner
     * with Finish. Each of these cases sets every view it touches on this screen, so the result
     * does not depend on the previous step. Any other value only moves the step indicator.
     */
    private void setState(int state) {
        if (currentState != state) {
            animateStep(stepsRecycler, state);
            currentState = state;
        }

        switch (state) {
            case -1:
                startBlock.setVisibility(View.VISIBLE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);

                buttonsBarText.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the step strip's space reserved in the layout
                // before it is shown at step 0.
                stepsRecycler.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.GONE);
                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainBlue);
                informationIcon.setImageResource(R.drawable.icon_infor);
                informationText.setText(getStringSafe(R.string.calibration_desc_start));
                guideMessageText.setVisibility(View.GONE);
                break;

            case 1:
                startBlock.setVisibility(View.GONE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);

                buttonsBarText.setVisibility(View.VISIBLE);
                buttonsBarText.setText(getStringSafe(R.string.calibration_button_next_desc));
                stepsRecycler.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.maintain_calibrate_a);

                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainBlue);
                informationIcon.setImageResource(R.drawable.icon_gear);
                informationText.setText(getStringSafe(R.string.calibration_desc_press_button_a));

                guideMessageText.setVisibility(View.GONE);
                break;

            case 2:
                startBlock.setVisibility(View.GONE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);

                buttonsBarText.setVisibility(View.GONE);
                stepsRecycler.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.maintain_calibrate_wait);

                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainBlue);
                informationIcon.setImageResource(R.drawable.icon_infor);
                informationText.setText(getStringSafe(R.string.calibration_desc_progress));

                guideMessageText.setVisibility(View.GONE);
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
                imageView.setImageResource(R.drawable.maintain_calibrate);

                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainBlue);
                informationIcon.setImageResource(R.drawable.icon_infor);
                informationText.setText(getStringSafe(R.string.calibration_desc_extruder_moving));

                guideMessageText.setVisibility(View.GONE);
                break;

            case 3:
                startBlock.setVisibility(View.GONE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);

                buttonsBarText.setVisibility(View.VISIBLE);
                buttonsBarText.setText(getStringSafe(R.string.calibration_button_finish_desc));
                stepsRecycler.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.maintain_calibrate_b);

                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainGreen);
                informationIcon.setImageResource(R.drawable.icon_ok);
                informationText.setText(getStringSafe(R.string.calibration_desc_finish));

                guideMessageText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Which parts of this common maintenance layout appear is decided entirely by setState and
        // showError.
        rootView = inflater.inflate(R.layout.fragment_maintain_common, container, false);

        // Order matters here: bindViews and setupSteps fill the fields that setState(-1) uses.
        bindViews();

        //init
        stepsAdapter = new StepsAdapter(newStateArray(stepCount));
        setupSteps(stepsAdapter);

        setState(-1);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.button_start) {
            // Starts calibration with this fragment as the query listener, then shows step 0 at
            // once instead of waiting for the first result.
            controller.calibrate(this);
            setState(0);

            if (getActivity() instanceof MaintenanceActivity) {
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);
            }
        } else if (id == R.id.button_next) {
            // Ignored until a query result has captured the CalibrateTask. It sends DETECTOR_OK to
            // that task and shows step 2 at once rather than waiting for action state 43.
            if (calibrateTask != null) {
                calibrateTask.setCommand(CalibrateTask.Command.DETECTOR_OK);
                setState(2);
            }
        } else if (id == R.id.button_cancel || id == R.id.button_finish) {
            // Cancels whatever task the controller is running, then leaves the screen and
            // re-enables back. Finish after success and Finish on the error view take this same
            // path.
            controller.cancelCurrentTask();

            getActivity().onBackPressed();
            ((MaintenanceActivity) getActivity()).setBackAllowed(true);
        } else if (id == R.id.button_troubleshooting) {
            try {
                // Opens the troubleshooting page with ACTION_VIEW. A missing handler app or a bad
                // URL is only logged.
                String url = getString(R.string.url_troubleshooting);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(QueryResult queryResult) {
        if (queryResult == null) return;
        int state = queryResult.getPrinterState(); //main status
        int substate = queryResult.getPrinterActionState(); //sub status
        Log.i("CalibrateFragment", "state:" + state + " action:" + substate);

        // Temperatures are refreshed before the step mapping, even when the current task turns out
        // not to be a CalibrateTask.
        updateTemperatures(queryResult);
        handleCalibrationState(state, substate);
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        // getErrorMessage may return null; that case is shown as an empty message.
        showAlert(getErrorMessage(exception) == null ? "" : getErrorMessage(exception));
    }

    @Override
    public void onFinish() {

    }

}
