/*
 * Shows a 3D model and lets the user slice it for the selected printer. The model comes from a
 * download URL, a VIEW or SEND intent, or an absolute-path extra. It is copied into the cache,
 * registered with JobFileCache and passed to Viewer3DFragment. The slice settings fragment sits in
 * an end-side drawer, and the drawer and printer-selection listeners keep it told whether the
 * model fits the printer box and whether loading failed. Slice callbacks log analytics events and
 * write slice/upload logs, sending them only when loggingEnabled is set. Storage permissions must
 * be granted before loadModelFromIntent runs, and the downloaded flag survives recreation so a
 * finished download is not repeated.
 */
package com.belvanex.xyzapp.app.viewer3D;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belvanex.XyzApplication;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.dashboard.fragment.SliceSettingFragment;
import com.belvanex.dashboard.permissions.DocumentUriUtils;
import com.belvanex.dashboard.permissions.PermissionChecker;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.upload_log.SliceUploadLog;
import com.belvanex.service.upload_log.UploadLog;
import com.belvanex.threedviewer.Viewer3DFragment;
import com.belvanex.threedviewer.geometry.ModelBounds;
import com.belvanex.threedviewer.scene.objects.SceneNode;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.ToolbarActivity;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.prefs.PrivacyReminder;
import com.belvanex.xyzapp.util.FileUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.FileDownloader2;
import com.belvanex.xyzndk.slice.SlicerParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SliceAnd3DViewerActivity extends ToolbarActivity {
    /**
     * Set to this in onCreate; the download listener and dialogs use it, so it is null before
     * onCreate runs.
     */
    private Context context;
    private Viewer3DFragment viewerFragment;
    private SliceSettingFragment settingFragment;
    private File modelFile;
    private DrawerLayout drawerLayout;
    private FileDownloader2 downloader;
    private ProgressDialog progressDialog;
    /**
     * True once a download has completed. It is saved under the "dialog" key, so after recreation
     * downloadModel reuses the cached file instead of fetching it again.
     */
    private Boolean downloaded = false;
    /**
     * UTC timestamp taken in onSliceStart and passed to writeUploadLog in onSliceDone; it stays
     * null if slicing finishes without a start having been recorded while a printer was set.
     */
    private String sliceStartTime;

    /**
     * Parsed from the Stl_File_ModelID extra; 0 when the extra is absent or not a number. It names
     * the gallery folder for downloads and goes into the slice model log.
     */
    private long modelId;
    /**
     * From the Stl_File_CategoryID extra, or "" when it is absent.
     */
    private String categoryId;

    /**
     * Shared slice log. writeSliceModelLog fills its rootLog fields, and writeSliceLog and
     * writeSliceFinishLog append to it.
     */
    SliceUploadLog uploadLog = new SliceUploadLog(XyzApplication.getAppContext());
    /**
     * Requested together with request code 200; onRequestPermissionsResult checks only the first
     * result, the read permission.
     */
    final String[] permissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Loaded from PrivacyReminder in onCreate; when false, logs are still written locally but
     * never sent or uploaded.
     */
    boolean loggingEnabled = false;

    /**
     * Sums file lengths recursively, so a directory counts every file beneath it; a plain file
     * returns its own length.
     */
    public static long getTotalSize(File f) {
        if (f.isDirectory()) {
            long size = 0;
            for (File file : f.listFiles()) {
                size += getTotalSize(file);
            }
            return size;
        } else {
            return f.length();
        }
    }

    /**
     * Turns a URI into a readable local path. A document ID has the form "volume:relative".
     * "primary:Download/a.stl" maps to the external storage directory plus "/Download/a.stl". On
     * Lollipop and later, another volume uses the second external media dir cut before "Android",
     * so "/storage/X/Android/media/pkg" with "X:m/a.stl" gives "/storage/X/m/a.stl". Older
     * versions use "/storage/X/m/a.stl" directly. The method returns "" when no rule matches. Any
     * other URI is copied into a temporary .stl in the cache dir, and null is returned if that
     * copy fails.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String filePath = "";
        String inputStreamTmp = null;

        if (DocumentUriUtils.isDocumentUri(uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String storage = wholeID.split(":")[0];
            if ("primary".equalsIgnoreCase(storage)) {
                return Environment.getExternalStorageDirectory() + "/" + wholeID.split(":")[1];
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File[] path = context.getExternalMediaDirs();
                // Index 0 is the primary volume's media dir, so a second volume's root can only be
                // found when at least two dirs exist.
                if (path.length > 1) {
                    String absolutePath = path[1].getAbsolutePath();
                    int androidIndex = absolutePath.indexOf("Android");
                    String[] idParts = wholeID.split(":");
                    if (androidIndex >= 0 && idParts.length > 1) {
                        filePath = absolutePath.substring(0, androidIndex) + idParts[1];
                    }
                }
            } else {
                filePath = "/storage/" + storage + "/" + wholeID.split(":")[1];
            }
            return filePath;
        } else {
            // Copy the content into a temporary file in the cache directory
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                // The content is copied to a real file because the viewer and FileUtils.copyFile
                // take paths, not streams.
                File swap = File.createTempFile("temp", ".stl", context.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(swap)) {
                    FileUtils.copy(inputStream, out);
                }
                inputStreamTmp = swap.getAbsolutePath();
            } catch (Exception e) {

            }
            return inputStreamTmp;
        }
    }

    /**
     * The entry is written locally every time, but the accumulated slice log is sent only when the
     * user allowed it.
     */
    private void writeSliceLog(String printerStatus) {
        uploadLog.WriteMachineLog("t4", printerStatus);
        if (loggingEnabled) {
            uploadLog.sendSliceLog();
        }
    }

    /**
     * Shows the progress dialog, then either downloads the model or reuses a previous download.
     * Both paths end by pointing modelFile at cacheDir/filename, registering it with JobFileCache
     * and loading it into the viewer.
     */
    private void downloadModel(String downloadUrl, final String filename) {
        showDownloadDialog();
        if (!downloaded) {
            downloader = new FileDownloader2(context);
            downloader.downloadFile(downloadUrl, filename, new FileDownloader2.DownloadListener() {

                @Override
                public void onTotalSize(final long total) {
                    // The dialog starts indeterminate in showDownloadDialog; once the size is
                    // known it becomes a bar whose max is the byte count, narrowed to int.
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(0);
                    progressDialog.setMax((int) total);
                }

                @Override
                public void onProgress(final long down) {
                    try {
                        // onPause dismisses the dialog, so the next progress update shows it
                        // again.
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress((int) down);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onComplete(boolean success) {
                    Log.d("SliceAnd3DViewer", "download model :" + filename + (success ? ", succeed" : ",fail"));
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {

                    }

                    if (success) {
                        downloaded = true;
                        // The downloaded file is expected in the cache dir under the given
                        // filename.
                        modelFile = new File(context.getCacheDir(), filename);
                        try {
                            // A failed gallery copy is ignored: the cached file is still
                            // registered and loaded, only the status text keeps its old value.
                            FileUtils.copyFile(modelFile.getAbsolutePath(), FileUtils.getGalleryFilePath(String.valueOf(modelId), filename));
                            JobFileCache.setStatusText(FileUtils.getGalleryFilePath(String.valueOf(modelId), filename));
                        } catch (IOException ignore) {
                        }
                        JobFileCache.setCacheFile(modelFile);

                        // Avoids loading into an activity that is already being torn down, for
                        // example after the dialog was cancelled.
                        if (!isFinishing()) { 
                            viewerFragment.loadModel(modelFile.getAbsolutePath());
                        }
                    } else {
                        downloaded = false;
                    }
                }
            });
        } else {
            // Restored after a completed download: no network access. Here the status text is the
            // cache path, not the gallery path.
            modelFile = new File(context.getCacheDir(), filename);
            JobFileCache.setStatusText(modelFile.getPath());
            JobFileCache.setCacheFile(modelFile);

            if (!isFinishing()) {
                viewerFragment.loadModel(modelFile.getAbsolutePath());
            }
        }
    }

    /**
     * Fills the slice model log with device, member, model and geometry data, then writes it
     * locally; sending happens later in writeSliceLog. Any failure, including a null modelFile, is
     * caught and only logged.
     */
    private void writeSliceModelLog(String printerStatus, String starttime, String category_id, long model_id, long member_id) {
        String app_name = getString(R.string.app_name);
        String app_version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            SceneNode sceneNode = viewerFragment.getModel();
            if (sceneNode != null) {
                float[] vertices = sceneNode.getVertices();
                ModelBounds box = sceneNode.getSize();
                Log.d("object AA", "box X:" + box.x + " Y:" + box.y + " Z:" + box.z);
                // The box size is formatted to two decimals and joined by commas, for example
                // "10.00,20.50,5.00".
                String tempbox = String.format("%.2f", box.x) + "," + String.format("%.2f", box.y) + "," + String.format("%.2f", box.z);
                // Each triangle has three vertices of three floats, so 9 floats make one face; 36
                // floats give 4 faces.
                Log.d("object AA", "model face:" + String.valueOf(vertices.length / 9));
                int model_face_number = vertices.length / 9;
                Log.d("object", "File Name:" + modelFile.getName());
                String model_filename = modelFile.getName();
                long model_size = getTotalSize(modelFile);

                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                uploadLog.rootLog.sliceHostLog.Universally_Unique_Identifier = android_id;
                uploadLog.rootLog.slice_model.member_id = member_id;
                uploadLog.rootLog.slice_model.model_id = model_id;
                uploadLog.rootLog.slice_model.category_id = category_id;
                uploadLog.rootLog.slice_model.file_name = model_filename;
                uploadLog.rootLog.slice_model.model_dimension = tempbox;
                // The byte count is narrowed to int.
                uploadLog.rootLog.slice_model.file_size = (int) model_size;
                uploadLog.rootLog.slice_model.faces = model_face_number;
                uploadLog.WriteMachineLog(null, app_version, app_name, starttime);
            }
        } catch (Exception ex) {
            Log.d("SliceAnd3DViewer", "null file : " + ex.toString());
        }
    }

    /**
     * Uses its own UploadLog instance, separate from the slice log field. The machine log is
     * always written with the printer status, device ID and slice start time; the location log and
     * the send happen only when loggingEnabled is true.
     */
    private void writeUploadLog(String printerStatus, String starttime) {
        String app_name = getString(R.string.app_name);
        String app_version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UploadLog uploadLog = new UploadLog(XyzApplication.getAppContext());

        String Email = SessionStore.getEmail();
        String Serial_Number = QueryDispatcher.getPrinter().serialNumber;

        if (loggingEnabled) {
            uploadLog.UploadLocationLog(Email, Serial_Number, app_version, app_name);
        }
        uploadLog.WriteMachineLog(printerStatus, app_version, app_name, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), starttime);
        if (loggingEnabled) {
            uploadLog.SendMachineLog();
        }
    }

    private void findViewerFragment() {
        viewerFragment = (Viewer3DFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_3d_viewer);
    }

    /**
     * Picks the model source in this priority: a download URL, a VIEW intent with data, a SEND
     * intent by MIME type, then the Stl_File_AbsolutePath extra. Every path except the download
     * copies the file into a fresh print file in the cache before loading it, so the viewer and
     * slicer work on a copy.
     */
    private void loadModelFromIntent() {
        String filename = getIntent().getStringExtra("Stl_File_Name");
        String downloadUrl = getIntent().getStringExtra("Stl_File_Url");
        getIntent().getStringExtra("Stl_File_CategoryID");
        try {
            categoryId = (getIntent().getStringExtra("Stl_File_CategoryID") == null) ? "" : getIntent().getStringExtra("Stl_File_CategoryID");
        } catch (Exception e) {
            categoryId = "";
        }
        try {
            // A non-numeric model ID throws in Long.valueOf and falls back to 0.
            modelId = (getIntent().getStringExtra("Stl_File_ModelID") == null) ? 0 : Long.valueOf(getIntent().getStringExtra("Stl_File_ModelID"));
        } catch (Exception e) {
            modelId = 0;
        }
        String absolutePath = null;
        if (downloadUrl != null) { //下載模型
            downloadModel(downloadUrl, filename);
        } else {
            if (getIntent().getData() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri uri = getIntent().getData();
                absolutePath = getPathFromUri(context, uri);
            } else if (getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
                Log.d("Sony", "Action: " + getIntent().getAction());
                Log.d("Sony", "Type: " + getIntent().getType());
                Log.d("Sony", "Uri: " + getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
                Log.d("Sony", "Subject: " + String.valueOf(getIntent().getExtras().get(Intent.EXTRA_SUBJECT)));

                // A SEND intent of any other type leaves absolutePath null; new File(null) then
                // throws, and the catch below reports file not found.
                if (getIntent().getType().equals("application/sla")) {
                    Uri file = Uri.parse(getIntent().getExtras().get(Intent.EXTRA_STREAM).toString());
                    absolutePath = getPathFromUri(context, file);

                    //複製 3D Scanner 之 file to Gallery 加入圖庫
                    try {
                        //判斷圖庫資料夾是否存在，否則建立
                        String Rootfile = Environment.getExternalStorageDirectory().getPath() + "/XyzGallery";
                        File dirRootFile = new File(Rootfile);
                        if (!dirRootFile.exists()) {
                            dirRootFile.mkdir();
                        }
                        //判斷圖庫內的3D Creator資料夾是否存在，否則建立
                        String Targetfile = Environment.getExternalStorageDirectory().getPath() + "/XyzGallery/3D Creator";
                        File dirTargetfile = new File(Targetfile);
                        if (!dirTargetfile.exists()) {
                            dirTargetfile.mkdir();
                        }
                        //複製File至圖庫
                        File galleryFile = new File(dirTargetfile, getIntent().getExtras().get(Intent.EXTRA_SUBJECT).toString() + ".stl");
                        // Rejects names that resolve outside the target folder; a subject like
                        // "../x" throws here. The exception is only logged, and loading continues
                        // from absolutePath.
                        if (!galleryFile.getCanonicalPath().startsWith(dirTargetfile.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + galleryFile.getName());
                        }
                        FileUtils.copyFile(absolutePath, galleryFile.getPath());
                    } catch (Exception ex) {
                        Log.e("SliceAnd3DViewer", "Intent [application/sla], " + ex.getLocalizedMessage());
                    }
                } else if (getIntent().getType().equals("application/vnd.sony.scan3d")) {
                    //dialog not suported file
                    new DialogFactory(this).createConfirmDialog(
                            getString(R.string.app_name),
                            "Not Supported zip file",
                            getString(R.string.cancel),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            }
                    ).show();
                    // A scan archive is not loaded at all; the dialog's button leaves the
                    // activity.
                    return;
                }

            } else {
                absolutePath = getIntent().getStringExtra("Stl_File_AbsolutePath");
            }

            try {
                modelFile = new File(absolutePath);
                // A missing or unreadable source returns silently with modelFile null, so the
                // slice menu later shows file not found.
                if (!modelFile.exists() || !modelFile.canRead()) {
                    modelFile = null;
                    return;
                }

                // The status text keeps the original path even though the model loaded next is the
                // cache copy.
                JobFileCache.setStatusText(absolutePath);
                modelFile = FileUtils.createPrintFile(context.getCacheDir());
                FileUtils.copyFile(absolutePath, modelFile.getPath());

            } catch (Exception ex) {
                modelFile = null;
                Log.e("SliceAnd3DViewer", "load model failed, " + ex.toString());
                Snackbar.make(findViewById(R.id.drawer_layout),
                        getString(R.string.message_file_not_found), Snackbar.LENGTH_SHORT).show();
                return;
            }
            JobFileCache.setCacheFile(modelFile);

            viewerFragment.loadModel(modelFile.getAbsolutePath());
        }
    }

    /**
     * Builds a new dialog on each call. Cancelling it stops the download and closes the activity.
     * It stays indeterminate with max 100 until onTotalSize reports the real size, and it is not
     * shown when the model was already downloaded.
     */
    private void showDownloadDialog() {
        progressDialog = new DialogFactory(context).createProgressDialog(
                getString(R.string.message_downloading),
                null);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel();
                finish();
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(true);
        if (!downloaded) {
            progressDialog.show();
        }
    }

    private void writeSliceFinishLog() {
        uploadLog.WriteMachineLog("t2", null);
    }

    /**
     * The order matters here. The downloaded flag is restored before any loading, loggingEnabled
     * is read before any log is written, and both fragments are looked up before the drawer
     * listener and loadModelFromIntent dereference them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_and_3d_viewer);
        context = this;
        if (savedInstanceState != null) {
            downloaded = savedInstanceState.getBoolean("dialog");
        }
        loggingEnabled = PrivacyReminder.loadUploadLog(context);
        initToolbarWithSearch(false);
        getSupportActionBar().setTitle(R.string.title_model_information);
        initSliceSettings();
        findViewerFragment();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Every drawer state change refreshes preview-only mode in the settings, so a
                // failed model load can never be sliced from the drawer.
                boolean isModelLoadFailed = viewerFragment.isModelLoadFailed();
                settingFragment.setPreviewOnly(isModelLoadFailed);
            }

            @Override
            public void onDrawerOpened(View view) {
                try {
                    // With no printer selected, getPrinter returns null and this throws; the catch
                    // below skips the zoom and bounds check.
                    float boxSize = SlicerParam.getPrinterBoxSize(QueryDispatcher.getPrinter().serialNumber);
                    viewerFragment.setZoom(boxSize);
                    boolean outOfBounds = viewerFragment.checkOutOfBounds();
                    settingFragment.setOutOfBounds(outOfBounds);

                    boolean isModelLoadFailed = viewerFragment.isModelLoadFailed();
                    settingFragment.setPreviewOnly(isModelLoadFailed);

                } catch (NullPointerException ex) {
                    Log.e("SliceAnd3DViewer", "Out of bounds ==> Check fail!!!");
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                boolean isModelLoadFailed = viewerFragment.isModelLoadFailed();
                settingFragment.setPreviewOnly(isModelLoadFailed);
            }
        });

        // When permissions are still needed, loading is deferred to onRequestPermissionsResult
        // with request code 200.
        if (PermissionChecker.shouldRequestPermissions(context, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 200);
        } else {
            loadModelFromIntent();
        }
    }

    /**
     * Wires the settings fragment's slice callbacks to analytics and logging, and its printer
     * selection to the viewer's zoom and bounds check.
     */
    public void initSliceSettings() {
        settingFragment = (SliceSettingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_slice_setting);
        settingFragment.setSliceCallback(new SliceSettingFragment.SliceCallback() {

            @Override
            public void onSliceStart() {
                if(QueryDispatcher.getPrinter()!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("printer_name", QueryDispatcher.getPrinter().printerName);
                    bundle.putString("printer_type", QueryDispatcher.getPrinter().printerType);
                    XyzAnalyticsApplication.logEvent("slicing_start", bundle);

                    // A UTC timestamp with milliseconds and a fixed "+00:00" suffix; the English
                    // locale keeps the digits ASCII.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+00:00", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    sliceStartTime = sdf.format(new Date());
                    try {
                        // A missing or non-numeric member ID throws, and the log is then written
                        // with member ID 0.
                        long member_id = Long.valueOf(SessionStore.getMemberId());
                        writeSliceModelLog(null, sliceStartTime, categoryId, modelId, member_id);
                    } catch (Exception e) {
                        writeSliceModelLog(null, sliceStartTime, categoryId, modelId, 0);

                    }
                }
            }

            @Override
            public void onSliceDone(String printerStatus) {
                // Analytics needs a printer, but the logs below are written whether or not one is
                // set.
                if(QueryDispatcher.getPrinter()!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("printer_name", QueryDispatcher.getPrinter().printerName);
                    bundle.putString("printer_type", QueryDispatcher.getPrinter().printerType);
                    XyzAnalyticsApplication.logEvent("send_printing_success", bundle);
                }

                writeUploadLog(printerStatus, sliceStartTime);
                writeSliceLog(printerStatus);

                // After a successful send, the user returns to the main screen with the dashboard
                // fragment open.
                Intent intent = new Intent(SliceAnd3DViewerActivity.this, MainActivity.class);
                intent.putExtra("open_dashboard_fragment", true);
                startActivity(intent);
            }

            @Override
            public void onSendStart() {
                if(QueryDispatcher.getPrinter()!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("printer_name", QueryDispatcher.getPrinter().printerName);
                    bundle.putString("printer_type", QueryDispatcher.getPrinter().printerType);
                    XyzAnalyticsApplication.logEvent("slicing_finish", bundle);
                    // The finish log entry is written only while a printer is set, like the
                    // analytics event.
                    writeSliceFinishLog();
                }
            }

            @Override
            public void onSendCancel() {
                if(QueryDispatcher.getPrinter()!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("printer_name", QueryDispatcher.getPrinter().printerName);
                    bundle.putString("printer_type", QueryDispatcher.getPrinter().printerType);
                    XyzAnalyticsApplication.logEvent("send_printing_cancel", bundle);
                }
            }

            @Override
            public void onOpenHub() {
                Bundle bundle = new Bundle();
                bundle.putString("printer_type", QueryDispatcher.getPrinter().printerType);
                XyzAnalyticsApplication.logEvent("Send_STL_XYZprintHub_pass", bundle);
            }
        });

        // A new printer can have a different build box, so the zoom and the out-of-bounds flag are
        // recomputed for it.
        settingFragment.setPrinterSelectListener(new SliceSettingFragment.PrinterSelectListener() {
            @Override
            public void onPrinterSelected(XyzPrinter printer) {
                float boxSize = SlicerParam.getPrinterBoxSize(printer.serialNumber);
                viewerFragment.setZoom(boxSize);

                boolean outOfBounds = viewerFragment.checkOutOfBounds();
                settingFragment.setOutOfBounds(outOfBounds);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.slice_menu, menu);
        return true;
    }

    /**
     * Dismisses a dialog that is still showing when the activity is destroyed, so its window does
     * not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_slice) {

            // The drawer opens only for a readable model, which covers failed downloads, missing
            // files and a null modelFile.
            if (modelFile == null || !modelFile.exists() || !modelFile.canRead()) {
                Snackbar.make(findViewById(R.id.drawer_layout),
                        getString(R.string.message_file_not_found), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                return true;
            }

            // The slice menu item toggles the end-side drawer that holds the slice settings.
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the progress dialog while paused; onProgress shows it again on the next update.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                try {
                    // Only the first result is checked; an empty result or a denial leaves the
                    // activity, since no model can be read without permission.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        loadModelFromIntent();
                    } else {
                        onBackPressed();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onBackPressed();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the download state under "dialog", the key onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialog", downloaded);
    }
}
