package com.belvanex.xyzapp.service;

import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Session, storage and service set-up for the tests of the Folder and Print screens. */
public final class FtpHarness {
    private FtpHarness() {
    }

    /** External storage mounted, with this much free space as StatFs reports it. */
    public static void mountStorage(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** The folder SyncDataService mirrors the server into. */
    public static File gallery() {
        return new File(Environment.getExternalStorageDirectory(), "XyzGallery");
    }

    /**
     * Logs in through LoginApi as LoginActivity does, grants storage, mounts 1 GB of free space, hands
     * bindService the real SyncDataService's binder (Robolectric binds none by itself).
     */
    public static void prepareMain() throws Exception {
        AppHarness.login("ben@example.com", "nozzle456");
        Application app = RuntimeEnvironment.getApplication();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        mountStorage(1L << 30);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncDataService.class),
                Robolectric.setupService(SyncDataService.class).onBind(null));
    }

    /** prepareMain, then MainActivity opened. */
    public static MainActivity openMain() throws Exception {
        prepareMain();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Picks a drawer item and returns the section it shows. */
    public static Fragment select(MainActivity activity, int id) {
        NavigationView navigation = activity.findViewById(R.id.slice_drawer);
        navigation.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until a sync has started (startSync raises the flag before the worker runs). */
    public static void awaitSyncStart() throws Exception {
        waitFor(() -> SyncDataService.isSyncing());
    }

    /** Waits until no sync worker runs, so the next test starts with none (the flag is static). */
    public static void awaitSyncEnd() throws Exception {
        waitFor(() -> !SyncDataService.isSyncing());
    }
}
