/*
 * Reads and writes tag rows in tbTag, and keeps the tbThing.Tags text and the tbTagThing link
 * table in step when a tag is renamed or deleted. All access goes through one static
 * DatabaseManager reference. Multi-step changes are gathered as SQL strings and run together
 * through executeTransaction, while moveTag issues a single statement directly. readTag maps a
 * cursor row to a Tag and is shared by the list readers.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.http.Database;
import com.dranozo.entity.Tag;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagDao {
    /**
     * Captured once when the class loads, so every TagDao instance and the static readers share
     * the same singleton.
     */
    public static final DatabaseManager database = DatabaseManager.getInstance();

    /**
     * Maps the cursor's current row by column name, so the query must return every column read
     * here, as SELECT * on tbTag does. It returns null for a null or closed cursor. IsOften is
     * true only when its text is exactly "1".
     */
    public static Tag readTag(Cursor cursor) {
        Tag tag = null;
        if (cursor == null || cursor.isClosed()) return tag;
        tag = new Tag();
        tag.setTagId(cursor.getString(cursor.getColumnIndex("TagId")));
        tag.setName(cursor.getString(cursor.getColumnIndex("Name")), false);
        tag.setIsOften(cursor.getString(cursor.getColumnIndex("IsOften")).equals("1"));
        tag.setCreateTime(DateTime.parseDateTime(cursor.getString(cursor.getColumnIndex("CreateTime"))));
        tag.setExpression(cursor.getString(cursor.getColumnIndex("Expression")));
        tag.setLastModify(DateTime.parseDateTime(cursor.getString(cursor.getColumnIndex("LastModify"))));
        tag.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
        tag.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
        tag.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNumber")));
        return tag;
    }

    /**
     * Returns a flat list ordered by SortNumber ascending, with the hierarchy present only in each
     * tag's ParentId. The list is empty when the query yields no cursor.
     */
    public static List<Tag> getAllTags() {
        List<Tag> tags;
        String sql = "SELECT * FROM tbTag order by SortNumber asc;";
        Cursor cursor = database.query(sql);
        tags = new ArrayList<Tag>();
        if (cursor == null) return tags;
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    /**
     * Success means database.insert returned a value above zero; the timestamps come from
     * toContentValues, not from the tag.
     */
    public boolean insertTag(Tag tag) {
        boolean r = false;
        ContentValues values = toContentValues(tag);
        r = database.insert("tbTag", values) > 0;
        return r;
    }

    /**
     * LastModify and CreateTime are each stamped by their own call for the current UTC time, so
     * the two can differ slightly.
     */
    public final ContentValues toContentValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put("TagId", tag.getTagId());
        values.put("ParentId", tag.getParentId());
        values.put("Name", tag.getName());
        values.put("Expression", tag.getExpression());
        values.put("SortNumber", tag.getSortNumber());
        values.put("IsOften", tag.isOften());
        values.put("Remark", tag.getRemark());
        values.put("LastModify", DateTime.nowUtcString());
        values.put("CreateTime", DateTime.nowUtcString());
        return values;
    }

    // Children are removed before their parent
    public final void collectDeleteStatements(Tag tag, List<String> sqlList) {
        // Recursion is depth-first through getChilds(), so statements for the deepest tags enter
        // the list first and the tag passed in comes last.
        for (Tag child : tag.getChilds()) {
            collectDeleteStatements(child, sqlList);
            addRemoveTagStatements(child, sqlList);
        }
        addRemoveTagStatements(tag, sqlList);
    }

    /**
     * Runs the collected removal statements as one transaction and reports true when
     * executeTransaction returns above zero.
     */
    public boolean deleteTag(Tag tag) {
        List<String> sqlList = new ArrayList<String>();
        collectDeleteStatements(tag, sqlList);
        int result = database.executeTransaction(sqlList);
        return result > 0;
    }

    /**
     * Returns false at once for a null srcTag; otherwise destTag must be non-null because its name
     * is read. The name check ignores case, so Work versus work adds no tbThing rewrite. IsOften
     * is written as a bare 1 or 0, while the other values go through Database.toSqlValue.
     */
    public boolean updateTag(Tag srcTag, Tag destTag) {
        if (srcTag == null) return false;
        boolean r = false;
        String now = DateTime.nowUtcString();
        List<String> sqlList = new ArrayList<String>();
        if (!srcTag.getName().equalsIgnoreCase(destTag.getName())) {
            String sql = buildRenameTagSql(srcTag.getTagId(), srcTag.getName(), destTag.getName(), now);
            sqlList.add(sql);
        }
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("Name", Database.toSqlValue(srcTag.getName()));
        values.put("Remark", Database.toSqlValue(srcTag.getRemark()));
        values.put("ParentId", Database.toSqlValue(srcTag.getParentId()));
        values.put("IsOften", srcTag.isOften() ? "1" : "0");
        values.put("LastModify", Database.toSqlValue(now));
        String where = "TagId='" + Database.escapeSql(srcTag.getTagId()) + "'";
        String sql = DatabaseManager.buildUpdateSql("tbTag", values, where);
        sqlList.add(sql);
        int result = database.executeTransaction(sqlList);
        r = result > 0;
        return r;
    }

    /**
     * The join yields one row per tbTagThing link, so a tag linked twice to the same thing is
     * returned twice. The list is empty when the query yields no cursor.
     */
    public List<Tag> getTagsForThing(String thingId) {
        String sql = "select t.* from tbTag as t inner join tbTagThing as e on t.TagId=e.TagId where e.ThingId='" + Database.escapeSql(thingId) + "';";
        List<Tag> tags = new ArrayList<Tag>();
        Cursor cursor = database.query(sql);
        if (cursor == null) return tags;
        while (cursor.moveToNext()) {
            Tag tag = readTag(cursor);
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    // Thing.Tags holds tag names wrapped in commas, so the name is replaced together with its delimiters
    public final String buildRenameTagSql(String tagId, String oldName, String newName, String modifyTime) {
        // With the commas added, a name matches only as a whole entry: in ',ab,a,' the pattern
        // ',a,' hits the second entry and leaves 'ab' alone. Only things linked to tagId in
        // tbTagThing are updated.
        String newTags = "," + Database.escapeSql(newName) + ",";
        String oldTags = "," + Database.escapeSql(oldName) + ",";
        String sql = "update tbThing set Tags=replace(Tags,'" + newTags + "','" + oldTags + "'),LastModify='" + modifyTime + "' where ThingId in (select ThingId from tbTagThing where TagId='" + Database.escapeSql(tagId) + "');";
        return sql;
    }

    /**
     * The order of the three statements matters. The tbThing rewrite must come first because its
     * WHERE clause finds things through tbTagThing, and the second statement deletes those same
     * links. Swapping the replaced name for a single comma keeps the list delimited: ',a,b,'
     * becomes ',b,'.
     */
    public final void addRemoveTagStatements(Tag tag, List<String> sqlList) {
        final String tagTag = "," + Database.escapeSql(tag.getName()) + ",";
        String lastModify = DateTime.formatIso(DateTime.nowUtc());
        final String tagId = Database.escapeSql(tag.getTagId());
        String sql = "update tbThing set Tags=replace(Tags,'" + tagTag + "',',')" + ",LastModify='" + lastModify + "' where ThingId in (select ThingId from tbTagThing where TagId='" + tagId + "');";
        sqlList.add(sql);
        sql = "delete from tbTagThing where TagId='" + tagId + "';";
        sqlList.add(sql);
        sql = "delete from tbTag where TagId='" + tagId + "';";
        sqlList.add(sql);
    }

    /**
     * Takes SortNumber from the tag as given, so callers set the new position before calling. It
     * runs as one statement outside any transaction and reports no result.
     */
    public void moveTag(Tag tag, String parentId) {
        String sql = "update tbTag set ParentId='" + Database.escapeSql(parentId) + "',SortNumber=" + tag.getSortNumber() + ",LastModify='" + DateTime.nowUtcString() + "' where TagId='" + Database.escapeSql(tag.getTagId()) + "';";
        database.execute(sql);
    }

    /**
     * Updates SortNumber for each tag in destTags, skipping the loop when destTags is null, then
     * updates srcTag's SortNumber and ParentId, all with one timestamp in one transaction.
     * srcTag's statement is added last, so its values win if srcTag also appears in destTags.
     */
    public boolean reorderTags(Tag srcTag, List<Tag> destTags) {
        if (srcTag == null) return false;
        boolean r = false;
        String now = DateTime.formatIso(DateTime.nowUtc());
        List<String> sqlList = new ArrayList<String>();
        if (destTags != null)
            for (Tag tag : destTags) {
                String sql = "update tbTag set SortNumber=" + tag.getSortNumber() + ",LastModify='" + now + "' where TagId='" + Database.escapeSql(tag.getTagId()) + "';";
                sqlList.add(sql);
            }
        String sql = "update tbTag set SortNumber=" + srcTag.getSortNumber() + ",ParentId='" + Database.escapeSql(srcTag.getParentId()) + "',LastModify='" + now + "'" + " where TagId='" + Database.escapeSql(srcTag.getTagId()) + "';";
        sqlList.add(sql);
        int result = database.executeTransaction(sqlList);
        r = result > 0;
        return r;
    }
}
