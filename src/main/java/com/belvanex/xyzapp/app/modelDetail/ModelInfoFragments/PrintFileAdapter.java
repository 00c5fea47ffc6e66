/*
 * Binds a list of PrintFileItem rows to a RecyclerView and turns a row tap into an action picked
 * from the file name: a 3D viewer for .stl, printing for .3cp and .3w, or a web viewer for .zip.
 * Printing first looks for the file in the app cache directory and, if it is missing, downloads it
 * with FileDownloader2 while a horizontal progress dialog shows the byte count. The download
 * callbacks and openInPrinter read the shared selectedIndex and progressDialog fields, so
 * printThreeW or printThreeCp must set selectedIndex before a download starts. An empty list is
 * shown as a single "not supported" row.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.util.AppRegistry;
import com.belvanex.xyzapp.util.FileUtils;
import com.belvanex.xyzapp.webapi.FileDownloader2;
import com.belvanex.xyzapp.webapi.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PrintFileAdapter extends RecyclerView.Adapter {

    /**
     * Fixed once in the constructor from the list size; later changes to the list do not update
     * it.
     */
    private boolean empty = false;
    public Context context;
    public LayoutInflater inflater;
    public String memberId;
    /**
     * Public so the fragment can save the list and member id and rebuild the adapter from them.
     */
    public List<PrintFileItem> printFiles;
    private FileDownloader2 downloader;
    private ProgressDialog progressDialog;
    /**
     * Index of the row whose print action ran last; openInPrinter reads it after an async
     * download, since the callback has no position of its own.
     */
    private int selectedIndex = 0;


    public interface OnFileMissingListener {
        void onFileMissing();
    }

    private OnFileMissingListener listener;

    /**
     * The list must be non-null because its size is read here; no file-missing listener is set
     * with this constructor.
     */
    public PrintFileAdapter(Context context, String memberId, List<PrintFileItem> printFiles) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.memberId = memberId;
        this.printFiles = printFiles;

        if(this.printFiles.size() == 0) {
            empty = true;
        }
    }

    /**
     * Same as the other constructor, plus a listener that openViewer calls when the local copy is
     * absent or its size differs.
     */
    public PrintFileAdapter(Context context, String memberId, List<PrintFileItem> printFiles, OnFileMissingListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.memberId = memberId;
        this.printFiles = printFiles;

        if(this.printFiles.size() == 0) {
            empty = true;
        }

        this.listener = listener;
    }

    /**
     * Downloads a .3w file by name through the downloader's downloadPrintFile call, then hands the
     * cached copy to openInPrinter on success.
     */
    private synchronized void downloadModel(final String threeWName) {
        showProgressDialog();
        downloader = new FileDownloader2(context);
        downloader.downloadPrintFile(threeWName, new FileDownloader2.DownloadListener() {
            @Override
            public void onTotalSize(long size) {
                Log.e("download", "Total Size : " + size);
                // The dialog starts indeterminate in showProgressDialog; once the total is known
                // it switches to a bar whose max is the byte total, cast to int.
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax((int) size);
            }

            @Override
            public void onComplete(boolean success) {
                Log.d("download", "download model :" + threeWName + (success ? ", succeed" : ",fail"));
                // The dialog may already have been cancelled and set to null, or its window gone,
                // so dismissal is guarded and any exception ignored.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                if (success) {
                    // The downloaded file is expected under the cache directory with the same name
                    // that was requested.
                    File file = new File(context.getCacheDir(), threeWName);
                    openInPrinter(file, ".3w");
                }
            }

            @Override
            public void onProgress(long size) {
                Log.e("download", "progress : " + size);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress((int) size);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a name such as "../x"
     * resolves outside the cache directory and returns false. The trailing separator keeps a
     * sibling folder whose name merely starts with the cache folder's name from matching; an
     * IOException also gives false.
     */
    private boolean isInCacheDir(File file) {
        try {
            String base = context.getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares a file's length to a size string by formatting both the same way. A size with three
     * digits after its last dot is read as mebibytes: "1.234" against 1293942 bytes gives 1293942
     * / 1048576, formatted "1.234", which matches. Any other digit count uses 1,000,000 and two
     * decimals: "1.23" against 1230000 bytes gives "1.23". Both sides use the default-locale
     * formatting of String.format, so the separator matches either way. fileSize must be non-null
     * and parse as a float, or the call throws.
     */
    private boolean matchesSize(File file, String fileSize){
        float fileBytes = (float) file.length();

        String targetSize;
        float stlSize;
        float sizeStringLength;

        // With no dot, lastIndexOf gives -1 and the whole string is counted, so "123" also takes
        // the three-digit branch.
        sizeStringLength = fileSize.substring(fileSize.lastIndexOf(".") + 1).length();
        stlSize = Float.parseFloat(fileSize);

        if(sizeStringLength == 3)
        {
            targetSize = String.format("%.3f", fileBytes / (1024 * 1024));
            if (String.format("%.3f", stlSize).compareTo(targetSize) == 0)
                return true;
        }
        else
        {
            targetSize = String.format("%.2f", fileBytes / (1000 * 1000));
            if (String.format("%.2f", stlSize).compareTo(targetSize) == 0)
                return true;
        }

        return false;

    }

    /**
     * Builds a new dialog for each download and assigns it to the shared field, replacing any
     * earlier reference.
     */
    private void showProgressDialog() {
        progressDialog = new DialogFactory(context).createProgressDialog(context.getString(R.string.message_downloading), null);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the current downloader; the field is set to null
                // so the progress and completion callbacks skip the dialog.
                downloader.cancel();
                try {
                    progressDialog = null;
                } catch (Exception exp) {
                }
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Indeterminate until onTotalSize reports the real total.
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Copies the file to "temp" plus the given extension in the cache directory, then starts
     * SendFileToPrinterActivity with the original file's path and the name, category, model id,
     * item and thumbnail data of the row at selectedIndex. If creating or copying the temp file
     * throws an IOException, no activity is started.
     */
    private void openInPrinter(File file, String extension) {
        try {
            File tempFile = FileUtils.createEmptyFile((context.getCacheDir().getAbsolutePath() + "/temp" + extension));
            FileUtils.copyFile(file.getAbsolutePath(), tempFile.getAbsolutePath());
            Intent detailIntent = new Intent();
            detailIntent.setClass(context, SendFileToPrinterActivity.class);
            Log.d("printerAd", file.getName());
            Log.d("PrintFile", printFiles.get(selectedIndex).displayName);
            detailIntent.putExtra("Stl_File_Name", printFiles.get(selectedIndex).displayName);
            detailIntent.putExtra("Stl_File_AbsolutePath", file.getAbsolutePath());
            detailIntent.putExtra("Stl_File_CategoryID", String.valueOf(printFiles.get(selectedIndex).categoryId));
            detailIntent.putExtra("Stl_File_ModelID", printFiles.get(selectedIndex).modelId);
            detailIntent.putExtra("Printable_Object", printFiles.get(selectedIndex));

            detailIntent.putExtra("BitmapImage", printFiles.get(selectedIndex).thumbnail);
            detailIntent.putExtra("thumbnailFileName", printFiles.get(selectedIndex).thumbnailName);
            context.startActivity(detailIntent);
        } catch (IOException ioe) {
        }
    }

    /**
     * Downloads a .3cp file for the current memberId through the downloader's downloadModel call
     * and opens it for printing on success.
     */
    private synchronized void downloadPrintFile(final String threeCpName) {
        showProgressDialog();
        downloader = new FileDownloader2(context);
        downloader.downloadModel(memberId, threeCpName,
                new FileDownloader2.DownloadListener() {
                    @Override
                    public void onTotalSize(long size) {
                        Log.e("download", "Total Size : " + size);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(0);
                        progressDialog.setMax((int) size);
                    }

                    @Override
                    public void onComplete(boolean success) {
                        Log.d("download", "download model :" + threeCpName + (success ?
                                ", succeed" : ",fail"));
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                        }

                        // Only a name whose extension is exactly ".3cp" goes on to printing; any
                        // other extension ends after the dialog closes.
                        if (success && (FileUtils.getExtension(threeCpName).compareTo(".3cp") == 0)) {
                            File temp = new File(context.getCacheDir(), threeCpName);

                            openInPrinter(temp, ".3cp");
                        }

                    }

                    @Override
                    public void onProgress(long size) {
                        Log.e("download", "progress : " + size);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setProgress((int) size);
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
    }

    /**
     * Opens SliceAnd3DViewerActivity for the row, with a local gallery path when a stored copy
     * exists and its size matches the item's size string, and otherwise with a remote STL URL
     * built from memberId and the file name. Category and model id are added in every case.
     */
    private void openViewer(int position) {
        File file = null;

        String path = FileUtils.getGalleryFilePath(printFiles.get(position).modelId, printFiles.get(position).displayName);
        file = new File(path);

        Intent detailIntent = new Intent();
        if (file.exists()) {

            if (matchesSize(file, printFiles.get(position).sizeMb)) { //if sizes match, open viewer
                detailIntent.setClass(context, SliceAnd3DViewerActivity.class);
                detailIntent.putExtra("Stl_File_Name", printFiles.get(position).displayName);
                detailIntent.putExtra("Stl_File_AbsolutePath", file.getAbsolutePath());
            } else {

                // Creates the gallery folder for this model and tells the listener, if any, before
                // falling back to the remote URL.
                FileUtils.createGalleryDir(printFiles.get(position).modelId);
                if (listener != null) {
                    listener.onFileMissing();
                }

                detailIntent.setClass(context, SliceAnd3DViewerActivity.class);
                detailIntent.putExtra("Stl_File_Name", printFiles.get(position).displayName);
                detailIntent.putExtra("Stl_File_Url", (new FileDownloader2(context)).getStlUrl(memberId, printFiles.get(position).fileName));
            }

        } else {

            FileUtils.createGalleryDir(printFiles.get(position).modelId);

            if (listener != null) {
                listener.onFileMissing();
            }

            detailIntent.setClass(context, SliceAnd3DViewerActivity.class);
            detailIntent.putExtra("Stl_File_Name", printFiles.get(position).displayName);
            detailIntent.putExtra("Stl_File_Url", (new FileDownloader2(context)).getStlUrl(memberId, printFiles.get(position).fileName));
        }
        detailIntent.putExtra("Stl_File_CategoryID", String.valueOf(printFiles.get(position).categoryId));
        detailIntent.putExtra("Stl_File_ModelID", printFiles.get(position).modelId);

        context.startActivity(detailIntent);
    }

    /**
     * The .3w file is looked up in the cache by downloadName, not fileName; a name that resolves
     * outside the cache directory ends the call with no action.
     */
    private void printThreeW(int position) {
        File file = new File(context.getCacheDir(), printFiles.get(position).downloadName);
        if (!isInCacheDir(file)) {
            return;
        }
        // Set before a download can start, so openInPrinter can find this row when the callback
        // fires.
        selectedIndex = position;
        // An existing cached copy is passed on to print whatever matchesSize returns; a missing
        // one is downloaded first.
        if (file.exists()) {
            if (matchesSize(file, printFiles.get(position).sizeMb)) { //If OK, do nothing
            }

            openInPrinter(file, ".3w");
        } else {
            downloadModel(printFiles.get(position).downloadName);
        }

    }

    /**
     * The .3cp file is looked up in the cache by fileName; a name outside the cache directory ends
     * the call with no action.
     */
    private void printThreeCp(int position) {
        File file = new File(context.getCacheDir(), printFiles.get(position).fileName);
        if (!isInCacheDir(file)) {
            return;
        }
        selectedIndex = position;
        // An existing copy is printed only when its size matches; a copy of a different size leads
        // to no action, and a missing one is downloaded.
        if (file.exists()) {
            if (matchesSize(file, printFiles.get(position).sizeMb)) {
                openInPrinter(file, ".3cp");
            }
        } else {
            downloadPrintFile(printFiles.get(position).fileName);
        }
    }

    @Override
    public int getItemCount() {
        // One row is reported for an empty list so bindPrintFile can show the "not supported"
        // message.
        if(empty) {
            return 1;
        }
        return printFiles.size();
    }

    /**
     * Holds the row's name, size, thumbnail and print-button views, looked up once per inflated
     * row.
     */
    class PrintFileViewHolder extends RecyclerView.ViewHolder {

        private TextView fileNameView;
        private TextView fileSizeView;
        private ImageView thumbnailView;
        private TextView printButton;
        private LinearLayout itemRow;

        public PrintFileViewHolder(View itemView) {

            super(itemView);
            this.fileNameView = (TextView) itemView.findViewById(R.id.fileName);
            this.fileSizeView = (TextView) itemView.findViewById(R.id.fileSize);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            this.printButton = (TextView) itemView.findViewById(R.id.stlButton);
            this.itemRow = (LinearLayout) itemView.findViewById(R.id.modelRow);
        }
    }

    /**
     * Every row uses the same block_print_file layout; viewType is not read.
     */
    public PrintFileViewHolder inflateViewHolder(
            final ViewGroup parent, final int viewType) {
        View modelView = inflater.inflate(R.layout.block_print_file, parent, false);

        return new PrintFileViewHolder(modelView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int index) {
        // The cast is safe for this adapter because onCreateViewHolder only returns
        // PrintFileViewHolder.
        bindPrintFile((PrintFileAdapter.PrintFileViewHolder) viewHolder, index);

    }


    /**
     * Recycled holders may carry an old click listener and button state, so both are reset before
     * binding. The type is chosen by the first match of ".stl", ".3cp", ".3w" and ".zip" anywhere
     * in the lower-cased file name, so "a.stl.3cp" counts as .stl. Handled types return early with
     * the print button shown; every other path falls through and hides it.
     */
    public void bindPrintFile(PrintFileViewHolder vh, final int position){
        if (!empty) {
            vh.itemRow.setOnClickListener(null);
            vh.printButton.setVisibility(View.VISIBLE);

            vh.fileNameView.setText(printFiles.get(position).displayName);
            vh.fileSizeView.setText(printFiles.get(position).sizeMb + " MB");

            // A null or empty thumbnail name shows the placeholder image.
            if((printFiles.get(position).thumbnailName == null) || (printFiles.get(position).thumbnailName != null && printFiles.get(position).thumbnailName.compareTo("") == 0))
            {
                vh.thumbnailView.setImageResource(R.drawable.imgoops);
            }
            else if (!isInCacheDir(new File(context.getCacheDir(), printFiles.get(position).thumbnailName)))
            {
                // A thumbnail name that resolves outside the cache directory also gets the
                // placeholder instead of being loaded.
                vh.thumbnailView.setImageResource(R.drawable.imgoops);
            }
            else
            {
                // The ImageLoader is given the view, the thumbnail URL for this member and a cache
                // path with the same name; the object itself is not kept.
                ImageLoader imgload_thumb = new ImageLoader(vh.thumbnailView, AppRegistry.buildThumbnailUrl(context, memberId, printFiles.get(position).thumbnailName), (context.getCacheDir().getAbsolutePath() + "/" + printFiles.get(position).thumbnailName));
            }


            if (printFiles.get(position).fileName.toLowerCase().contains(".stl")) {
                vh.itemRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openViewer(position);
                    }
                });
                return;
            } else if (printFiles.get(position).fileName.toLowerCase().contains(".3cp")) {
                // A non-printable .3cp or .3w row gets no click action and falls through to hide
                // the print button.
                if(printFiles.get(position).printable) {
                    vh.printButton.setText(R.string.button_print);
                    vh.itemRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            printThreeCp(position);
                        }
                    });
                    return;
                }
            } else if (printFiles.get(position).fileName.toLowerCase().contains(".3w")) {
                if(printFiles.get(position).printable) {
                    vh.printButton.setText(R.string.button_print);
                    vh.itemRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            printThreeW(position);
                        }
                    });
                    return;
                }
            }else if(printFiles.get(position).fileName.toLowerCase().contains(".zip")) {
                vh.itemRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The item's downloadUrl is appended as the query value of the viewer
                            // page address and opened in ModelWebView; any exception from this is
                            // printed and the tap does nothing more.
                            String testUrl = String.valueOf(Uri.parse("https://files.example/script/viewer2.0/stlViewer.html?url=" + printFiles.get(position).downloadUrl));
                            Intent intent = new Intent(context, ModelWebView.class);
                            intent.putExtra("model_link", testUrl);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                return;
            }
        } else {
            // Placeholder row for an empty list; its size view is hidden.
            vh.thumbnailView.setImageResource(R.drawable.imgoops);
            vh.fileNameView.setText(R.string.file_not_supported);
            vh.fileSizeView.setVisibility(View.GONE);
        }
        // Reached for the empty row, non-printable .3cp and .3w files, and names matching none of
        // the four types.
        vh.printButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

}
