/*
 * Runs a two-step nozzle-cleaning screen. It moves from a start panel to a heating step with a
 * live temperature bar, then to a cleaning step with Cancel, Retry and Finish. Start and Retry
 * both ask the controller to clean the nozzle, with this fragment as the query listener. Each
 * query result updates the temperature readout, and handlePrinterState then chooses the step and
 * enables or disables Retry from the printer's main and action states. setState remembers the
 * current step so the step strip animates only on real changes.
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

/**
 * This fragment is both the click listener for every button and the listener passed to
 * controller.cleanNozzle.
 */
public class CleanNozzleFragment extends BaseMaintenanceFragment implements OnQueryListener {

    /**
     * Two step indicators: step 0 is heating and step 1 is cleaning, while -1 is the start panel
     * shown before either.
     */
    private final int stepCount = 2;
    /**
     * Starts at -1 to match the first setState(-1), so building the view triggers no step
     * animation.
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

    public CleanNozzleFragment() {
    }

    /**
     * Uses the same percentage rule for the heating bar: "90" against "180" gives 9000 / 180 = 50.
     * Blanks, "--", a zero target or unparsable text give 0, and values over 100 are left for the
     * caller to clamp.
     */
    private int calcPercent(String temp, String target) {
        int percent = 0;

        try {
            if (!TextUtils.isEmpty(temp) && !TextUtils.isEmpty(target)) {
                if (!temp.equals("--") && !target.equals("--")) {
                    int nTarget = Integer.valueOf(target);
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
     * Main state 9536 disables Retry and picks the step from the action state: 50 or 51 shows
     * heating and 52 shows cleaning. Main state 9511 only re-enables Retry, and any other
     * combination leaves the screen unchanged.
     */
    private void handlePrinterState(int state, int substate) {
        // retry is only allowed while the printer is not heating
        switch (state) {
            case 9536:
                retryButton.setEnabled(false);

                switch (substate) {
                    case 50:
                    case 51:
                        setState(0);
                        break;

                    case 52:
                        setState(1);
                        break;
                }
                break;

            case 9511:
                retryButton.setEnabled(true);
                break;
        }
    }

    private void setupSteps(StepsAdapter adapter) {
        stepsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView_steps);
        stepsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        stepsRecycler.setHasFixedSize(true);
        stepsRecycler.setAdapter(adapter);
    }

    /**
     * Feeds the extruder block shown at step 0 with the first extruder's reading and a bar clamped
     * to 100. The text turns red once the reading is at least 10 above target, for example 190
     * against 180. Non-numeric readings such as "--" throw in Integer.valueOf after the text and
     * bar are already set, and the empty catch drops the exception.
     */
    private void updateTemperatures(QueryResult queryResult) {
        try {
            String temp = queryResult.getExtruderTemperatures()[0];
            String target = ExtruderInfo.getExtruderTargetTemperature(queryResult.getCartridges()[0]);
            int percent = calcPercent(temp, target);
            if (percent > 100) percent = 100;

            extruderTemperatureText.setText(temp);
            progressBar.setProgress(percent);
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
     * Shows the error from onError on the UI thread, where dialogs must be created; OK leaves the
     * screen through onBackPressed.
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
                                    }
                                }).show();
            }
        });
    }

    /**
     * Caches the common layout's views and sends every button click to onClick. Here the start
     * caption is the heat-up text.
     */
    private void bindViews() {
        startBlock = rootView.findViewById(R.id.start_block);
        startButton = rootView.findViewById(R.id.button_start);
        startText = (TextView) rootView.findViewById(R.id.text_start);
        startText.setText(getStringSafe(R.string.button_start_desc_heat_up));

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
     * Puts the readout back to its placeholder before a retry, so the previous run's bar and
     * colours are not shown while waiting for the first new result.
     */
    private void resetTemperatures() {
        progressBar.setProgress(0);
        extruderTemperatureText.setText("--");
        extruderTemperatureText.setTextColor(getResources().getColor(R.color.blueGrey));
        extruderUnitText.setTextColor(getResources().getColor(R.color.blueGrey));
    }

    /**
     * Step -1 shows only the start panel and step 0 the red heating banner with the temperature
     * block. Step 1 shows the cleaning image and guide text with Cancel, Retry and Finish. Any
     * other value only moves the step indicator.
     */
    private void setState(int state) {
        // The animation runs only on a real change. A retry from step 1 back to 0 animates, while
        // repeated results for the same step only reapply the views.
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
                stepsRecycler.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.GONE);
                extruderBlock.setVisibility(View.GONE);
                // The information banner stays hidden on the start panel; setState(0) is the first
                // step to show it.
                informationBlock.setVisibility(View.GONE);
                guideMessageText.setVisibility(View.GONE);
                break;

            case 0:
                startBlock.setVisibility(View.GONE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);

                stepsRecycler.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.GONE);

                extruderBlock.setVisibility(View.VISIBLE);

                informationBlock.setVisibility(View.VISIBLE);
                informationBlock.setBackgroundResource(R.color.xyzMaintainRed);
                informationIcon.setImageResource(R.drawable.ic_don_t_touch);
                informationText.setText(getStringSafe(R.string.heating_desc));
                guideMessageText.setVisibility(View.GONE);
                break;

            case 1:
                startBlock.setVisibility(View.GONE);

                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);

                stepsRecycler.setVisibility(View.VISIBLE);

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.maintain_clean_nozzle);

                extruderBlock.setVisibility(View.GONE);

                informationBlock.setVisibility(View.GONE);

                guideMessageText.setVisibility(View.VISIBLE);
                guideMessageText.setText(getStringSafe(R.string.clean_nozzle_desc_finish));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maintain_common, container, false);

        // bindViews and setupSteps must run before setState(-1), which uses the fields they fill.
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
            // Starts cleaning with this fragment as listener and shows the heating step at once,
            // before any result arrives. Back navigation is then turned off.
            controller.cleanNozzle(this);
            setState(0);

            if (getActivity() instanceof MaintenanceActivity) {
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);
            }
        } else if (id == R.id.button_retry) {
            // Retry repeats the same controller call, clears the old reading and returns to the
            // heating step. Since currentState is 1 here, the step strip animates back to 0.
            controller.cleanNozzle(this);
            resetTemperatures();
            setState(0);
        } else if (id == R.id.button_cancel || id == R.id.button_finish) {
            // Cancels the controller's current task and leaves the screen, whether the user gives
            // up or has finished cleaning.
            controller.cancelCurrentTask();

            getActivity().onBackPressed();
        } else if (id == R.id.button_troubleshooting) {
            try {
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
        Log.i("CleanNozzleFragment", "state:" + state + " action:" + substate);

        // Temperatures are refreshed on every result before the states are examined, so the bar
        // moves even when handlePrinterState changes nothing.
        updateTemperatures(queryResult);
        handlePrinterState(state, substate);
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        // A null message from getErrorMessage is shown as an empty string.
        showAlert(getErrorMessage(exception) == null ? "" : getErrorMessage(exception));
    }

    @Override
    public void onFinish() {

    }

}
