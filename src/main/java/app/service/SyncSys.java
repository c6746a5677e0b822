package app.service;

import android.content.Context;
import android.os.Message;

import app.database.SyncHelper;
import app.http.AnnexFileCrypto;
import app.net.CloudClient;

import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data sync. It exports the rows changed since the last sync with SyncHelper and posts them,
 * with the user, the password, the device id and the server's time of the last sync, to the sync
 * URL. The reply's first line is "code&serverTime" (code 1 rows follow, 0 nothing changed, -5 the
 * user or password is wrong); the lines after it are the other devices' changes in SyncHelper's
 * format, and are imported.
 */
public class SyncSys {
    private static final SyncSys instance = new SyncSys();
    private static boolean syncing = false;

    private Calendar clientSyncTime;
    private String serverSyncTime;
    private String user;
    private String password;
    private String deviceId;
    private String syncUrl;

    public static SyncSys getInstance() {
        return instance;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public static void clearSyncing() {
        syncing = false;
    }

    public void saveSyncConfig(String lastSyncIso, String serverSyncTime, String user, String password,
                               String deviceId, String syncUrl) {
        this.clientSyncTime = DateTime.parseDateTime(lastSyncIso);
        this.serverSyncTime = serverSyncTime;
        this.user = user;
        this.password = password;
        this.deviceId = deviceId;
        this.syncUrl = syncUrl;
    }

    public Calendar getClientSyncTime() {
        return clientSyncTime;
    }

    public Calendar getServerSyncTime() {
        return DateTime.parseMillis(serverSyncTime);
    }

    /** Whether there are local changes or attachments that the server does not have yet. */
    public boolean needsSync() {
        if (clientSyncTime != null && SyncHelper.hasThingsModifiedAfter(clientSyncTime)) {
            return true;
        }
        List<?> notUploaded = new ItemService().getUnsyncedItems();
        return notUploaded != null && !notUploaded.isEmpty();
    }

    public boolean startSync(final Context context, final SyncHandler handler) {
        if (syncing) {
            return false;
        }
        syncing = true;
        Thread th = new Thread() {
            @Override
            public void run() {
                SyncMessage result = sync();
                syncing = false;
                handler.sendMessage(Message.obtain(handler, 2, result));
            }
        };
        th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                syncing = false;
                handler.sendMessage(Message.obtain(handler, 3, new SyncMessage(-1, false, String.valueOf(ex.getMessage()))));
            }
        });
        th.start();
        return true;
    }

    private SyncMessage sync() {
        Calendar startTime = DateTime.nowUtc();
        SyncHelper helper = new SyncHelper();
        Map<String, Object> params = new HashMap<>();
        params.put("u", user);
        params.put("d", deviceId);
        params.put("t", serverSyncTime);
        params.put("data", helper.exportChangesSince(clientSyncTime));
        String reply;
        try {
            params.put("p", new AnnexFileCrypto().encrypt(password, AnnexFileCrypto.getKey()));
            reply = CloudClient.post(syncUrl, params);
        } catch (Exception e) {
            return new SyncMessage(-1, false, String.valueOf(e.getMessage()));
        }
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(reply.split("\r\n")));
        String[] head = lines.remove(0).split("&");
        int code;
        try {
            code = Integer.parseInt(head[0]);
        } catch (NumberFormatException e) {
            return new SyncMessage(-1, false, reply);
        }
        if (code != 0 && code != 1) {
            return new SyncMessage(code, false, reply);
        }
        if (code == 1) {
            // A row that cannot be imported throws, so the sync ends as an error and the sync
            // times stay where they were; what came in before it is still shown.
            try {
                helper.importRecords(lines);
            } finally {
                TagSys.clearCache();
                ThingFolderSys.clearCache();
            }
        }
        helper.deleteDoInfoBefore(startTime);
        clientSyncTime = startTime;
        serverSyncTime = head[1];
        return new SyncMessage(code, true, "sync finish.");
    }
}
