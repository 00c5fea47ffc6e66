/*
 * A dialog that scans a printer's QR code with the camera and opens that printer's registration
 * page. Camera frames go through ScanAreaCropDetector, which passes only the centre 210dp area to
 * a BarcodeDetector. The processor registered in startCamera checks the shape of the first decoded
 * value and hands matching serial numbers to registerPrinter. registerPrinter asks the
 * registration service to check the serial and then for a redirect URL. On success it hides the
 * scanner and loads that URL in the WebView. The registering flag lets only one registration run
 * at a time, showScanMessage gives toast feedback from any thread, and the camera is stopped in
 * onPause and released in onDestroy.
 */
package com.belvanex.xyzapp.app.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog.Builder;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ThemedFragment;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.RegistrationApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.redirect.RedirectBaseResponse;
import com.belvanex.xyzapp.webapi.redirect.RedirectResponse;
import com.belvanex.xyzndk.slice.SlicerParam;

import java.io.IOException;

public class ProductRegistrationDialog extends ThemedFragment {

    private ImageButton cancelButton;
    private WebView webView;

    /**
     * The permission request code, matched again in onRequestPermissionsResult.
     */
    private int cameraRequestCode = 10;

    private RelativeLayout qrLayout;
    private SurfaceView cameraPreview;
    /**
     * Display size from system metrics, set in onCreateView before startCamera reads it for the
     * preview size.
     */
    int screenWidth, screenHeight;

    private ScanAreaCropDetector qrProcessor;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;

    private ImageView qrFrame;
    private Toast toast = null;
    /**
     * Set true when registerPrinter starts. It goes back to false only after the two known
     * rejection codes or an exception, so after a successful redirect or a server error it stays
     * true and later scans are ignored.
     */
    private boolean registering = false;
    private ProgressBar progressBar;
    /**
     * Kept so that showing a new error dialog first dismisses the previous one.
     */
    private Dialog errorDialog;


    /**
     * Uses system resources, so the result is the whole display in pixels, not this view's size.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * May run twice, from onCreateView and again after the permission is granted, so any earlier
     * camera source and detector wrapper are released first.
     */
    private void startCamera() {




        // The 210dp scan square in pixels, the same size ScanningAreaBackground leaves clear. At
        // density 3.0 this gives 630 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());

        if (cameraSource != null) {
            cameraSource.release();
            qrProcessor.release();
        }

        // No barcode formats are set, so the detector is built with its defaults.
        barcodeDetector =
                new BarcodeDetector.Builder(getActivity())
                        .build();


        qrProcessor = new ScanAreaCropDetector(barcodeDetector, width, height);

        // The camera feeds the cropping wrapper, not barcodeDetector directly. Screen height and
        // width are passed in that order as the requested preview size.
        cameraSource = new CameraSource.Builder(getActivity(), qrProcessor)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(screenHeight, screenWidth)
                .build();


        // The camera starts only once the preview surface exists. If the permission is missing, it
        // is requested here and the start is retried from onRequestPermissionsResult.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    return;
                }

