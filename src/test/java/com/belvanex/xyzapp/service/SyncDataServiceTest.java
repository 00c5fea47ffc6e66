/*
 * Drives SyncDataService directly through its binder against an in-process FTP server, checking
 * the code each sync hands to the callback. The code is 1 when the sync completes, -1 when the
 * server refuses a command or the login, and -2 when free space is short. Each test changes the
 * server's home folder between syncs and then inspects the mirror under the gallery folder. setUp
 * mounts storage, creates the gallery root and configures the binder before any sync. tearDown
 * waits out any running worker so the static syncing flag is clear for the next test.
 */
package com.belvanex.xyzapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.belvanex.stubs.ftp.GalleryFtpServer;
import com.belvanex.xyzapp.app.AppHarness;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest {
    private GalleryFtpServer server;
    private SyncDataService.SyncBinder binder;
    /**
     * Codes come in through the callback, possibly from the sync's worker thread. A blocking queue
     * lets sync() wait until one arrives.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = AppHarness.ftpServer();
        FtpHarness.mountStorage(1L << 30);
        // The Folder screen makes the XyzGallery root before its sync; the service makes only the folders in it.
        FtpHarness.gallery().mkdirs();
        binder = (SyncDataService.SyncBinder) Robolectric.setupService(SyncDataService.class).onBind(null);
        binder.setCallback(results::add);
        binder.configure(GalleryFtpServer.HOST, 21, server.username(), server.password());
    }

    @After
    public void tearDown() throws Exception {
        FtpHarness.awaitSyncEnd();
    }

    /**
     * Starts one sync and returns the first code delivered within 20 seconds. It then waits for
     * the worker to end, so the next startSync begins with no worker running.
     */
    private int sync() throws Exception {
        binder.startSync();
        Integer code = results.poll(20, TimeUnit.SECONDS);
        FtpHarness.awaitSyncEnd();
        return code;
    }

    private File local(String path) {
        return new File(FtpHarness.gallery(), path);
    }

    private File remote(String path) {
        return new File(server.home(), path);
    }

    @Test
    public void changedSizeDownloadsAgainAndWhatLeftTheServerGoes() throws Exception {
        assertEquals(1, sync());
        assertArrayEquals(Files.readAllBytes(remote("Toys/cube.stl").toPath()), Files.readAllBytes(local("Toys/cube.stl").toPath()));
        assertTrue(local("Brackets/bracket.3w").exists());

        // Appending in place changes the file's size, and that change is what makes the next sync
        // fetch the file again.
        try (FileOutputStream out = new FileOutputStream(remote("Toys/cube.stl"), true)) {
            out.write("solid extra\nendsolid extra\n".getBytes("UTF-8"));
        }
        assertTrue(remote("Toys/cube.3cp").delete());
        for (File f : remote("Brackets").listFiles()) {
            assertTrue(f.delete());
        }
        assertTrue(remote("Brackets").delete());
        // An empty file is added on the server, and the checks below expect it not to appear
        // locally.
        remote("Toys/empty.stl").createNewFile();
        assertEquals(1, sync());

        assertArrayEquals(Files.readAllBytes(remote("Toys/cube.stl").toPath()), Files.readAllBytes(local("Toys/cube.stl").toPath()));
        assertFalse(local("Toys/cube.3cp").exists());
        assertFalse(local("Brackets").exists());
        assertFalse(local("Toys/empty.stl").exists());
    }

    @Test
    public void aRefusedListingOrDownloadFailsTheSyncAndDeletesNothing() throws Exception {
        assertEquals(1, sync());
        // refusedCommand makes the server reject exactly that command. With the Toys listing
        // refused, the sync fails and the copy from the first sync stays.
        server.refusedCommand = "LIST //Toys";
        assertEquals(-1, sync());
        assertTrue(local("Toys/cube.stl").exists());

        assertTrue(local("Toys/cube.stl").delete());
        // With the local cube.stl removed, the refused download fails the sync, and cube.3cp in
        // the same folder is kept.
        server.refusedCommand = "RETR //Toys/cube.stl";
        assertEquals(-1, sync());
        assertTrue(local("Toys/cube.3cp").exists());
    }

    @Test
    public void tooLittleSpaceGivesMinusTwoAndDownloadsNothing() throws Exception {
        long total = 0;
        for (String name : new String[]{"Brackets/bracket.stl", "Brackets/bracket.3w", "Brackets/bracket-assembly.pdf", "Toys/cube.stl", "Toys/cube.3cp"}) {
            total += remote(name).length();
        }
        // Free space is the five files' total rounded down to whole StatFs blocks, so it is at
        // most the total. That is not enough: the service reports -2 and downloads none of the
        // files.
        FtpHarness.mountStorage(total);
        assertEquals(-2, sync());
        assertFalse(local("Toys/cube.stl").exists());

        // A wrong password gives -1 rather than -2 while space is still short, so the failed login
        // is what gets reported.
        binder.configure(GalleryFtpServer.HOST, 21, server.username(), "wrong");
        assertEquals(-1, sync());
    }

    /**
     * Robolectric has only SDK 35's android-all offline, so the start below Android O is run by
     * lowering Build.VERSION.SDK_INT and running the Application's onCreate again.
     */
    @Test
    public void serviceStartsBelowOreoIsBoundByFolderAndStopsWithTheLastActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(null, shadowOf(app).getNextStartedService());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, rewritten here through reflection. N_MR1 is API 25, the
        // last level below Oreo.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            app.onCreate();
        } finally {
            // Restored in finally, so the rest of this test and every later test see the real SDK
            // level even if onCreate throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncDataService.class.getName(), started.getComponent().getClassName());

        FtpHarness.prepareMain();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity on its own binds nothing. The binding comes from opening the Folder
        // section.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        FtpHarness.select(main.get(), R.id.nav_folder);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Destroying one activity while another still lives stops nothing.
        second.pause().stop().destroy();
        assertEquals(null, shadowOf(app).getNextStoppedService());
        main.pause().stop().destroy();
        // Destroying the last activity unbinds the Folder screen's connection and stops the
        // service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
