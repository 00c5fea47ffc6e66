package com.belvanex.xyzapp.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.stubs.ftp.GalleryFtpServer;
import com.belvanex.stubs.printer.PrinterSimulator;
import com.belvanex.stubs.webapi.WebApiServer;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.LoginApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the stand-ins for tests and the start, and reads what a screen shows. */
public final class AppHarness {
    private static WebApiServer webApi;
    private static PrinterSimulator printer;
    private static GalleryFtpServer ftpServer;

    private AppHarness() {
    }

    /** Starts the web API stand-in once per JVM, on fresh data. */
    public static synchronized WebApiServer webApi() throws IOException {
        if (webApi == null) {
            webApi = WebApiServer.startDefault();
        }
        return webApi;
    }

    /** Starts the FTP server stand-in (127.0.0.1:21) once per JVM; its tree is put back as the data has it. */
    public static synchronized GalleryFtpServer ftpServer() throws Exception {
        if (ftpServer == null) {
            ftpServer = GalleryFtpServer.startDefault();
        }
        ftpServer.listDelayMillis = 0;
        ftpServer.refusedCommand = null;
        ftpServer.reset();
        return ftpServer;
    }

    /**
     * Starts a fresh printer simulator on 127.0.0.1 (stopping the one a test before started), so each
     * test begins with an idle printer at the default values.
     */
    public static synchronized PrinterSimulator printer() throws IOException {
        if (printer != null) {
            printer.stop();
        }
        printer = new PrinterSimulator();
        printer.start();
        return printer;
    }

    /**
     * Like waitFor, but moves the main looper's clock on with real time, so delayed posts run too (the
     * printer list starts the status loop 1.5 s after a choice), and waits up to the given seconds.
     */
    public static void waitWithClock(long seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Logs the member in through the app's own LoginApi, as LoginActivity does, and keeps the session
     * as remembered, so that MainActivity opens on it.
     */
    public static void login(String email, String password) throws Exception {
        webApi();
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        store.clearSession();
        MainActivity.tokenExpired = false;
        LoginApi api = new LoginApi(RuntimeEnvironment.getApplication());
        String[] token = new String[1];
        api.prepare(r -> api.login(email, password, (ApiResponse response) -> token[0] = response.returnMessage));
        waitFor(() -> token[0] != null);
        store.saveAccessToken(token[0], true);
    }

    /** Runs the main looper until the condition holds, as Volley and the tasks post their results there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Pull to refresh, as the user's swipe ends: the layout calls its listener. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                sb.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void savePng(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
