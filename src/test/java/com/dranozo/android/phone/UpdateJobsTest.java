/*
 * Starts a SyncServer on loopback, points the server.url system property at it, and then runs the
 * My screen's update check and the crash handler's report against it. The update check reads an
 * UpdateServer.xml written into a temporary folder handed to the server, so each test sets the
 * version it sees. The replies arrive asynchronously, so waitFor polls while idling the main
 * looper. After each test the property is restored and the server stopped.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.app.AppUpdateService;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.update.CrashHandler;
import app.update.UpdateDialogFragment;
import server.SyncServer;

/** The update check from My and the crash report, against the stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private SyncServer server;
    /**
     * Read when the test instance is built, before startServer changes the property, so stopServer
     * can put the old value back.
     */
    private final String serverUrl = System.getProperty("server.url");

    private void startServer(File files) throws Exception {
        server = new SyncServer(files);
        // The server is started with port 0, and port() is read back afterwards to build the URL
        // it actually listens on.
        server.start(0);
        // Set before any activity is built, so the update check reads this address.
        System.setProperty("server.url", "http://127.0.0.1:" + server.port());
    }

    private MyActivity checkWithServerVersion(String xml) throws Exception {
        File files = dir.newFolder();
        // The version file is written before the server starts, so the very first request already
        // finds it.
        Files.write(new File(files, "UpdateServer.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        startServer(files);
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        my.findViewById(R.id.ly_checkUpdate).performClick();
        return my;
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds in all, and idles the main
     * looper each turn so posted callbacks run. It returns quietly on timeout and leaves the
     * following assertions to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void stopServer() {
        System.setProperty("server.url", serverUrl);
        server.stop();
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        MyActivity my = checkWithServerVersion("<update><ver>99</ver><updateurl>http://127.0.0.1/app.apk</updateurl>"
                + "<note> Faster lists </note></update>");
        waitFor(() -> my.getSupportFragmentManager().findFragmentByTag("appUpdateFragment") != null);
        UpdateDialogFragment update = (UpdateDialogFragment) my.getSupportFragmentManager().findFragmentByTag("appUpdateFragment");
        // The check sets this flag, so version 99 must count as newer than the installed app.
        assertTrue(new ConfigCenter().isHasNewVer());
        // The storage permission is granted before the click, and the test then expects the
        // download service to be started.
        Shadows.shadowOf(my.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        update.getView().findViewById(R.id.btn_update).performClick();
        // The service start is recorded by the application shadow, and this call removes it from
        // the queue.
        Intent download = Shadows.shadowOf(my.getApplication()).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://127.0.0.1/app.apk", download.getStringExtra("updateUrl"));
    }

    @Test
    public void theAppReportsAnUncaughtExceptionToTheServer() throws Exception {
        startServer(dir.newFolder());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        // the handler's report, without the process exit that follows it
        ((CrashHandler) handler).handleException(new IllegalStateException("list broke"));
        // Reports are added to server.crashes as the server receives them, so the test waits until
        // the first report body is there.
        waitFor(() -> !server.crashes.isEmpty());
        assertTrue(new String(server.crashes.get(0), StandardCharsets.UTF_8).contains("list broke"));
    }
}
