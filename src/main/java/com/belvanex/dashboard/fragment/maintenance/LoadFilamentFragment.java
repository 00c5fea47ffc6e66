/*
 * A guided, two-step filament loading screen: heat the extruder, then load the filament. The start
 * button sends the load command; printer results then arrive in `onReceive`. Each result updates
 * the temperature bar, and its state and action codes choose which step, or which error, is shown.
 * `showStep` changes which views are visible and moves the step indicator, while `currentStep`
 * remembers the step already shown, so the indicator animates only on a change. Retry restarts
 * with the quick load command. Cancel and finish stop the current task and leave the screen.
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
import com.belvanex.service.listener.OnReceiveListener;

public class LoadFilamentFragment extends BaseMaintenanceFragment implements OnQueryListener {

    private View rootView;
    private View startBlock;
    private View startButton;
    private TextView startText;

    private ImageView imageView;
    private View extruderBlock;
    private ProgressBar progressBar;
    private TextView extruderTempText;
    private TextView extruderUnitText;

    private View infoBlock;
    private ImageView infoIcon;
    private TextView infoText;

    private TextView guideText;
    private TextView buttonsBarText;
    private View troubleshootingButton;
    private View cancelButton;
    private View nextButton;
    private View retryButton;
    private View finishButton;

    private RecyclerView stepsRecycler;
    private StepsAdapter stepsAdapter;

    /**
     * -1 is the start screen, 0 is heating and 1 is loading. The -1 start matches the first
     * `showStep(-1)`, so no step animation plays on creation.
     */
    private int currentStep = -1;
    /**
     * The number of entries in the step indicator's adapter.
     */
    private final int stepCount = 2; // heat up, load filament

    /**
     * Returns how far the temperature has reached its target, in whole percent, using integer
     * division: 150 against 200 gives 75. An empty or "--" value, a target of 0, or a parse
     * failure gives 0. The result can exceed 100, which the caller clamps.
     */
    private int computePercent(String temperature, String target) {
        int percent;
        try {
            if (TextUtils.isEmpty(temperature)
                    || TextUtils.isEmpty(target)
                    || temperature.equals("--") || target.equals("--")) {
                return 0;
            } else {
                int targetValue = Integer.valueOf(target);
                if (targetValue == 0) {
                    return 0;
                }
                int temperatureValue = Integer.valueOf(temperature);
                percent = temperatureValue * 100 / targetValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return percent;
    }

    // state and action are the raw codes reported by the printer
    private void onPrinterStateChanged(int state, int action) {
        // For state 9530, actions 10 and 11 show step 0, 12 and 13 show step 1, and 15 to 17 leave
        // the screen as it is. Any other action shows the load failure, and retry is disabled.
        // State 9511 only enables retry. Any other state changes nothing.
        switch (state) {
            case 9530:
                retryButton.setEnabled(false);
                switch (action) {
                    case 10:
                    case 11:
                        showStep(0);
                        break;
                    case 12:
                    case 13:
                        showStep(1);
                        break;
                    case 15:
                    case 16:
                    case 17:
                        break;
                    default:
                        showError(getStringSafe(R.string.load_filament_fail));
                }
                break;
            case 9511:
                retryButton.setEnabled(true);
                break;
        }
    }

    private void setupSteps(StepsAdapter adapter) {
        stepsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView_steps);
        // A horizontal list, so the steps read left to right.
        stepsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        stepsRecycler.setHasFixedSize(true);
        stepsRecycler.setAdapter(adapter);
    }

    /**
     * Only the first extruder and the first cartridge are read.
     */
    private void updateTemperature(QueryResult r) {
        try {
            String temperature = r.getExtruderTemperatures()[0];
            String target = ExtruderInfo.getExtruderTargetTemperature(r.getCartridges()[0]);

            int value = computePercent(temperature, target);
            // Capped so the bar cannot go past full when the extruder overshoots.
            if (value > 100) {
                value = 100;
            }

            // The text and the bar are set before the integer parse below. With a "--" reading
            // they show "--" and 0, then the parse throws and the catch leaves the colour as it
            // was.
            extruderTempText.setText(temperature);
            progressBar.setProgress(value);

            // Red from 10 degrees over the target: with a target of 200, 210 is red and 209 stays
            // blue-grey.
            if (Integer.valueOf(temperature) >= Integer.valueOf(target) + 10) {
                extruderTempText.setTextColor(Color.RED);
                extruderUnitText.setTextColor(Color.RED);
            } else {
                extruderTempText.setTextColor(getResources().getColor(R.color.blueGrey));
                extruderUnitText.setTextColor(getResources().getColor(R.color.blueGrey));
            }
        } catch (Exception e) {
            // ignore parse errors
        }
    }

    /**
     * Posts the dialog through `postToHandler`; its OK button calls the activity's back action, so
     * an error ends this screen.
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
        startBlock = rootView.findViewById(R.id.start_block);
        startButton = rootView.findViewById(R.id.button_start);
        startText = (TextView) rootView.findViewById(R.id.text_start);
        startText.setText(getStringSafe(R.string.button_start_desc_heat_up));

        imageView = (ImageView) rootView.findViewById(R.id.image_view);

        extruderBlock = rootView.findViewById(R.id.extruder_block);
        progressBar = (ProgressBar) rootView.findViewById(R.id.extruder_progressBar);
        extruderTempText = (TextView) rootView.findViewById(R.id.extruder_temperatures);
        extruderUnitText = (TextView) rootView.findViewById(R.id.extruder_temperature_unit);

        infoBlock = rootView.findViewById(R.id.informationBlock);
        infoIcon = (ImageView) rootView.findViewById(R.id.information_icon);
        infoText = (TextView) rootView.findViewById(R.id.information_text);

        guideText = (TextView) rootView.findViewById(R.id.text_guide_message);
        buttonsBarText = (TextView) rootView.findViewById(R.id.text_buttons_bar);

        troubleshootingButton = rootView.findViewById(R.id.button_troubleshooting);
        cancelButton = rootView.findViewById(R.id.button_cancel);
        nextButton = rootView.findViewById(R.id.button_next);
        retryButton = rootView.findViewById(R.id.button_retry);
        finishButton = rootView.findViewById(R.id.button_finish);

        // All six buttons share this fragment's `onClick`, which tells them apart by view id.
        startButton.setOnClickListener(this);
        troubleshootingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * Leaves only troubleshooting and finish as actions. The step indicator stays visible, and the
     * message shows in the info block on a light red background.
     */
    private void showError(String message) {
        startBlock.setVisibility(View.GONE);
        troubleshootingButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        buttonsBarText.setVisibility(View.GONE);

        stepsRecycler.setVisibility(View.VISIBLE);
        infoBlock.setVisibility(View.VISIBLE);
        infoBlock.setBackgroundResource(R.color.xyzMaintainRedLight);
        infoIcon.setImageResource(R.drawable.icon_error);
        infoText.setText(message);
        guideText.setVisibility(View.GONE);
    }

    /**
     * Used on retry so the previous reading is not shown while the new heat-up starts.
     */
    private void resetTemperature() {
        progressBar.setProgress(0);
        extruderTempText.setText("--");
        extruderTempText.setTextColor(getResources().getColor(R.color.blueGrey));
        extruderUnitText.setTextColor(getResources().getColor(R.color.blueGrey));
    }

    /**
     * The indicator is animated only when the step differs from `currentStep`, so repeated results
     * for the same step do not replay it. The views are set again on every call.
     */
    private void showStep(int step) {
        if (currentStep != step) {
            animateStep(stepsRecycler, step);
            currentStep = step;
        }

        switch (step) {
            case -1:
                startBlock.setVisibility(View.VISIBLE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                buttonsBarText.setVisibility(View.GONE);

                // INVISIBLE rather than GONE, so the indicator still keeps its space in the
                // layout.
                stepsRecycler.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.GONE);
                extruderBlock.setVisibility(View.GONE);
                infoBlock.setVisibility(View.GONE);
                guideText.setVisibility(View.VISIBLE);
                guideText.setText(getStringSafe(R.string.load_filament_desc_start));
                break;
            // Steps 0 and 1 leave the buttons-bar text as it is; after the start screen it stays
            // hidden.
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
                infoBlock.setVisibility(View.VISIBLE);
                infoBlock.setBackgroundResource(R.color.xyzMaintainRed);
                infoIcon.setImageResource(R.drawable.ic_don_t_touch);
                infoText.setText(getStringSafe(R.string.heating_desc));
                guideText.setVisibility(View.GONE);
                break;
            case 1:
                startBlock.setVisibility(View.GONE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                // Finish, like cancel, stops the current task and goes back; retry reruns the
                // quick load.
                finishButton.setVisibility(View.VISIBLE);

                stepsRecycler.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.maintain_load_filament);
                extruderBlock.setVisibility(View.GONE);
                infoBlock.setVisibility(View.GONE);
                guideText.setVisibility(View.VISIBLE);
                guideText.setText(getStringSafe(R.string.load_filament_desc_finish));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maintain_common, container, false);
        bindViews();
        // The step states are built for `stepCount` entries before `showStep` runs, because
        // `showStep` animates this adapter's list.
        stepsAdapter = new StepsAdapter(newStateArray(stepCount));
        setupSteps(stepsAdapter);
        showStep(-1);
        return rootView;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_start) {
            // Step 0 is shown at once rather than waiting for the first result. The back action is
            // turned off while a `MaintenanceActivity` hosts the screen.
            controller.loadFilament((OnReceiveListener) this);
            showStep(0);

            if (getActivity() instanceof MaintenanceActivity) {
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);
            }
        } else if (id == R.id.button_retry) {
            // Retry uses the quick load command, clears the old reading and goes back to the
            // heating step.
            controller.loadFilamentQuick(this);
            resetTemperature();
            showStep(0);
        } else if (id == R.id.button_cancel || id == R.id.button_finish) {
            // The task is cancelled before leaving, so the printer does not keep loading after the
            // screen closes.
            controller.cancelCurrentTask();
            getActivity().onBackPressed();
        } else if (id == R.id.button_troubleshooting) {
            try {
                // Opens the troubleshooting address from a string resource in another app. Any
                // failure, such as no app able to open it, is printed and the screen stays as it
                // is.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = getString(R.string.url_troubleshooting);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
    }

    @Override
    public void onReceive(QueryResult r) {
        // A null result is ignored. The temperature is updated before the state mapping, so the
        // reading is current when the step changes.
        if (r != null) {
            int state = r.getPrinterState();
            int action = r.getPrinterActionState();
            Log.i(LoadFilamentFragment.class.getSimpleName(), "state:" + state + " action:" + action);
            updateTemperature(r);
            onPrinterStateChanged(state, action);
        }
    }
}
