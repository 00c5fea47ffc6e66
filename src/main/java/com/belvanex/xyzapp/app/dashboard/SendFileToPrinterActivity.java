/*
 * Prepares a model file for printing and hands it to the send fragment in the layout. onCreate
 * reads the intent first. A URL extra starts a download into the cache directory behind a progress
 * dialog. Otherwise a local path from the intent data or an extra is checked and stored in
 * JobFileCache, with its name and an optional cached thumbnail. File names from the intent are
 * used only when they resolve inside the cache directory. The fragment's callbacks return to the
 * dashboard after a successful send and log the chosen printer's serial.
 */
package com.belvanex.xyzapp.app.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.dashboard.fragment.SendGcodeFragment;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ToolbarActivity;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.webapi.FileDownloader2;
import com.belvanex.xyzndk.slice.SlicerParam;

import java.io.File;
import java.io.IOException;

public class SendFileToPrinterActivity extends ToolbarActivity {
    /**
     * Set to this activity first thing in onCreate. Every helper reaches the cache directory
     * through it, so it has to be assigned before loadFileFromIntent runs.
     */
    private Context context;
    private SendGcodeFragment sendGcodeFragment;
    private FileDownloader2 downloader;
    private File downloadedFile;
    private ProgressDialog progressDialog;
    /**
     * Starts false and becomes true only after a successful download. While it is true,
     * downloadModel skips the download and points at the cached file.
     */
    private Boolean downloaded = false;
    final String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Both paths are made canonical, so ".." segments and links are resolved before the compare.
     * For example, "a.stl" becomes cacheDir/a.stl and passes, while "../files/a.stl" lands outside
     * and fails. "." resolves to the cache dir itself, which has no trailing separator, so it
     * fails too. An IOException while resolving also returns false.
     */
    private boolean isInCacheDir(String fileName) {
        try {
            File cacheDir = context.getCacheDir().getCanonicalFile();
            File target = new File(cacheDir, fileName).getCanonicalFile();
            return target.getPath().startsWith(cacheDir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadModel(String fileUrl, final String modelFileName) {
        // A name that resolves outside the cache directory ends the call with no dialog and no
        // download. A null name skips this check.
        if (modelFileName != null && !isInCacheDir(modelFileName)) {
            return;
        }
        // The dialog is built before the download starts so the listener callbacks below have a
        // progressDialog to update.
        showDownloadDialog();
        if (!downloaded) {
            downloader = new FileDownloader2(context);
            downloader.downloadModel(fileUrl, modelFileName,
                    new FileDownloader2.DownloadListener() {
                        @Override
                        public void onProgress(long progress) {
                            // The first progress report switches the bar from indeterminate to
                            // measured.
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress((int) progress);
                        }

                        @Override
                        public void onComplete(boolean success) {
                            Log.d("SendFileToPrinter",
                                    "download model :" + modelFileName + (success ? ", succeed" : ",fail"));
                            try {
                                // The dialog is dismissed only if it is showing, and any exception
                                // is ignored, so completion always goes on to record the result.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ignore) {
                            }
                            if (success) {
                                downloaded = true;
                                // The file is taken from the cache directory under the model name
                                // and registered as the job's model file.
                                downloadedFile = new File(context.getCacheDir(), modelFileName);
                                JobFileCache.setModelFile(downloadedFile);
                            } else {
                                downloaded = false;
                            }
                        }

                        @Override
                        public void onTotalSize(long totalSize) {
                            try {
                                // Once the total size is known, the dialog is shown if hidden and
                                // its maximum is set to that size, so progress fills the bar in
                                // proportion. With a total of 2,000,000 and progress of 500,000,
                                // the bar is a quarter full.
                                if (progressDialog != null && !progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setMax((int) totalSize);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    });
        } else {
            // Already downloaded in this instance: no new request is made, and the cached file is
            // reused and registered through setCacheFile.
            downloadedFile = new File(context.getCacheDir(), modelFileName);
            JobFileCache.setCacheFile(downloadedFile);
        }
    }

    private void loadFileFromIntent() {
        String modelName = getIntent().getStringExtra("Stl_File_Name");
        String modelUrl = getIntent().getStringExtra("Stl_File_Url");
        String thumbnailName = getIntent().getStringExtra("thumbnailFileName");
        Bitmap modelThumbnailBitmap = null;
        // The thumbnail is decoded only when its name resolves inside the cache directory. A
        // missing or undecodable file leaves the bitmap null.
        if (thumbnailName != null && isInCacheDir(thumbnailName)) {
            String cacheFile = context.getCacheDir().getAbsolutePath() + "/" + thumbnailName;
            File thumbnailFile = new File(cacheFile);
            modelThumbnailBitmap= BitmapFactory.decodeFile(cacheFile);
        }
        // A URL means the model must be downloaded; without one, the model is read as a local
        // file.
        if (modelUrl != null) {
            downloadModel(modelUrl, modelName);
        } else {
            String filePath;
            // A path from the intent's data URI takes priority over the "Stl_File_AbsolutePath"
            // extra.
            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                filePath = data.getPath();
            } else {
                filePath = getIntent().getStringExtra("Stl_File_AbsolutePath");
            }

            downloadedFile = new File(filePath);

            // Only an existing, readable file is stored in JobFileCache. Otherwise downloadedFile
            // is cleared and nothing is stored.
            if (downloadedFile.exists() && downloadedFile.canRead()) {
                if (modelThumbnailBitmap == null) {
                    JobFileCache.setModelData(downloadedFile, modelName, null);
                } else {
                    JobFileCache.setModelData(downloadedFile, modelName, modelThumbnailBitmap);
                }
                Log.d("SendFileToPrinter", JobFileCache.getModelName());
            } else {
                downloadedFile = null;
            }
        }
    }


    private void setupPrinterFragment() {
        sendGcodeFragment = (SendGcodeFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_select_printer_for_send_file);
        // After a successful send, MainActivity is opened with a flag asking it to show the
        // dashboard. Cancelling the send does nothing.
        sendGcodeFragment.setSendCallback(new SendGcodeFragment.SendCallback() {
            @Override
            public void onSendCancel() {
            }
            @Override
            public void onSendSuccess() {
                Intent intent = new Intent(SendFileToPrinterActivity.this, MainActivity.class);
                intent.putExtra("open_dashboard_fragment", true);
                startActivity(intent);
            }
        });
        sendGcodeFragment.setPrinterSelectListener(new SendGcodeFragment.PrinterSelectListener() {
            @Override
            public void onPrinterSelected(XyzPrinter printer) {
                SlicerParam.getPrinterBoxSize(printer.serialNumber);
                Log.d("SendFileToPrinter", printer.serialNumber);
            }
        });
    }


    private void showDownloadDialog() {
        DialogFactory dialogFactory = new DialogFactory(context);

        progressDialog = dialogFactory.createProgressDialog(getString(
                R.string.message_downloading), null);
        // Cancelling the dialog stops the download and closes the activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloader.cancel();
                SendFileToPrinterActivity.this.finish();
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Indeterminate until onProgress reports a value. The 0 to 100 range holds only until
        // onTotalSize supplies the real size.
        progressDialog.setIndeterminate(true);
        // If a file is already downloaded, the dialog is built but never shown.
        if (downloaded==false){
            progressDialog.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Runs before setContentView and needs only context, which is set just above.
        loadFileFromIntent();
        setContentView(R.layout.activity_send_file_printer);
        initToolbarWithSearch(false);
        getSupportActionBar().setTitle(R.string.Send_file_to_printer_title);
        // The send fragment comes from the layout, so its callbacks can be attached only after
        // setContentView.
        setupPrinterFragment();
    }
}
