package com.belvanex.xyzapp.app;

import android.app.Activity;
import android.view.View;

import com.belvanex.xyzapp.app.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not part of the test run): runs the stand-ins, opens the launcher under Robolectric,
 * prints the screen's visible text and writes target/start.png. README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.webApi();
        AppHarness.ftpServer();
        AppHarness.printer();
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        View screen = activity.getWindow().getDecorView();
        File png = new File("target/start.png");
        AppHarness.savePng(screen, png);
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        System.out.print(AppHarness.visibleText(screen));
        System.out.println("---- screen written to " + png.getPath() + " ----");
    }
}
