/*
 * Lists the printers found by discovery and sends the cached job file to one whose type matches
 * the file. onCreateView gets the shared PrinterManager from QueryDispatcher, reconnects any
 * printer already stored there, starts discovery and then builds the list. Discovery results
 * refill the parallel printers, printerNames and printerTypes lists and install a new
 * PrinterListAdapter. That adapter reads the job header to set fileType and colours each row.
 * Tapping a matching row stores that printer in QueryDispatcher and calls sendToPrint with
 * sendProgressListener, which runs the progress, error and retry dialogs and reports through
 * SendCallback.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.PrintHeaderParser;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.dashboard.fragment.BaseFragment;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.service.discovery.PrinterDiscoverer;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.state.PrinterType;
import com.belvanex.service.listener.OnProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectPrinter extends BaseFragment {

	private View rootView;
	/**
	 * Log tag used by onCreateView.
	 */
	private String tag = "SelectPrinter";
	private ProgressDialog progressDialog;
	private SendCallback sendCallback;
	/**
	 * printerNames, printerTypes and printers are refilled together by the discovery listener, so
	 * a list position points to the same printer in each.
	 */
	private ArrayList<String> printerNames = new ArrayList<>();
	private ArrayList<String> printerTypes = new ArrayList<>();
	/**
	 * Machine type read from the job header in PrinterListAdapter.getView. It stays empty until a
	 * row has been drawn, and the click handler compares against whatever value was set last.
	 */
	private String fileType = "";
	private PrinterListFragment.PrinterSelectionListener printerListListener;
	private PrinterManager printerManager;
	private ListAdapter printerAdapter;
	private List<XyzPrinter> printers;

	/**
	 * Runs the send dialog: onStart creates it, onProgress fills it, onFinish closes it and
	 * reports completion, and onError turns the failure into a message.
	 */
	private OnProgressListener sendProgressListener = new OnProgressListener() {

		@Override
		public void onError(Exception e) {
			e.printStackTrace();

			String errMsg = null;
			// Types are checked in this order and the first match picks the message. Exceptions of
			// other types, and PrintException ids not listed, produce no dialog.
			if (e instanceof IOException) {
				errMsg = "Check the network connection and try again.";

			} else if (e instanceof TimeOutException) {
				errMsg = "The printer is not responding";

			} else if (e instanceof BusyException) {
				errMsg = "Printer occupied";

			} else if (e instanceof PrintException) {
				PrintException ex = (PrintException) e;
				switch (ex.getErrorId()) {
					case NO_ENOUGH_FILAMENT:
						errMsg = "There is not enough filament to complete the print.";
						break;
					case PRINTER_ERROR_CODE:
						errMsg = "other Error";
						break;
					case INVALID_FILAMENT:
						errMsg = "Filament type doesn't match.";
						break;
					case INVALID_PRINTER:
						errMsg = "Printer type doesn't match.";
						break;
					case SEND_FAIL:
						errMsg = "The printer is not responding";
						break;
					case UNKNOWN_FILE:
						errMsg = "Unsupported file format";
						break;
					default:
						break;
				}
			}

			if (null != errMsg) {
				showErrorAndRetry(errMsg);
			}
		}

		@Override
		public void onFinish() {

			// Completion is reported only if the dialog is still showing; a cancel has already
			// dismissed it, so onSendComplete is not called then.
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (null != sendCallback) {
					sendCallback.onSendComplete();
				}
			}

		}

		@Override
		public void onProgress(int progress, int total) {

			// Relies on onStart having created progressDialog; switches it from a spinner to a bar
			// of progress out of total.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(total);
			progressDialog.setProgress(progress);
		}

		@Override
		public void onStart() {
			// Dismisses any earlier dialog so only one send dialog is on screen.
			if (null != progressDialog) {
				progressDialog.dismiss();
			}
			progressDialog = new DialogFactory(getContext()).createProgressDialog(
					getString(AppResources.Strings.sending_file), getString(AppResources.Strings.sending_file_in_progress));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the dialog stops the running task in printerManager and then
					// tells the callback.
					printerManager.cancelCurrentTask();
					if (null != sendCallback) {
						sendCallback.onSendCancelled();
					}
				}
			});
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	};

	/**
	 * Handles a lookup by IP: onStart shows the connecting dialog, and onReceive closes it and
	 * then either reports the failure or makes the found printer current.
	 */
	private PrinterDiscoverer.OnDiscoveryPrinterByIPListener discoveryByIpListener = new PrinterDiscoverer.OnDiscoveryPrinterByIPListener() {
		@Override
		public void onReceive(XyzPrinter printer) {

			if (null != connectDialog) {
				connectDialog.dismiss();

			}

			if (printer.ack == "not ok") {
				String text = getContext().getString(AppResources.Strings.cannot_connect_printer);
				// Puts the printer's address in place of the xxx.xxx.xxx.xxx placeholder in the
				// failure text.
				text = text.replace("xxx.xxx.xxx.xxx", printer.ip);
				(createAlertDialog(AppResources.Strings.title_alert, text)).show();
				return;
			} else {
				// Stores the printer centrally first, because updateSelectedPrinter reads it back
				// from QueryDispatcher.
				QueryDispatcher.setPrinter(printer);
				updateSelectedPrinter();
				printers.clear();
				printers.add(printer);
				printers.add(localPrinter);

			}
		}

		@Override
		public void onStart() {

			showConnecting();
		}
	};
	String label = "";
	private ProgressDialog connectDialog;
	private XyzPrinter localPrinter;

	/**
	 * Builds a one-button alert; the cancel button has an empty listener, so clicking it only
	 * dismisses the dialog.
	 */
	private AlertDialog createAlertDialog(int titleId, String msgId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		builder.setPositiveButton(AppResources.Strings.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		return builder.create();

	}

	/**
	 * Does nothing when no printer is stored. Otherwise it notifies the selection listener, sets
	 * the manager's connection and starts looping queries 1500 ms later. The new Handler binds to
	 * the calling thread's Looper, so this must be called from such a thread.
	 */
	private void updateSelectedPrinter() {
		if (QueryDispatcher.getPrinter() == null) {
			return;
		}
		if (printerListListener != null) {
			printerListListener.onPrinterSelected(QueryDispatcher.getPrinter());
		}
		printerManager.setConnectPrinter(QueryDispatcher.getPrinter());

		new Handler().postDelayed(new Runnable() {
			public void run() {
				printerManager.startLoopQuery();
			}
		}, 1500);

	}

	/**
	 * Builds the dialog inside a Runnable passed to postToHandler; the message is copied to a
	 * final local so the inner class can read it.
	 */
	private void showErrorAndRetry(String errMsg) {
		final String message = errMsg;
		postToHandler(new Runnable() {
			@Override
			public void run() {
				DialogFactory factory = new DialogFactory(getContext());

				DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Shows the previous progress dialog again as a spinner while the same
						// cached job file is resent with the same listener.
						if (null != progressDialog) {
							progressDialog.setIndeterminate(true);
							progressDialog.show();
						}
						printerManager.sendToPrint(JobFileCache.getModelFile(), sendProgressListener);
					}
				};

				AlertDialog dialog = factory.createTitledDialog(
						getString(AppResources.Strings.title_alert), message,
						getString(AppResources.Strings.button_retry), getString(AppResources.Strings.button_cancel),
						retryListener);

				dialog.show();
			}
		});
	}

	/**
	 * Must run after printerManager is set; it creates the printers list that both listeners below
	 * read.
	 */
	private void setupPrinterList() {
		final ListView listView = (ListView) rootView.findViewById(AppResources.Ids.listview);
		printers = new ArrayList<XyzPrinter>();
		printerAdapter = new PrinterListAdapter();
		listView.setAdapter(printerAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("FilemachineType: ", fileType);
				Log.d("mTitleListsub: ", printerTypes.get(position));
				// Only rows whose type equals fileType react, and other taps are ignored. The
				// tapped printer becomes current and the cached job is sent to it.
				if (fileType.equals(printerTypes.get(position))) {
					Toast.makeText(view.getContext(), "touch " + printerNames.get(position), Toast.LENGTH_LONG).show();
					QueryDispatcher.setPrinter(printers.get(position));
					File file = JobFileCache.getModelFile();
					Log.d("PrinterFile", QueryDispatcher.getPrinter().printerName + "::::" + file.getPath());
					printerManager.setConnectPrinter(QueryDispatcher.getPrinter());
					printerManager.sendToPrint(JobFileCache.getModelFile(), sendProgressListener);
				}
			}
		});

		printerManager.setDiscoveryListener(new PrinterDiscoverer.OnDiscoveryListener() {

			@Override
			public void onReceive(List<XyzPrinter> printerList) {

				// All three lists are cleared and refilled in the same order so their positions
				// stay aligned.
				printers.clear();
				printers.addAll(printerList);
				printerNames.clear();
				printerTypes.clear();

				for (int i = 0; i < printerList.size(); i++) {
					printerNames.add(printerList.get(i).printerName);
					printerTypes.add(printerList.get(i).printerType);
				}

				List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < printerNames.size(); i++) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("title", printerNames.get(i));
					item.put("text", printerTypes.get(i));
					data.add(item);
				}

				// Sets a new adapter rather than notifying the old one; the adapter reads
				// printerNames and printerTypes each time it draws.
				printerAdapter = new PrinterListAdapter();

				synchronized (printerAdapter) {
					listView.setAdapter(printerAdapter);
				}

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "Start");

		// Order matters: the shared PrinterManager is fetched, any stored printer is reconnected,
		// discovery starts, and only then are the list and the discovery listener set up.
		rootView = inflater.inflate(AppResources.Layouts.fragment_select_printer, container, false);

		printerManager = QueryDispatcher.getInstance().getPrinterManager();
		updateSelectedPrinter();
		printerManager.startDiscovery();

		setupPrinterList();

		return rootView;
	}

	/**
	 * Creates the dialog once and reuses it afterwards. The user cannot cancel it; it is closed
	 * only in discoveryByIpListener.onReceive.
	 */
	public void showConnecting() {
		if (connectDialog == null) {
			connectDialog = new ProgressDialog(getContext());
			connectDialog.setIndeterminate(true);
			connectDialog.setCancelable(false);
		}

		connectDialog.setMessage(getContext().getText(AppResources.Strings.Connecting));

		connectDialog.show();

	}

	/**
	 * Keeps a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class PrinterListHolder {

		TextView nameText;
		TextView typeText;
		ImageView iconView;
	}

	/**
	 * Rows come from printerNames and printerTypes by position. getItem and getItemId carry no
	 * data because the click handler indexes the lists directly.
	 */
	private class PrinterListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return printerNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PrinterListHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(AppResources.Layouts.printer_list_adapter, parent, false);
				holder = new PrinterListHolder();
				holder.nameText = (TextView) convertView.findViewById(AppResources.Ids.printer_List_name);
				holder.typeText = (TextView) convertView.findViewById(AppResources.Ids.printer_List_type);
				holder.iconView = (ImageView) convertView.findViewById(AppResources.Ids.printer_List_img);

				convertView.setTag(holder);
			} else {
				// A recycled row reuses the holder stored in its tag.
				holder = (PrinterListHolder) convertView.getTag();
			}

			holder.nameText.setText(printerNames.get(position));
			holder.typeText.setText(printerTypes.get(position));

			try {
				if (JobFileCache.getModelFile() != null) {
					String pathName = JobFileCache.getModelFile().getPath();

					// for a .3cp job the header is read from print.3w in the same folder
					File decryptedFile;
					// Any path containing .3cp is swapped for print.3w in the same folder, so
					// /a/b/job.3cp becomes /a/b/print.3w.
					if (pathName.lastIndexOf(".3cp") > -1) {
						String decryptedFileName = pathName.substring(0, pathName.lastIndexOf('/') + 1) + "print.3w";
						decryptedFile = new File(decryptedFileName);
					} else {
						decryptedFile = JobFileCache.getModelFile();
					}

					PrintHeaderParser header = null;
					try {
						header = new PrintHeaderParser(getContext(), decryptedFile);
					} catch (PrintHeaderParser.HeaderParseException e) {
						e.printStackTrace();
					}

					// Any failure from here on is swallowed by the outer catch, so the row keeps
					// only its name and type text.
					String tagText = header.getMachine();
					fileType = PrinterType.getPrinterTypeFromFile(tagText);

					// Matching rows get blue text and a hidden icon; other rows get grey text and
					// a visible notification icon.
					if (fileType.equals(printerTypes.get(position))) {
						holder.nameText.setTextColor(Color.BLUE);
						holder.iconView.setImageResource(AppResources.Drawables.btn_start);
						holder.iconView.setVisibility(View.INVISIBLE);
						Log.d(printerTypes.get(position), "can printer");
					} else {
						Log.d(printerTypes.get(position), "can not printer");
						holder.nameText.setTextColor(Color.GRAY);
						holder.iconView.setVisibility(View.VISIBLE);
						holder.iconView.setImageResource(AppResources.Drawables.ic_notification_circle);
					}
				}
			} catch (Exception ex) {
			}
			return convertView;
		}
	}

	/**
	 * onSendComplete follows a send whose dialog was still open when it finished; onSendCancelled
	 * follows the user cancelling that dialog.
	 */
	public interface SendCallback {
		void onSendComplete();
		void onSendCancelled();
	}
}
