/*
 * Shows the cached job file, lets the user pick a printer and sends the file once a query result
 * shows the two match. Each onReceive from the QueryDispatcher stores cartridge and filament data,
 * resolves the print file, checks its header machine against the printer serial type, lists errors
 * and shows send only when none remain. Pressing send may first warn about low filament, then
 * startPrint hands the file to PrinterManager. Its progress callbacks drive a progress dialog,
 * retry alerts and the SendCallback. Picking another printer cancels the running task and hides
 * send.
 */
package com.belvanex.dashboard.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.AppResources.Strings;
import com.belvanex.dashboard.AppResources.drawable;
import com.belvanex.dashboard.AppResources.id;
import com.belvanex.dashboard.AppResources.layout;
import com.belvanex.dashboard.PrintHeaderParser;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.cache.JobFileCache;
import com.belvanex.dashboard.fragment.dashboard.PrinterListFragment;
import com.belvanex.dashboard.fragment.dialog.DialogFactory;
import com.belvanex.dashboard.messages.StatusMessages;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.FilamentInfo;
import com.belvanex.service.exector.state.PrinterType;
import com.belvanex.service.listener.OnProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SendGcodeFragment extends QueryFragment {

    /**
     * Taken from JobFileCache in onCreateView; null selects the placeholder image and the shorter
     * 120dp image area.
     */
    private Bitmap previewBitmap=null;
    private ListView errorList;
    private ListAdapter errorAdapter;
    private TextView fileTypeText;
    private ImageView fileImage;
    private View rootView;
    private View imageBlock,sendButton;
    /**
     * Messages for the current query result; cleared at the start of each onReceive and onError,
     * then copied into errorMessageArray for display.
     */
    ArrayList<String> errorMessages = new ArrayList<>();
    private PrinterListFragment printerListFragment;
    /**
     * Backing array of the error list adapter; each change builds a new array and a new
     * ArrayAdapter instead of editing this one.
     */
    private String[] errorMessageArray = new String[]{};
    private DialogFactory alertDialog;
    /**
     * Remaining filament per cartridge as stored by onReceive, already divided by 1000; compared
     * with the cartridge capacity when send is pressed.
     */
    private int filamentLeft1=0;
    private int filamentLeft2=0;
    /**
     * Cartridge identifiers from the last query result; cartridge2 is null when only one filament
     * value was reported, which skips the second low-filament check.
     */
    private String cartridge1,cartridge2;
    PrinterManager printerController;
    ProgressDialog progressDialog;

    private PrinterSelectListener printerSelectListener;
    private View imageContainer;
    final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    SendCallback sendCallback;
    /**
     * Handles one send started by startPrint or by the retry in showAlert. succeeded is reset in
     * onStart and cleared by a cancel or an error, so onFinish reports success only for an
     * uninterrupted send.
     */
    private OnProgressListener progressListener = new OnProgressListener() {
        boolean succeeded = true;
        @Override
        public void onStart() {
            succeeded = true;
            // A dialog left from an earlier send is dismissed before the field is replaced, so it
            // does not stay on screen unreferenced.
            if (progressDialog!= null && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
            progressDialog = new DialogFactory( getContext())
                    .createProgressDialog( getStringSafe(Strings.sending_file),
                            getStringSafe(Strings.sending_file_in_progress));
            // Cancelling the dialog stops the transfer in PrinterManager and tells sendCallback,
            // which must have been set through setSendCallback by then.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            succeeded = false;
                            printerController.cancelCurrentTask();
                            sendCallback.onSendCancel();
                        }
                    });
            // Indeterminate until the first onProgress call supplies the file size.
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public void onProgress(int progress, int fileSize) {
            // Switches to a determinate bar on the first report; with fileSize 2048 and progress
            // 512 the bar shows a quarter.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(fileSize);
            progressDialog.setProgress(progress);
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();

            // tell the user what happened
            String msg = null;
            // Only the exception types and error ids listed here produce an alert; every error
            // marks the send failed.
            if (e instanceof IOException )
                msg = "Check the network connection and try again.";
            else if (e instanceof TimeOutException)
                msg = "The printer is not responding";
            else if (e instanceof BusyException)
                msg = "Printer occupied";

            else if (e instanceof PrintException) {
                switch (((PrintException)e).getErrorId()) {
                    case UNKNOWN_FILE:
                        msg = "Unsupported file format";

                        break;

                    // Printer type error.
                    case INVALID_PRINTER:
                        msg = "Printer type doesn't match.";

                        break;
                    // 3w filament type error.
                    case INVALID_FILAMENT:
                        msg = "Filament type doesn't match.";

                        break;

                    // 3w filament length insufficient.
                    case NO_ENOUGH_FILAMENT:
                        msg = "There is not enough filament to complete the print.";

                        break;

                    // Printer sending fail, check the wifi connection.
                    case SEND_FAIL:
                        msg = "The printer is not responding";

                        break;
                    case PRINTER_ERROR_CODE:
                        msg = "other Error";

                        break;

                }
            }

            // showAlert goes through postToHandler, so no alert appears if the fragment has been
            // detached.
            if (msg != null) {

                showAlert(msg);
            }
            succeeded = false;
        }

        @Override
        public void onFinish() {
            // Success is reported only while the dialog is still showing and no cancel or error
            // cleared succeeded.
            if (progressDialog != null&&progressDialog.isShowing()) {

                progressDialog.dismiss();
                Log.i("Close_d","onSliceFinish");
                if(succeeded)
                    sendCallback.onSendSuccess();
            }
        }
    };
    /**
     * Notified when the user picks a printer in the embedded list, after the running task is
     * cancelled and send is hidden; installed by setPrinterSelectListener.
     */
    public interface PrinterSelectListener {
        void onPrinterSelected(XyzPrinter printer);
    }
    /**
     * Receives the outcome of a send: success from progressListener.onFinish, cancel from the
     * progress dialog's cancel listener.
     */
    public interface SendCallback {
        void onSendSuccess();
        void onSendCancel();
    }
    // Adds a message for every error code that is not ignored; always returns null.
    private String collectErrors(HashSet<Integer> hashSet) {
        for(Integer err: hashSet)
        {
            int error = err.intValue();
            // Codes 0 and 2 and the four listed constants add nothing; any other code is turned
            // into text by StatusMessages, and that entry later keeps send hidden in onReceive.
            switch(error)
            {case 0:
                break;
                case 2:
                    break;
                case 536871939:
                case 536871940:
                    break;
                case 1073742851:
                case 1073742852:
                    break;
                default:
                {
                    String filamentError = StatusMessages.getErrorMessage(getContext(), err);
                    errorMessages.add(filamentError);
                }
                break;



            }

        }

        return null;

    }




    public SendGcodeFragment() {
        // Required empty public constructor
    }
    /**
     * Points PrinterManager at the printer held by QueryDispatcher, then sends the cached model
     * file with progress going to progressListener; the path is logged first, so a model file must
     * be cached.
     */
    private void startPrint() {
        File modelFile = JobFileCache.getModelFile();
        Log.d("PrinterFile",QueryDispatcher.getPrinter().printerName+"::::"+modelFile.getPath());
        printerController.setConnectPrinter( QueryDispatcher.getPrinter());
         printerController.sendToPrint(JobFileCache.getModelFile(), progressListener);

    }



    /**
     * Looks up the child PrinterListFragment from the inflated layout. Its default listener
     * cancels any running task and hides send, and setPrinterSelectListener later replaces it with
     * one that also forwards the printer.
     */
    private void initPrinterList(){
        printerListFragment = (PrinterListFragment)
                getChildFragmentManager().findFragmentById( id.fragment_printer_list);
        printerListFragment.setSelectionListener( new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected( XyzPrinter printer ) {
                printerController.cancelCurrentTask();
                hideSendButton();
            }

        });
    }
    /**
     * sendButton is assigned in setupViews, so this must run after it, as onCreateView does.
     */
    private void hideSendButton(){
        if (!isAdded())
            return;
        sendButton.setVisibility(View.GONE);
    }
    /**
     * Starts from the empty errorMessageArray; showError and onReceive later install fresh
     * adapters.
     */
    private void initErrorList(){
        errorList = (ListView)rootView.findViewById(id.error_list_info);
        errorAdapter=new ArrayAdapter<>(getContext(),layout.row_error_list , id.errorMessage, errorMessageArray);
        errorList.setAdapter(errorAdapter);
    }
    /**
     * Sets the preview or a placeholder and the job name. The name is the cached model name when
     * set, otherwise the last path segment of the model file, so /sdcard/jobs/cube.3w shows
     * cube.3w.
     */
    private void initFileInformation(){
        Log.d("SendGcodeFragment","iniFileInformation");
        fileImage = (ImageView) rootView.findViewById(id.file_image);
        fileTypeText = (TextView) rootView.findViewById(id.file_type);

        imageBlock = rootView.findViewById(id.image_block);
        if(previewBitmap==null){
            fileImage.setImageResource( drawable.banneroopsimg );

        }else{
            fileImage.setImageBitmap( previewBitmap );
        }
        if (JobFileCache.getModelFile()!=null) {
            String filepath = JobFileCache.getModelFile().getPath();
            int lengthStart =  filepath.lastIndexOf("/");
            int lengthEnd = filepath.length();
            String path = filepath.substring(lengthStart+1, lengthEnd);
            JobFileCache.getModelSizeKb();
            Log.d("SendGcodeFragment","iniFileInformationA"+path);
            if(JobFileCache.getModelName()==null) {
                fileTypeText.setText(path);
            }else{
                fileTypeText.setText(JobFileCache.getModelName());
            }
        }
    }
    /**
     * Applies the same naming rule as initFileInformation without its null check, so a model file
     * must be cached.
     */
    private void updateFileName(){
        String filepath = JobFileCache.getModelFile().getPath();
        int lengthStart = filepath.lastIndexOf("/");
        int lengthEnd = filepath.length();
        String path = filepath.substring(lengthStart+1, lengthEnd);
        JobFileCache.getModelSizeKb();

        if(JobFileCache.getModelName()==null) {
            fileTypeText.setText(path);
        }else{
            fileTypeText.setText(JobFileCache.getModelName());
        }
    }

    /**
     * Appends msg, rebuilds the adapter from the whole list and hides send; errorList and
     * sendButton must already exist from onCreateView.
     */
    private void showError(String msg){
        errorMessages.add(msg);
        errorMessageArray =  errorMessages.toArray(new String[]{});
        errorAdapter=new ArrayAdapter<>(getContext(),layout.row_error_list , id.errorMessage,    errorMessageArray);
        errorList.setAdapter(errorAdapter);
        sendButton.setVisibility(View.GONE);

    }

    /**
     * The click listener given to the dialog reshows the existing progress dialog, if any, as
     * indeterminate and sends the cached model file again through the same progressListener.
     */
    private void showAlert(final String msg){
        postToHandler( new Runnable() {
            @Override
            public void run() {
                new DialogFactory(getContext()).createTitledDialog(   getStringSafe( Strings.title_alert ),msg,
                        getStringSafe( Strings.button_retry ) ,getStringSafe( Strings.button_cancel ),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (progressDialog != null) {

                                    progressDialog.setIndeterminate(true);
                                    progressDialog.show();
                                }
                                printerController.sendToPrint( JobFileCache.getModelFile(), progressListener );
                            }
                        }).show();
            }
        });
    }
    /**
     * The image area is 120dp high, or 195dp when a preview exists, and always spans the parent's
     * width.
     */
    private void setupViews(){
        RelativeLayout relativeLayout = (RelativeLayout)rootView.findViewById( id.fragment_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
        params.height =dpToPx(120);
        if(previewBitmap!=null){
            params.height =dpToPx(195);
        }
        params.width= RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeLayout.setLayoutParams(params);
        imageContainer = rootView.findViewById(id.fragment_image);
        final View workBlock = rootView.findViewById(id.work_block_gcode);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a cached preview, taps on the image do nothing.
                if(JobFileCache.getPreview()==null){
                    return;
                }
                Integer top,bottom,left,right;
                // The integer division runs before the multiplication: a 300px container gives
                // 300/3*2 = 200, and a 301px one also gives 200.
                top =Integer.valueOf( imageContainer.getHeight()/3*2);
                bottom =0;
                left =0;
                right =0;
                Log.d("Height",String.valueOf( imageContainer.getHeight()));
                // toggles the work block between shifted up by two thirds of the image and unshifted
                if(workBlock.getPaddingTop()==0) workBlock.setPadding(left,top*-1,right,bottom);
                else workBlock.setPadding(left,0,right,bottom);
                Log.d("PaddingB",String.valueOf( workBlock.getPaddingTop()));
            }
        });
        sendButton = rootView.findViewById(id.button_SendGcode);
        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // Warns below 30% remaining. Example: filamentLeft1 60 and capacity "240" give
                // 0.25, so the dialog appears. Capacity strings go through Double.valueOf, which
                // throws on non-numeric text. The second cartridge is checked only when
                // cartridge2 is set, and short-circuiting keeps the "-1" default out of the
                // division.
                String capacity1 = FilamentInfo.getTotalLength(cartridge1);
                String capacity2 = "-1";
                if (cartridge2 != null)
                    capacity2 = FilamentInfo.getTotalLength(cartridge2);

                if (Double.valueOf(filamentLeft1) / Double.valueOf(capacity1) < 0.3 || (cartridge2 != null &&
                        Double.valueOf(filamentLeft2) / Double.valueOf(capacity2) < 0.3)) {
                    // The first listener starts the print anyway; the second opens a web page
                    // through an ACTION_VIEW intent.
                    alertDialog.createMessageDialog(getString(Strings.low_filament_message),getString(Strings.button_continue),
                            getString(Strings.buy_now),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startPrint();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.filament-store.example/"));
                                    startActivity(intent);
                                }
                            }).show();
                }
                else
                    startPrint();

            }
        } );
    }
    /**
     * Unzips only the entries named print.3w and header.3w into the archive's own directory,
     * overwriting files already there. For example, /data/job/a.3cp yields /data/job/print.3w.
     * Exceptions are caught and ignored, so the caller learns of a failure only when it reads
     * print.3w.
     */
    private void extractPrintFile(String path) {
        int index = path.lastIndexOf('/');
        // Keeps the trailing slash, so the entry name can be appended directly.
        String destPath = path.substring(0, index + 1);

        Log.d("srcPath", path);
        Log.d("destPath", destPath);

        try {
            FileInputStream fin = new FileInputStream(path);
            //using the zip InputStream
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(fin));

            ZipEntry ze = null;

            int count;
            byte[] buffer = new byte[4096];

            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();//get the current fileName

                // only print.3w and header.3w are extracted next to the archive
                if (fileName.equals("print.3w") || fileName.equals("header.3w")) {
                    File file = new File(destPath + fileName);

                    if (ze.isDirectory()) {
                        file.mkdirs();
                    } else {
                        FileOutputStream fout = new FileOutputStream(file);
                        BufferedOutputStream out = new BufferedOutputStream(
                                fout, buffer.length);

                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so each extracted file gets only its own bytes.
                        while ((count = zis.read(buffer, 0, buffer.length))
                                != -1) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                        out.close();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Order matters: rootView and printerController must exist before the helpers, previewBitmap
     * before initFileInformation and setupViews, and setupViews assigns sendButton before
     * hideSendButton. Send stays hidden until a query result passes every check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView= inflater.inflate(layout.fragment_send_gcode, container, false);
        alertDialog = new DialogFactory(getActivity());
        printerController = getAppManager().getPrinterManager();
        Log.i("SendGcodeFragment","iniSendGocedPage v 1.0");
        previewBitmap = JobFileCache.getPreview();
        initFileInformation();
        setupViews();
        initPrinterList();
        initErrorList();
        hideSendButton();
        return rootView;
    }

    /**
     * A null listener is ignored. Needs onCreateView to have run, because printerListFragment is
     * assigned in initPrinterList.
     */
    public void setPrinterSelectListener( PrinterSelectListener printerSelectListener ) {
        if ( printerSelectListener == null )
            return;

        this.printerSelectListener = printerSelectListener;
        this.printerListFragment.setSelectionListener(
                new PrinterListFragment.PrinterSelectionListener() {
                    @Override
                    public void onPrinterSelected( XyzPrinter printer ) {
                        printerController.cancelCurrentTask();
                        hideSendButton();
                        SendGcodeFragment.this.printerSelectListener.onPrinterSelected( printer );
                    }
                } );
    }

    public void setSendCallback(SendCallback  sendCallback) {
        this.sendCallback = sendCallback;
    }

    /**
     * Rounds to the nearest pixel: 120dp at density 1.5 gives 180px.
     */
    public  int dpToPx( int dp ) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round( (float)dp * density );
    }

    @Override
    public void onBegin() {
        Log.i("SendGcodeFragment","Begin");
    }

    /**
     * A failed query replaces the list with a single message from getErrorMessage and hides send;
     * a null message, as when detached, becomes an empty row.
     */
    @Override
    public void onError( Exception e ) {
        errorMessages.clear();
        Log.i("SendGcodeFragment","onError");
        e.printStackTrace();
        String msg = getErrorMessage(e)==null?"":getErrorMessage(e);
        showError(msg);

    }

    @Override
    public void onFinish() {
        Log.i("SendGcodeFragment","onFinish");

    }

    @Override
    public void onReceive( QueryResult queryResult ) {
        // Filament left is divided by 1000 with integer truncation, so 12345 becomes 12. With a
        // single value, filamentLeft2 and cartridge2 are cleared.
        cartridge1=queryResult.getCartridges()[0];
        int tempFilamentLeft[] = queryResult.getFilamentLeft();
        if(tempFilamentLeft.length>1) {
            filamentLeft1=tempFilamentLeft[0] / 1000;
            filamentLeft2=tempFilamentLeft[1] / 1000;
            cartridge2=queryResult.getCartridges()[1];
        }else{
            filamentLeft1=tempFilamentLeft[0] / 1000;
            filamentLeft2 = 0;
            cartridge2 = null;
        }
        updateFileName();
        // Each result starts from an empty error list.
        errorMessages.clear();
        errorMessageArray=null;
        if(queryResult==null){
            Log.i("SendGcodeFragment","not Get QueryResult");

            return;
        }
        Log.i("SendGcodeFragment","Get QueryResult");
        try {
            File target;

            String path = JobFileCache.getModelFile().getPath();
            Log.i("getpath",path+";"+path.substring(path.length()-3,path.length()));
            // collectErrors writes any printer error texts into errorMessages; they keep send
            // hidden at the end.
            String filamentError = collectErrors(queryResult.getErrorCodes());
            String jobname = "";
            if(JobFileCache.getModelName()!=null) jobname=JobFileCache.getModelName();

            // A path ending in .3w is used directly, and a .3cp path is unzipped and its print.3w
            // used. Otherwise the cached job name decides in the same way, and with no name the
            // file is rejected. A path shorter than four characters throws in substring and lands
            // in the catch below.
            if(path.substring(path.length()-3,path.length()).lastIndexOf(".3w")>-1){

                target = new File(path);

            }else {
                    if (path.substring(path.length() - 4, path.length()).lastIndexOf(".3cp") > -1) {

                        extractPrintFile(path);
                        String destPath = path.substring(0, path.lastIndexOf('/') + 1);
                        destPath += "print.3w";
                        Log.i("mechine","destPath"+destPath);
                        target = new File(destPath);
                    } else if (jobname =="") {
                        // Rejects the file with a type-mismatch message and returns before any
                        // header is read.
                        errorMessages.add("Printer type is not match");
                        if(filamentError!=null)
                        {
                            showError(filamentError);
                            return;
                        }
                        errorMessageArray = errorMessages.toArray(new String[]{});
                        errorAdapter = new ArrayAdapter<>(getContext(), layout.row_error_list, id.errorMessage, errorMessageArray);
                        errorList.setAdapter(errorAdapter);
                        return;
                    }else {
                        if (jobname.lastIndexOf(".3w") > -1) {

                            target = new File(path);

                        } else if (jobname.lastIndexOf(".3cp") > -1) {
                            extractPrintFile(path);
                            String destPath = path.substring(0, path.lastIndexOf('/') + 1);
                            destPath += "print.3w";
                            Log.i("mechine","destPath"+destPath);
                            target = new File(destPath);
                        } else {
                            target = null;
                        }
                    }
            }
                    // The machine string from the file header is checked against the type derived
                    // from the printer serial number. A mismatch adds a message and returns
                    // without changing send's visibility.
                    PrintHeaderParser printHeaderParser = new PrintHeaderParser(getContext(), target);
                Log.i("mechine", printHeaderParser.getMachine());
                String fileType = PrinterType.getPrinterTypeFromFile(printHeaderParser.getMachine());
                String serialType = PrinterType.getPrinterTypeFromSerialNumber(queryResult.getSerialNumber());
                Log.i("mechine", serialType + " ;  " + fileType);

                    if (!PrinterType.isFileSupported(printHeaderParser.getMachine(), serialType)) {

                        errorMessages.add("Printer type is not match");
                        if (filamentError != null) {
                            showError(filamentError);

                        } else {
                            errorMessageArray = errorMessages.toArray(new String[]{});
                            errorAdapter = new ArrayAdapter<>(getContext(), layout.row_error_list, id.errorMessage, errorMessageArray);
                            errorList.setAdapter(errorAdapter);


                        }
                        return;
                    }
                    if (filamentError != null) {
                        showError(filamentError);
                        return;
                    }
                    // Only here can send become visible: the type check passed and collectErrors
                    // added no message.
                    errorMessageArray = errorMessages.toArray(new String[]{});
                    errorAdapter = new ArrayAdapter<>(getContext(), layout.row_error_list, id.errorMessage, errorMessageArray);
                    errorList.setAdapter(errorAdapter);
                    if(errorMessageArray.length==0){

                        sendButton.setVisibility(View.VISIBLE);
                    }
                    else
                        sendButton.setVisibility(View.GONE);
                }catch (Exception e){

            }

        }




}
