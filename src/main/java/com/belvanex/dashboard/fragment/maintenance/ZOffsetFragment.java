/*
 * Lets the user home the printer, read the current Z offset, nudge it up or down, and then keep,
 * restore or abandon the change. Start homes the printer; when homing finishes it reads the
 * offset, which lands in the "before" field. Raise and lower report the new value into the "after"
 * field. The beforeSelected flag, shared between onClick and the result callbacks, decides which
 * field a received value goes to. The work block is disabled during each controller call and
 * re-enabled in onFinish. Cancel and reset parse the before field back into hundredths of a
 * millimetre and write it to the printer.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

public class ZOffsetFragment extends BaseMaintenanceFragment implements OnReceiveListener<String> {

    private View rootView;

    private View startButton;
    private View startButtonBg;
    private View resetButton;
    private View cancelButton;
    private View acceptButton;
    private View upButton;
    private View downButton;
    private TextView beforeValue;
    private TextView afterValue;

    /**
     * True once the first reading after homing is requested; up and down set it false so later
     * values go to the after field.
     */
    private boolean beforeSelected = false;
    private ViewGroup workBlock;

    /**
     * Walks the whole view tree below the container, enabling or disabling every view at every
     * depth.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup container) {
        for (int i = 0 ; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) view);
            } else {
                // Only leaf views are dimmed to half alpha. Containers keep full alpha, because
                // alpha multiplies down the tree and dimming both would fade nested leaves twice.
                view.setAlpha(enabled?1f:0.5f);
            }
        }
    }

    private void bindViews() {
        workBlock = (ViewGroup) rootView.findViewById(AppResources.Ids.work_block);
        startButton = rootView.findViewById(AppResources.Ids.button_start);
        startButtonBg = rootView.findViewById(AppResources.Ids.button_start_bg);
        resetButton = rootView.findViewById(AppResources.Ids.button_reset);
        cancelButton = rootView.findViewById(AppResources.Ids.button_cancel);
        acceptButton = rootView.findViewById(AppResources.Ids.button_accept);
        upButton = rootView.findViewById(AppResources.Ids.button_up);
        downButton = rootView.findViewById(AppResources.Ids.button_down);
        beforeValue = (TextView) rootView.findViewById(AppResources.Ids.before_value);
        afterValue = (TextView) rootView.findViewById(AppResources.Ids.after_value);

        startButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
    }

    /**
     * Posts an alert dialog; pressing OK leaves the screen through the activity.
     */
    private void showError(final String message) {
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
     * Initial layout: the work block stays disabled until an offset has been read. The start
     * button is re-enabled and set to full alpha after the block-wide disable, so these settings
     * win over it.
     */
    private void resetViews() {
        setChildrenEnabled(false, workBlock);
        startButton.setVisibility(View.VISIBLE);
        startButton.setAlpha(1f);
        startButton.setEnabled(true);
        // Both fields start as "0.00mm"; cancel and reset parse the before text, so it must keep
        // this number-plus-"mm" form.
        afterValue.setText("0.00mm");
        beforeValue.setText("0.00mm");
        startButtonBg.setBackgroundResource(AppResources.Drawables.btn_start_bg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.fragment_maintain_zoffset, container, false);

        bindViews();

        resetViews();

        return rootView;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.Ids.button_start) {
            // The start button is hidden and its background changes for the homing phase, so the
            // start button cannot be pressed again.
            startButton.setVisibility(View.INVISIBLE);
            startButtonBg.setBackgroundResource(AppResources.Drawables.btn_home_bg);
            this.controller.homing(new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onReceive(QueryResult result) {

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    String message = getErrorMessage(e) == null ? "" : getErrorMessage(e);
                    showError(message);
                }

                @Override
                public void onFinish() {
                    // The flag is set before getZOffset so the reading fills the before field. The
                    // fragment is the listener, so its own onFinish re-enables the work block
                    // afterwards.
                    ZOffsetFragment.this.beforeSelected = true;
                    controller.getZOffset(ZOffsetFragment.this);
                }
            });
            if (getActivity() instanceof MaintenanceActivity)
                ((MaintenanceActivity) getActivity()).setBackAllowed(false);
        } else if (id == AppResources.Ids.button_cancel) {
            setChildrenEnabled(false, workBlock);
            // Strips "mm" and converts millimetres to hundredths; for example "1.25mm" gives 1.25
            // and then 125. The cast truncates toward zero.
            String beforeText = beforeValue.getText().toString().replace("mm", "").trim();
            float beforeMm = Float.parseFloat(beforeText);
            int reset = (int)(beforeMm*100);
            Log.d("ZOffsetFragment", "CANCEL ==> reset value: " + reset);
            // Writes the original value back and leaves the screen at once, without waiting for a
            // result.
            this.controller.setZOffset(null, reset);
            getActivity().onBackPressed();
        } else if (id == AppResources.Ids.button_reset) {
            setChildrenEnabled(false, workBlock);
            String beforeText = beforeValue.getText().toString().replace("mm", "").trim();
            float beforeMm = Float.parseFloat(beforeText);
            final int reset = (int)(beforeMm*100);
            Log.d("ZOffsetFragment", "RESET ==> reset value: " + reset);
            // This write's listener mirrors onReceive. After an up or down press beforeSelected is
            // false, so a returned value lands in the after field.
            this.controller.setZOffset(new OnReceiveListener<String>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onReceive(String value) {
                    if(value != null) {
                        Log.i("ZOffsetFragment", "value: " + value + "mm");
                        if(beforeSelected){
                            beforeValue.setText(value + "mm");
                        } else {
                            afterValue.setText(value + " mm");
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    String message = getErrorMessage(e) == null ? "" : getErrorMessage(e);
                    showError(message);
                }

                @Override
                public void onFinish() {

                }
            }, reset);
            // Homing is started right after the write. The work block is re-enabled only when
            // homing finishes, not when the write finishes.
            this.controller.homing(new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onReceive(QueryResult result) {

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    String message = getErrorMessage(e) == null ? "" : getErrorMessage(e);
                    showError(message);
                }

                @Override
                public void onFinish() {
                    setChildrenEnabled(true, workBlock);
                }
            });
        } else if (id == AppResources.Ids.button_accept) {
            // Accept sends nothing more to the printer; it only leaves the screen.
            getActivity().onBackPressed();
        } else if (id == AppResources.Ids.button_up) {
            setChildrenEnabled(false, workBlock);
            // Clearing the flag sends the reported value to the after field; the block stays
            // disabled until onFinish.
            beforeSelected = false;
            this.controller.raiseZOffset(this);
        } else if (id == AppResources.Ids.button_down) {
            setChildrenEnabled(false, workBlock);
            beforeSelected = false;
            this.controller.lowerZOffset(this);
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        String message = getErrorMessage(e) == null ? "" : getErrorMessage(e);
        showError(message);
    }

    @Override
    public void onFinish() {
        // Ends each call started with this listener, re-enabling the adjustment controls.
        setChildrenEnabled(true, workBlock);
    }

    @Override
    public void onReceive(String value) {
        // Null values are ignored. The before field gets "mm" with no space, the form that cancel
        // and reset parse. The after field gets " mm" with a space and is only displayed.
        if(value != null) {
            Log.i("ZOffsetFragment", "value: " + value + "mm");
            if(beforeSelected){
                beforeValue.setText(value + "mm");
            } else {
                afterValue.setText(value + " mm");
            }
        }
    }
}
