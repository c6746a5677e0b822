/*
 * Owns the app's single SQLite database. The inner helper builds the schema: things, alarms,
 * attachments, tags, tag links, configuration and a change log. It also upgrades older files step
 * by step to version 12. The outer manager is used through the shared instance: open creates a
 * fresh helper, and the insert, update, delete, execute and query methods then reach the database
 * through it. Before open or after close those methods return -1 or null, or do nothing. Delete
 * triggers on most tables append a tbDoInfo row for each removed record, so deletions are logged
 * whether they are made directly or by cascade.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库管理
 */
public final class DatabaseManager {

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	public static DatabaseManager instance;
	/**
	 * Null until open runs, and null again after close. Each insert, update, delete, execute and
	 * query method checks it first and returns -1 or null, or does nothing, while it is null.
	 */
	public DatabaseHelper helper = null;
	
	/**本地数据库类*/
	public final class DatabaseHelper extends SQLiteOpenHelper {
		/**数据库版本*/
		private static final int DATABASE_VERSION = 12;

		/**
		 * Closed by close when it is set; the connection the helper itself opened is closed
		 * separately by super.close.
		 */
		public SQLiteDatabase database = null;

		/**
		 * The factory argument is dropped and null is passed instead, so the default cursor
		 * factory is used.
		 */
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, null, version);
		}


		@Override
		public synchronized void close() {
			if (database != null) {
				database.close();
			}
			super.close();
		}

		/**
		 * Uses a fixed file name at DATABASE_VERSION. SQLiteOpenHelper opens the file lazily on
		 * the first getReadableDatabase or getWritableDatabase call, and that is when onCreate or
		 * onUpgrade runs.
		 */
		public DatabaseHelper(Context context) {
			this(context, "dranozo.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the whole current schema in one list so executeAll can apply it atomically; a
			// fresh install never passes through the onUpgrade steps.
			List<String> sqls = new ArrayList<String>();
			sqls.add("CREATE TABLE tbThing (" +
					"    ThingId      CHAR( 40 )      NOT NULL," +
					"    RecurId      VARCHAR( 20 )   NOT NULL DEFAULT ( '' )," +
					"    ParentId     CHAR( 40 )      NOT NULL DEFAULT ( '' )," +
					"    Title        VARCHAR( 200 )  NOT NULL COLLATE 'NOCASE'," +
					"    ThingType    INTEGER( 3 )       NOT NULL DEFAULT ( 51 )," +
					"    Remark       TEXT            NOT NULL DEFAULT ( '' )  COLLATE 'NOCASE'," +
					"    DTStart      DATETIME        NOT NULL DEFAULT '0001-01-01T00:00:00'," +
					"    DTEnd        DATETIME        NOT NULL DEFAULT '0001-01-01T00:00:00'," +
					"    DTFinish     DATETIME        NOT NULL DEFAULT '0001-01-01T00:00:00'," +
					"    Status       INTEGER( 3 )       NOT NULL DEFAULT ( 0 )," +
					"    Priority     INTEGER( 1 )       NOT NULL DEFAULT ( 0 )," +
					"    RecurRule    VARCHAR( 100 )  NOT NULL DEFAULT ( '' )," +
					"    IsDel        BOOLEAN            NOT NULL DEFAULT ( 0 )," +
					"    Tags         VARCHAR( 50 )   NOT NULL DEFAULT ( '' )  COLLATE 'NOCASE'," +
					"    Flag         INTEGER( 1 )       NOT NULL DEFAULT ( 0 )," +
					"    IsGoal       BOOLEAN            NOT NULL DEFAULT ( 0 )," +
					"    IsSchedule   BOOLEAN            NOT NULL DEFAULT ( 1 )," +
					"    IsEncrypt    BOOLEAN            NOT NULL DEFAULT ( 0 )," +
					"    SortNumber   REAL            NOT NULL DEFAULT ( 100 )," +
					"    IconNumber INTEGER( 3 )            NOT NULL DEFAULT ( 0 )," +
					"    LastEditTime DATETIME        NOT NULL DEFAULT ( DATETIME( 'now' )  )," +
					"    LastModify   DATETIME        NOT NULL DEFAULT ( DATETIME( 'now' )  )," +
					"    CreateTime   DATETIME        NOT NULL DEFAULT ( DATETIME( 'now' )  )," +
					"    PRIMARY KEY ( ThingId, RecurId )" +
					");");
			//创建索引
			sqls.add("CREATE INDEX idx_tbThing_start ON tbThing (" +
					"    DTStart," +
					"    DTEnd" +
					");");
			//创建索引tbThing_parent
			sqls.add("CREATE INDEX idx_tbThing_parent ON tbThing (" +
					"    ParentId" +
					");");
			// Deleting a thing removes its tag links by ThingId alone, so the links of every
			// recurrence go. Alarms and attachments go only for the matching ThingId and RecurId
			// pair. The deletion is then logged in tbDoInfo with the thing and recurrence ids.
			sqls.add("CREATE TRIGGER fk_ThingDel" +
					" AFTER DELETE ON tbThing " +
					"FOR EACH ROW BEGIN " +
					" DELETE FROM tbTagThing WHERE thingId = old.thingId; " +
					" DELETE FROM tbAlarm WHERE thingId = old.thingId " +
					" AND thingRid = old.recurId; " +
					" DELETE FROM tbAnnexFile WHERE thingId = old.thingId " +
					" AND thingRid = old.recurId; " +
					" INSERT INTO tbDoInfo (doTable,doUId,doRId,doTime,doInfo ) " +
					"VALUES ('tbThing',old.ThingId,old.RecurId,DATETIME( 'now' ),'' );" +
					"END;");

			//创建tbAlarm闹钟表
			sqls.add("CREATE TABLE tbAlarm (" +
					"    AlarmId CHAR(40) NOT NULL," +
					"    AlarmTime DATETIME NOT NULL DEFAULT '0001-01-01T00:00:00'," +
					"    ThingId CHAR(40)," +
					"    ThingRId VARCHAR(20)," +
					"    AlarmAction INTEGER NOT NULL," +
					"    AlarmTrigger VARCHAR(50)  NOT NULL," +
					"    LastAlarm DATETIME NOT NULL DEFAULT '0001-01-01T00:00:00'," +
					"    LastModify DATETIME NOT NULL DEFAULT (DATETIME('now'))," +
					"    CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now'))," +
					"    PRIMARY KEY ( AlarmId )" +
					");");
			//创建索引
			sqls.add("CREATE INDEX idx_tbAlarm ON tbAlarm (AlarmTime DESC);");
			// Each delete trigger writes one tbDoInfo row: DoTable names the table, DoUId holds
			// the deleted key, and DoRId holds a second key or an empty string. For alarms the
			// second key is empty.
			sqls.add("CREATE TRIGGER fk_AlarmDel AFTER DELETE ON tbAlarm FOR EACH ROW BEGIN INSERT INTO tbDoInfo (" +
					"    doTable," +
					"    doUId," +
					"    doRId," +
					"    doTime," +
					"    doInfo" +
					") VALUES (" +
					"    'tbAlarm'," +
					"    old.AlarmId," +
					"    ''," +
					"    DATETIME( 'now' )," +
					"    ''" +
					" );" +
					"END;");
			//Tbl 附件表
			sqls.add("CREATE TABLE tbAnnexFile (" +
					"    FileId CHAR(40) PRIMARY KEY NOT NULL," +
					"    ThingId CHAR(40) NOT NULL," +
					"    ThingRId VARCHAR(20) NOT NULL DEFAULT ('')," +
					"    FileName VARCHAR( 100 ) NOT NULL COLLATE 'NOCASE'," +
					"    SyncFlag INTEGER NOT NULL DEFAULT (0)," +
					"    FileLastModify DATETIME NOT NULL," +
					"    CreateTime DATETIME NOT NULL" +
					");");
			//创建索引
			sqls.add("CREATE INDEX idx_tbAnnexFile_ThingId ON tbAnnexFile (ThingId);");
			//创建触发器
			sqls.add("CREATE TRIGGER fk_AnnexDel AFTER DELETE ON tbAnnexFile FOR EACH ROW BEGIN INSERT INTO tbDoInfo (" +
					"    doTable," +
					"    doUId," +
					"    doRId," +
					"    doTime," +
					"    doInfo" +
					") VALUES (" +
					"    'tbAnnexFile'," +
					"    old.FileId," +
					"    old.FileName," +
					"    DATETIME( 'now' )," +
					"    ''" +
					" );" +
					"END;");
			//Tbl 客户端的配置表
			sqls.add("CREATE TABLE tbClientConfig (" +
					"    CKey VARCHAR( 20 ) PRIMARY KEY NOT NULL COLLATE 'NOCASE'," +
					"    CValue VARCHAR(500)  NOT NULL COLLATE 'NOCASE'," +
					"    LastModify DATETIME NOT NULL DEFAULT (DATETIME('now'))," +
					"    CreateTime DATETIME NOT NULL DEFAULT ( DATETIME('now'))" +
					");");

			//Tbl 云同步表变动的信息
			sqls.add("CREATE TABLE tbDoInfo (" +
					"    DoId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"    DoTable VARCHAR(10) NOT NULL COLLATE 'NOCASE'," +
					"    DoUId CHAR(40) NOT NULL," +
					"    DoRId VARCHAR(10)  NOT NULL DEFAULT ('')," +
					"    DoTime DATETIME NOT NULL DEFAULT (DATETIME('now') ),"+
					"    DoInfo VARCHAR NOT NULL DEFAULT ( '' )" +
					");");

			//Tbl 标签
			sqls.add("CREATE TABLE tbTag (" +
					"    TagId CHAR( 40 ) NOT NULL COLLATE 'NOCASE'," +
					"    ParentId CHAR(40) NOT NULL DEFAULT ( 0 ) COLLATE 'NOCASE'," +
					"    Name VARCHAR(20)  NOT NULL COLLATE 'NOCASE'," +
					"    Expression VARCHAR(500) NOT NULL DEFAULT ('')," +
					"    Status INTEGER NOT NULL DEFAULT (0)," +
					"    Remark VARCHAR(50) NOT NULL DEFAULT ('')," +
					"    SortNumber REAL NOT NULL DEFAULT ( 100 )," +
					"    IsOften BOOLEAN NOT NULL DEFAULT (0)," +
					"    LastModify DATETIME NOT NULL DEFAULT (DATETIME( 'now' ))," +
					"    CreateTime DATETIME  NOT NULL DEFAULT (DATETIME('now'))," +
					"    PRIMARY KEY ( TagId )" +
					");");
			sqls.add("CREATE TRIGGER fk_tagDel AFTER DELETE ON tbTag FOR EACH ROW BEGIN INSERT INTO tbDoInfo (" +
					"    doTable," +
					"    doUId," +
					"    doRId," +
					"    doTime," +
					"    doInfo" +
					") VALUES (" +
					"    'tbTag'," +
					"    old.TagId," +
					"    ''," +
					"    DATETIME( 'now' )," +
					"    ''" +
					" );" +
					"END;");

			//Tbl 标签与Thing的关联表
			sqls.add("CREATE TABLE tbTagThing (" +
					"    ThingId CHAR( 40 ) NOT NULL," +
					"    TagId CHAR( 40 ) NOT NULL COLLATE 'NOCASE'," +
					"    LastModify DATETIME NOT NULL DEFAULT ( DATETIME('now') )," +
					"    CreateTime DATETIME NOT NULL DEFAULT (DATETIME( 'now' ))," +
					"    PRIMARY KEY ( ThingId, TagId )" +
					");");

			//创建触发器
			sqls.add("CREATE TRIGGER fk_ThingTagDel AFTER DELETE ON tbTagThing FOR EACH ROW BEGIN " +
					"INSERT INTO tbDoInfo (" +
					"    doTable," +
					"    doUId," +
					"    doRId," +
					"    doTime," +
					"    doInfo" +
					") VALUES (" +
					"    'tbTagThing'," +
					"    old.ThingId," +
					"    old.TagId," +
					"    DATETIME( 'now' )," +
					"    ''" +
					" );" +
					"END;");

			//Tbl 用户设置表
			sqls.add("CREATE TABLE tbUserConfig (" +
					"    UKey VARCHAR(20) PRIMARY KEY NOT NULL COLLATE 'NOCASE'," +
					"    UValue VARCHAR( 500 ) NOT NULL DEFAULT ('') COLLATE 'NOCASE'," +
					"    LastModify DATETIME NOT NULL DEFAULT ( DATETIME('now') )," +
					"    CreateTime DATETIME NOT NULL DEFAULT ( DATETIME( 'now' ))" +
					");");
			// tbUserConfig deletions are logged under UKey with an empty DoRId; tbClientConfig has
			// no such trigger, so its deletions are not logged.
			sqls.add("CREATE TRIGGER fk_UConfigDel AFTER DELETE ON tbUserConfig" +
					" FOR EACH ROW " +
					"BEGIN " +
					"INSERT INTO tbDoInfo (doTable,doUId,doRId,doTime,doInfo) " +
					"VALUES ('tbUserConfig',old.UKey,'',DATETIME( 'now' ),''); " +
					"END;");
			// All statements run in one transaction. If any statement fails, executeAll logs the
			// error, rolls back and rethrows, so onCreate fails and leaves no tables.
			executeAll(db,sqls);
		}


		/**
		 * Version 1 to 2 step, skipped when tbThing already has ParentId. It adds ParentId and
		 * SortNumber to tbThing and rebuilds tbTag by rename, create, copy and drop. Status takes
		 * its default of 0 in the copied rows, because the INSERT ... SELECT does not list it.
		 */
		public final void migrateParentId(SQLiteDatabase database) {
			if(columnExists(database,"tbThing","ParentId")){
				return;
			}
			List<String> sqls = new ArrayList<String>();
			sqls.add("alter table tbThing add column ParentId CHAR(40) NOT NULL DEFAULT ('');");
			sqls.add("alter table tbThing add column SortNumber REAL NOT NULL DEFAULT (0);");
			sqls.add("ALTER TABLE tbTag RENAME TO _tbTagTemp;");
			sqls.add("CREATE TABLE tbTag (" +
                    "    TagId CHAR( 40 ) NOT NULL COLLATE 'NOCASE'," +
                    "    ParentId CHAR( 40 ) NOT NULL DEFAULT ( 0 ) COLLATE 'NOCASE'," +
                    "    Name VARCHAR( 10 ) NOT NULL COLLATE 'NOCASE'," +
                    "    Expression VARCHAR( 20 ) NOT NULL DEFAULT ( '' )," +
                    "    Status INTEGER NOT NULL DEFAULT (0)," +
                    "    SortNumber REAL NOT NULL DEFAULT ( 0 )," +
                    "    Remark VARCHAR( 50 ) NOT NULL DEFAULT ( '' )," +
                    "    LastModify DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  )," +
                    "    CreateTime DATETIME NOT NULL DEFAULT ( DATETIME( 'now' )  )," +
                    "    PRIMARY KEY ( TagId )" +
                    ");");
			sqls.add("INSERT INTO tbTag (" +
                    "tagId,ParentId,Name,Expression,SortNumber,Remark,LastModify,CreateTime" +
                    ")  SELECT tagId,ParentId,Name,Expression,SortNumber,Remark,LastModify,CreateTime FROM _tbTagTemp;");
			// After the rename, SQLite keeps fk_tagDel attached to _tbTagTemp. It is therefore
			// removed and recreated on the new tbTag; otherwise the new table would log no
			// deletions.
			sqls.add("DROP TRIGGER fk_tagDel;");
			sqls.add("DROP TABLE _tbTagTemp;");
			sqls.add("CREATE TRIGGER fk_tagDel AFTER DELETE ON tbTag FOR EACH ROW BEGIN INSERT INTO tbDoInfo (doTable,doUId,doRId,doTime,doInfo) VALUES ('tbTag',old.TagId,'',DATETIME( 'now' ),'');END;");
			executeAll(database,sqls);
		}

		/**
		 * Makes sure a tag row with TagId 'Inbox' exists. It inserts the row when the lookup finds
		 * none; otherwise it resets the row's parent, name, expression and status. The doubled
		 * quotes inside the literals are SQL escapes for single quotes.
		 */
		public final void ensureInboxTag(SQLiteDatabase database) {
			Cursor cursor = database.rawQuery("select * from tbTag where tagId='Inbox';", null);
			if (cursor == null || cursor.getCount() < 1) {
				database.execSQL("INSERT INTO [tbTag] ([TagId], [ParentId], [Name], [Expression], [Status], [SortNumber], [Remark], [LastModify], [CreateTime]) VALUES ('Inbox', '0', 'Inbox', 'Inbox=''''', 0, 0, '', '2017-12-01T00:00:00', '2016-01-01T00:00:00'); ");
			}
			else {
				database.execSQL("UPDATE [tbTag] SET [ParentId]='0',[Name]='Inbox',[Expression]='Inbox=''''', [Status]=0, [LastModify]='2017-12-01T00:00:00' WHERE [TagId]='Inbox';");
			}
			// The cursor is used only for its row count and is closed after the write.
			if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Each add-column step first checks columnExists, so on a table that already has the
		 * column it does nothing instead of failing on a duplicate column.
		 */
		public final void addIsGoalColumn(SQLiteDatabase database) {
			if(columnExists(database,"tbThing","IsGoal")){
				return;
			}
			database.execSQL("alter table tbThing add column IsGoal BOOLEAN NOT NULL DEFAULT (0);");
		}

		/**
		 * Version 5 to 6 step, skipped when tbAnnexFile exists. Besides the table and its
		 * delete-log trigger, it replaces fk_ThingDel with a body that also removes attachments.
		 * The plain DROP TRIGGER requires fk_ThingDel to exist; if it does not, executeAll rolls
		 * back and rethrows.
		 */
		public final void createAnnexFileTable(SQLiteDatabase database) {
			if(tableExists(database,"tbAnnexFile")){
				return;
			}
			List<String> sqls = new ArrayList<String>();
			//Tbl 附件表
			sqls.add("CREATE TABLE tbAnnexFile (" +
					"    FileId CHAR(40) PRIMARY KEY NOT NULL UNIQUE," +
					"    ThingId CHAR(40) NOT NULL DEFAULT ( '' )," +
					"    ThingRId CHAR(40) NOT NULL DEFAULT ( '' )," +
					"    FileName VARCHAR(100) NOT NULL COLLATE 'NOCASE'," +
					"    SyncFlag INTEGER NOT NULL DEFAULT ( 0 ) COLLATE 'NOCASE'," +
					"    FileLastModify DATETIME NOT NULL DEFAULT (DATETIME('now'))," +
					"    CreateTime DATETIME NOT NULL DEFAULT (DATETIME('now'))" +
					" );");
			//创建触发器fk_AnnexDel
			sqls.add("CREATE TRIGGER fk_AnnexDel AFTER DELETE ON tbAnnexFile" +
					" FOR EACH ROW " +
					"BEGIN " +
					"INSERT INTO tbDoInfo ( " +
					"doTable , " +
					"doUId , " +
					"doRId , " +
					"doTime , " +
					"doInfo ) " +
					"VALUES ( " +
					"'tbAnnexFile' , " +
					"old.FileId, " +
					"old.FileName , " +
					"DATETIME ( 'now' ) , " +
					"'' " +
					"); " +
					"END;");
			sqls.add("DROP TRIGGER fk_ThingDel;");
			sqls.add("CREATE TRIGGER fk_ThingDel" +
					" AFTER DELETE ON tbThing " +
					"FOR EACH ROW BEGIN " +
					"DELETE FROM tbAlarm " +
					"WHERE thingId = old . thingId " +
					"AND thingRid = old . recurId;"+
					"DELETE FROM tbAnnexFile " +
					"WHERE thingId = old . thingId " +
					"AND thingRid = old . recurId;"+
					"INSERT INTO tbDoInfo ( " +
					"doTable , " +
					"doUId , " +
					"doRId , " +
					"doTime , " +
					"doInfo ) " +
					"VALUES ( " +
					"'tbThing' , " +
					"old . ThingId , " +
					"old . RecurId , " +
					"DATETIME ( 'now' ) , " +
					"'' " +
					"); " +
					"END;");
			//执行所有语句
			executeAll(database,sqls);
		}
		/**
		 * Looks the table up in sqlite_master and tests whether its stored CREATE text contains
		 * the column name. SQLite updates that text on ALTER TABLE ADD COLUMN, so added columns
		 * are found too. The test is a substring match under LIKE, case-insensitive for ASCII, so
		 * any CREATE text containing the given name counts. Query errors are logged and reported
		 * as false.
		 */
		public final boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
			Cursor cursor = null;
			try {
				String sql = "select * from sqlite_master where name = ? and sql like ?";
				cursor = database.rawQuery(sql, new String[]{tableName, "%" + columnName + "%"});
				if (null != cursor && cursor.moveToFirst()) {
					return true;
				}
			} catch (Exception e) {
				Log.e("SQLiteHelper", "checkColumnExists:" + e.getMessage());
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return false;
		}

		/**
		 * Returns true only for an object of type table with exactly this name; errors are logged
		 * and give false.
		 */
		public final boolean tableExists(SQLiteDatabase db, String tableName) {
			Cursor cursor = null;
			try {
				String sql = "select * from sqlite_master where name = ? and type='table'";
				cursor = db.rawQuery(sql, new String[]{tableName});
				if (null != cursor && cursor.moveToFirst()) {
					return true;
				}
			} catch (Exception e) {
				Log.e("SQLiteHelper", "checkColumnExists:" + e.getMessage());
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return false;
		}

		/**
		 * Runs the statements as one unit: all of them commit or none do. Exceptions are printed
		 * and rethrown after the rollback. Null database or list is
		 * a no-op.
		 */
		public final void executeAll(SQLiteDatabase database,List<String> sqls){
			if (database == null || sqls == null) {
				return;
			}
			SQLiteDatabase db = database;
			// When called from onCreate or onUpgrade, this transaction nests inside the one
			// SQLiteOpenHelper already holds. A rethrown failure therefore also aborts the whole
			// create or upgrade.
			db.beginTransaction();
			try{
				for(String sql : sqls){
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
			}
			catch (Exception ex){
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}finally
			{
				db.endTransaction();
			}
		}


		/**
		 * Drops and recreates fk_ThingDel with no existence check, and it runs on every upgrade
		 * from version 7 or lower. For a start at version 5 or lower, createAnnexFileTable may
		 * already have installed the same body, and this step simply replaces it again.
		 */
		public final void recreateThingDeleteTrigger(SQLiteDatabase database) {
			List<String> sqls = new ArrayList<String>();
			//重建删除触发器
			sqls.add("DROP TRIGGER fk_ThingDel;");
			sqls.add("CREATE TRIGGER fk_ThingDel" +
					" AFTER DELETE ON tbThing " +
					"FOR EACH ROW BEGIN " +
					"DELETE FROM tbAlarm " +
						"WHERE thingId = old . thingId " +
						"AND thingRid = old . recurId;"+
					"DELETE FROM tbAnnexFile " +
						"WHERE thingId = old . thingId " +
						"AND thingRid = old . recurId;"+
					"INSERT INTO tbDoInfo ( " +
					"doTable , " +
					"doUId , " +
					"doRId , " +
					"doTime , " +
					"doInfo ) " +
					"VALUES ( " +
					"'tbThing' , " +
					"old . ThingId , " +
					"old . RecurId , " +
					"DATETIME ( 'now' ) , " +
					"'' " +
					"); " +
					"END;");
			executeAll(database,sqls);
		}


		public final void addIsScheduleColumn(SQLiteDatabase database) {
			// 添加是否显示在日历里表示
			if(columnExists(database,"tbThing","IsSchedule")){
				return;
			}
			// Default 1 marks existing things as shown in the calendar, matching the default in
			// onCreate.
			database.execSQL("alter table tbThing add column IsSchedule BOOLEAN NOT NULL DEFAULT (1);");
		}

		/**
		 * Version 9 to 10 step, guarded only on ThingType: if that column exists, none of the
		 * other changes run. The statements run one by one, not through executeAll. Empty ParentId
		 * values become 0, and a folder thing with ThingId 'inbox' is inserted using the current
		 * UTC time for its timestamps. A failing insert, such as a duplicate key, is printed and
		 * skipped.
		 */
		public final void addThingTypeColumns(SQLiteDatabase database) {
			if(columnExists(database, "tbThing", "ThingType")){
				return;
			}
			database.execSQL("alter table tbThing add column IsEncrypt BOOLEAN NOT NULL DEFAULT (0);");
			database.execSQL("alter table tbThing add column ThingType INTEGER NOT NULL DEFAULT (51);");
			database.execSQL("alter table tbThing add column LastEditTime DATETIME NOT NULL DEFAULT ('2020-01-01');");
			database.execSQL("alter table tbTag add column IsOften BOOLEAN NOT NULL DEFAULT (0);");
			//旧数据处理：
			database.execSQL("update tbThing set ParentId=0 where ParentId='';");
			//初始化，创建Inbox文件夹。ThingId为：inbox
			try{
				String now = DateTime.nowUtcString();
				database.execSQL("INSERT INTO [tbThing] ([ThingId], [RecurId],[ParentId],[Title],[Remark], "+
						"[ThingType],[Priority],[SortNumber],[IsGoal],[LastEditTime], [LastModify], " +
						"[CreateTime]) VALUES ('inbox','','0','收集箱','', "+
						Thing.ThingType.Folder.value()+",1,100,1,'"+now+"','"+now+"','"+now+"');");
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		public final void addIconNumberColumn(SQLiteDatabase database) {
			if(columnExists(database, "tbThing", "IconNumber")){
				return;
			}
			List<String> sqls = new ArrayList<String>();
			sqls.add("alter table tbThing add column IconNumber INTEGER NOT NULL DEFAULT (0);");
			//执行所有语句
			executeAll(database,sqls);
		}

		public final void upgradeToVersion10(SQLiteDatabase database){}

		public final void upgradeToVersion2(SQLiteDatabase database){}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The cases have no break until 11, so an upgrade starts at the step for oldVersion
			// and runs every later step. Example: oldVersion 8 runs addIsScheduleColumn,
			// addThingTypeColumns, upgradeToVersion10 and addIconNumberColumn. newVersion is not
			// read, and versions outside 1 to 11 hit default and change nothing.
			switch (oldVersion){
				case 1:
					//1升级到2
					migrateParentId(db);
				case 2:
					//2升级到3
					upgradeToVersion2(db);
				case 3:
					//3升级到4
					ensureInboxTag(db);
				case 4:
					//4升级到5
					addIsGoalColumn(db);
				case 5:
					//5升级到6
					createAnnexFileTable(db);
				// Versions 6 and 7 share the trigger rebuild.
				case 6:
				case 7:
					recreateThingDeleteTrigger(db);
				case 8:
					addIsScheduleColumn(db);
				case 9:
					addThingTypeColumns(db);
				case 10:
					upgradeToVersion10(db);
				case 11:
					addIconNumberColumn(db);
					break;
				default:
					break;
			}
		}

		/**
		 * The SQLiteOpenHelper default onDowngrade throws, so opening a file whose version is
		 * higher than 12 fails.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//降级版本处理，此处不执行恢复表结构操作。直接调用方法
			super.onDowngrade(db, oldVersion, newVersion);
		}
	}//End.class

	/**
	 * 得到单例
	 *
	 * @return
	 */
	public static synchronized DatabaseManager getInstance() {
		// The method is synchronized, so concurrent first calls create one manager. That manager
		// has no helper until open or init runs.
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	/**
	 * 检查是否存在数据库
	 *
	 * @return
	 */
	public boolean databaseExists() {
		// Checks a fixed absolute path in the app's databases directory, the same file
		// importDatabase writes. It consults neither the helper nor a Context.
		return new File("/data/data/com.dranozo.android.phone/databases/dranozo.db").exists();
	}

	public synchronized void close() {
		// Clearing helper after closing sends every later data call down its not-open branch until
		// open runs again.
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * @param table 表名
	 * @param sql 删除条件
	 * @return 删除的条数，未初始化时返回-1
	 */
	public synchronized int delete(String table, String sql, String[] conditions) {
		if (helper == null) {
			return -1;
		}
		// Returns the affected row count from SQLiteDatabase.delete; a null where clause deletes
		// all rows of the table.
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.delete(table, sql, conditions);
	}

	/**
	 * Values go in as raw SQL text, so callers quote string values themselves. Example: Title
	 * mapped to 'a' (with its quotes) and Status mapped to 0 give Insert Into
	 * tbThing(Title,Status) Values('a',0); with column order following HashMap iteration. Names
	 * and values come from the same loop, so they stay paired. An empty map makes deleteCharAt(-1)
	 * throw.
	 */
	public static String buildInsertSql(String table, HashMap<String, String> values) {
		StringBuilder sqlField = new StringBuilder();
		StringBuilder sqlValues = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			sqlField.append(entry.getKey()).append(",");
			sqlValues.append(entry.getValue()).append(",");
		}
		sqlField = sqlField.deleteCharAt(sqlField.length() - 1);
		sqlValues = sqlValues.deleteCharAt(sqlValues.length() - 1);
		return "Insert Into " + table + "(" + sqlField.toString() + ") Values(" + sqlValues.toString() + ");";
	}

	public synchronized void execute(String sql) {
		if (helper == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Runs each statement on its own, without a transaction. A failing statement is printed and
	 * skipped while the rest still run, so partial results stay.
	 */
	public synchronized void executeBatch(List<String> sqls) {
		if (helper == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String s : sqls) {
			try {
				db.execSQL(s);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 以事务方式执行
	 *
	 * @param sqls
	 * @return
	 */
	public synchronized int executeTransaction(List<String> sqls) {
		// Returns how many statements ran, or -1 when there is no helper. On a failure the
		// transaction is rolled back, but the count still holds the statements run before it.
		// Example: three statements with the third failing return 2, yet none of them is
		// committed. Only a result equal to sqls.size() means everything committed.
		if (helper == null) {
			return -1;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (String s : sqls) {
				db.execSQL(s);
				count++;
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * 插入记录
	 *
	 * @param table
	 * @param initVals
	 * @return 近一次增加的那条记录ID号
	 */
	public synchronized long insert(String table, ContentValues initVals) {
		if (helper == null) {
			return -1;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row ID, or -1 on an error, the same value as the
		// not-open case.
		return db.insert(table, null, initVals);
	}

	/**
	 * 导入数据文件
	 *
	 * @param name
	 * @return
	 */
	public final boolean importDatabase(String name) {
		// An existing main database file wins: nothing is copied and true is returned. Otherwise
		// the file named name plus .db in the same directory is copied over in 1 KB chunks and
		// then deleted. If the copy throws, the partial target is deleted and false is returned; a
		// missing source also gives false.
		if (databaseExists()) {
			return true;
		}
		File dbfile = new File("/data/data/com.dranozo.android.phone/databases/" + name + ".db");
		if (dbfile.exists()) {
			String destpath = "/data/data/com.dranozo.android.phone/databases/dranozo.db";
			try {
				try (InputStream fis = new FileInputStream(dbfile);
					 OutputStream databaseFile = new FileOutputStream(destpath)) {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = fis.read(buffer)) > 0) {
						databaseFile.write(buffer, 0, length);
					}
					databaseFile.flush();
				}
				//删除已导入的数据
				dbfile.delete();
			} catch (Exception ex) {
				new File(destpath).delete();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 初始化数据库管理类（加载数据库）
	 */
	public final synchronized void open(Context context) {
		// Closing first releases any previous helper. The new helper opens the file lazily, so
		// onCreate or onUpgrade runs on the first read or write call.
		close();
		helper = new DatabaseHelper(context);
	}

    /**
     * 初始化数据库管理类（加载数据库）
     */
    public void init(Context context) {
	    // Works on the shared instance, which need not be this object.
	    DatabaseManager databaseManager = getInstance();
	    databaseManager.close();
        databaseManager.open(context);
    }

	/**
	 * 关闭数据库，导入新的文件后重新打开
	 * @param name 导入文件名
	 */
	public void importAndOpen(String name,Context context) {
		// The helper is closed before the copy so that no open connection holds the old file. The
		// import result is not checked, and the database is reopened either way.
		DatabaseManager databaseManager = getInstance();
		//关闭管理类
		databaseManager.close();
		//导入数据库
		importDatabase(name);
		//打开
		databaseManager.open(context);
	}

    /**
     * 查询记录
     * @param raw
     * @return
     */
    public Cursor query(String raw) {
        if (helper == null) {
            return null;
        }
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(raw, null);
    }
    /**
     * 查询带参数记录
     * @param raw
     * @return
     */
    public Cursor queryWithArgs(String raw, String[] args) {
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(raw, args);
    }
    /**
     * 查询字符串
     * @param raw
     * @return
     */
    public String queryFirstString(String raw){
        if (helper == null) {
            return null;
        }
        Cursor cursor = query(raw);
        if (cursor == null) {
            return null;
        }
        // Yields column 0 of the first row, or null when there are no rows; the cursor is closed
        // here.
        String result = cursor.getCount() > 0 && cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }



	/**
	 * 通过sql更新
	 *
	 * @param sql
	 * @return
	 */
	public synchronized int update(String table, ContentValues initVals, String sql, String[] conditions) {
		if (helper == null) {
			return -1;
		}
		// Returns the number of rows changed.
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(table, initVals, sql, conditions);
	}

	/**
	 * 组装 update tableName set key=value,... where condition; 语句
	 */
	public static String buildUpdateSql(String tableName, HashMap<String, String> sqlValues, String condition) {
		// As with buildInsertSql, values go in as raw SQL text and condition is appended
		// unchanged. Example: Status mapped to 1 with condition ThingId='x' on tbThing gives
		// update tbThing set Status=1 where ThingId='x'; and the deleteCharAt drops the comma
		// after the last pair.
		StringBuilder sb = new StringBuilder();
		sb.append("update " + tableName + " set ");
		for (Map.Entry<String, String> entry : sqlValues.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
		}
		sb = sb.deleteCharAt(sb.length() - 1);
		sb.append(" where ").append(condition).append(";");
		String sql = sb.toString();
		return sql;
	}
}
