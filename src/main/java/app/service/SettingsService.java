package app.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.database.DatabaseManager;
import app.database.DefaultThingSeeder;
import app.database.ThingDao;

import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.utils.DateTime;

import java.util.HashMap;

/**
 * Opens and seeds the database at start, and keeps the settings that live in it: the app version,
 * the note password (tbUserConfig) and, per user, the account settings (tbClientConfig).
 */
public class SettingsService {

    /** tbUserConfig key of the encoded note password. */
    public static final String NOTE_PASSWORD_KEY = "NotePassword";
    /** tbClientConfig keys and the preference keys ConfigCenter keeps them under. */
    public static final String[][] CLIENT_KEYS = {{"BuildNextRecurDate", "BuildNextRecurDate"}, {"UserPw", "UserPw"},
            {"EndDate", "UserEndDate"}, {"LastSyncTime", "LastSyncTime"}, {"ServerSyncTime", "ServerSyncTime"},
            {"annexLastDownloadTime", "AnnexLastSyncTime"}};

    public static String versionName = "";
    public static Context context = null;

    /** The app version name. */
    public static String getVersionName() {
        return versionName;
    }

    public void setVersionName(String version) {
        versionName = version == null ? "" : version;
    }

    /** The encoded note password, "" when none is set. */
    public static String getEntryPassword() {
        try {
            String pw = new DefaultThingSeeder().loadUserConfig().get(NOTE_PASSWORD_KEY);
            return pw == null ? "" : pw;
        } catch (Exception e) {
            return "";
        }
    }

    public void setEntryPassword(String password) {
        DefaultThingSeeder seeder = new DefaultThingSeeder();
        if (seeder.loadUserConfig().containsKey(NOTE_PASSWORD_KEY)) {
            seeder.updateUserConfig(NOTE_PASSWORD_KEY, password);
        } else {
            seeder.insertUserConfig(NOTE_PASSWORD_KEY, password);
        }
    }

    /** Opens the database, seeding it when it is new. */
    public void restoreSettings(Context cxt) {
        context = cxt.getApplicationContext();
        new DefaultThingSeeder().initDatabase(context);
        seedIfEmpty();
    }

    /** Opens the database after importing the user's saved one ("user.db"), if there is one. */
    public void importSettings(Context cxt, String user) {
        context = cxt.getApplicationContext();
        new DefaultThingSeeder().openDatabaseFor(user, context);
        seedIfEmpty();
    }

    public final void seedIfEmpty() {
        if (new ThingDao().countThingId(Thing.INBOX_ID) < 1) {
            new DefaultThingSeeder().seedDefaultThings();
        }
        clearMemory();
    }

    public static void clearMemory() {
        TagSys.clearCache();
        ThingFolderSys.clearCache();
    }

    /** The account settings saved in the user's database. */
    public HashMap<String, String> loadSettings(String user) {
        return new DefaultThingSeeder().readClientConfig(user);
    }

    /** Saves the account settings from the preferences into tbClientConfig. */
    public void saveSettings() {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("TThingsConfig", Context.MODE_PRIVATE);
        DatabaseManager db = DatabaseManager.getInstance();
        String now = DateTime.nowUtcString();
        for (String[] key : CLIENT_KEYS) {
            String value = prefs.getString(key[1], null);
            if (value == null) {
                continue;
            }
            db.delete("tbClientConfig", "CKey=?", new String[]{key[0]});
            ContentValues values = new ContentValues();
            values.put("CKey", key[0]);
            values.put("CValue", value);
            values.put("LastModify", now);
            values.put("CreateTime", now);
            db.insert("tbClientConfig", values);
        }
    }

    /** Whether the database of the signed-in user is there. */
    public boolean isLoggedIn() {
        return DatabaseManager.getInstance().databaseExists();
    }

    /** Empties the data and seeds it again (a first-open user starts afresh). */
    public void clearAll() {
        new DefaultThingSeeder().clearAllTables();
        seedIfEmpty();
    }

    /** Sign-out: the user's data leaves this device (the server keeps it). */
    public void clearCache() {
        new DefaultThingSeeder().clearAllTables();
        clearMemory();
    }
}
