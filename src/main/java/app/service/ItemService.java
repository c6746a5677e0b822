package app.service;

import android.content.ContentValues;
import android.database.Cursor;

import annex.AnnexEntry;

import app.database.DatabaseManager;

import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachment rows (tbAnnexFile). SyncFlag 0 marks a file still to upload. Times are stored
 * UTC; the lookups of one thing or file give them in local time, the upload list as stored.
 */
public class ItemService {

    private static final String SELECT = "select FileId,ThingId,ThingRId,FileName,FileLastModify,CreateTime from tbAnnexFile where ";

    public static List<AnnexEntry> loadItemsOf(String thingId, String recurId) {
        return toLocal(query("ThingId=? and ThingRId=?;", new String[]{thingId, recurId == null ? "" : recurId}));
    }

    /** By file name; null when missing. */
    public AnnexEntry loadItem(String fileName) {
        List<AnnexEntry> list = toLocal(query("FileName=?;", new String[]{fileName}));
        return list.isEmpty() ? null : list.get(0);
    }

    /** By id; null when missing. */
    public AnnexEntry getItem(String fileId) {
        List<AnnexEntry> list = toLocal(query("FileId=?;", new String[]{fileId}));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The files still to upload. */
    public List<AnnexEntry> getUnsyncedItems() {
        return query("SyncFlag=0;", null);
    }

    public boolean hasItem(String fileId) {
        return !query("FileId=?;", new String[]{fileId}).isEmpty();
    }

    /** Inserts or replaces the row; synced marks it as already on the server. */
    public void saveItem(AnnexEntry entry, boolean synced) {
        DatabaseManager db = DatabaseManager.getInstance();
        db.delete("tbAnnexFile", "FileId=?", new String[]{entry.getFileId()});
        ContentValues values = new ContentValues();
        values.put("FileId", entry.getFileId());
        values.put("ThingId", entry.getThingId());
        values.put("ThingRId", entry.getRecurId() == null ? "" : entry.getRecurId());
        values.put("FileName", entry.getFileName());
        values.put("SyncFlag", synced ? 1 : 0);
        values.put("FileLastModify", DateTime.formatIso(entry.getLastModify()));
        values.put("CreateTime", entry.getCreateTime() == null ? DateTime.nowUtcString() : DateTime.formatIso(entry.getCreateTime()));
        db.insert("tbAnnexFile", values);
    }

    /** Marks the file as uploaded (true) or to upload. */
    public boolean setItemDeleted(String fileId, boolean uploaded) {
        ContentValues values = new ContentValues();
        values.put("SyncFlag", uploaded ? 1 : 0);
        return DatabaseManager.getInstance().update("tbAnnexFile", values, "FileId=?", new String[]{fileId}) > 0;
    }

    public static List<AnnexEntry> query(String where, String[] args) {
        List<AnnexEntry> list = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance().queryWithArgs(SELECT + where, args);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            AnnexEntry e = new AnnexEntry();
            e.setFileId(c.getString(0));
            e.setThingId(c.getString(1));
            e.setRecurId(c.getString(2));
            e.setFileName(c.getString(3));
            e.setLastModify(DateTime.parseDateTime(c.getString(4)));
            e.setCreateTime(DateTime.parseDateTime(c.getString(5)));
            list.add(e);
        }
        c.close();
        return list;
    }

    private static List<AnnexEntry> toLocal(List<AnnexEntry> list) {
        for (AnnexEntry e : list) {
            DateTime.toLocal(e.getLastModify());
            DateTime.toLocal(e.getCreateTime());
        }
        return list;
    }
}
