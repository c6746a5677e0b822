package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.database.DatabaseManager;
import app.http.AnnexFileCrypto;
import app.net.CloudClient;
import app.service.SettingsService;
import app.service.SyncHandler;
import app.service.SyncMessage;
import app.service.SyncSys;
import server.SyncServer;

/** The app's sync against the stub server (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String USER = "ann@example.com", PASSWORD = "secret";
    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;

    @Before
    public void startServerAndRegister() throws Exception {
        server = new SyncServer(new File("stubs/server/files"));
        server.start(0);
        System.setProperty("server.url", "http://127.0.0.1:" + server.port());
        Map<String, Object> param = new HashMap<>();
        param.put("t", "add");
        param.put("em", USER);
        param.put("pw", new AnnexFileCrypto().encrypt(PASSWORD, AnnexFileCrypto.getDefaultKey()));
        assertEquals("1", CloudClient.post(CloudClient.SERVER + "/Account/UserRegist.ashx", param));
    }

    @After
    public void stopServer() {
        System.clearProperty("server.url");
        server.stop();
    }

    /** Opens a device's own database and points SyncSys at the server as ConfigCenter does. */
    private void device(String deviceId, String password) {
        new SettingsService().restoreSettings(app);
        SyncSys.getInstance().saveSyncConfig("2010-01-01T00:00:00", "2010-01-01", USER, password, deviceId,
                CloudClient.SERVER + "/Sync/UserSync5.ashx");
    }

    private SyncMessage sync() throws InterruptedException {
        final SyncMessage[] result = new SyncMessage[1];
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
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no sync result", result[0]);
        return result[0];
    }

    @Test
    public void thingAddedOnOneDeviceArrivesOnTheOther() throws Exception {
        device("deviceA", PASSWORD);
        Thing thing = new Thing();
        thing.setTitle("Buy milk");
        thing.setParentId(Thing.INBOX_ID);
        assertEquals(0, new ThingSys().addThing(thing));
        SyncMessage first = sync();
        assertTrue(first.message, first.success);

        // The second device: another id and a database of its own.
        DatabaseManager.getInstance().close2();
        File db = app.getDatabasePath("dranozo.db");
        assertTrue(db.renameTo(new File(db.getParent(), "deviceA.db")));
        device("deviceB", PASSWORD);
        assertEquals(null, ThingSys.loadThing(thing.getThingId(), ""));
        SyncMessage second = sync();
        assertEquals(1, second.code);
        assertEquals("Buy milk", ThingSys.loadThing(thing.getThingId(), "").getTitle());

        // Nothing new since: the next sync reports no change.
        assertEquals(0, sync().code);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        device("deviceA", "wrong");
        SyncMessage result = sync();
        assertEquals(-5, result.code);
        assertEquals(false, result.success);
    }
}
