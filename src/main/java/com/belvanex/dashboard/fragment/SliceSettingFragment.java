/*
 * Lets the user pick slicing options for the cached model, fills the filament choices from printer
 * query results, then slices the model with the native slicer on a worker thread and sends the
 * output to the printer behind a progress dialog. onReceive stores cartridge data, nozzle diameter
 * and the result text, and decides whether the print button shows. The print button checks storage
 * permissions and remaining filament, then confirmAndSlice reads the controls and starts
 * sliceAndSend or sliceAndEncrypt. Both worker threads write into the activity cache directory,
 * store the sliced file in JobFileCache and call sendSlicedFile, whose progressListener drives the
 * send dialog and then either reports onSliceDone or offers a retry. onReceive and
 * readSliceSettings set fields on the UI thread that the worker thread reads, and onCreateView
 * must run first because it creates the printer manager reference, slicer parameters, dialogs and
 * views.
 */
package com.belvanex.dashboard.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.dashboard.fragment.dashboard.PrinterListFragment;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.messages.StatusMessages;
import com.belvanex.dashboard.permissions.PermissionChecker;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.exector.state.FilamentInfo;
import com.belvanex.service.listener.OnProgressListener;
import com.belvanex.xyzndk.slice.SlicerParam;
import com.belvanex.xyzndk.slice.XyzNdkSlice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * As a QueryFragment it receives printer query callbacks through onBegin, onError, onFinish and
 * onReceive. postToHandler, getStringSafe, getErrorMessage and getAppManager are not declared
 * here, so they come from that base, and the worker threads do their dialog work through
 * postToHandler.
 */
public class SliceSettingFragment extends QueryFragment {

    /**
     * Set through setPrinterSelectListener and called after a printer is picked in the child list,
     * once the current task has been cancelled and the filament views reset.
     */
    public interface PrinterSelectListener {
        void onPrinterSelected(XyzPrinter printer);
    }

    /**
     * sliceAndEncrypt, sliceAndSend and sendSlicedFile call this without a null check, so
     * setSliceCallback must be called before slicing starts. onSliceDone receives the resultText
     * stored by the last good query, and only when a send finishes without an error or a cancel.
     */
    public interface SliceCallback {
        void onSliceStart();

        void onSliceDone(String result);

        void onSendStart();

        void onSendCancel();

        void onOpenHub();
    }

