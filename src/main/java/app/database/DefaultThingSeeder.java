/*
 * Seeds, wipes and reads the local SQLite data, mostly through the shared DatabaseManager
 * singleton; readClientConfig is the one method that opens a database file on its own.
 * seedDefaultThings fills tbThing with a starter folder set and a sample tree, plus two tbTag
 * rows. clearAllTables empties the data tables. Both build a list of SQL strings and hand it to
 * executeTransaction as one batch. The user-config methods read and write key/value rows in
 * tbUserConfig, escaping keys and values with Database.escapeSql before splicing them into SQL
 * text.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.http.Database;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Declares no fields, so instances carry no state of their own; everything shared lives in the
 * DatabaseManager singleton.
 */
public final class DefaultThingSeeder {

    /**
     * Builds every insert as literal SQL and captures one timestamp, now, so all seeded rows share
     * identical LastEditTime, LastModify and CreateTime values. ParentId '0' marks a top-level
     * row, and child rows name their parent's ThingId. The fixed ids such as 'life', and the
     * generated ids kept in exampleRootId and exampleNodeId, are what tie the tree together.
     * Nothing is written until executeTransaction runs at the end.
     */
    public void seedDefaultThings() {
        String now = DateTime.nowUtcString();
        List<String> sqlList = new ArrayList<String>();
        // The first seven rows are Folder-type things: five sit at top level with ParentId '0',
        // while 'travel' and the photo folder hang under 'life'. This inbox row is the only seeded
        // row with IsGoal set to 1 (values run Priority 1, SortNumber 100, IconNumber 23, IsGoal
        // 1).
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('inbox','','0','收集箱','', " + Thing.ThingType.Folder.value() + ",1,100,23,1," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('work','','0','工作','', " + Thing.ThingType.Folder.value() + ",1,110,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('study','','0','学习','', " + Thing.ThingType.Folder.value() + ",1,120,6,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('life','','0','生活','', " + Thing.ThingType.Folder.value() + ",1,130,35,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // This row and the next use 'life' as ParentId, with SortNumber 100 and 140 among that
        // folder's children, and both are added after the 'life' row itself.
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('travel','','life','旅行','', " + Thing.ThingType.Folder.value() + ",1,100,69,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // Unlike its sibling folders, this one gets a generated id from Database.newId(), which is
        // not kept in a variable, so no other seeded row can name it as a parent.
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','life','照片','', " + Thing.ThingType.Folder.value() + ",1,140,38,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('tobuy','','0','待购','', " + Thing.ThingType.Folder.value() + ",1,150,15,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // Introductory note, followed by a sample tree of nested items
        String introId = Database.newId();
        // Only this row lists the extra [Flag] column, so its VALUES carry fourteen entries
        // instead of thirteen: after the type come Priority 1, SortNumber 220, IconNumber 0,
        // IsGoal 0, Flag 4, then the three timestamps. The Remark HTML is spliced into a quoted
        // literal without escaping and uses only double quotes inside; any edit must keep it free
        // of single quotes or double them.
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[Flag]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + introId + "','','0','思事简介'," +
                "'<ul><li>思事是一个统一日程、记事、笔记的个人助理App。</li><li>特点是无限分层的文件夹、树列表，利于清晰有序地集合、梳理知识、思想、资料、事务等，也更灵活强劲。结合日程功能，以统一、方便地管理自己的工作、学习和生活。</li><li>便捷记事、提醒：包括一键语音录入（自动识别日程、提醒），可以拍照、扫描、手绘。</li><li>清晰有序，灵活简便，利于长久地积累、利用。</li><li>可加密，Windows版可以自由导出全部资料。</li></ul><p></p>" +
                "<p><a href=\"https://www.notesapp.example/Help/AndroidPhone.aspx\" target=\"_blank\">更多帮助...</a></p>" +
                "<p><a href=\"https://v.qq.com/x/page/o0940rg6vmo.html\" target=\"_blank\">视频演示</a></p>" +
                "<p>如视频不播放，可拷贝下面的地址到浏览器地址栏播放。</br>" +
                "https://v.qq.com/x/page/o0940rg6vmo.html</p>', "
                + Thing.ThingType.Thing.value() + ",1,220,0,0,4," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // exampleRootId is captured so the following inserts can name it as ParentId; the root
        // itself is a top-level Thing-type row with Priority 3 and SortNumber 230.
        String exampleRootId = Database.newId();
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + exampleRootId + "','','0','树形列表示例','', " + Thing.ThingType.Thing.value() + ",3,230,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // The direct children of the example root get SortNumber 100, 102, 110, 220 and 230 across
        // the following inserts, increasing in the order they are added, while Priority varies per
        // row as 5, 3, 2, 1, 1.
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleRootId + "','无限分层，自由拖动排序，整洁清晰','', " + Thing.ThingType.Thing.value() + ",5,100,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleRootId + "','直观反映主题结构，利于集合、梳理、分析',''," + Thing.ThingType.Thing.value() + ",3,102,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // exampleNodeId is kept because the next two inserts are its children, which makes the
        // sample tree three levels deep: the root, this node, and two leaves with SortNumber 120
        // and 130.
        String exampleNodeId = Database.newId();
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + exampleNodeId + "','','" + exampleRootId + "','用于计划、项目管理、资料整理、笔记等','', " + Thing.ThingType.Thing.value() + ",2,110,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleNodeId + "','随身随时可用，更加简便，更多效益','', " + Thing.ThingType.Thing.value() + ",1,120,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleNodeId + "','电脑端可自由导出，多种格式','', " + Thing.ThingType.Thing.value() + ",1,130,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleRootId + "','长按左侧拖动排序、移动，长按可多选','', " + Thing.ThingType.Thing.value() + ",1,220,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        sqlList.add("INSERT INTO [tbThing] (" +
                "[ThingId], " +
                "[RecurId]," +
                "[ParentId]," +
                "[Title]," +
                "[Remark], " +
                "[ThingType]," +
                "[Priority]," +
                "[SortNumber]," +
                "[IconNumber]," +
                "[IsGoal]," +
                "[LastEditTime], " +
                "[LastModify], " +
                "[CreateTime]) " +
                "VALUES ('" + Database.newId() + "','','" + exampleRootId + "','轻触第一级左侧箭头打开/折叠全部','', " + Thing.ThingType.Thing.value() + ",1,230,0,0," +
                "'" + now + "','" + now + "'," +
                "'" + now + "');"
        );
        // Tag rows are top-level with ParentId '0'. Inside the Expression literal each pair of
        // single quotes is one escaped quote, so 'General=''''' stores the text General=''. Only
        // this first tag has IsOften set to 1.
        sqlList.add("INSERT INTO [tbTag] ([TagId], [ParentId], [Name], [Expression], [SortNumber],[IsOften], [LastModify], [CreateTime]) " +
                "VALUES ('" + Database.newId() + "', '0', '待阅', 'General=''''', 120,1," +
                "'" + now + "', " +
                "'" + now + "');"
        );
        // The same quote-doubling rule makes this Expression store Dir=''; this tag sorts after
        // the first one, with SortNumber 140, and has IsOften 0.
        sqlList.add("INSERT INTO [tbTag] ([TagId], [ParentId], [Name], [Expression], [SortNumber],[IsOften], [LastModify], [CreateTime]) " +
                "VALUES  ('" + Database.newId() + "', '0', '人物', 'Dir=''''', 140,0," +
                "'" + now + "', " +
                "'" + now + "');"
        );
        // The list runs only here, in a single executeTransaction call, with statements applied in
        // the order they were added.
        DatabaseManager.getInstance().executeTransaction(sqlList);
    }

    /**
     * Removes every row from seven tables in one transaction, including user settings in
     * tbUserConfig, while the table definitions stay. tbClientConfig is not touched. Running
     * seedDefaultThings afterwards repopulates only tbThing and tbTag.
     */
    public void clearAllTables() {
        List<String> sqlList = new ArrayList<String>();
        String deleteTag = "delete from tbTag";
        sqlList.add(deleteTag);
        String deleteThing = "delete from tbThing";
        sqlList.add(deleteThing);
        String deleteTagThing = "delete from tbTagThing";
        sqlList.add(deleteTagThing);
        String deleteAnnex = "delete from tbAnnexFile";
        sqlList.add(deleteAnnex);
        String deleteAlarm = "delete from tbAlarm";
        sqlList.add(deleteAlarm);
        String deleteDoInfo = "delete from tbDoInfo";
        sqlList.add(deleteDoInfo);
        String deleteUserConfig = "delete from tbUserConfig";
        sqlList.add(deleteUserConfig);
        DatabaseManager.getInstance().executeTransaction(sqlList);
    }

    /**
     * Only closes the shared connection through DatabaseManager; it deletes no data by itself.
     */
    public void resetDatabase() {
        DatabaseManager.getInstance().close();
    }

    /**
     * Opens the file named databaseName plus ".db" in the app's databases directory, read-only and
     * apart from the shared connection, and copies every CKey/CValue row into a map. When a key
     * repeats, the value from the row read last replaces the earlier one.
     */
    public HashMap<String, String> readClientConfig(String databaseName) {
        String dbPath = "/data/data/com.dranozo.android.phone/databases/" + databaseName + ".db";
        HashMap<String, String> clientConfig = new HashMap<String, String>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            String sql = "SELECT CKey,CValue FROM tbClientConfig;";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                clientConfig.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception ee) {
            // Any failure, such as a missing file or table, is printed and swallowed. The caller
            // then gets whatever was read before the failure, which is an empty map when the open
            // or the query itself fails.
            ee.printStackTrace();
        } finally {
            // The cursor is closed before the database it came from. Both are null-checked because
            // an early exception can leave either one uncreated.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return clientConfig;
    }

    /**
     * Passes the context to DatabaseManager.init, which sets up the shared connection that the
     * other methods here use.
     */
    public void initDatabase(Context context) {
        DatabaseManager.getInstance().init(context);
    }

    /**
     * Hands the database name and context to DatabaseManager.importAndOpen; what importing
     * involves is decided there.
     */
    public void openDatabaseFor(String databaseName, Context context) {
        DatabaseManager.getInstance().importAndOpen(databaseName, context);
    }

    /**
     * Reads every UKey/UValue pair from tbUserConfig through the shared connection. An empty table
     * gives an empty map, and a repeated key keeps the value of the last row read.
     */
    public HashMap<String, String> loadUserConfig() {
        HashMap<String, String> userConfig = new HashMap<String, String>();
        String sql = "SELECT UKey,UValue FROM tbUserConfig;";
        Cursor cursor = DatabaseManager.getInstance().query(sql);
        while (cursor.moveToNext()) {
            userConfig.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return userConfig;
    }

    /**
     * Key and value are both escaped with Database.escapeSql before being placed between quotes,
     * and LastModify and CreateTime get the same timestamp. It returns false only when execute
     * throws; the error is printed, not rethrown.
     */
    public boolean insertUserConfig(String key, String value) {
        DatabaseManager database = DatabaseManager.getInstance();
        String now = DateTime.nowUtcString();
        ContentValues values = new ContentValues();
        try {
            String insert = "insert into tbUserConfig(UKey,UValue,LastModify,CreateTime)" +
                    " values('" + Database.escapeSql(key) + "','" + Database.escapeSql(value) + "'," +
                    "'" + now + "'," +
                    "'" + now + "');";
            database.execute(insert);
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }

    /**
     * Rewrites UValue and LastModify on the row whose UKey matches and leaves CreateTime alone.
     * True only means the statement ran without an exception, so updating a key that has no row
     * also returns true and changes nothing.
     */
    public boolean updateUserConfig(String key, String value) {
        DatabaseManager database = DatabaseManager.getInstance();
        String now = DateTime.nowUtcString();
        try {
            String update = "update tbUserConfig" +
                    " set UValue='" + Database.escapeSql(value) +
                    "',LastModify='" + now + "'" +
                    " where UKey='" + Database.escapeSql(key) + "';";
            database.execute(update);
            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
            return false;
        }
    }
}
