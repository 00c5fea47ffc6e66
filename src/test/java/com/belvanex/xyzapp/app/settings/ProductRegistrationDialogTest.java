/*
 * Checks product registration from Settings. The first use asks for the camera permission. A
 * scanned serial then either loads its registration page in the dialog's web view or shows why it
 * can't. The test plays the camera: startPreview reports the preview surface created, then
 * showToCamera builds a preview frame holding the serial as a QR code and delivers it. scan()
 * chains opening the dialog, starting the preview and showing a code, and it resets toasts before
 * the frame so that each check sees only the toast from its own scan.
 */
package com.belvanex.xyzapp.app.settings;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvanex.stubs.vision.ShadowYuvImage;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.util.SessionStore;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The camera is played here: the preview surface is reported created, then a 640x480 NV21 preview
 * frame showing the code's QR label goes through the vision stand-in's CameraSource, the dialog's
 * ScanAreaCropDetector (crop, JPEG, decode) and the ZXing-backed BarcodeDetector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class ProductRegistrationDialogTest {
    /**
     * The three serials share their prefix and differ only in the last digits; the server side
     * expects one free, one already registered and one unknown.
     */
    private static final String FREE_SERIAL = "3F1JWXUS5AB1234567";
    private static final String REGISTERED_SERIAL = "3F1JWXUS5AB7654321";
    private static final String UNKNOWN_SERIAL = "3F1JWXUS5AB0000000";

    private MainActivity activity;

    /** Shows the camera preview, as the system does once the dialog's surface exists. */
    private ProductRegistrationDialog startPreview() {
        // Idles and returns the added dialog fragment, whose view holds the preview surface.
        ProductRegistrationDialog dialog = SettingsScreen.shown(activity, ProductRegistrationDialog.class);
        SurfaceView preview = dialog.getView().findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Every callback registered on the holder is told the surface exists, which lets the
        // dialog start the camera on it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return dialog;
    }

    /** A camera preview frame (NV21) with the code's QR label in its middle. */
    private static void showToCamera(String code) throws Exception {
        int width = 640, height = 480;
        // The serial is drawn as a 160x160 QR matrix, small enough to sit inside the 640x480
        // frame.
        BitMatrix label = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 160, 160);
        // NV21 stores a full-size luma plane followed by a half-height plane of interleaved
        // chroma, so 640x480 needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling everything with 128 leaves the chroma neutral, so only the luma plane written
        // below gives the picture.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // lx and ly place the pixel inside the centred label. The offsets are (640-160)/2
                // = 240 and (480-160)/2 = 160, so frame pixel (240,160) is label pixel (0,0).
                int lx = x - (width - label.getWidth()) / 2, ly = y - (height - label.getHeight()) / 2;
                boolean dark = lx >= 0 && ly >= 0 && lx < label.getWidth() && ly < label.getHeight() && label.get(lx, ly);
                // Dark modules get luma 20, and everything else, including the area around the
                // label, gets 230, so the code stands out sharply.
                nv21[y * width + x] = (byte) (dark ? 20 : 230);
            }
        }
        CameraSource.deliverPreviewFrame(nv21, width, height);
    }

    @Test
    public void scannedSerialOpensItsRegistrationPageAfterAskingForTheCamera() throws Exception {
        activity = SettingsScreen.openAs("ben@example.com", "nozzle456");
        activity.findViewById(R.id.btnRegistration).performClick();
        // The click only asks for the camera, and the test replies as the system would: it grants
        // the permission and then reports the result to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ProductRegistrationDialog dialog = startPreview();
        showToCamera(FREE_SERIAL);
        WebView page = dialog.getView().findViewById(R.id.webView);
        // The serial is checked and the page loaded in the background, so the test waits until the
        // web view has loaded a URL.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page URL carries the scanned serial and the session's current access token.
        assertEquals("http://127.0.0.1:18085/pages/registration?serial=" + FREE_SERIAL + "&token=" + SessionStore.getAccessToken(),
                shadowOf(page).getLastLoadedUrl());
        // The scanning area is hidden once the page is shown.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.qrRelativeLayout).getVisibility());
    }

    /** Scans the code in a newly opened dialog (the camera permission is granted already). */
    private ProductRegistrationDialog scan(String code) throws Exception {
        activity.findViewById(R.id.btnRegistration).performClick();
        ProductRegistrationDialog dialog = startPreview();
        ShadowToast.reset();
        showToCamera(code);
        return dialog;
    }

    @Test
    public void serialCheckFailuresShowTheirMessages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = SettingsScreen.openAs("ben@example.com", "nozzle456");

        ProductRegistrationDialog dialog = scan(REGISTERED_SERIAL);
        // An already registered serial gets a toast saying so.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_printer_already_registered), ShadowToast.getTextOfLatestToast());
        dialog.getView().findViewById(R.id.cancelButton).performClick();

        dialog = scan(UNKNOWN_SERIAL);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // For an unknown serial the toast shows the serial itself.
        assertEquals(UNKNOWN_SERIAL, ShadowToast.getTextOfLatestToast());
        dialog.getView().findViewById(R.id.cancelButton).performClick();

        // The server refuses the call (here: an app key it does not know).
        String appKey = SessionStore.getAppKey();
        // The app key is swapped for one the server refuses. The finally block restores it even if
        // the wait fails, so the later steps and tests run with the working key.
        SessionStore.setAppKey("revoked-key");
        ProductRegistrationDialog refused;
        try {
            refused = scan(FREE_SERIAL);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            SessionStore.setAppKey(appKey);
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // A refused call shows the server-unavailable message in an alert rather than a toast.
        assertEquals(activity.getString(R.string.message_server_unavailable),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert also closes the registration dialog, which happens through posted
        // work, hence the wait.
        waitFor(() -> !refused.isAdded());
    }
}