                try
                {
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });


        // The processor is set on the wrapper, which returns the delegate's detections, so results
        // arrive here.
        qrProcessor.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> result) {
                SparseArray<Barcode> sparseArray = result.getDetectedItems();
                if (sparseArray.size() > 0) {
                    // Only the first detected code is used when a frame has several.
                    Barcode code = sparseArray.valueAt(0);
                    Log.d("QRcode", code.rawValue);

                    final String scannedCode = code.rawValue.toString();

                    // printer serial numbers have at least 18 characters and start with "3F"
                    if (scannedCode.toString().length() >= 18 && (scannedCode.length() < 18 || scannedCode.substring(0, 2).compareTo("3F") == 0)) {
                        // While a registration is in progress, further valid codes are only
                        // logged.
                        if (!registering)
                            registerPrinter(String.valueOf(scannedCode));
                        else
                            Log.e("processResult", "waiting.................................");

                    } else {
                        Log.d("not SN QRcode", scannedCode);
                        showScanMessage(String.valueOf(scannedCode));
                    }

                    //back to check qr in next 5 sec

                    try {
                        // Blocks the thread that delivers detections for 5 seconds after any code
                        // is seen, whether or not it was accepted.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }


            @Override
            public void release() {

            }
        });


    }//end start Camera


    /**
     * OK closes the whole registration dialog, not just the message.
     */
    private void showErrorDialog(String message) {
        Builder builder = new Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        errorDialog = builder.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View view = inflater.inflate(R.layout.dialog_product_registration, container);
        webView = (WebView) view.findViewById(R.id.webView);
        progressBar = (ProgressBar) view.findViewById(R.id.product_registration_progress);

        cancelButton = (ImageButton) view.findViewById(R.id.cancelButton);

        qrLayout = (RelativeLayout) view.findViewById(R.id.qrRelativeLayout);
        cameraPreview = (SurfaceView) view.findViewById(R.id.camera_preview);




        qrFrame = (ImageView) view.findViewById(R.id.qr_Frame);
        // Starts disabled; showScanMessage enables it for 2 seconds, and a successful redirect
        // leaves it enabled.
        qrFrame.setEnabled(false);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        startCamera();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == cameraRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // startCamera builds a new source and adds another surface callback. If the
                    // surface already exists, surfaceCreated will not fire again, so the source is
                    // started here directly. An IllegalStateException is ignored.
                    startCamera();
                    if (cameraPreview.getHolder().getSurface().isValid()) {
                        cameraSource.start(cameraPreview.getHolder());
                    }
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // After a denial, only a toast is shown and no new request is made.
                Toast.makeText(getActivity(), "Access camera denied", Toast.LENGTH_LONG).show();
            }
        }


    }


    /**
     * Called from the detection callback, not the UI thread. synchronized serialises entry, but
     * the server replies arrive later in callbacks, so the registering flag is what keeps scans
     * out until a result comes back.
     */
    public synchronized void registerPrinter(final String serialNumber) {

        try {
            registering = true;
            Log.e("processResult", "process start.................................");

            final RegistrationApi registrationApi = new RegistrationApi(getContext());
            registrationApi.checkSerialNumber(serialNumber, new BaseApiClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    RedirectBaseResponse result = (RedirectBaseResponse) response;
                    Log.e("Registration", "code: " + result.returnCode + ", msg: " + result.returnMessage);

                    if (result.isSuccess()) {

                        registrationApi.getRegistrationRedirect(serialNumber, new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                RedirectResponse result = (RedirectResponse) response;
                                if (result.isSuccess()) {
                                    // Printer model and type are derived from the serial for the
                                    // analytics event only.
                                    SlicerParam.Machine machine = SlicerParam.getMachineFromSerialNumber(serialNumber);

                                    Bundle b = new Bundle();
                                    b.putString("user_id", SessionStore.getMemberId());
                                    b.putString("printer_sn", (serialNumber != null && serialNumber != "") ? serialNumber : "unknow");
                                    b.putString("printer_name", machine.name());
                                    b.putString("printer_type", SlicerParam.getMachineTypeFromSerialNumber(serialNumber));
                                    XyzAnalyticsApplication.logEvent("select_reg_sn_qr", b);

                                    // The scanner is hidden and the web page takes over.
                                    // registering stays true, so any codes still being detected
                                    // are not registered again.
                                    qrFrame.setEnabled(true);
                                    qrLayout.setVisibility(View.GONE);

                                    webView.setWebViewClient(new RegistrationWebViewClient());
                                    webView.getSettings().setLoadsImagesAutomatically(true);
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                                    webView.loadUrl(result.returnUrl);

                                } else {
                                    Log.e("Registration", "1. code: " + result.returnCode + ", msg: " + result.returnMessage);
                                    showErrorDialog(getString(R.string.message_server_unavailable));
                                }
                            }
                        });
                    } else {
                        // Each of the two known return codes shows a toast and clears registering,
                        // so the user can scan again. Any other code shows the error dialog and
                        // returns with registering still true.
                        if (result.returnCode == 30103003) {//30103003
                            showScanMessage(String.valueOf(getString(R.string.message_printer_already_registered)));
                        } else if (result.returnCode == 30103001) {
                            showScanMessage(String.valueOf(serialNumber));
                        } else {
                            Log.e("Registration", "2. code: " + result.returnCode + ", msg: " + result.returnMessage);
                            showErrorDialog(getString(R.string.message_server_unavailable));
                            return;
                        }
                        registering = false;
                    }
                }
            });

        } catch (Exception e) {
            // An exception thrown while starting the check shows the scanned value and allows
            // another scan.
            showScanMessage(String.valueOf(serialNumber));

            registering = false;
        }

    }


    /**
     * Safe to call from the detector thread because the work is posted to the UI thread. A single
     * toast is reused: on the first call toast is null, so toast.getView() throws and a new toast
     * is created; later calls only change its text.
     */
    public void showScanMessage(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                try {
                    toast.getView().isShown();     // true if visible
                    toast.setText(message);
                } catch (Exception e) {
                    toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                }

                //QR Frame
                qrFrame.setEnabled(true);
                progressBar.setVisibility(View.VISIBLE);
                toast.show();

                // Created on the UI thread inside run(), so after 2000 ms the frame and progress
                // bar are reset on that same thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        qrFrame.setEnabled(false);
                        progressBar.setVisibility(View.GONE);

                    }
                }, 2000);

            }
        });

    }

    /**
     * Keeps navigation inside the WebView and shows the progress bar while each page loads.
     */
    private class RegistrationWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps links in this WebView rather than
            // passing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Only stopped here, so the source can be started again; it is released in onDestroy.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both the camera and the wrapper built in the last startCamera call.
        cameraSource.release();
        qrProcessor.release();
    }

}//end class
