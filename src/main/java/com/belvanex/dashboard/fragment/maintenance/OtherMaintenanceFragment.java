/*
 * Shows the printer's auto-level and buzzer settings as switches, with one button to apply changes
 * and one to restore defaults. On resume the controls are disabled, this fragment becomes the
 * query listener and a looping query starts. Each report sets both switches and the remembered
 * printer values, and onFinish stops the loop and re-enables the controls. Applying sends only the
 * settings whose switch differs from the last report, passing null for an unchanged one, then
 * restarts the looping query so the switches refresh from the printer.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.SensorTask;

public class OtherMaintenanceFragment extends BaseMaintenanceFragment
        implements OnQueryListener {

    /**
     * Values last reported by the printer, compared with the switches when changes are applied.
     */
    private boolean autoLevelOn;
    private boolean buzzerOn;

    private View rootView;

    private ViewGroup workBlock;
    private View finishButton;
    private View restoreButton;
    private Switch autoLevelSwitch;
    private Switch buzzerSwitch;

    /**
     * Recurses into nested groups but dims only leaf views to half alpha; an Android view's alpha
     * also applies to its children, so dimming groups as well would compound.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            } else {
                child.setAlpha(enabled ? 1f : 0.5f);
            }
        }
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onFinish() {
        // The loop stops before the controls that onResume or onClick disabled are re-enabled.
        controller.stopLoopQuery();
        setGroupEnabled(true, workBlock);
    }

    @Override
    public void onReceive(final QueryResult result) {
        if (result != null) {

            String shownOption = result.getOptionAutoStatus();
            // Only the exact status "a+" counts as auto-level on; any other value shows the switch
            // off.
            if (shownOption.equals("a+")) {
                autoLevelOn = true;
                autoLevelSwitch.setChecked(true);
            } else {
                autoLevelOn = false;
                autoLevelSwitch.setChecked(false);
            }
            // Likewise, only "on" counts as the buzzer being on.
            if (result.getSensorState().buzzer.equals("on")) {
                buzzerOn = true;
                buzzerSwitch.setChecked(true);
            } else {
                buzzerOn = false;
                buzzerSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();

        String errorMessage = getErrorMessage(e);
        // A null message becomes an empty string so the dialog always gets a body.
        showErrorDialog((errorMessage == null) ? "" : errorMessage);
    }

    private void showErrorDialog(String message) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).createTitledDialog(
                        getStringSafe(AppResources.Strings.title_alert), message,
                        getStringSafe(AppResources.Strings.button_ok), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // OK leaves the page by backing out.
                                getActivity().onBackPressed();
                            }

                        }).show();
            }
        });
    }

    private void bindViews() {
        workBlock = (ViewGroup) rootView.findViewById(AppResources.Ids.work_block);
        finishButton = rootView.findViewById(AppResources.Ids.button_finish);
        restoreButton = rootView.findViewById(AppResources.Ids.restoreDefault);
        autoLevelSwitch = (Switch) rootView.findViewById(AppResources.Ids.autoLevel);
        buzzerSwitch = (Switch) rootView.findViewById(AppResources.Ids.buzzer);

        // The switches get no listener; their state is read only when the finish button is
        // clicked.
        finishButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.fragment_maintain_other, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onResume() {
        // The base class binds the current manager on resume; this page listens to it and queries.
        super.onResume();
        // Controls stay disabled until the query finishes.
        setGroupEnabled(false, workBlock);
        // The listener is set before the loop starts so the first report reaches this page.
        controller.setQueryListener(this);
        controller.startLoopQuery();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == AppResources.Ids.button_finish) {
            setGroupEnabled(false, workBlock);

            // For example, if the printer reported auto-level off and the user switched it on
            // without touching the buzzer, auto becomes AutoLevel.ON and buzz stays null.
            SensorTask.AutoLevel auto = null;
            if (autoLevelOn != autoLevelSwitch.isChecked()) {
                auto = autoLevelSwitch.isChecked() ? SensorTask.AutoLevel.ON : SensorTask.AutoLevel.OFF;
            }

            SensorTask.Buzzer buzz = null;
            if (buzzerOn != buzzerSwitch.isChecked()) {
                buzz = buzzerSwitch.isChecked() ? SensorTask.Buzzer.ON : SensorTask.Buzzer.OFF;
            }

            controller.runSensorTask(auto, buzz);
        } else if (viewId == AppResources.Ids.restoreDefault) {
            setGroupEnabled(false, workBlock);
            controller.restoreDefault();
        } else {
            // Other ids return before the query restarts.
            return;
        }

        // Restarting the loop, as onResume does, lets the next reports reset the switches from the
        // printer and onFinish re-enable the controls.
        controller.startLoopQuery();
    }
}
