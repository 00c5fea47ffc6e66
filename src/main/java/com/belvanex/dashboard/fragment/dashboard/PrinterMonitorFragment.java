/*
 * Shows the live state of the connected printer and offers stop, pause and resume controls. Each
 * polling result arrives in onReceive, which hides the busy bar and passes the result to
 * updateStatus. updateStatus sets the status text, the progress, the control buttons and the error
 * block. Button state is derived by comparing the shown status text to localized strings, so the
 * text must be set before the buttons are updated. Polling starts in onResume when QueryDispatcher
 * holds a printer and stops in onPause, and onError resets every view to the offline state.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.R;
import com.belvanex.dashboard.fragment.QueryFragment;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.fragment.dialog.ErrorDialogFragment;
import com.belvanex.dashboard.fragment.dashboard.pages.ElapsedTimeFragment;
import com.belvanex.dashboard.fragment.dashboard.pages.EstimatedTimeFragment;
import com.belvanex.dashboard.fragment.dashboard.pages.PrintProgressFragment;
import com.belvanex.dashboard.messages.StatusMessages;
import com.belvanex.dashboard.view.CirclePageIndicator;
import com.belvanex.service.exector.result.QueryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PrinterMonitorFragment extends QueryFragment {
    private View rootView;
    private ViewGroup progressBlock;
    private ViewGroup errorMessageBlock;
    private TextView statusText;
    private TextView errorCountText;
    private ImageView stopButton;
    private ImageView resumePauseButton;
    private ViewPager statusPager;
    private ProgressBar printProgressBar;
    private ProgressBar runProgressBar;
    private View statusBlock;
    private View strokeBackground;
    private View statusCircle;
    private AlertDialog alertDialog;
    private PrinterManager printerService;

    private void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are dimmed to 30% opacity as well as made inert.
        view.setAlpha(enabled ? 1f : 0.3f);
    }

    /**
     * Sets the status text first, because updateControlButtons and setButtonsActive read it back.
     */
    private void updateStatus(QueryResult result) {
        try {
            setStatusText(StatusMessages.getPrinterStateText(getActivity(), result.getPrinterState()));

            printProgressBar.setProgress(result.getTaskPercentage());
            // Only state 9505 swaps the status text for the progress block; every other state
            // shows the text.
            if (result.getPrinterState() == 9505) {
                statusText.setVisibility(View.INVISIBLE);
                progressBlock.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.VISIBLE);
                progressBlock.setVisibility(View.INVISIBLE);
            }

            updateControlButtons();
            handleErrorCodes(result.getErrorCodes());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the dialog build to postToHandler, with OK and Cancel labels and the given listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).createTitledDialog(null, message,
                        getStringSafe(R.string.button_ok),
                        getStringSafe(R.string.button_cancel),
                        listener
                ).show();
            }
        });
    }

    private void handleErrorCodes(HashSet<Integer> errorCodes) {
        // Starts with the error block disabled and the count hidden. The block is re-enabled only
        // if this result lists a code other than 0 and 2.
        setGroupEnabled(false, errorMessageBlock);
        errorCountText.setVisibility(View.GONE);

        HashSet<Integer> seriousErrorCodes = new HashSet<Integer>();
        final HashSet<Integer> listedErrorCodes = new HashSet<Integer>();

        for (int errorCode : errorCodes) {
            switch (errorCode) {
                // these codes pop up a dialog and are kept out of the error list
                case 3:
                case 514:
                case 525:
                    seriousErrorCodes.add(errorCode);
                    continue;
                // Codes in this group switch the monitor to the black drawables through
                // setButtonsActive(true) and are still listed.
                case 258:
                case 260:
                case 261:
                case 264:
                case 265:
                case 266:
                case 267:
                case 269:
                case 523:
                case 524:
                case 536871169:
                case 536871171:
                case 536871427:
                case 536871428:
                case 536871429:
                case 536871430:
                case 536871431:
                case 536871432:
                case 536871434:
                case 536871941:
                case 1073742081:
                case 1073742083:
                case 1073742339:
                case 1073742340:
                case 1073742341:
                case 1073742342:
                case 1073742343:
                case 1073742344:
                case 1073742346:
                case 1073742853:
                    setButtonsActive(true);
                    break;
                // Any other code is listed without changing the style.
                default:
                    break;
            }
            listedErrorCodes.add(errorCode);
        }

        // Handles at most one serious code per result: the loop breaks after the first code in set
        // order. If an error dialog is already showing, the method returns at once, which also
        // skips the error block update below.
        for (int seriousCode : seriousErrorCodes) {
            String errorMessage = StatusMessages.getErrorMessage(getActivity(), seriousCode);

            if (alertDialog != null && alertDialog.isShowing())
                return;
            showErrorDialog(errorMessage);
            break;
        }

        // the first listed code other than 0 and 2 enables the block
        for (int errorCode : listedErrorCodes) {
            if (errorCode != 0 && errorCode != 2) {
                setGroupEnabled(true, errorMessageBlock);
                errorCountText.setVisibility(View.VISIBLE);
                // The count includes every listed code, 0 and 2 among them. For example, codes {0,
                // 258, 523} show 3, while {0, 2} alone leave the block disabled.
                errorCountText.setText("" + listedErrorCodes.size());
                // The listener captures this result's set, replacing the set captured from earlier
                // results.
                errorMessageBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ErrorDialogFragment dialog = new ErrorDialogFragment();
                        dialog.setErrorCodes(listedErrorCodes).show(getFragmentManager(), null);
                    }
                });
                break;
            }
        }
    }

    private void setButtonsActive(boolean active) {
        // In the black style the ring, circle and stop button switch to black. The resume/pause
        // button switches only when the status is not printing, so the pause icon set by
        // setupPauseButton stays.
        if (active) {
            strokeBackground.setBackgroundResource(R.drawable.monitor_stroke_bg_black);
            statusCircle.setBackgroundResource(R.drawable.monitor_circle_black);
            if (!statusText.getText().equals(getString(R.string.printing))) {
                resumePauseButton.setBackgroundResource(R.drawable.btn_print_black);
            }
            stopButton.setBackgroundResource(R.drawable.btn_stop_black);
        } else {
            strokeBackground.setBackgroundResource(R.drawable.monitor_stroke_bg);
            statusCircle.setBackgroundResource(R.drawable.monitor_circle);
            resumePauseButton.setBackgroundResource(R.drawable.btn_print);
            stopButton.setBackgroundResource(R.drawable.btn_stop);
        }
    }

    /**
     * Recurses through nested groups. Only leaf views are dimmed, to 50% opacity, while groups are
     * just enabled or disabled.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup view) {
        view.setEnabled(enabled);

        for (int index = 0; index < view.getChildCount(); index++) {
            View child = view.getChildAt(index);

            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            } else {
                child.setAlpha(enabled ? 1f : 0.5f);
            }
        }
    }

    /**
     * Three pages: progress, elapsed time and estimated time. An offscreen limit of 2 keeps all
     * three alive once created.
     */
    private void setupStatusPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new PrintProgressFragment());
        fragments.add(new ElapsedTimeFragment());
        fragments.add(new EstimatedTimeFragment());

        FragmentTitlePagerAdapter adapter = new FragmentTitlePagerAdapter(
                getFragmentManager(),
                fragments
        );
        statusPager.setAdapter(adapter);
        statusPager.setOffscreenPageLimit(2);

        CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.status_indicator);
        indicator.setViewPager(statusPager);
    }

    /**
     * Binds every view and resets it to the offline look: buttons and error block disabled,
     * progress at zero and status text shown. The busy bar stays visible until the first result or
     * error.
     */
    private void bindViews() {
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        statusText.requestFocus();
        errorCountText = (TextView) rootView.findViewById(R.id.errorCount);
        statusPager = (ViewPager) rootView.findViewById(R.id.status_view_pager);
        progressBlock = (ViewGroup) rootView.findViewById(R.id.progressBlock);
        errorMessageBlock = (ViewGroup) rootView.findViewById(R.id.errorMessageBlock);
        stopButton = (ImageView) rootView.findViewById(R.id.stop);
        resumePauseButton = (ImageView) rootView.findViewById(R.id.resume_pause);
        printProgressBar = (ProgressBar) rootView.findViewById(R.id.printProgressBar);
        runProgressBar = (ProgressBar) rootView.findViewById(R.id.runProgressBar);

        statusBlock = rootView.findViewById(R.id.status_block);
        strokeBackground = rootView.findViewById(R.id.bg_stroke);
        statusCircle = rootView.findViewById(R.id.status_circle);


        setViewEnabled(stopButton, false);
        setViewEnabled(resumePauseButton, false);
        setGroupEnabled(false, errorMessageBlock);
        errorCountText.setVisibility(View.GONE);
        printProgressBar.setProgress(0);
        statusText.setVisibility(View.VISIBLE);
        progressBlock.setVisibility(View.INVISIBLE);

        setStatusText(getStringSafe(R.string.offline));

        showRunProgress();
    }

    private void updateControlButtons() {
        // A paused status enables both buttons with the resume action, and a printing status
        // enables both with pause. Any other text disables both, leaving the earlier click
        // listener attached but inert.
        if (statusText.getText().equals(getString(R.string.printing_task_paused))) {
            setViewEnabled(resumePauseButton, true);
            setViewEnabled(stopButton, true);
            setupResumeButton();
        } else if (statusText.getText().equals(getString(R.string.printing))) {
            setViewEnabled(resumePauseButton, true);
            setViewEnabled(stopButton, true);
            setupPauseButton();
        } else {
            setViewEnabled(resumePauseButton, false);
            setViewEnabled(stopButton, false);
        }
    }

    /**
     * Confirming shows the busy bar, asks the manager to stop and disables the button. The next
     * result decides its state again.
     */
    private void setupStopButton() {
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(getStringSafe(R.string.stop_printing_description), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRunProgress();
                        printerService.stopPrint();
                        setViewEnabled(stopButton, false);
                    }
                });
            }
        });
    }

    /**
     * Sets the pause icon and replaces the click listener each time a printing status arrives.
     */
    private void setupPauseButton() {
        resumePauseButton.setBackgroundResource(R.drawable.btn_pause);
        resumePauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(getStringSafe(R.string.pause_printing_description), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRunProgress();
                        printerService.pausePrint();
                        setViewEnabled(resumePauseButton, false);
                    }
                });
            }
        });
    }

    /**
     * Sets the print icon and replaces the click listener each time a paused status arrives.
     * Confirming disables the button until the next result.
     */
    private void setupResumeButton() {
        resumePauseButton.setBackgroundResource(R.drawable.btn_print);
        resumePauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(getStringSafe(R.string.resume_printing_description), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRunProgress();
                        printerService.resumePrint();
                        setViewEnabled(resumePauseButton, false);
                    }
                });
            }
        });
    }

    private void showRunProgress() {
        runProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideRunProgress() {
        runProgressBar.setVisibility(View.GONE);
    }

    /**
     * Stores the dialog in alertDialog, which handleErrorCodes checks. The field is set only when
     * the posted runnable runs.
     */
    private void showErrorDialog(final String message) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                alertDialog = new DialogFactory(getContext()).createTitledDialog(null, message,
                        null, getStringSafe(R.string.button_ok), null);
                alertDialog.show();
            }
        });
    }

    private void setStatusText(String text) {
        // Skips setText when the text is unchanged, so repeated polls with the same state do not
        // reset the view.
        if (!statusText.getText().toString().equals(text)) {
            statusText.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_printer_monitor, parent, false);
        // Fetched before setupViews, because the button listeners installed there call it.
        printerService = getAppManager().getPrinterManager();

        setupViews();

        return rootView;
    }

    /**
     * Public and run again by onError, which rebinds all views and restores the offline state.
     * setButtonsActive(false) runs last, so the view starts in the light style.
     */
    public void setupViews() {
        bindViews();
        setupStopButton();
        setupStatusPager();
        setButtonsActive(false);
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onError(Exception e) {
        // After the reset the busy bar is hidden and the black style applied, so an error looks
        // different from the initial offline state.
        setupViews();
        hideRunProgress();
        statusText.setText(getStringSafe(R.string.offline));
        setButtonsActive(true);
        e.printStackTrace();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onReceive(QueryResult result) {
        // Resets to the light style first. handleErrorCodes, reached through updateStatus,
        // switches back to black if the result carries a code from its second group.
        hideRunProgress();

        setButtonsActive(false);
        updateStatus(result);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling starts only when a printer has been chosen. Failures are logged so the fragment
        // still resumes.
        try {
            if (QueryDispatcher.getPrinter() != null) {
                printerService.startLoopQuery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, whether or not polling was started.
        try {
            printerService.stopLoopQuery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
