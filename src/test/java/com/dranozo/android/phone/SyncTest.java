/*
 * Runs the account screens and the sync code against a SyncServer started on a loopback port
 * before each test. The server's address reaches the app through the server.url system property.
 * Registration and sign-in go through RegistActivity and LoginActivity, while data sync goes
 * through Sync for whole runs and SyncSys for single calls. Two devices are played on one emulated
 * phone by swapping the database file and the TThingsConfig preferences between runs. Network work
 * happens off the main thread, so waitFor polls and idles the main looper until a condition holds.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.database.DatabaseManager;
import app.http.AnnexFileCrypto;
import app.net.CloudClient;
import app.service.SettingsService;
import app.service.SyncHandler;
import app.service.SyncMessage;
import app.service.SyncSys;
import server.SyncServer;

/** Account and sync against the stub server (stubs/server) on loopback, through the app's screens and Sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * One account is shared by every test, and register() creates it on each fresh server.
     */
    private static final String USER = "ann@example.com", PASSWORD = "secret1";
    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        server = new SyncServer(new File("stubs/server/files"));
        // Port 0 lets the system pick a free port, which port() then reports for the URL.
        server.start(0);
        // setProperty returns the previous value, which stopServer puts back after the test.
        serverUrl = System.setProperty("server.url", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.setProperty("server.url", serverUrl);
        server.stop();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds in all, idling the main looper
     * each round so callbacks posted from worker threads run. The final assert fails the test if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Creates the account directly over HTTP, with the password encrypted under the default key.
     * The server answers "1" when the account is added.
     */
    private void register() throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("t", "add");
        param.put("em", USER);
        param.put("pw", new AnnexFileCrypto().encrypt(PASSWORD, AnnexFileCrypto.getDefaultKey()));
        assertEquals("1", CloudClient.post(new ConfigCenter().getUserRegistUrl(), param));
    }

    @Test
    public void registerThenSignInWithWrongAndRightPassword() throws Exception {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.email, USER);
        type(regist, R.id.reEmail, USER);
        type(regist, R.id.password1, PASSWORD);
        regist.findViewById(R.id.btn_regist).performClick();
        // Registration finishes on a worker thread. Success shows as the screen starting the next
        // activity, which the next line checks is the login screen.
        waitFor(() -> Shadows.shadowOf(regist).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(regist).getNextStartedActivity().getComponent().getClassName());

        Intent intent = new Intent(app, LoginActivity.class).putExtra("mustWebVerify", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.email, USER);
        type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_Email_password), ShadowToast.getTextOfLatestToast());
        // A refused sign-in shows a toast and starts no screen.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainListActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in stores the user and a free account type in ConfigCenter.
        assertEquals(USER, ConfigCenter.getDefUser());
        assertEquals(ConfigCenter.UserType.UserTypeFree, ConfigCenter.getUserType());
    }

    /** Signs in on this device as LoginActivity does, then runs a manual sync and waits for its end. */
    private List<Sync.SyncStatus> signInAndSync() throws InterruptedException {
        ConfigCenter config = new ConfigCenter();
        config.setDefUser(USER);
        config.setUserPw(PASSWORD);
        config.syncWithServer(app);
        final List<Sync.SyncStatus> statuses = new ArrayList<>();
        // Records every status Sync reports during this run, in order.
        Sync.SyncListener listener = (status, changed) -> statuses.add(status);
        Sync.addListener(listener);
        Sync.getInstance().startSync(app, true, true, true);
        // Waits until a failure or an attachment-sync result is reported; a data success alone
        // does not end the wait.
        waitFor(() -> statuses.contains(Sync.SyncStatus.fail) || statuses.contains(Sync.SyncStatus.annexSyncSucceed)
                || statuses.contains(Sync.SyncStatus.annexSyncFail));
        // Removing the listener stops later runs from adding to this run's list.
        Sync.removeListener(listener);
        return statuses;
    }

    @Test
    public void thingAndAttachmentReachTheUsersSecondDevice() throws Exception {
        register();
        // Device A: a note with an image, saved as the editor saves it.
        byte[] image = {1, 2, 3, 4, 5};
        // The image is written into the attachment folder and linked from the remark by its file
        // name.
        File file = new File(AnnexUtil.getAnnexDir(app), "photo.jpg");
        Files.write(file.toPath(), image);
        Thing thing = new Thing();
        thing.setTitle("Buy milk");
        thing.setParentId(Thing.INBOX_ID);
        thing.setRemark("<p>list</p><img src='../photo.jpg'>");
        assertEquals(0, new ThingSys().addThing(thing));
        new AnnexUtil().syncThingAnnexes(app, thing, false);
        assertTrue(signInAndSync().contains(Sync.SyncStatus.annexSyncSucceed));

        // Device B: its own database, preferences (so its own device id) and no copy of the image.
        DatabaseManager.getInstance().close();
        // The database was closed first so its file can be renamed; device A's copy is kept as
        // deviceA.db for the last part of the test.
        File db = app.getDatabasePath("dranozo.db"), deviceA = new File(db.getParent(), "deviceA.db");
        assertTrue(db.renameTo(deviceA));
        SharedPreferences prefs = app.getSharedPreferences("TThingsConfig", 0);
        Map<String, ?> prefsA = new HashMap<>(prefs.getAll());
        // restoreSettings below then reloads settings from the now-empty preferences.
        prefs.edit().clear().commit();
        assertTrue(file.delete());
        new SettingsService().restoreSettings(app);
        // A null load confirms the fresh database lacks the note before the sync.
        assertNull(ThingSys.loadThing(thing.getThingId(), ""));

        List<Sync.SyncStatus> statuses = signInAndSync();
        assertTrue(statuses.toString(), statuses.contains(Sync.SyncStatus.succeed));
        assertTrue(statuses.toString(), statuses.contains(Sync.SyncStatus.annexSyncSucceed));
        assertEquals("Buy milk", ThingSys.loadThing(thing.getThingId(), "").getTitle());
        // The image bytes came back from the server, since the local copy was deleted above.
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));

        // Device B purges the thing (the delete log keeps its time to the second) and syncs; device A then syncs.
        Thread.sleep(1100);
        List<Thing> milk = Collections.singletonList(ThingSys.loadThing(thing.getThingId(), ""));
        // Purging takes both calls: recycling the one thing, then deleting it.
        new ThingSys().toRecycle(milk, Thing.DoRange.One);
        new ThingSys().deleteThings(milk);
        assertFalse(signInAndSync().contains(Sync.SyncStatus.fail));
        DatabaseManager.getInstance().close();
        // Restores device A: its database file goes back in place and device B's file is
        // discarded.
        assertTrue(db.delete() && deviceA.renameTo(db));
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> e : prefsA.entrySet()) {
            // Only String values are put back; entries of other types from device A are not
            // restored.
            if (e.getValue() instanceof String) editor.putString(e.getKey(), (String) e.getValue());
        }
        editor.commit();
        new SettingsService().restoreSettings(app);
        // Before syncing, device A still holds the note.
        assertEquals("Buy milk", ThingSys.loadThing(thing.getThingId(), "").getTitle());
        assertTrue(signInAndSync().contains(Sync.SyncStatus.succeed));
        // After syncing, the purge made on device B has removed the note on device A too.
        assertNull(ThingSys.loadThing(thing.getThingId(), ""));
    }

    @Test
    public void dataSyncWithAWrongPasswordIsRefused() throws Exception {
        register();
        new SettingsService().restoreSettings(app);
        // Device A sends a password that does not match the registered one.
        SyncMessage result = syncAsDeviceA("wrong-password");
        assertEquals(-5, result.code);
        assertFalse(result.success);
    }

    @Test
    public void aRowThatCannotBeImportedEndsTheSyncAsAnErrorAndKeepsTheSyncTime() throws Exception {
        register();
        new SettingsService().restoreSettings(app);
        // another device hands in a thing row with fewer fields than its columns
        Map<String, Object> param = new HashMap<>();
        param.put("u", USER);
        param.put("d", "deviceB");
        // This sync request encrypts with AnnexFileCrypto.getKey(), while register() uses
        // getDefaultKey().
        param.put("p", new AnnexFileCrypto().encrypt(PASSWORD, AnnexFileCrypto.getKey()));
        // The payload names the table, gives a header of three columns, and has an add section
        // whose only row holds one field.
        param.put("data", "@tt.tbThing\r\nThingId,RecurId,Title\r\nadd:\r\nbroken\r\n");
        // The reply is ignored; the broken row now waits on the server for device A.
        CloudClient.post(ConfigCenter.getUserSyncUrl(), param);
        assertFalse(syncAsDeviceA(PASSWORD).success);
        // The client sync time still reads the 2010 start value that syncAsDeviceA saved, so the
        // failed import did not move it forward.
        assertEquals("2010-01-01T00:00:00", DateTime.formatIso(SyncSys.getInstance().getClientSyncTime()));
    }

    private SyncMessage syncAsDeviceA(String password) throws Exception {
        // Starts from sync times in 2010 under the device name deviceA, with the password passed
        // in.
        SyncSys.getInstance().saveSyncConfig("2010-01-01T00:00:00", "2010-01-01", USER, password, "deviceA",
                ConfigCenter.getUserSyncUrl());
        // A one-element array lets the anonymous handler hand its message back.
        final SyncMessage[] result = new SyncMessage[1];
        // Both callbacks store the message, so waitFor ends on success or error alike. startSync
        // must also return true for the run to count as started.
        assertTrue(SyncSys.getInstance().startSync(app, new SyncHandler() {
            @Override
            public void onSyncResult(SyncMessage message) {
                result[0] = message;
            }

            @Override
            public void onSyncError(SyncMessage message) {
                result[0] = message;
            }
        }));
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