    /**
     * Remaining filament per cartridge, set by onReceive as the reported length divided by 1000.
     * The print button divides each by FilamentInfo.getTotalLength of the matching cartridge to
     * decide whether to warn.
     */
    private int filamentLeft1 = 0, filamentLeft2 = 0;
    private View rootView;
    private View printButton;
    private View errorBlock;
    private TextView errorMessage;
    private RadioGroup qualityGroup;
    private RadioGroup filamentGroup;
    private RadioButton filament1Button;
    private RadioButton filament2Button;
    private Switch raftSwitch;
    private Switch supportsSwitch;
    /**
     * Raw cartridge strings from the last query. cartridge2 is null when only one length is
     * reported, and the print button then leaves out the second slot from its low-filament check.
     */
    private String cartridge1;
    private String cartridge2;
    private PrinterListFragment printerList;
    private SliceSettingFragment.PrinterSelectListener printerSelectListener;
    private SliceSettingFragment.SliceCallback sliceCallback;
    private ProgressDialog progressDialog;
    /**
     * Looked up with getLaunchIntentForPackage to test whether the hub is installed, and used to
     * build the store link when it is not.
     */
    private String hubPackage = "com.belvanex.xyzprinthub";
    private DialogFactory messageDialog;
    /**
     * Built once in onCreateView. onReceive shows it, unless it is already showing, for serial
     * numbers with either of the two prefixes tested there.
     */
    AlertDialog hubDialog;
    private PrinterManager printerService;
    /**
     * The model to slice. sliceAndEncrypt replaces it with a copy named temp.stl in the cache
     * directory when the cached path contains a space.
     */
    private File modelFile;
    /**
     * Created in onCreateView. setSliceParams fills it from the fields below, and getSliceParams
     * then returns the setting string passed to XyzNdkSlice.fnXYZ3r.
     */
    private SlicerParam slicerParam;
    /**
     * Set by readSliceSettings from the radio group. sliceAndSend ignores it and always slices
     * with FILAMENT1.
     */
    private SlicerParam.FilamentNumber filamentNumber = SlicerParam.FilamentNumber.FILAMENT1;
    /**
     * Updated by readSliceSettings only while QueryDispatcher has a printer, so it keeps its
     * earlier value otherwise. confirmAndSlice and sliceAndEncrypt branch on it.
     */
    private SlicerParam.Machine machine;
    private boolean raft;
    private boolean supports;
    private String filamentCode;
    /**
     * Filled by onReceive from ExtruderInfo, and stays null until a query gets far enough to set
     * it.
     */
    private String nozzleDiameter;
    /**
     * Stored only when onReceive makes the print button visible, and handed to onSliceDone after a
     * send.
     */
    private String resultText;
    /**
     * Used only to log the slicing time in whole seconds, and reset to 0 after each slice attempt.
     */
    long sliceStartTime = 0L;
    long sliceEndTime = 0L;
    private boolean outOfBounds = false;
    /**
     * The print button stays hidden while this is true, and it starts true, so the host must call
     * setPreviewOnly(false) before printing can start.
     */
    private boolean previewOnly = true;
    private SlicerParam.Quality quality;
    /**
     * Third character of the cartridge string, or 0 for an empty string. getFilamentCode maps it
     * to the code passed to the slicer.
     */
    private char filament1Type;
    private char filament2Type;
    /**
     * Checked by the print button before slicing. The request uses code 200, which
     * onRequestPermissionsResult answers by clicking the button again.
     */
    final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Handed to printerService.sendToPrint by sendSlicedFile and by the retry dialog, so one
     * instance and its active flag serve every send attempt.
     */
    private OnProgressListener progressListener = new OnProgressListener() {
        // True from onStart until an error or a user cancel. onFinish reports success only while
        // it is still true.
        private boolean active;

        // Runs at the start of each send and builds a new cancellable send dialog, which starts
        // indeterminate until the first progress report.
        @Override
        public void onStart() {
            this.active = true;
            // A dialog left showing, such as the slicing dialog that the worker threads leave open
            // after a successful slice, is closed before the field points to the new send dialog.
            if (SliceSettingFragment.this.progressDialog != null && SliceSettingFragment.this.progressDialog.isShowing()) {
                SliceSettingFragment.this.progressDialog.dismiss();
            }

            SliceSettingFragment.this.progressDialog = (new DialogFactory(SliceSettingFragment.this.getContext())).createProgressDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.sending_file), SliceSettingFragment.this.getStringSafe(AppResources.Strings.sending_file_in_progress));
            SliceSettingFragment.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the printer task and clears active, so the later onFinish
                    // dismisses the dialog without calling onSliceDone.
                    SliceSettingFragment.this.printerService.cancelCurrentTask();
                    active = false;
                    SliceSettingFragment.this.sliceCallback.onSendCancel();
                }
            });
            SliceSettingFragment.this.progressDialog.setIndeterminate(true);
            SliceSettingFragment.this.progressDialog.show();
        }

        // The first report turns the spinner into a bar. For example, onProgress(512, 2048) shows
        // the bar a quarter full.
        @Override
        public void onProgress(int current, int max) {
            SliceSettingFragment.this.progressDialog.setIndeterminate(false);
            SliceSettingFragment.this.progressDialog.setMax(max);
            SliceSettingFragment.this.progressDialog.setProgress(current);
        }

        // Maps the failure to a message. I/O, time-out and busy errors get fixed strings, and a
        // time-out shares its text with SEND_FAIL. A PrintException is matched by error id, and
        // PRINTER_ERROR_CODE runs the reported code set through getErrorCodeMessage.
        @Override
        public void onError(Exception exception) {
            exception.printStackTrace();
            String error = null;
            if (exception instanceof IOException) {
                error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_network_io_error);
            } else if (exception instanceof TimeOutException) {
                error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_printer_unknown_error);
            } else if (exception instanceof BusyException) {
                error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.error_machine_busy);
            } else if (exception instanceof PrintException) {
                PrintException printException = (PrintException) exception;
                switch (printException.getErrorId()) {
                    case UNKNOWN_FILE:
                        error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.error_not_support_file);
                        break;
                    case INVALID_PRINTER:
                        error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_3w_file_machine_not_match);
                        break;
                    case INVALID_FILAMENT:
                        error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_3w_file_filament_id_not_match);
                        break;
                    case NO_ENOUGH_FILAMENT:
                        error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.not_enough_filament);
                        break;
                    case SEND_FAIL:
                        error = SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_printer_unknown_error);
                        break;
                    case PRINTER_ERROR_CODE:
                        error = SliceSettingFragment.this.getErrorCodeMessage(printException.getErrors());
                }
            }

            // error stays null for exception types not listed, for PrintException ids with no
            // case, and when getErrorCodeMessage finds only skipped codes. In those cases no retry
            // dialog appears, but active is still cleared, so onFinish does not report onSliceDone.
            if (error != null) {
                SliceSettingFragment.this.showRetryDialog(error);
            }
            this.active = false;

        }

        // Dismisses the send dialog in every case, whether the send succeeded, failed or was
        // cancelled.
        @Override
        public void onFinish() {
            if (SliceSettingFragment.this.progressDialog != null && SliceSettingFragment.this.progressDialog.isShowing()) {
                SliceSettingFragment.this.progressDialog.dismiss();
            }

            if (this.active && SliceSettingFragment.this.sliceCallback != null) {
                SliceSettingFragment.this.sliceCallback.onSliceDone(SliceSettingFragment.this.resultText);
            }

        }
    };

    /**
     * Maps a cartridge type letter to the filament code string given to setSliceParams. N, P and R
     * share one code. Any other character, including the 0 stored for an empty cartridge, falls to
     * the default. For example, type 'T' gives "54,54" and 0 gives "20,20".
     */
    private String getFilamentCode(char filamentType) {
        switch (filamentType) {
            case 'A':   // ABS
                return "41,41";
            case 'F':
                return "46,46";
            case 'G':
                return "47,47";
            case 'N':
            case 'P':
            case 'R':
                return "50,50";
            case 'Q':
                return "51,51";
            case 'T':
                return "54,54";
            case 'V':
                return "56,56";
            default:
               return "20,20";

        }
    }

    /**
     * Walks the set and returns the message for the first code that is neither 0, 2 nor one of the
     * four listed values. It returns null for an empty set or when every code is skipped. HashSet
     * iteration order is unspecified, so when several reportable codes are present, which message
     * appears depends on hashing. For example, {0, 2} gives null.
     */
    private String getErrorCodeMessage(HashSet<Integer> errorCodes) {
        for (Integer code : errorCodes) {
            if (code != 0 && code != 2) {
                switch (code) {
                    case 1073742851:
                    case 1073742852:
                        break;
                    case 536871939:
                    case 536871940:
                        break;
                    default:
                        return StatusMessages.getErrorMessage(this.getContext(), code);
                    }
                }
        }
        return null;
    }
    //static area
    public static boolean copyFile(String source, String dest) throws IOException {
        // Returns false without creating dest when the source is missing. Otherwise it overwrites
        // dest in 1024-byte chunks and returns true, and any IOException from opening, reading or
        // writing goes to the caller.
        if(!fileExists(source)) return false;
        FileInputStream in = new FileInputStream(new File(source));
        byte[] buffer = new byte[1024];
        FileOutputStream out = new FileOutputStream(new File(dest));

        for (int read = 0; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }

        in.close();
        out.close();
        return true;
    }

    /**
     * The controls are read before the dialog, so the settings are fixed when the button is
     * pressed. When showDontAskAgainDialog returns false, slicing starts at once below. Otherwise
     * it starts only from the continue button, and cancel does nothing. The one machine value
     * tested here gets plain G-code through sliceAndSend, and every other machine goes through
     * sliceAndEncrypt.
     */
    private void confirmAndSlice() {
        readSliceSettings();
        if(!messageDialog.showDontAskAgainDialog(
                getString(AppResources.Strings.title_alert),
                getString(AppResources.Strings.message_slicing_cannot_stop_alert),
                getString(AppResources.Strings.check_box_do_not_show_again),
                getString(AppResources.Strings.button_continue),
                getString(AppResources.Strings.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(SliceSettingFragment.this.machine.equals(SlicerParam.Machine.DA_VINCI_F11))
                            sliceAndSend();
                        else
                            sliceAndEncrypt();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        ))
            if(machine.equals(SlicerParam.Machine.DA_VINCI_F11))
                sliceAndSend();
            else
                sliceAndEncrypt();
    }

    /**
     * The child list is part of the inflated layout, so this must run after rootView exists.
     * Picking a printer cancels the current task and blanks the filament views until the next
     * query result refills them. setPrinterSelectListener later replaces this listener with one
     * that also notifies the host.
     */
    private void setupPrinterList() {
        this.printerList = (PrinterListFragment) this.getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_list);
        this.printerList.setSelectionListener(new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected(XyzPrinter printer) {
                SliceSettingFragment.this.printerService.cancelCurrentTask();
                SliceSettingFragment.this.resetFilamentViews();
            }
        });
    }

    /**
     * Can be reached from the child list callback after the fragment has left its activity, so it
     * does nothing then. It hides the print button until onReceive decides again.
     */
    private void resetFilamentViews() {
        if (!this.isAdded())
            return;
        hideErrorMessage();
        printButton.setVisibility(View.GONE);
        filament1Button.setText("--/--");
        filament2Button.setText("--/--");
        filament1Button.setChecked(true);
        filament2Button.setVisibility(View.GONE);
    }

    /**
     * Copies the UI state into the fields that the worker thread reads. quality keeps its earlier
     * value when no listed button is checked, and filamentCode and filamentNumber keep theirs when
     * neither filament button is checked.
     */
    private void readSliceSettings() {
        XyzPrinter printer = QueryDispatcher.getPrinter();
        if(printer != null)
            machine = SlicerParam.getMachineFromSerialNumber(printer.serialNumber);

        int qualityId = this.qualityGroup.getCheckedRadioButtonId();
        if (qualityId == AppResources.Ids.quality_normal)
            quality = SlicerParam.Quality.NORMAL;
        else if (qualityId == AppResources.Ids.quality_good)
            quality = SlicerParam.Quality.GOOD;
        else if (qualityId == AppResources.Ids.quality_excellent)
            quality = SlicerParam.Quality.SUPERIOR;

        int filamentId = this.filamentGroup.getCheckedRadioButtonId();
        if (filamentId == AppResources.Ids.filament1) {
            filamentCode = filament1Button.getText().toString().split("/")[0].equals("ABS") ? "41,41" : "50,50";
            // The code comes from the type character that onReceive stored for this slot.
            filamentCode = getFilamentCode(filament1Type);
            filamentNumber = SlicerParam.FilamentNumber.FILAMENT1;
        } else if (filamentId == AppResources.Ids.filament2) {
            filamentCode = filament2Button.getText().toString().split("/")[0].equals("ABS") ? "41,41" : "50,50";
            filamentCode = getFilamentCode(filament2Type);
            filamentNumber = SlicerParam.FilamentNumber.FILAMENT2;
        }
        raft = this.raftSwitch.isChecked();
        supports = this.supportsSwitch.isChecked();
    }

    /**
     * Slices on a worker thread and encrypts the G-code into temp.3w, picking the settings builder
     * and the encryption mode by machine, then sends the result. The slicing dialog is not
     * cancellable. It is dismissed by the worker's finally block on failure, or replaced by
     * progressListener.onStart once sending begins.
     */
    private void sliceAndEncrypt() {
        this.progressDialog = ProgressDialog.show(this.getActivity(), this.getString(AppResources.Strings.message_slicing), this.getString(AppResources.Strings.message_slicing_desc), false);
        this.sliceCallback.onSliceStart();
        modelFile = JobFileCache.getCacheFile();

        // Paths with a space are sliced from a copy in the cache directory. The old temp.stl is
        // deleted first, and the delete result is only logged. An IOException leaves modelFile
        // null and leads to the error branch at the end.
        if(!isValidPath(modelFile.getAbsolutePath())) {
            String destPath = getActivity().getCacheDir().getAbsolutePath() + "/temp.stl";
            File destFile = new File(destPath);
            Log.i("SliceSettingFragment", "Delete previous temp.stl file ===> " + destFile.delete());
            try {
                copyFile(modelFile.getAbsolutePath(), destPath);
                modelFile = new File(destPath);
            } catch (IOException e) {
                modelFile = null;
            }
        }

		if(modelFile != null) {
			// The native slicing call blocks, so it runs here. UI work from this thread goes
			// through showErrorDialog and postToHandler.
			new Thread() {
				@Override
				public void run() {
					boolean finished = false;
					try {
						// Old temp.gcode, and later temp.3w, are deleted first so that the
						// fileExists check after encryption cannot see output from an earlier run.
						String gcodePath = SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath() + "/temp.gcode";
						File gcodeFile = new File(gcodePath);
						Log.i("SliceSettingFragment", "Delete previous temp.gcode file ===> " + gcodeFile.delete());

						// A false return is turned into a NullPointerException so it lands in the
						// same catch as any other null failure and shows the slicing-fail dialog.
						if(!SliceSettingFragment.this.slicerParam.setSliceParams(
							SliceSettingFragment.this.machine, 
							SliceSettingFragment.this.quality, 
							SliceSettingFragment.this.raft, 
							SliceSettingFragment.this.supports, 
							SliceSettingFragment.this.filamentCode, 
							SliceSettingFragment.this.filamentNumber, 
							gcodePath, SliceSettingFragment.this.modelFile,
							SliceSettingFragment.this.nozzleDiameter))
							throw new NullPointerException("setting params failed");

						// Starts from the generic setting string. The four machine values below
						// replace it with their own builders, which take the context and
						// filament1Type; every other machine keeps the generic string.
						String setting = SliceSettingFragment.this.slicerParam.getSliceParams();
						switch (SliceSettingFragment.this.machine) {
							case DA_VINCI_MINI_B:
								setting = SliceSettingFragment.this.slicerParam.setMiniB_SliceParams(
									getContext(), 
									SliceSettingFragment.this.quality, 
									SliceSettingFragment.this.filament1Type, 
									SliceSettingFragment.this.raft, 
									SliceSettingFragment.this.supports, 
									SliceSettingFragment.this.nozzleDiameter);
								break;
							case DA_VINCI_MINI:
								setting = SliceSettingFragment.this.slicerParam.setMini_SliceParams(
									getContext(), 
									SliceSettingFragment.this.quality, 
									SliceSettingFragment.this.filament1Type, 
									SliceSettingFragment.this.raft, 
									SliceSettingFragment.this.supports, 
									SliceSettingFragment.this.nozzleDiameter);
								break;
							case DA_VINCI_NANO_W:
								setting = SliceSettingFragment.this.slicerParam.setNanoW_SliceParams(
									getContext(), 
									SliceSettingFragment.this.quality, 
									SliceSettingFragment.this.filament1Type, 
									SliceSettingFragment.this.raft, 
									SliceSettingFragment.this.supports, 
									SliceSettingFragment.this.nozzleDiameter);
								break;
							case DA_VINCI_MINI_PLUSE:
								setting = SliceSettingFragment.this.slicerParam.setMiniWPlus_SliceParams(
									getContext(), 
									SliceSettingFragment.this.quality, 
									SliceSettingFragment.this.filament1Type, 
									SliceSettingFragment.this.raft, 
									SliceSettingFragment.this.supports, 
									SliceSettingFragment.this.nozzleDiameter);
								break;
						}

						SliceSettingFragment.this.sliceStartTime = System.currentTimeMillis();
						Log.w("SliceSettingFragment", "====> Slicing to make .gcode");
						// A return of 0 counts as success. Any other value shows the slicing-fail
						// dialog and nothing is sent.
						if(XyzNdkSlice.fnXYZ3r(setting, null) == 0) {
							String outputFile = SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath() + "/temp.3w";
							File file = new File(outputFile);
							Log.i("SliceSettingFragment", "Delete previous temp.3w file ===> " + file.delete());

							Log.w("SliceSettingFragment", "====> Encrypt gcode to 3w");
							// The last argument is the encryption mode passed to the native code:
							// 2 for the first group, 1 for the next two values and 0 for all
							// others.
							switch(SliceSettingFragment.this.machine) {
								case DA_VINCI_MINI_B:
								case DA_VINCI_MINI:
								case DA_VINCI_NANO_W:
								case DA_VINCI_MINI_PLUSE:
								case DA_VINCI_JR_3_IN_1:
								case DA_VINCI_NANO:
								case DA_VINCI_JR_10W:
								case DAVINCI_JR_10A:
								case DA_VINCI_JR_MIX:
									XyzNdkSlice.encryptGcode(
										SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath(), 
										gcodePath, 
										outputFile, 
										2L);
									break;
								case DA_VINCI_F11:
								case DAVINCI_Color:
									XyzNdkSlice.encryptGcode(
										SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath(), 
										gcodePath, 
										outputFile, 
										1L);
									break;
								default:
									XyzNdkSlice.encryptGcode(
										SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath(), 
										gcodePath, 
										outputFile,
										0L);
							}

							// Only the encrypted temp.3w is kept, and the intermediate G-code is
							// removed.
							Log.i("SliceSettingFragment", "encrypt G-code finish and delete temp file ===>" + gcodeFile.delete());
							SliceSettingFragment.this.sliceEndTime = System.currentTimeMillis();
							Log.w("SliceSettingFragment", "====> total time : " + (SliceSettingFragment.this.sliceEndTime - SliceSettingFragment.this.sliceStartTime) / 1000L);
							// A missing output file is only logged, and the send below still goes
							// ahead with that path.
							if(!SliceSettingFragment.fileExists(outputFile))
								Log.e("SliceSettingFragment", "====> encrypt G-code created fail");

							// JobFileCache's model file now points at the sliced output, which
							// sendSlicedFile and the retry dialog both read.
							JobFileCache.setModelFile(new File(outputFile));
							SliceSettingFragment.this.sendSlicedFile();
							// Set only once the send has started, so the finally block leaves the
							// slicing dialog for progressListener.onStart to close.
							finished = true;
						} else {
							Log.w("SliceSettingFragment", "====> Sliced error ");
							SliceSettingFragment.this.showErrorDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_slicing_fail));
						}

						SliceSettingFragment.this.sliceStartTime = SliceSettingFragment.this.sliceEndTime = 0L;
					} catch(NullPointerException e) {
						SliceSettingFragment.this.showErrorDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_slicing_fail));
						e.printStackTrace();
						return;
					} finally {
						// This runs on the worker thread, so the dismissal is posted rather than
						// done directly.
						if(!finished) {
							SliceSettingFragment.this.postToHandler(new Runnable() {
								@Override
								public void run() {
									if(SliceSettingFragment.this.progressDialog != null && SliceSettingFragment.this.progressDialog.isShowing())
										SliceSettingFragment.this.progressDialog.dismiss();
								}
							});
						}
					}
				}
			}.start();
		} else {
			// Still on the UI thread here, so the dialog is dismissed directly. The message comes
			// from StatusMessages for code 525.
			this.progressDialog.dismiss();
			showErrorDialog(StatusMessages.getErrorMessage(getContext(), 525));
		}
    }

    /**
     * Like sliceAndEncrypt, but the cached path is used as is, the output is plain temp.gcode with
     * no encryption, and slot FILAMENT1 is always passed. The cache file is fetched on the worker
     * thread.
     */
    private void sliceAndSend() {
        this.progressDialog = ProgressDialog.show(this.getActivity(), this.getString(AppResources.Strings.message_slicing), this.getString(AppResources.Strings.message_slicing_desc), false);
        this.sliceCallback.onSliceStart();
        (new Thread() {
            @Override
            public void run() {
                boolean finished = false;
                try {
                    String outputFile = SliceSettingFragment.this.getActivity().getCacheDir().getAbsolutePath() + "/temp.gcode";
                    modelFile = JobFileCache.getCacheFile();

                    // Only a true result reaches the slicing branch. A false result falls through
                    // to the NullPointerException below, which ends in the slicing-fail dialog.
                    if(SliceSettingFragment.this.slicerParam.setSliceParams(SliceSettingFragment.this.machine, SliceSettingFragment.this.quality, SliceSettingFragment.this.raft, SliceSettingFragment.this.supports, SliceSettingFragment.this.filamentCode, SlicerParam.FilamentNumber.FILAMENT1, outputFile, modelFile, SliceSettingFragment.this.nozzleDiameter)) {
                        String setting = SliceSettingFragment.this.slicerParam.getSliceParams();
                        SliceSettingFragment.this.sliceStartTime = System.currentTimeMillis();
                        Log.w("SliceSettingFragment", "====> Slicing to make .gcode");
                        if (XyzNdkSlice.fnXYZ3r(setting, null) == 0) {
                            SliceSettingFragment.this.sliceEndTime = System.currentTimeMillis();
                            Log.w("SliceSettingFragment", "====> total time : " + (SliceSettingFragment.this.sliceEndTime - SliceSettingFragment.this.sliceStartTime) / 1000L);
                            Log.w("SliceSettingFragment", "====>send gcode to print!");
                            // The unencrypted G-code becomes the file that sendSlicedFile and the
                            // retry dialog send.
                            JobFileCache.setModelFile(new File(outputFile));
                            SliceSettingFragment.this.sendSlicedFile();
                            finished = true;
                        } else {
                            Log.w("SliceSettingFragment", "====> Sliced error ");
                            SliceSettingFragment.this.showErrorDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_slicing_fail));
                        }

                        SliceSettingFragment.this.sliceStartTime = SliceSettingFragment.this.sliceEndTime = 0L;
                        // The return still runs finally, which dismisses the slicing dialog when
                        // slicing failed.
                        return;
                    }

                    throw new NullPointerException("setting params failed");
                } catch (NullPointerException e) {
                    SliceSettingFragment.this.showErrorDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.message_slicing_fail));
                    e.printStackTrace();
                } finally {
                    if (!finished) {
                        SliceSettingFragment.this.postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                if (SliceSettingFragment.this.progressDialog != null && SliceSettingFragment.this.progressDialog.isShowing()) {
                                    SliceSettingFragment.this.progressDialog.dismiss();
                                }

                            }
                        });
                    }

                }

            }
        }).start();
    }

    /**
     * Called from the worker threads, so onSendStart and sendToPrint run on that thread. Progress
     * goes to progressListener.
     */
    private void sendSlicedFile() {
        this.sliceCallback.onSendStart();
        this.printerService.sendToPrint(JobFileCache.getModelFile(), this.progressListener);
    }

    /**
     * Clears the error block but leaves the print button as it is, so callers that want it shown
     * set it themselves.
     */
    private void hideErrorMessage() {
        this.errorBlock.setVisibility(View.GONE);
        this.errorMessage.setText("");
    }

    /**
     * Has a side effect: when the package has no launch intent, it opens the store page for it and
     * returns false.
     */
    private Boolean isHubInstalled() {
        if (getActivity().getPackageManager().getLaunchIntentForPackage(this.hubPackage) == null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.hubPackage)));
            return false;
        }
        return true;
    }

    /**
     * Built once in onCreateView. Open first checks for the hub, which opens the store when it is
     * missing. It then requests storage permissions with code 124 when both are denied.
     * onRequestPermissionsResult acts only on code 200, so nothing follows the grant here.
     * Otherwise it tells the host through onOpenHub and launches the hub with extras.
     */
    private void createHubDialog() {
        this.hubDialog = (new AlertDialog.Builder(getContext())).setTitle(getString(AppResources.Strings.Redirect_to_XYZprint_Hub)).setMessage(getString(AppResources.Strings.Redirect_to_XYZprint_Hub_content)).setPositiveButton(getString(AppResources.Strings.OPEN_APP), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!SliceSettingFragment.this.isHubInstalled()) {
                    return;
                }
                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.belvanex.xyzprinthub");
                if ( i != null) {
                    if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 124);
                        return;
                    } else {
                        if (i == null) {
                            return;
                        }

                        sliceCallback.onOpenHub();
                        modelFile = JobFileCache.getCacheFile();
                        i.putExtra("Model_Name", "MY-CHILD-APP1");
                        i.putExtra("UserID", "MY-APP");
                        i.putExtra("Password", "MY-PASSWORD");
                        i.putExtra("URL", JobFileCache.getStatusText());
                    }
                } else {
                    i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + SliceSettingFragment.this.hubPackage));
                }
                startActivity(i);

            }
        }).setNegativeButton(getString(AppResources.Strings.NOT_NOW), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Not now stops the loop query, so no further onReceive updates arrive for this
                // screen.
                printerService.stopLoopQuery();
            }
        }).create();
    }
    //public
    public static boolean fileExists(String name) {
        // Reports whether the path exists as a file or a directory.
        File file = new File(name);
        return file.exists();
    }
    //private
    private boolean isValidPath(String path) {
        // A null path or any path containing a space is rejected. For example, "/data/My
        // Models/a.stl" returns false, so sliceAndEncrypt copies it first.
        if(path == null)
            return false;
        if(path.contains(" "))
            return false;
        else
            return true;
    }

    /**
     * Needs rootView already inflated. It looks up every view that the other methods use without
     * null checks.
     */
    private void initViews() {
        this.errorBlock = this.rootView.findViewById(AppResources.Ids.errorMessageBlock);
        this.errorMessage = (TextView) this.rootView.findViewById(AppResources.Ids.errorMessage);
        this.qualityGroup = (RadioGroup) this.rootView.findViewById(AppResources.Ids.quality_group);
        this.filamentGroup = (RadioGroup) this.rootView.findViewById(AppResources.Ids.filament_group);
        this.filament1Button = (RadioButton) this.rootView.findViewById(AppResources.Ids.filament1);
        this.filament2Button = (RadioButton) this.rootView.findViewById(AppResources.Ids.filament2);
        this.raftSwitch = (Switch) this.rootView.findViewById(AppResources.Ids.raft);
        this.supportsSwitch = (Switch) this.rootView.findViewById(AppResources.Ids.supports);
        this.printButton = this.rootView.findViewById(AppResources.Ids.button_print);

        this.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage permissions come first. The request uses code 200, and
                // onRequestPermissionsResult clicks this button again once every permission is
                // granted.
                if (PermissionChecker.shouldRequestPermissions(SliceSettingFragment.this.getContext(), storagePermissions)) {
                    ActivityCompat.requestPermissions(getActivity(), storagePermissions, 200);
                } else {

                    // Warns when either slot has less than 30% left. For example, filamentLeft1 of
                    // 60 against a total of "250" gives 0.24, so the warning shows, while against
                    // "200" it gives 0.3 and slicing goes ahead. The "-1" total is never divided,
                    // because the second slot is skipped when cartridge2 is null.
                    String cartridge1_total = FilamentInfo.getTotalLength(cartridge1);
                    String cartridge2_total;
                    if (cartridge2 == null) {
                        cartridge2_total = "-1";
                    } else {
                        cartridge2_total = FilamentInfo.getTotalLength(cartridge2);
                    }

                    if (!(Double.valueOf(filamentLeft1) / Double.valueOf(cartridge1_total) < 0.3D) && (cartridge2 == null || !(Double.valueOf(filamentLeft2) / Double.valueOf(cartridge2_total) < 0.3D))) {
                        confirmAndSlice();
                    } else {
                        // Continue still slices through confirmAndSlice. The other button opens
                        // the store page in a browser and does not slice.
                        messageDialog.createMessageDialog(
                                getString(AppResources.Strings.low_filament_message),
                                getString(AppResources.Strings.button_continue),
                                getString(AppResources.Strings.buy_now),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SliceSettingFragment.this.confirmAndSlice();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/"));
                                        startActivity(webIntent);
                                    }
                                }).show();
                    }

                }
            }
        });
    }

    /**
     * Safe to call from the worker threads because the dialog is built inside a posted runnable.
     * It has only a cancel button.
     */
    private void showErrorDialog(final String message) {
        this.postToHandler(new Runnable() {
            @Override
            public void run() {
                (new DialogFactory(SliceSettingFragment.this.getContext())).createTitledDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.title_alert), message, null, SliceSettingFragment.this.getStringSafe(AppResources.Strings.button_cancel), null).show();
            }
        });
    }

    /**
     * Retry shows the stored progress dialog again and resends the same JobFileCache model file
     * with the same listener, so onStart replaces that dialog with a fresh one.
     */
    private void showRetryDialog(final String message) {
        this.postToHandler(new Runnable() {
            @Override
            public void run() {
                (new DialogFactory(SliceSettingFragment.this.getContext())).createTitledDialog(SliceSettingFragment.this.getStringSafe(AppResources.Strings.title_alert), message, SliceSettingFragment.this.getStringSafe(AppResources.Strings.button_retry), SliceSettingFragment.this.getStringSafe(AppResources.Strings.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SliceSettingFragment.this.progressDialog != null) {
                            SliceSettingFragment.this.progressDialog.setIndeterminate(true);
                            SliceSettingFragment.this.progressDialog.show();
                        }

                        SliceSettingFragment.this.printerService.sendToPrint(JobFileCache.getModelFile(), SliceSettingFragment.this.progressListener);
                    }
                }).show();
            }
        });
    }

    /**
     * Showing an error always hides the print button, so printing is blocked until a later query
     * hides the error again.
     */
    private void showErrorMessage(String message) {
        this.errorBlock.setVisibility(View.VISIBLE);
        this.errorMessage.setText(message);
        this.printButton.setVisibility(View.GONE);
    }

    /**
     * The order matters. The printer manager, dialog factory and slicer parameters exist before
     * the hub dialog and view setup use them. The printer list is found only after inflation, and
     * resetFilamentViews runs last because it touches the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(AppResources.Layouts.fragment_slice_setting, container, false);
        this.printerService = this.getAppManager().getPrinterManager();
        this.messageDialog = new DialogFactory(this.getActivity());
        this.slicerParam = new SlicerParam();
        this.createHubDialog();
        this.initViews();
        this.setupPrinterList();
        this.resetFilamentViews();
        return this.rootView;
    }

    /**
     * Acts only on the print button's request code 200 with every permission granted. The click
     * then runs the filament checks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200 && PermissionChecker.allGranted(this.getContext(), grantResults)) {
            this.printButton.performClick();
        }

    }

    /**
     * A null listener is ignored. This replaces the listener from setupPrinterList and needs
     * printerList, so it must be called after onCreateView.
     */
    public void setPrinterSelectListener(SliceSettingFragment.PrinterSelectListener listener) {
        if (listener == null) {
            return;
        }

        this.printerSelectListener = listener;
        this.printerList.setSelectionListener(new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected(XyzPrinter printer) {
                SliceSettingFragment.this.printerService.cancelCurrentTask();
                SliceSettingFragment.this.resetFilamentViews();
                SliceSettingFragment.this.printerSelectListener.onPrinterSelected(printer);
            }
        });
    }

    public void setSliceCallback(SliceSettingFragment.SliceCallback sliceCallback) {
        this.sliceCallback = sliceCallback;
    }

    public void setPreviewOnly(boolean previewOnly) {
        this.previewOnly = previewOnly;
    }

    public void setOutOfBounds(boolean outOfBounds) {
        this.outOfBounds = outOfBounds;
    }

    @Override
    public void onBegin() {
    }

    /**
     * A query failure shows the base class message in the error block, or empty text when there is
     * none, and hides the print button.
     */
    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        String error = getErrorMessage(exception) == null ? "" : getErrorMessage(exception);
        showErrorMessage(error);
    }

    @Override
    public void onFinish() {
    }

    /**
     * Handles each query result. Either of two serial prefixes shows the hub dialog and stops.
     * Otherwise it stores the cartridge lengths and types, fills the filament buttons, and finally
     * chooses between hiding the print button, showing an error, or showing the button and saving
     * resultText. Any exception stops processing silently, leaving whatever was already updated.
     */
    @Override
    public void onReceive(QueryResult result) {
        if (result == null) {
            return;
        }

        try {
            // A serial shorter than five characters makes substring throw, and the catch then
            // returns without updating anything.
            String serialPrefix = result.getSerialNumber().substring(0, 5);
            if (serialPrefix.equals("3F1AW") || serialPrefix.equals("3F1AS")) {
                if (!hubDialog.isShowing())
                    hubDialog.show();
                printButton.setVisibility(View.INVISIBLE);
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            cartridge1 = result.getCartridges()[0];
            int[] leftLength = result.getFilamentLeft();
            if (leftLength.length > 1) {
                // Integer division, so 12345 becomes 12. The second cartridge is read only when
                // two lengths are reported; otherwise cartridge2 is cleared.
                filamentLeft1 = leftLength[0] / 1000;
                filamentLeft2 = leftLength[1] / 1000;
                cartridge2 = result.getCartridges()[1];
            } else {
                filamentLeft1 = leftLength[0] / 1000;
                filamentLeft2 = 0;
                cartridge2 = null;
            }

            // This prefix shows a fixed error and stops, after the cartridge lengths have been
            // stored but before the nozzle diameter and filament buttons are set.
            String modelPrefix = result.getSerialNumber().substring(0, 4);
            if (modelPrefix.equals("3FC1")) {
                showErrorMessage("Not support printing!");
                return;
            }

            nozzleDiameter = ExtruderInfo.getNozzleDiameter(result.getDistributedLocation(), result.getProductType());
            // With two or more cartridges both slots are shown. For the first slot, a type of
            // "OtherMaterial" shows "--", and any other type shows "type/color".
            if (result.getCartridges().length >= 2) {
                String firstText, secondText;
                if(FilamentInfo.getFilamentType(result.getCartridges()[0]).equals("OtherMaterial")) {
                    firstText = "--";
                } else {
                    FilamentInfo.Color filamentColor1 = FilamentInfo.getFilamentColorID(result.getCartridges()[0]);
                    firstText = FilamentInfo.getFilamentType(result.getCartridges()[0]) + '/' + StatusMessages.getColorName(getContext(), filamentColor1);
                }
                // An empty string stores 0, which getFilamentCode maps to its default. A string of
                // one or two characters makes charAt throw, which ends onReceive in the catch. For
                // example, a third character of 'A' gives type 'A' and code "41,41".
                filament1Type = result.getCartridges()[0].isEmpty() ? 0: result.getCartridges()[0].charAt(2);

                filament1Button.setText(firstText);
                filament2Button.setVisibility(View.VISIBLE);
                filament2Button.setEnabled(true);
                FilamentInfo.Color filamentColor2 = FilamentInfo.getFilamentColorID(result.getCartridges()[1]);
                secondText = FilamentInfo.getFilamentType(result.getCartridges()[1]) + '/' + StatusMessages.getColorName(getContext(), filamentColor2);
                filament2Type = result.getCartridges()[1].isEmpty() ? 0: result.getCartridges()[1].charAt(2);

                filament2Button.setText(secondText);
            } else {//One filament
                filament1Type = result.getCartridges()[0].isEmpty() ? 0: result.getCartridges()[0].charAt(2);
                String filamentText;
                if(FilamentInfo.getFilamentType(result.getCartridges()[0]).equals("OtherMaterial")) {
                    filamentText = "--";
                } else {
                    FilamentInfo.Color filamentColor1 = FilamentInfo.getFilamentColorID(result.getCartridges()[0]);
                    filamentText = FilamentInfo.getFilamentType(result.getCartridges()[0]) + '/' + StatusMessages.getColorName(getContext(), filamentColor1);
                }
                filament1Button.setText(filamentText);
                filament1Button.setChecked(true);
                filament2Button.setVisibility(View.GONE);
            }

            // The first matching case wins: a cache that is too large, preview-only mode or no
            // cache file hides the button, an out-of-bounds model or a reportable error code shows
            // a message, and only a clean result shows the button and stores resultText.
            if (JobFileCache.isCacheTooLarge()) {
                printButton.setVisibility(View.GONE);
            } else if (previewOnly) {
                printButton.setVisibility(View.GONE);
            } else {
                modelFile = JobFileCache.getCacheFile();
                if (modelFile == null) {
                    printButton.setVisibility(View.GONE);
                } else if (outOfBounds) {
                    showErrorMessage(getStringSafe(AppResources.Strings.message_out_of_bounds));
                } else {
                    // Codes that getErrorCodeMessage skips count as no error here, so the print
                    // button can still appear.
                    String errorMessage = this.getErrorCodeMessage(result.getErrorCodes());
                    if (errorMessage != null) {
                        showErrorMessage(errorMessage);
                    } else {
                        hideErrorMessage();
                        printButton.setVisibility(View.VISIBLE);
                        resultText = result.getResult();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
