/*
 * Runs a two-step filament-unload procedure on the printer and shows its progress. The start
 * button asks the controller to unload, shows step 0 (heating, with an extruder temperature gauge)
 * and blocks back navigation. After that, onReceive gets each QueryResult, refreshes the gauge and
 * passes the printer's state and action codes to updateButtons, which moves between step 0 and
 * step 1 or switches to the error screen. showStep decides which views are visible for each step
 * and keeps currentState so the step indicator animates only when the step changes. Retry restarts
 * the unload, while cancel and finish cancel the current task and leave the screen.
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
import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.view.StepsAdapter;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.listener.OnQueryListener;

public class UnloadFilamentFragment extends BaseMaintenanceFragment implements OnQueryListener {

    /**
     * Number of entries in the step indicator, passed to newStateArray; it matches the two steps 0
     * and 1 that showStep lays out.
     */
    private final int stepsLimit = 2;

    private View rootView;

    private View startBlock;
    private View startButton;
    private View troubleshootingButton;
    private View cancelButton;
    private View nextButton;
    private View retryButton;
    private View finishButton;
    private RecyclerView stepsRecycler;
    private StepsAdapter stepsAdapter;
    private ImageView imageView;
    private View extruderBlock;
    private View informationBlock;
    private ImageView informationIcon;
    private TextView startText;
    private TextView informationText;
    private TextView guideMessage;
    private TextView buttonsBar;

    private ProgressBar extruderProgressBar;
    private TextView extruderTemperatures;
    private TextView extruderTemperatureUnit;

    /**
     * -1 is the start screen. Starting here means the first showStep(-1) in onCreateView finds no
     * change and does not animate.
     */
    private int currentState = -1;

    /**
     * Returns the reading as an integer percent of the target, truncated by integer division; for
     * example 150 and 200 give 15000 / 200 = 75. It returns 0 when either value is empty or the
     * "--" placeholder that resetTemperatures writes, when the target is 0, or when parsing fails.
     * The result can go above 100, so the caller clamps it.
     */
    private int computeTemperaturePercent(String degree, String targetDegree) {
        try {
            if (TextUtils.isEmpty(degree) || TextUtils.isEmpty(targetDegree)
                    || degree.equals("--") || targetDegree.equals("--"))
                return 0;

            int target = Integer.valueOf(targetDegree);
            // Multiplying before dividing keeps the precision; dividing first would give 0 for
            // every reading below the target.
            return (target == 0) ? 0 : (Integer.valueOf(degree) * 100) / target;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // state and action are the raw codes reported by the printer
    private void updateButtons(int state, int action) {
        // Only two state codes are handled here; any other state leaves both the buttons and the
        // step unchanged.
        switch (state) {
            case 9511:
                retryButton.setEnabled(true);
                break;
            case 9531:
                retryButton.setEnabled(false);
                // Under state 9531 the action code picks the screen: 20 or 21 show step 0, 22 or
                // 23 show step 1, 25 or 26 leave it as is, and any other action shows the failure
                // screen. This runs on every received result, so showStep is called again and
                // again but animates only on a real change.
                switch (action) {
                    case 20:
                    case 21:
                        showStep(0);
                        break;
                    case 22:
                    case 23:
                        showStep(1);
                        break;
                    case 25:
                    case 26:
                        break;
                    default:
                        showError(getStringSafe(AppResources.Strings.unload_filament_fail));
                        break;
                }
                break;
        }
    }

    /**
     * Horizontal, non-reversed list for the step indicator; it has a fixed size because the number
     * of steps never changes after creation.
     */
    private void setupSteps(StepsAdapter adapter) {
        stepsRecycler = (RecyclerView) rootView.findViewById(AppResources.Ids.recyclerView_steps);
        stepsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        stepsRecycler.setHasFixedSize(true);
        stepsRecycler.setAdapter(adapter);
    }

    private void updateTemperatures(QueryResult result) {
        // Uses the first extruder reading and the target for the first cartridge. Any exception is
        // swallowed, such as from empty arrays or a non-numeric reading like "--". Because the
        // text and progress are set before the colour check, a "--" reading is still shown and
        // only the colour update is skipped.
        try {
            String temperature = result.getExtruderTemperatures()[0];
            String targetTemperature = ExtruderInfo.getExtruderTargetTemperature(result.getCartridges()[0]);
            int progress = computeTemperaturePercent(temperature, targetTemperature);
            // The percent is clamped so a reading above the target still fills the bar to exactly
            // 100.
            if(progress > 100) progress = 100;
            extruderTemperatures.setText(temperature);
            extruderProgressBar.setProgress(progress);

            // At 10 or more degrees above the target the number and unit turn red; for example,
            // target 200 with reading 210 turns red, while 209 stays blue-grey.
            if(Integer.valueOf(temperature) >= (Integer.valueOf(targetTemperature) + 10)) {
                extruderTemperatures.setTextColor(Color.RED);
                extruderTemperatureUnit.setTextColor(Color.RED);
            } else {
                extruderTemperatures.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
                extruderTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the dialog inside a runnable handed to postToHandler. Pressing OK goes back through
     * the activity, which ends the procedure.
     */
    private void showAlert(final String message) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).createTitledDialog(
                        getStringSafe(AppResources.Strings.title_alert),
                        message,
                        getStringSafe(AppResources.Strings.button_ok), null,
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

    /**
     * Must run before any method that touches these fields, which is why onCreateView calls it
     * first. Every button routes clicks to this fragment's onClick.
     */
    private void bindViews() {
        startBlock = rootView.findViewById(AppResources.Ids.start_block);
        startButton = rootView.findViewById(AppResources.Ids.button_start);
        startText = (TextView) rootView.findViewById(AppResources.Ids.text_start);
        startText.setText(getStringSafe(AppResources.Strings.button_start_desc_heat_up));
        imageView = (ImageView) rootView.findViewById(AppResources.Ids.image_view);
        extruderBlock = rootView.findViewById(AppResources.Ids.extruder_block);
        extruderProgressBar = (ProgressBar) rootView.findViewById(AppResources.Ids.extruder_progressBar);
        extruderTemperatures = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperatures);
        extruderTemperatureUnit = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperature_unit);
        informationBlock = rootView.findViewById(AppResources.Ids.informationBlock);
        informationIcon = (ImageView) rootView.findViewById(AppResources.Ids.information_icon);
        informationText = (TextView) rootView.findViewById(AppResources.Ids.information_text);
        guideMessage = (TextView) rootView.findViewById(AppResources.Ids.text_guide_message);
        buttonsBar = (TextView) rootView.findViewById(AppResources.Ids.text_buttons_bar);
        troubleshootingButton = rootView.findViewById(AppResources.Ids.button_troubleshooting);
        cancelButton = rootView.findViewById(AppResources.Ids.button_cancel);
        nextButton = rootView.findViewById(AppResources.Ids.button_next);
        retryButton = rootView.findViewById(AppResources.Ids.button_retry);
        finishButton = rootView.findViewById(AppResources.Ids.button_finish);

        startButton.setOnClickListener(this);
        troubleshootingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * Error layout: troubleshooting and finish are the only actions left, and the information
     * block switches to a light red background with the error icon and the given message.
     */
    private void showError(String message) {
        startBlock.setVisibility(View.GONE);
        troubleshootingButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.VISIBLE);
        buttonsBar.setVisibility(View.GONE);
        stepsRecycler.setVisibility(View.VISIBLE);
        informationBlock.setVisibility(View.VISIBLE);
        informationBlock.setBackgroundResource(AppResources.Colors.xyzMaintainRedLight);
        informationIcon.setImageResource(AppResources.Drawables.icon_error);
        informationText.setText(message);
        guideMessage.setVisibility(View.GONE);
    }

    /**
     * Puts the gauge back to "--" and 0. computeTemperaturePercent treats "--" as 0, so a poll
     * that arrives before a real reading keeps the bar empty.
     */
    private void resetTemperatures() {
        extruderProgressBar.setProgress(0);
        extruderTemperatures.setText("--");
        extruderTemperatures.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
        extruderTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
    }

    private void showStep(int position) {
        // Animates the indicator only on a change, so repeated calls from updateButtons for the
        // same step do nothing visually.
        if (currentState != position) {
            animateStep(stepsRecycler, position);
            currentState = position;
        }

        switch (position) {
            case -1:
                startBlock.setVisibility(View.VISIBLE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                buttonsBar.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the indicator's space in the layout on the
                // start screen.
                stepsRecycler.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.GONE);
                extruderBlock.setVisibility(View.GONE);
                informationBlock.setVisibility(View.GONE);
                guideMessage.setVisibility(View.VISIBLE);
                guideMessage.setText(getStringSafe(AppResources.Strings.unload_filament_desc_start));
                break;
            // Heating step: no buttons are shown, so the user can only wait. The extruder gauge
            // and the red warning block are visible.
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
                informationBlock.setBackgroundResource(AppResources.Colors.xyzMaintainRed);
                informationIcon.setImageResource(AppResources.Drawables.ic_don_t_touch);
                informationText.setText(getStringSafe(AppResources.Strings.heating_desc));
                guideMessage.setVisibility(View.GONE);
                break;
            // Final step: an illustration and guide text appear, with cancel, retry and finish
            // offered together.
            case 1:
                startBlock.setVisibility(View.GONE);
                troubleshootingButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                stepsRecycler.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(AppResources.Drawables.maintain_unload_filament);
                extruderBlock.setVisibility(View.GONE);
                informationBlock.setVisibility(View.GONE);
                guideMessage.setVisibility(View.VISIBLE);
                guideMessage.setText(getStringSafe(AppResources.Strings.unload_filament_desc_finish));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.fragment_maintain_common, container, false);

        bindViews();

        // The adapter is created after bindViews because setupSteps reads rootView to find the
        // recycler.
        stepsAdapter = new StepsAdapter(newStateArray(stepsLimit));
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
        if (id == AppResources.Ids.button_start) {
            // Passes this fragment as the listener, so results arrive in onReceive and failures in
            // onError. Back navigation is disabled while the unload runs.
            controller.unloadFilament(this);
            showStep(0);
            if (getActivity() instanceof MaintenanceActivity)
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);

        } else if (id == AppResources.Ids.button_retry) {
            controller.unloadFilament(this);
            // The gauge is cleared so a reading from the earlier run is not shown while heating
            // starts again.
            resetTemperatures();
            showStep(0);

        } else if (id == AppResources.Ids.button_cancel || id == AppResources.Ids.button_finish) {
            // Cancel and finish behave the same: they stop the controller's current task, then
            // leave the screen.
            controller.cancelCurrentTask();
            getActivity().onBackPressed();

        } else if (id == AppResources.Ids.button_troubleshooting) {
            // Opening the troubleshooting link can fail, for example when no app handles the URL;
            // the error is only logged.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.Strings.url_troubleshooting))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // A null message becomes an empty string so the dialog always gets text.
        showAlert(getErrorMessage(e) == null ? "" : getErrorMessage(e));
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onReceive(QueryResult result) {
        // Null results are ignored. The gauge is updated before the buttons, so a step change
        // already shows a current reading.
        if (result != null) {
            int state = result.getPrinterState();
            int action = result.getPrinterActionState();
            Log.i("UnloadFilamentFragment", "state:" + state + " action:" + action);
            updateTemperatures(result);
            updateButtons(state, action);
        }
    }
}
