/*
 * Reads and writes tbThing rows, plus their tbTagThing and tbAlarm links, by building SQL text and
 * running it through the shared DatabaseManager held in db. Query methods turn cursors into Thing
 * objects through cursorToList and the cursorTo* mappers, which read columns by name, so each
 * select must name every column its mapper reads. Many list queries start from selectTb, which
 * leaves its WHERE clause open so callers can append " and ..." filters. Rows that share a ThingId
 * are told apart by RecurId: several methods treat the empty-RecurId row as the one holding the
 * recurrence rule and the non-empty ones as its instances. Changes that take more than one
 * statement are collected into a list and passed to executeTransaction, and a result above zero is
 * reported as success.
 */
package app.database;

import android.database.Cursor;
import android.database.SQLException;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.DoRange;
import com.dranozo.entity.Thing.ThingRecurType;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.entity.Thing.ThingType;
import com.dranozo.utils.DateTime;

import app.http.Database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods up to updateSortNumber-style writers are split in two groups: everything from the top
 * through listScheduledInRange is static and callable without an instance, while
 * listByPriorityRange onward are instance methods that still reach the same static db and mappers.
 */
public final class ThingDao {
    /**
     * One DatabaseManager instance is shared by every method here; no method opens or closes the
     * database itself, it only issues statements and closes the cursors it gets back.
     */
    public static final DatabaseManager db = DatabaseManager.getInstance();

    /**
     * Returns the largest SortNumber among live children of pId, or 100 when there are none, so a
     * caller can place a new child after its siblings.
     */
    public static double getMaxSortNumber(String pId) {
        double max = 100;
        // Ordering descending puts the largest value in the first row, which is the only row
        // queryFirstString is asked for; deleted rows are excluded so their old numbers do not
        // count.
        String sql = "select SortNumber from tbThing WHERE IsDel=" + "0"
                + " and " + "ParentId" + "='"
                + Database.escape(pId) + "' order by SortNumber desc;";
        String result= db.queryFirstString(sql);
        // A stored value that is not a number makes Float.valueOf throw NumberFormatException,
        // which is not caught here.
        if (result != null)
            max = Float.valueOf(result);
        return max;
    }


    /**
     * Counts live children of pID whose RecurRule is empty, optionally limited to one status;
     * count(DISTINCT ThingId) makes rows sharing a ThingId count once.
     */
    public static int countNonRecurChildren(String pID,
                                                   ThingStatus status) {
        int count = 0;
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select count(DISTINCT ").append("ThingId");
        sqlBuilder.append(") from ").append("tbThing").append(" WHE" +
                "RE ");
        if (status != ThingStatus.All) {
            sqlBuilder.append("Status=").append(status.value()).append(" and ");
        }
        sqlBuilder.append("IsDel").append("=0 and ");
        sqlBuilder.append("RecurRule").append("=").append("''")
                .append(" and ").append("ParentId").append("='")
                .append(Database.escape(pID)).append("'");
        // A null result leaves count at 0; a non-numeric result would throw from Integer.valueOf.
        String result= db.queryFirstString(sqlBuilder.toString());
        if (result != null) {
            count = Integer.valueOf(result);
        }
        return count;
    }


    /**
     * Same shape as countNonRecurChildren, but the filter is on an empty RecurId rather than an
     * empty RecurRule, so it counts the children whose row is the master or a non-recurring row.
     */
    public static int countMasterChildren(String pID, ThingStatus status) {
        int count = 0;
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select count(DISTINCT ")
                .append("ThingId");
        sqlBuilder.append(") from ").append("tbThing").append(" WHE" +
                "RE ");
        if (status != ThingStatus.All) {
            sqlBuilder.append("Status=").append(status.value()).append(" and ");
        }
        sqlBuilder.append("IsDel").append("=0 and ");
        sqlBuilder.append("RecurId").append("=").append("''")
                .append(" and ").append("ParentId").append("='")
                .append(Database.escape(pID)).append("'");
        String result= db.queryFirstString(sqlBuilder.toString());
        if (result != null) {
            count = Integer.valueOf(result);
        }
        return count;
    }

    /**
     * Lists live, non-recurring children of pID by appending a ParentId test to the open WHERE
     * clause from selectTb.
     */
    public static List<Thing> listChildThings(String pID,
                                                      ThingStatus status) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.query(sb.append(selectTb(status))
                .append(" and ").append("ParentId").append("='").append(Database.escape(pID)).append("';")
                .toString());
        return cursorToList(c);
    }

    /**
     * Reads column 0 of the first row as an int and closes the cursor; a null cursor or one with
     * no rows gives 0, so callers cannot tell an empty result from a real zero.
     */
    public static int readFirstInt(Cursor cursor) {
        if (cursor==null)
            return 0;
        // The cursor is closed on this early exit as well, because the caller hands ownership of
        // it to this method.
        if (cursor.getCount() < 1) {
            cursor.close();
            return 0;
        }
        // moveToNext is needed because a fresh cursor sits before the first row; getInt would fail
        // without it.
        cursor.moveToNext();
        int re=cursor.getInt(0);
        cursor.close();
        return re;
    }


    /**
     * Lists the live folder-type children of parentId in ascending SortNumber order, selecting
     * exactly the columns cursorToThing reads.
     */
    public static List<Thing> listFolderChildren(String parentId) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",")
                .append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",")
                .append("IsGoal").append(",");
        sqlBuilder.append("SortNumber").append(",").append("IconNumber")
                .append(",").append("Flag").append(",");
        sqlBuilder.append("IsSchedule").append(",").append("IsEncrypt")
                .append(",").append("CreateTime").append(",")
                .append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHERE ");
        // ThingType is compared with the numeric value of ThingType.Folder, so only folder rows
        // come back; other kinds under the same parent are left out.
        sqlBuilder.append("ParentId").append("='").append(Database.escape(parentId))
                .append("' and ").append("IsDel").append("=0 and ")
                .append("ThingType").append("=")
                .append(ThingType.Folder.value()).append(" Order by ")
                .append("SortNumber").append(" asc;");

        Cursor c = db.query(sqlBuilder.toString());
        return cursorToList(c);
    }

    /**
     * Returns up to top live, non-recurring rows of type Thing, most recently edited first.
     */
    public static List<Thing> listRecentThings(int top) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("ThingId")
                .append(",").append("RecurId").append(",")
                .append("ParentId").append(",").append("Title")
                .append(",");
        sql.append("DTStart").append(",").append("DTEnd").append(",")
                .append("DTFinish").append(",").append("Priority")
                .append(",");
        sql.append("Tags").append(",").append("Status").append(",")
                .append("IsGoal").append(",").append("SortNumber")
                .append(",");
        sql.append("IconNumber").append(",").append("Flag").append(",")
                .append("IsSchedule").append(",");
        sql.append("IsEncrypt").append(",").append("CreateTime")
                .append(",").append("LastEditTime").append(",");
        sql.append("ThingType");
        sql.append(" FROM ").append("tbThing").append(" WHERE ");
        sql.append("IsDel").append("=0 and ").append("RecurRule")
                .append("=").append("''").append(" and ");
        // "limit 0,top" is SQLite's offset,count form: skip none and return at most top rows; with
        // top 5 and 12 matches, the five with the latest LastEditTime text come back.
        sql.append("ThingType").append("=")
                .append(ThingType.Thing.value())
                .append(" order by ").append("LastEditTime")
                .append(" desc limit 0,").append(top).append(";");

        Cursor c = db.query(sql.toString());

        return cursorToList(c);

    }

    /**
     * Lists every live, non-recurring row whose IsGoal column is 1; cursorToThing later maps that
     * column through setOften.
     */
    public static List<Thing> listGoals() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sqlBuilder.append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",");
        sqlBuilder.append("IsGoal").append(",").append("SortNumb" +
                "er").append(",");
        sqlBuilder.append("IconNumber").append(",").append("Flag")
                .append(",").append("IsSchedule").append(",");
        sqlBuilder.append("IsEncrypt").append(",").append("CreateT" +
                "ime").append(",");
        sqlBuilder.append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHE" +
                "RE ");
        sqlBuilder.append("IsDel").append("=0 and ");
        sqlBuilder.append("RecurRule").append("=").append("''")
                .append("  and ").append("IsGoal").append("=1;");
        Cursor c = db.query(sqlBuilder.toString());

        return cursorToList(c);

    }

    public static List<Thing> listOverdueTodos(Calendar endTime) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sqlBuilder.append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",");
        sqlBuilder.append("IsGoal").append(",").append("SortNumb" +
                "er").append(",");
        sqlBuilder.append("IconNumber").append(",").append("Flag")
                .append(",").append("IsSchedule").append(",");
        sqlBuilder.append("IsEncrypt").append(",").append("CreateT" +
                "ime").append(",");
        sqlBuilder.append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHE" +
                "RE ");
        sqlBuilder.append("IsDel").append("=0 and ");
        sqlBuilder.append("IsSchedule").append("=1 and ");
        sqlBuilder.append("Status").append("=")
                .append(ThingStatus.Todo.value()).append(" and ");
        sqlBuilder.append("RecurRule").append("=").append("''")
                .append(" and ");
        // Rows whose DTEnd equals the fixed "0001-01-01T00:00:00" text are skipped first, because
        // that text sorts before any real time and would otherwise always pass the "<" test.
        sqlBuilder.append("DTEnd").append("!")
                .append("='").append("0001-01-01T00:00:00")
                .append("' and ").append("DTEnd").append("<'")
                .append(DateTime.formatIso(endTime))
                .append("';");
        Cursor c = db.query(sqlBuilder.toString());

        return cursorToList(c);

    }

    /**
     * Builds a Thing from the current cursor row using the column subset most selects here return;
     * a null or closed cursor yields null rather than an exception.
     */
    public static Thing cursorToThing(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        Thing t = new Thing();
        // Every column is looked up by name, so select order does not matter, but a column missing
        // from the select makes getColumnIndex return -1 and the read fails.
        t.setThingId(cursor.getString(cursor
                .getColumnIndex("ThingId")));
        t.setRecurId(cursor.getString(cursor
                .getColumnIndex("RecurId")));
        t.setParentId(cursor.getString(cursor
                .getColumnIndex("ParentId")));
        // ThingType and Status are stored as integers and converted back through each enum's
        // valueOf(int).
        t.setThingType(ThingType.valueOf(cursor.getInt(cursor.getColumnIndex("ThingType"))));
        t.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        t.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        // Boolean columns are read as text and compared with "1"; any other text, including "0",
        // gives false, and a NULL column would make equals throw.
        t.setOften(cursor.getString(cursor
                .getColumnIndex("IsGoal")).equals("1"));
        t.setIsSchedule(cursor.getString(cursor
                .getColumnIndex("IsSchedule")).equals("1"));
        t.setIsEncrypt(cursor.getString(cursor
                .getColumnIndex("IsEncrypt")).equals("1"));
        // Date columns are stored as text and parsed by DateTime.parseDateTime, the counterpart of
        // the formatIso strings written by the update and insert builders.
        t.setDtStart(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTStart"))));
        t.setDtEnd(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTEnd"))));
        t.setDtFinish(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTFinish"))));
        t.setCreateTime(DateTime
                .parseDateTime(cursor.getString(cursor.getColumnIndex("CreateTime"))));
        t.setLastEditTime(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("LastEditTime"))));
        t.setStatus(ThingStatus.valueOf(cursor.getInt(cursor.getColumnIndex("Status"))));
        // Flag is read as a short, matching the short that updateFlag writes.
        t.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));
        t.setPriority(cursor.getInt(cursor.getColumnIndex("Priority")));
        t.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNumber")));
        t.setIconNumber(cursor.getInt(cursor.getColumnIndex("IconNumber")));
        return t;
    }


    /**
     * Builds the standard column list of cursorToThing with a WHERE clause that keeps live rows
     * with an empty RecurRule and, unless status is All, one status; the text ends without a
     * semicolon so callers can append " and ...".
     */
    public static String selectTb(ThingStatus status) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append("ThingId").append(","
                + "").append("RecurId").append(","
                + "").append("ParentId").append("," + ""
                + "").append("Title").append(","
                + "").append("DTStart").append(","
                + "").append("DTEnd").append("," + ""
                + "").append("DTFinish").append(","
                + "").append("Priority").append(","
                + "").append("Tags").append("," + ""
                + "")
                .append("Status").append(","
                + "")
                .append("IsGoal")
                .append(",").append("SortNumber")
                .append(",").append("IconNumber")
                .append(",").append("Flag").append(",")
                .append("IsSchedule").append(",")
                .append("IsEncrypt").append(",")
                .append("CreateTime").append(",")
                .append("LastEditTime").append(",")
                .append("ThingType");
        sb.append(" FROM ").append("tbThing").append(" WHERE ");
        if (status == ThingStatus.All) sb.append("");
        else sb.append("Status").append("=").append(status.value()).append(" and ");
        sb.append("IsDel").append("=0 and ").append("RecurRule").append("=").append("''");
        return sb.toString();
    }

    /**
     * Builds a distinct-ThingId count over live, non-recurring rows with an optional status test
     * added at the end, again without a closing semicolon.
     */
    public static String buildCountSql(ThingStatus status) {

        StringBuilder sb = new StringBuilder();
        sb.append("select count(distinct ThingId").append(") from tbThing where ")
                .append("IsDel").append("=0 and ").append("RecurRule").append("=").append("''").append(" ");
        // Here the status test goes after the fixed clause, so callers append further filters
        // starting with " and ", as countScheduledInRange does.
        if (status != ThingStatus.All){
            sb.append(" and ").append("Status").append("=").append(status.value());
        }
        return sb.toString();
    }
    /**
     * Maps a row that carries every tbThing column, including Remark, RecurRule, IsDel and
     * LastModify, which cursorToThing does not read; it is meant for "select *" results such as
     * findThing's.
     */
    public static Thing cursorToFullThing(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        Thing t = new Thing();

        t.setThingId(cursor.getString(cursor
                .getColumnIndex("ThingId")));
        t.setRecurId(cursor.getString(cursor.getColumnIndex("RecurId")));
        t.setParentId(cursor.getString(cursor.getColumnIndex("ParentId")));
        t.setThingType(ThingType.valueOf(cursor.getInt(cursor.getColumnIndex(
                        "ThingType"))));
        t.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        // Remark and RecurRule are filled only by this mapper and cursorToRecurThing, so Things
        // built by cursorToThing leave those fields at their defaults.
        t.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
        t.setRecurRuleStr(cursor.getString(cursor
                .getColumnIndex("RecurRule")));

        t.setDel(cursor.getString(cursor.getColumnIndex("IsDel")).equals(
                "1"));
        t.setOften(cursor.getString(cursor
                .getColumnIndex("IsGoal")).equals("1"));
        t.setIsSchedule(cursor.getString(cursor
                .getColumnIndex("IsSchedule")).equals("1"));
        t.setIsEncrypt(cursor.getString(cursor
                .getColumnIndex("IsEncrypt")).equals("1"));
        t.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        t.setDtStart(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTStart"))));
        t.setDtEnd(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTEnd"))));
        t.setDtFinish(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTFinish"))));
        t.setStatus(ThingStatus.valueOf(cursor.getInt(cursor
                .getColumnIndex("Status"))));
        t.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));

        t.setPriority(cursor.getInt(cursor.getColumnIndex("Priority")));
        t.setSortNumber(cursor.getDouble(cursor.getColumnIndex("SortNu" +
                "mber")));

        t.setIconNumber(cursor.getInt(cursor
                .getColumnIndex("IconNumber")));
        t.setCreateTime(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("CreateTime"))));
        t.setLastModify(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("LastModify"))));
        t.setLastEditTime(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("LastEditTime"))));
        return t;
    }

    /**
     * Counts live, scheduled, non-recurring rows that overlap [startTime, endTime], using the same
     * overlap test as listScheduledInRange, and reads the single count through readFirstInt.
     */
    public static int countScheduledInRange(Calendar startTime, Calendar endTime, ThingStatus status) {
        // A row overlaps when its DTStart is set and not after endTime, and its DTEnd is not
        // before startTime or is the open "0001-01-01T00:00:00" value; for a January range, one
        // starting on the 20th with open end counts, while one spanning the 1st to 15th of the
        // previous December fails the end test.
        return readFirstInt(db.query(buildCountSql(status) + " and " +
                "IsSchedule=1 and ("
                + "DTStart" + ">'0001-01-01T00:00:00' and DTStart<='" + DateTime.formatIso(endTime) + "') and " +
                "(DTEnd>='" + DateTime.formatIso(startTime) + "' or DTEnd='0001-01-01T00:00:00');"));
    }

    /**
     * Drains the cursor through cursorToThing into a new list and then closes it, so the cursor
     * must not be used again; a null cursor gives an empty list, never null.
     */
    public static List<Thing> cursorToList(Cursor c) {
        List<Thing> list = new ArrayList<>();
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            Thing t = cursorToThing(c);

            list.add(t);
        }
        c.close();
        return list;
    }

    /**
     * Counts distinct live things linked to tagId through tbTagThing, optionally limited to one
     * status; unlike most counts here it does not test RecurRule.
     */
    public static int countByTag(String tagId, ThingStatus status) {
        int count = 0;

        StringBuilder sb = new StringBuilder();
        // The tag and IsDel tests sit in the join's ON clause, which for an inner join filters the
        // same way a WHERE clause would.
        sb.append("select count(DISTINCT g.ThingId").
                append(") from tbThing as t inner join tbTagThing as g on t.ThingId=g.ThingId" +
                        " and g.TagId='").
                append(Database.escape(tagId)).append("' and t.").append("IsDel").
                append("=0 ");
        if (status != ThingStatus.All)
            sb.append(" and t.").append("Status").append("=").append(status.value());
        sb.append(";");
        String str= db.queryFirstString(sb.toString());
        if (str != null) {
            count = Integer.valueOf(str);
        }
        return count;
    }

    /**
     * Counts distinct live ThingIds: type 0 counts all, 1 only folders, and 2 or any other value
     * only ThingType.Thing rows.
     */
    public static int countThingsByType(int type) {

        StringBuilder sqlBuilder = new StringBuilder();
        switch (type) {
            case 0:
                sqlBuilder.append("select count(DISTINCT ThingId")
                        .append(") from tbThing where IsDel=0;");
                break;
            case 1:
                sqlBuilder.append("select count(DISTINCT ThingId")
                        .append(") from tbThing where IsDel=0 and ThingType=")
                        .append(ThingType.Folder.
                                value()).append(";");
                break;
            case 2:
            default:
                sqlBuilder.append("select count(DISTINCT ThingId")
                        .append(") from tbThing where IsDel=0 and ThingType=")
                        .append(ThingType.Thing
                                .value()).append(";");
                break;
        }

        String sql = sqlBuilder.toString();
        String str = db.queryFirstString(sql);
        // A null result or text that does not parse as an int is reported as -1, so callers can
        // tell a failed query from a real zero.
        if (str == null) return -1;
        int re;
        try {
            re = Integer.valueOf(str);
        } catch (Exception e) {
            re = -1;
        }
        return re;
    }

    public static void fillChildSums(Thing parent,
                                             boolean isAll) {
        if (parent == null) {
            return;
        }

        if (parent.getRecurType() == ThingRecurType.NoRecur) {
            StringBuilder sb = new StringBuilder();
            // Groups children by Status in one query; isAll true counts rows with IsDel=1 and
            // false counts rows with IsDel=0, and only children with an empty RecurRule are
            // included.
            Cursor c = db.query(sb.append("select ").append("Status").append(",count(distinct " +
                                    "ThingId").append(") from ")
                    .append("tbThing").append(" where ").append("IsDel").append("=")
                    .append(isAll ? "1" : "0").append(" and ").append("ParentId").append("='")
                    .append(Database.escape(parent.getThingId())).append("' and ")
                    .append("RecurRule").append("=").append("''").append("  group by ")
                    .append("Status").append(";")
                    .toString());

            // A null cursor returns before either setter runs, so previous sums on the parent stay
            // as they were.
            if (c == null) {
                return;
            }
            int fsum=0;
            int tsum=0;
            while (c.moveToNext()) {
                int status = c.getInt(0);
                if (status == ThingStatus.Todo.value()) {
                     tsum=c.getInt(1);
                } else if (status == ThingStatus.Finish.value()) {
                     fsum= c.getInt(1);
                }
            }
            c.close();
            parent.setTodoChildSum(tsum);
            parent.setChildSum(tsum+fsum);
        }
    }

    /**
     * Maps each TagId to the number of its tbTagThing links that point at live rows; tags with no
     * live link are absent from the map rather than mapped to 0.
     */
    public static Map<String, Integer> countThingsPerTag() {

        Map<String, Integer> map = new HashMap<>();
        // count(*) counts link rows, not distinct things, so a ThingId linked to the same tag by
        // several rows is counted each time.
        Cursor c = db
                .query("select count(*) as c"
                        + ",TagId from tbTagThing as tt inner join tbThing" +
                        " as t on tt.ThingId=t.ThingId where t.IsDel=0 group by TagId;");
        if (c == null) {
            return map;
        }
        while (c.moveToNext()) {
            // Column 1 is TagId and column 0 is the count, matching the select order "count(*) as
            // c, TagId".
            map.put(c.getString(1), c.getInt(0));
        }
        c.close();
        return map;
    }


    /**
     * Applies fillChildSums to each list entry, passing isDeleted through as its isAll flag; a
     * null list does nothing.
     */
    public static void fillChildSumsAll(List<Thing> list,
                                                boolean isDeleted) {
        if (list == null) {
            return;
        }
        for (Thing thing : list) {
            fillChildSums(thing, isDeleted);
        }
    }

    /**
     * Saves the Thing's current Remark together with the IsEncrypt flag for one instance, matched
     * by ThingId and RecurId, and stamps LastModify but not LastEditTime.
     */
    public static void updateEncrypt(Thing t, boolean isEncrypt) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append("tbThing").append(" set ")
                .append("Remark").append("='").append(Database.escape(t.getRemark()))
                .append("',").append("IsEncrypt")
                .append("=")
                .append(isEncrypt ? "1" : "0").append(",")
                .append("LastModify").append("='")
                .append(DateTime.nowUtcString()).append("'")
                .append(" where ").append("ThingId").append("='")
                .append(Database.escape(t.getThingId())).append("' and ")
                .append("RecurId").append("='")
                .append(Database.escape(t.getRecurId())).append("';");
        db.execute(sql.toString());
    }

    /**
     * Lists live, scheduled, non-recurring rows that overlap [startTime, endTime] under the
     * optional status filter; the overlap test is the one explained in countScheduledInRange.
     */
    public static List<Thing> listScheduledInRange(Calendar startTime, Calendar
            endTime, ThingStatus status) {
        StringBuilder sqlBuilder = new StringBuilder(selectTb(status));
        sqlBuilder.append(" and ").append("IsSchedule").append("=1 and (")
                .append("DTStart").append(">'0001-01-01T00:00:00' and DTStart<='").append(DateTime.formatIso
                (endTime)).append("') and (").append("DTEnd").append(">='")
                .append(DateTime.formatIso(startTime)).append("' or DTEnd='0001-01-01T00:00:00');");
        return cursorToList(db.query(sqlBuilder.toString()));
    }

    /**
     * Lists rows from selectTb whose Priority lies in the inclusive range [from, to]; from greater
     * than to matches nothing.
     */
    public List<Thing> listByPriorityRange(int from, int to,
                                                  ThingStatus status) {
        String sql = selectTb(status) + " and (Priority>=" + from
                + " and Priority<=" + to + ");";
        return cursorToList(db.query(sql));
    }

    /**
     * Replaces the tbTagThing links of the thing with its current tag list and rewrites the Tags
     * text, all in one transaction.
     */
    public boolean updateTags(Thing data) {
        List<String> list = new ArrayList<>();
        // buildTagDelete returns the link delete followed by one insert per tag, so the old links
        // are gone before the new ones are added.
        List<String> sqlTags = buildTagDelete(data.getTagList(), data
                .getThingId());
        list.addAll(sqlTags);
        StringBuilder sb = new StringBuilder();
        // The Tags update matches on ThingId alone, so every row sharing that ThingId gets the new
        // text.
        sb.append("update tbThing set Tags='")
                .append(Database.escape(data.getTags())).append("',");
        sb.append("LastModify").append("='")
                .append(DateTime.nowUtcString()).append("',");
        sb.append("LastModify").append("='")
                .append(DateTime.nowUtcString()).append("'");
        sb.append(" where ").append("ThingId").append("='")
                .append(Database.escape(data.getThingId())).append("';");
        list.add(sb.toString());
        return db.executeTransaction(list) > 0;
    }

    /**
     * Lists selectTb rows with exactly the given priority.
     */
    public List<Thing> listByPriority(int priority, ThingStatus status) {
        String sql = selectTb(status) + " and Priority=" + priority;

        return cursorToList(db.query(sql));
    }

    /**
     * Puts SQL-ready values for the editable Thing fields into values, overwriting keys already
     * present and leaving any others in place; text values go through quoteEscaped and dates
     * through formatIso then quote.
     */
    public final void fillThingValues(Thing thing,
                                 HashMap<String, String> values) {

        // ThingId, ThingType, SortNumber, IconNumber and CreateTime are not written here, so
        // updates built from this map leave those columns unchanged.
        values.put("ParentId", Database.quoteEscaped(thing.getParentId()));
        values.put("RecurId", Database.quoteEscaped(thing.getRecurId()));
        values.put("Title", Database.quoteEscaped(thing.getTitle()));
        values.put("Remark", Database.quoteEscaped(thing.getRemark()));
        values.put("DTStart", Database.quote(DateTime.formatIso(thing.getDtStart())));
        values.put("DTEnd", Database.quote(DateTime.formatIso(thing.getDtEnd())));
        values.put("DTFinish",
                Database.quote(DateTime.formatIso(thing.getDtFinish())));
        // Numeric and flag values go in bare, without quotes, because they are spliced straight
        // into the SQL by buildUpdateSql.
        values.put("Status", String.valueOf(thing.getStatus().value()));
        values.put("Priority", String.valueOf(thing.getPriority()));
        values.put("RecurRule", Database.quoteEscaped(thing.getRecurRuleStr()));
        values.put("IsDel", thing.isDel() ? "1" : "0");
        values.put("IsGoal", thing.isOften() ? "1" : "0");
        values.put("IsSchedule", thing.isSchedule() ? "1" : "0");
        values.put("IsEncrypt", thing.isEncrypt() ? "1" : "0");
        values.put("Tags", Database.quoteEscaped(thing.getTags()));
        values.put("Flag", String.valueOf(thing.getFlag()));
        // LastModify and LastEditTime are both set to the current UTC time each time the map is
        // filled.
        values.put("LastModify", Database.quote(DateTime.nowUtcString()));
        values.put("LastEditTime",
                Database.quote(DateTime.nowUtcString()));

    }

    /**
     * Lists selectTb rows whose Remark contains searchText anywhere, using LIKE with % on both
     * sides.
     */
    public List<Thing> searchRemark(String searchText,
                                          ThingStatus status) {
        String sql = selectTb(status) + " and Remark" + " like'%"
                + Database.escape(searchText) + "%';";
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Sets or clears the soft-delete flag on one instance and stamps both LastModify and
     * LastEditTime with the same time, so the two columns agree.
     */
    public boolean setDeleted(Thing t, boolean isDeleted) {
        String now = DateTime.nowUtcString();
        StringBuilder sql = new StringBuilder();

        sql.append("update ").append("tbThing").append(" set ")
                .append("IsDel").append("=")
                .append(isDeleted ? "1" : "0").append(",")
                .append("LastModify").append("='")
                .append(now).append("',")
                .append("LastEditTime").append("='")
                .append(now)
                .append("' where ").append("ThingId").append("='")
                .append(Database.escape(t.getThingId())).append("' and ");
        sql.append("RecurId").append("='").append(Database.escape(t.getRecurId()))
                .append("';");

        // Only android.database.SQLException is caught and reported as false; other runtime
        // exceptions pass to the caller.
        try {
            db.execute(sql.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Lists selectTb rows whose Title or Remark contains searchText; the parentheses keep the OR
     * from escaping the earlier AND filters.
     */
    public List<Thing> searchTitleOrRemark(String searchText,
                                                  ThingStatus status) {
        String sql = selectTb(status) + " and (Title like'%"
                + Database.escape(searchText) + "%' or Remark" + " like'%"
                + Database.escape(searchText) + "%');";
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Writes Title, ParentId, IsGoal and IconNumber for every row sharing the ThingId, since no
     * RecurId test is added, and stamps both modification times.
     */
    public void updateTitleParent(Thing data) {
        StringBuilder sql = new StringBuilder();

        sql.append("update ").append("tbThing").append(" set ")
                .append("Title").append("='")
                .append(Database.escape(data.getTitle())).append("',")
                .append("ParentId").append("='")
                .append(Database.escape(data.getParentId())).append("',")
                .append("IsGoal").append("=")
                .append(data.isOften() ? "1" : "0").append(",")
                .append("IconNumber").append("=")
                .append(data.getIconNumber()).append(",");
        sql.append("LastModify").append("='")
                .append(DateTime.nowUtcString()).append("',")
                .append("LastEditTime").append("='")
                .append(DateTime.nowUtcString()).append("'").append(" where ")
                .append("ThingId").append("='").append(Database.escape(data.getThingId())).append("';");

        db.execute(sql.toString());
    }

    /**
     * Lists live, non-recurring things linked to tagId, with every column prefixed by the t alias
     * so the join's two ThingId columns stay unambiguous.
     */
    public List<Thing> listByTag(String tagId, ThingStatus status) {
        StringBuilder sb = new StringBuilder();
        sb.append("select t.ThingId").append(",t.");
        sb.append("RecurId").append(",t.").append("ParentId")
                .append(",t.").append("Title").append(",t.");
        sb.append("DTStart").append(",t.").append("DTEnd").append(",t.")
                .append("DTFinish").append(",t.");
        sb.append("Priority").append(",t.").append("Tags").append(",t.")
                .append("Status").append(",t.");
        sb.append("SortNumber").append(",t.").append("IsGoal")
                .append(",t.").append("Flag").append(",t.");
        sb.append("IsSchedule").append(",t.").append("IsEncrypt")
                .append(",t.").append("ThingType").append(",t.");
        sb.append("LastEditTime").append(",t.").append("IconNumber")
                .append(",t.").append("CreateTime").append(",t.");
        sb.append("LastModify").append(" from ").append("tbThing")
                .append(" as t inner join ").append("tbTagThing")
                .append(" as g on t.");
        sb.append("ThingId").append("=g.").append("ThingId").append("" +
                " and g.").append("TagId").append("='");
        sb.append(Database.escape(tagId)).append("' and t.").append("IsDel").append("" +
                "=0 and t.").append("RecurRule").append("=")
                .append("''");
        if (status != ThingStatus.All)
            sb.append(" and t.").append("Status").append("=")
                    .append(status.value());
        // Ordering by ThingId then RecurId keeps rows of one thing next to each other in the
        // result.
        sb.append(" order by t.").append("ThingId").append(",t.")
                .append("RecurId").append(" asc;");
        Cursor c = db.query(sb.toString());

        return cursorToList(c);
    }

    /**
     * Soft-deletes part of a recurring thing and reports success as a boolean; One picks a single
     * instance, Next picks rows from its start on, All picks every row of the ThingId.
     */
    public boolean deleteByRange(Thing data, DoRange range) {
        String thingID = Database.escape(data.getThingId());
        String runTime = Database.escape(data.getRecurId());
        String sqlStr, when = "";
        switch (range) {
            case One:
                when = "where " + "ThingId" + "='"
                        + thingID + "' and " + "RecurId"
                        + "='" + runTime + "'";
                break;
            // Next matches every row of the ThingId whose DTStart text is at or after this
            // instance's start, which includes the instance itself and the master row if the
            // master's DTStart also qualifies.
            case Next:
                when = "where " + "ThingId" + "='"
                        + thingID + "'  and " + "DTStart"
                        + ">='" + DateTime.formatIso(data
                        .getDtStart()) + "'";
                break;
            case All:
                when = "where " + "ThingId" + "='"
                        + thingID + "'";

                break;
            default:
                // A range outside the three handled values returns false without running any
                // statement.
                return false;
        }
        // The timestamp is formatted once and reused, so the delete and the rule update carry the
        // same LastModify.
        String datetime = DateTime.formatIso(DateTime.nowUtc
                ());
        sqlStr = "update tbThing set IsDel=1,"
                + "LastModify='" + datetime + "' "
                + when;
        try {
            // The statements run through separate execute calls rather than one transaction, so if
            // the second throws, the soft delete stays in place and the method still returns
            // false.
            db.execute(sqlStr);
            // After cutting off the later occurrences, Next also saves the Thing's current
            // RecurRule text on the master row, the one with an empty RecurId.
            if (range == DoRange.Next) {
                sqlStr = "update tbThing set "
                        + "LastModify" + "='"
                        + datetime + "'," + "RecurRule"
                        + "='" + Database.escape(data.getRecurRuleStr())
                        + "' where " + "ThingId" + "='"
                        + thingID + "' and " + "RecurId"
                        + "='';";
                db.execute(sqlStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Lists selectTb rows whose Tags text contains the name wrapped in commas; with Tags
     * ",work,home," the name home matches, while hom does not.
     */
    public List<Thing> listByTagLike(String tagName, ThingStatus status) {
        String sql = "'%," + Database.escape(tagName)
                + ",%';";
        sql = selectTb(status) + " and " + "Tags" + " like" + sql;
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Lists rows whose chosen time column falls in the inclusive [startTime, endTime] range;
     * InTime is handed to the overlap query and any other unlisted type falls back to DTStart.
     */
    public List<Thing> listByTimeField(Tag.TagType tagType,
                                      Calendar startTime, Calendar endTime, ThingStatus status) {
        String field = "DTStart";
        switch (tagType) {
            case InTime:
                return listScheduledInRange(startTime, endTime, status);
            case CreateTime:
                field = "CreateTime";
                break;
            case EndTime:
                field = "DTEnd";
                break;
            case FinishTime:
                field = "DTFinish";
                break;
            case ModifyTime:
                field = "LastModify";
                break;
            default:
                break;
        }
        // FinishTime ignores the status argument and uses All, so finished-time lookups are not
        // narrowed by status.
        String sql = selectTb(tagType == Tag.TagType.FinishTime ?
                ThingStatus.All : status);
        sql += " and " + field + ">='" + DateTime.formatIso
                (startTime) + "' and " + field + "<='"
                + DateTime.formatIso(endTime) + "';";
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Lists selectTb rows whose Title contains searchText.
     */
    public List<Thing> searchTitle(String searchText, ThingStatus status) {
        String sql = selectTb(status) + " and Title like'%"
                + Database.escape(searchText) + "%';";
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Returns [ThingId, RecurId] pairs for every row whose ParentId is parentId, including deleted
     * and recurring rows, since no other filter applies.
     */
    public final List<String[]> listChildIds(String parentId) {
        List<String[]> list = new ArrayList<>();
        Cursor c = db.query("select " + "ThingId" + "," +
                "RecurId" + " from " + "tbThing" + " where " + "ParentId" + "=" + "'"
                + Database.escape(parentId) + "';");
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            String[] s = new String[2];
            s[0] = c.getString(0);
            s[1] = c.getString(1);
            list.add(s);
        }
        c.close();
        return list;
    }

    /**
     * Builds the statement list that replaces a thing's tag links: one delete of all its links,
     * then the inserts from buildTagInserts; the order matters when they run in one transaction.
     */
    public final List<String> buildTagDelete(List<Tag> listTag,
                                              String tID) {
        List<String> list = new ArrayList<>();
        list.add("delete from tbTagThing " + "where ThingId" + "='"
                + Database.escape(tID) + "';");
        list.addAll(buildTagInserts(listTag, tID));
        return list;
    }

    /**
     * Lists the live rows of the condition's ThingId in DTStart order; a non-recurring condition
     * returns null rather than an empty list.
     */
    public List<Thing> listRecurrences(Thing condition,
                                              ThingStatus status) {
        if (condition.getRecurType() == ThingRecurType.NoRecur) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append("ThingId").append(",");
        sb.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sb.append("DTStart").append(",").append("DTEnd").append(",")
                .append("DTFinish").append(",");
        sb.append("Priority").append(",").append("Tags").append(",")
                .append("Status").append(",");
        sb.append("IsGoal").append(",").append("SortNumber")
                .append(",");
        sb.append("IconNumber").append(",").append("Flag")
                .append(",");
        sb.append("IsSchedule").append(",").append("IsEncrypt")
                .append(",");
        sb.append("CreateTime").append(",")
                .append("LastEditTime").append(",");
        sb.append("ThingType");
        sb.append(" FROM ").append("tbThing").append(" WHERE ");
        if (status != ThingStatus.All) {
            sb.append("Status").append("=").append(status.value())
                    .append(" and ");

        }
        // There is no RecurId test, so the master row comes back along with the instances.
        sb.append("IsDel").append("=0 and ")
                .append("ThingId").append("='")
                .append(Database.escape(condition.getThingId())).append("'");

        sb.append(" order by ").append("DTStart").append(" asc;");


        List<Thing> re=cursorToList(db.query(sb.toString()));

        return re;
    }

    public List<Thing> listRecurringTodos() {

        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("ThingId").append(",")
                .append("RecurId").append(",")
                .append("ParentId").append(",")
                .append("DTStart").append(",")
                .append("DTEnd").append(",");
        sql.append("RecurRule").append(",")
                .append("Title").append(",")
                .append("Tags").append(",")
                .append("Priority").append(",");
        sql.append("SortNumber").append(",")
                .append("Flag").append(",")
                .append("IsEncrypt");
        sql.append(" from ").append("tbThing")
                .append(" where ").append(" ");
        sql.append("RecurRule").append("!=").append("''")
                .append(" and ").append("Status").append("=")
                .append(ThingStatus.Todo.value())
                .append(" and ").append("IsDel").append("=0;");

        Cursor c = db.query(sql.toString());
        List<Thing> list = new ArrayList<>();
        if (c == null) return list;
        // cursorToRecurThing is used here because this select lacks columns such as Status and
        // ThingType that cursorToThing reads.
        while (c.moveToNext())
            list.add(cursorToRecurThing(c));
        c.close();
        return list;
    }

    /**
     * Returns the largest RecurId stored for the thing in text order, including deleted rows; it
     * returns "" when the cursor is null, when no row exists, or when the master's empty RecurId
     * is the only one.
     */
    public String getLastRecurId(Thing t) {

        StringBuilder sb = new StringBuilder();
        sb.append("select ")
                .append("RecurId").append(" from ").append("tbThing")
                .append(" where ").append("ThingId").append("='")
                .append(Database.escape(t.getThingId())).append("' order by ")
                .append("RecurId").append(" desc limit 1;");


        Cursor c = db.query(sb.toString());
        String id = "";
        if (c == null) {
            return id;
        }
        if (c.moveToNext()) {
            id = c.getString(0);
        }

        c.close();
        return id;
    }

    /**
     * Lists every soft-deleted row with an empty RecurRule, whatever its ParentId.
     */
    public List<Thing> listDeletedRoots() {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sqlBuilder.append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",");
        sqlBuilder.append("IsGoal").append(",").append("SortNumb" +
                "er").append(",");
        sqlBuilder.append("IconNumber").append(",").append("Flag")
                .append(",").append("IsSchedule").append(",");
        sqlBuilder.append("IsEncrypt").append(",").append("CreateT" +
                "ime").append(",");
        sqlBuilder.append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHE" +
                "RE ");
        sqlBuilder.append("IsDel").append("=1 and ");
        sqlBuilder.append("RecurRule").append("=").append("''").append(";");
        Cursor c = db.query(sqlBuilder.toString());

        return cursorToList(c);
    }

    /**
     * Lists soft-deleted rows with an empty RecurRule directly under parentId.
     */
    public List<Thing> listDeletedChildren(String parentId) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sqlBuilder.append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",");
        sqlBuilder.append("IsGoal").append(",").append("SortNumb" +
                "er").append(",");
        sqlBuilder.append("IconNumber").append(",").append("Flag")
                .append(",").append("IsSchedule").append(",");
        sqlBuilder.append("IsEncrypt").append(",").append("CreateT" +
                "ime").append(",");
        sqlBuilder.append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHE" +
                "RE ");
        sqlBuilder.append("IsDel").append("=1 and ");
        sqlBuilder.append("RecurRule").append("=").append("''")
                .append("  and ").append("ParentId").append("='")
                .append(Database.escape(parentId)).append("'");
        Cursor c = db.query(sqlBuilder.toString());

        return cursorToList(c);
    }

    /**
     * Searches soft-deleted, non-recurring rows whose Title or Remark contains text; the OR is
     * parenthesized so it stays inside the deleted filter.
     */
    public List<Thing> searchDeleted(String text) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append("ThingId").append(",");
        sqlBuilder.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sqlBuilder.append("DTStart").append(",").append("DTEnd")
                .append(",").append("DTFinish").append(",");
        sqlBuilder.append("Priority").append(",").append("Tags")
                .append(",").append("Status").append(",");
        sqlBuilder.append("IsGoal").append(",").append("SortNumb" +
                "er").append(",");
        sqlBuilder.append("IconNumber").append(",").append("Flag")
                .append(",").append("IsSchedule").append(",");
        sqlBuilder.append("IsEncrypt").append(",").append("CreateT" +
                "ime").append(",");
        sqlBuilder.append("LastEditTime").append(",")
                .append("ThingType");
        sqlBuilder.append(" FROM ").append("tbThing").append(" WHE" +
                "RE ");
        sqlBuilder.append("IsDel").append("=1 and ");
        sqlBuilder.append("RecurRule").append("=").append("''")
                .append("  and (").append("Title").append(" like'%")
                .append(Database.escape(text)).append("%' or Remark")
                .append(" like'%").append(Database.escape(text))
                .append("%')");
        Cursor c = db.query(sqlBuilder.toString());

        return cursorToList(c);

    }

    /**
     * Counts soft-deleted rows, recurring rows included and each instance counted separately,
     * since count(ThingId) is not distinct; a null or unparsable result gives -1.
     */
    public int countDeleted() {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select count(").append("ThingId").
                append(") from ")
                .append("tbThing").append(" where ")
                .append("IsDel").append("=1;");

        String re=db.queryFirstString(sqlBuilder.toString());
        if (re == null) return -1;
        int i;
        try {
            i = Integer.valueOf(re);
        } catch (Exception e) {
            i = -1;
        }
        return i;
    }

    /**
     * Inserts the thing, its tag links and its alarms in one transaction, so either all are stored
     * or none are.
     */
    public boolean saveThing(Thing data) {
        List<String> sqls = new ArrayList<>();
        sqls.add(buildThingInsert(data));
        sqls.addAll(buildTagInserts(data.getTagList(), data.getThingId()));
        sqls.addAll((new AlarmRepository()).buildAlarmInserts(data.getAlarmList()));

        return db.executeTransaction(sqls) > 0;
    }

    /**
     * Selects every row of the ThingId with "select *"; cursorToThing ignores the extra columns,
     * and deleted rows are included.
     */
    public List<Thing> listById(String thingId) {
        Cursor c = db.query("select * from " + "tbThing" +
                " where " + "ThingId" + "=" + "'" + Database.escape(thingId) + "';");
        return cursorToList(c);
    }

    /**
     * Builds one tbThing INSERT from all the Thing's columns; CreateTime, LastModify and
     * LastEditTime share a single timestamp taken once.
     */
    public final String buildThingInsert(Thing data) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ThingId", Database.quoteEscaped(data.getThingId
                ()));
        param.put("RecurId", Database.quoteEscaped(data.getRecurId
                ()));
        param.put("ParentId", Database.quoteEscaped(data.getParentId
                ()));
        param.put("ThingType", String.valueOf(data.
                getThingType().value()));
        param.put("Title", Database.quoteEscaped(data.getTitle()));
        param.put("Remark", Database.quoteEscaped(data.getRemark()));
        param.put("DTStart", Database.quote(DateTime.formatIso(data.getDtStart())));
        param.put("DTEnd", Database.quote(DateTime.formatIso(data.getDtEnd())));
        param.put("DTFinish", Database.quote(DateTime.formatIso(data.getDtFinish())));
        param.put("Status", String.valueOf(data.getStatus()
                .value()));
        param.put("Priority", String.valueOf(data
                .getPriority()));
        param.put("RecurRule", Database.quoteEscaped(data
                .getRecurRuleStr()));
        param.put("IsDel", data.isDel() ? "1" : "0");
        param.put("IsGoal", data.isOften() ? "1" : "0");
        param.put("IsSchedule", data.isSchedule() ? "1" : "0");
        param.put("IsEncrypt", data.isEncrypt() ? "1" : "0");
        param.put("Tags", Database.quoteEscaped(data.getTags()));
        param.put("Flag", String.valueOf(data.getFlag()));
        param.put("SortNumber", String.valueOf(data
                .getSortNumber()));
        param.put("IconNumber", String.valueOf(data
                .getIconNumber()));
        String nowdt = Database.quote(DateTime
                .nowUtcString());
        param.put("LastModify", nowdt);
        param.put("LastEditTime", nowdt);
        param.put("CreateTime", nowdt);
        // The map already holds SQL literals, quoted where needed, so buildInsertSql only has to
        // place them.
        return DatabaseManager.buildInsertSql("tbThing", param);
    }

    /**
     * Hard-deletes a thing in one transaction, choosing which rows to remove from its recurrence
     * type.
     */
    public boolean deleteThing(Thing data) {
        List<String> list = new ArrayList<>();
        String thingID = Database.escape(data.getThingId());
        String sql;
        ThingRecurType rt = data.getRecurType();
        // Tag links are kept for a single instance because they are keyed by ThingId and still
        // belong to the remaining rows.
        if (rt != ThingRecurType.RecurData) {
            sql = "delete from tbTagThing where " +
                    "ThingId" + "='"
                    + thingID + "';";
            list.add(sql);
        }
        sql = "delete from tbThing where " + "ThingId" + "='"
                + thingID + "'";
        // For RecurMetadata the RecurId test is left off, so every row with that ThingId is
        // removed; for other types only the row with this RecurId is.
        if (rt != ThingRecurType.RecurMetadata)
            sql += " and " + "RecurId" + "='" + Database.escape(data
                    .getRecurId()) + "'";
        sql += ";";
        list.add(sql);
        return db.executeTransaction(list) > 0;
    }

    /**
     * Inserts a batch of things with their alarms in one transaction; a null or empty list returns
     * true without touching the database.
     */
    public boolean saveThings(List<Thing> data, boolean
            deletePre) {
        if (data == null) return true;
        int size = data.size();
        if (size < 1) return true;
        List<String> sqls = new ArrayList<>();
        // With deletePre, every instance row (non-empty RecurId) of the first element's ThingId is
        // removed first, which assumes all elements share that ThingId.
        if (deletePre) {
            StringBuilder sql = new StringBuilder();
            String ThingID = Database.escape(data.get(0).getThingId());
            sql.append("delete from tbThing ").append(
                    "where " + "ThingId" + "='")
                    .append(ThingID).append("' and " + "RecurId" +
                            "!='';");
            // This delete runs on its own before the transaction, so it stays done even if the
            // inserts then fail.
            db.execute(sql.toString());
        }
        sqls.addAll(buildThingStatements(data));
        long uling = db.executeTransaction(sqls);
        return uling > 0;
    }

    /**
     * Selects every row of the ThingId, deleted or not, whose DTStart is at or after startTime.
     */
    public List<Thing> listFromDate(String thingID, Calendar startTime) {
        String sql = "select * from " + "tbThing" + " where "
                + "ThingId" + "=" + "'" + Database.escape(thingID) + "' "
                + " and " + "DTStart" + ">='"
                + DateTime.formatIso(startTime) + "';";
        Cursor c = db.query(sql);
        return cursorToList(c);
    }

    /**
     * Maps the columns chosen by listRecurringTodos, including RecurRule; fields it does not read,
     * such as Status and ThingType, stay at the Thing's defaults.
     */
    public final Thing cursorToRecurThing(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        Thing t = new Thing();
        t.setThingId(cursor.getString(cursor
                .getColumnIndex("ThingId")));
        t.setRecurId(cursor.getString(cursor
                .getColumnIndex("RecurId")));
        t.setParentId(cursor.getString(cursor
                .getColumnIndex("ParentId")));
        t.setDtStart(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTStart"))));
        t.setDtEnd(DateTime.parseDateTime(cursor.getString(cursor
                .getColumnIndex("DTEnd"))));
        t.setRecurRuleStr(cursor.getString(cursor
                .getColumnIndex("RecurRule")));
        t.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
        t.setTags(cursor.getString(cursor.getColumnIndex("Tags")));
        t.setSortNumber(cursor.getDouble(cursor
                .getColumnIndex("SortNumber")));
        t.setIsEncrypt(cursor.getString(cursor
                .getColumnIndex("IsEncrypt")).equals("1"));
        t.setFlag(cursor.getShort(cursor.getColumnIndex("Flag")));
        t.setPriority(cursor.getInt(cursor
                .getColumnIndex("Priority")));
        return t;
    }

    /**
     * Permanently removes soft-deleted rows and the tag links of deleted rows with an empty
     * RecurId, then compacts the database file.
     */
    public boolean purgeDeleted() {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The link delete runs first because its subquery finds the deleted rows that the next
        // statement removes.
        sb.append("delete from ").append("tbTagThing")
                .append(" where ").append("ThingId").append(" in(")
                .append("select ");
        sb.append("ThingId").append(" from ").append("tbThing")
                .append(" where ").append("IsDel").append("=1")
                .append(" and ").append("RecurId").append("=")
                .append("''").append(");");
        list.add(sb.toString());

        list.add("delete from " + "tbThing" + " where "
                + "IsDel" + "=1;");

        long t = db.executeTransaction(list);
        // VACUUM rebuilds the database file to release space freed by the deletes; it runs only
        // when the transaction reports success.
        if (t > 0) {
            String sql = "vacuum";
            db.execute(sql);
        }
        return t > 0;
    }

    /**
     * For each Thing in order, adds its INSERT followed by its alarm inserts, so every thing row
     * precedes its own alarms.
     */
    public final List<String> buildThingStatements(List<Thing> data) {
        List<String> list = new ArrayList<>();
        AlarmRepository alarmRepository = new AlarmRepository();
        for (Thing t : data) {
            list.add(buildThingInsert(t));
            List<Alarm> alarms = t.getAlarmList();
            // A null alarm list adds nothing for that thing.
            if (alarms != null)
                list.addAll(alarmRepository
                        .buildAlarmInserts(alarms));
        }
        return list;
    }

    /**
     * Builds one tbTagThing INSERT per tag linking thingID to it; a null or empty tag list gives
     * an empty list.
     */
    public final List<String> buildTagInserts(List<Tag> data, String thingID) {
        List<String> list = new ArrayList<>();
        if (data == null) return list;
        int size = data.size();
        if (size < 1) return list;
        // The same map is reused for each tag, and clear() at the top of each pass stops values
        // from one tag leaking into the next.
        HashMap<String, String> param = new HashMap<>();
        for (Tag t : data) {
            param.clear();
            param.put("ThingId", Database.quoteEscaped(thingID));
            param.put("TagId", Database.quoteEscaped(t.getTagId()));
            // The timestamp is taken per tag, so links built in one call may carry slightly
            // different CreateTime values.
            String now = Database.quote(DateTime
                    .nowUtcString());
            param.put("CreateTime", now);
            param.put("LastModify", now);
            list.add(DatabaseManager.buildInsertSql("tbTagThing", param));
        }
        return list;
    }

    /**
     * Hard-deletes the given things in one transaction, but only rows already marked IsDel=1; a
     * null list returns true.
     */
    public boolean deleteThings(List<Thing> data) {

        int size = data == null ? -1 : data.size();
        if (size < 0) return true;
        List<String> list = new ArrayList<>();
        for (Thing data1 : data) {
            String thingID = Database.escape(data1.getThingId());
            String sql;

            ThingRecurType rt = data1.getRecurType();
            if (rt != ThingRecurType.RecurData) {
                sql = "delete from tbTagThing where " +
                        "ThingId" + "='" + thingID + "';";
                list.add(sql);
            }
            // The IsDel=1 test means a row that is still live is not removed even when it is in
            // the list.
            sql = "delete from tbThing where " + "ThingId"
                    + "='" + thingID + "' and " + "RecurId"
                    + "='" + Database.escape(data1.getRecurId()) + "' and " + "IsDel" + "=1;";
            list.add(sql);
        }
        return db.executeTransaction(list) > 0;
    }

    /**
     * Updates a thing and, depending on the flags, its instances, alarms and tag links, all in one
     * transaction built in a fixed order.
     */
    public boolean updateThing(Thing source, Thing target, boolean
            keepChildren, boolean updateTag, boolean updateAlarm) {
        if (target == null) return false;
        HashMap<String, String> param = new HashMap<>();
        List<String> statements = new ArrayList<>();
        // keepChildren removes every instance row of the source ThingId; otherwise the shared
        // fields below are copied onto every instance of the target ThingId.
        if (keepChildren) {
            statements.add("delete from tbThing where "
                    + "ThingId" + "='" + Database.escape(source.getThingId()) +
                    "' and " + "RecurId" + "!='';");
        } else {
            // Only the fields common to all occurrences are pushed to instances; their times,
            // status and recurrence columns are left alone.
            param.put("Remark", Database.quoteEscaped(target.getRemark
                    ()));
            param.put("Priority", String.valueOf(target.getPriority
                    ()));
            param.put("Tags", Database.quoteEscaped(target.getTags()));
            param.put("Title", Database.quoteEscaped(target.getTitle
                    ()));
            param.put("ParentId", Database.quoteEscaped(target.getParentId
                    ()));
            param.put("Flag", String.valueOf(target.getFlag
                    ()));
            param.put("IsSchedule", target.isSchedule()
                    ? "1" : "0");
            param.put("IsEncrypt", target.isEncrypt() ?
                    "1" : "0");
            param.put("LastModify", Database.quote(DateTime
                    .nowUtcString()));
            statements.add(DatabaseManager
                    .buildUpdateSql("tbThing", param, "ThingId" + "='" +
                            Database.escape(target.getThingId()) + "' and " + "RecurId" + "!=''"));
        }
        // The map is cleared so the master update carries only the columns from fillThingValues,
        // and none of the instance-only keys above.
        param.clear();
        fillThingValues(target, param);
        // The master row, with an empty RecurId, gets the full set of editable values from target.
        statements.add(DatabaseManager.buildUpdateSql("tbThing", param, "Thin" +
                        "gId" + "='" + Database.escape(target.getThingId()) + "' and " + "RecurId" + "=" + "''"));
        // All alarms of the source ThingId are removed before target's alarms are inserted, so an
        // empty target alarm list leaves the thing with none.
        if (updateAlarm) {
            statements.add("delete from " + "tbAlarm" +
                    " where " + "ThingId" + "='"
                    + Database.escape(source.getThingId()) + "';");
            statements.addAll((new AlarmRepository())
                    .buildAlarmInserts(target.getAlarmList()));
        }
        if (updateTag) {
            statements.addAll(buildTagDelete(target
                    .getTagList(), target.getThingId()));
        }
        return db.executeTransaction(statements) > 0;
    }

    /**
     * Counts every row with this ThingId, deleted ones included; -1 means the cursor was null.
     */
    public int countThingId(String thingID) {
        Cursor c = db.query("select count(*) from tbThing where T" +
                "hingId" + "=" + "'" + Database.escape(thingID) + "';");
        if (c == null) {
            return -1;
        }
        int re;
        // A count(*) query always returns one row, so moving to it without checking is enough.
        c.moveToNext();
        re = c.getInt(0);
        c.close();
        return re;
    }

    /**
     * Ends a recurring thing's series at main's start and adds addition as a new thing with its
     * own tags and alarms, in one transaction; a null addition returns false before any statement
     * is built.
     */
    public boolean splitRecurrence(Thing main, Thing addition) {
        if (addition == null) return false;
        List<String> statements = new ArrayList<>();
        HashMap<String, String> param = new HashMap<>();
        // One builder is reused for the three statements, and setLength(0) empties it between
        // them.
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("update ").append("tbThing").append(" set ")
                .append("RecurRule").append("='").append(Database.escape(main.getRecurRuleStr())).append("',").append("LastModify")
                .append("='").append(DateTime.nowUtcString()).append("'").append(" where ")
                .append("ThingId").append("='").append(Database.escape(main.getThingId())).append("' and ")
                .append("RecurId").append("='';");
        statements.add(sbSql.toString()); // 更新物元 RecurRule
        sbSql.setLength(0);
        sbSql.append("delete from ").append("tbThing").append(" where ")
                .append("ThingId").append("='").append(Database.escape(main.getThingId())).append("' and ").append("DTStart")
                .append(">='").append(DateTime.formatIso(main.getDtStart())).append("';");
        statements.add(sbSql.toString()); // 删除物元全部 Recur数据 from old thing.dtstart
        sbSql.setLength(0);
        // The fk_ThingDel trigger has already deleted the alarms of the rows deleted above, so by
        // now this subquery selects no rows.
        sbSql.append("delete from ").append("tbAlarm").append(" where ")
                .append("ThingId").append("='").append(Database.escape(main.getThingId())).append("' and ")
                .append("ThingRId").append(" in(select ").append("RecurId")
                .append(" from ").append("tbThing").append(" where ").append("ThingId").append("='")
                .append(Database.escape(main.getThingId())).append("' and ").append("DTStart").append(">='")
                .append(DateTime.formatIso(main.getDtStart()))
                .append("');");
        statements.add(sbSql.toString()); // 删除物元相关的闹钟
        statements.add(buildThingInsert(addition)); // 新增分裂出去的物元
        statements.addAll(buildTagInserts(addition.getTagList(), addition.getThingId())); // updateTags
        statements.addAll((new AlarmRepository()).buildAlarmInserts(addition.getAlarmList()));// updateAlarms
        // Because all statements share one transaction, the rule change, deletes and inserts are
        // kept together or dropped together.
        return db.executeTransaction(statements) > 0;
    }

    public List<Thing> listScheduleSpans(Calendar startTime, Calendar endTime) {
        List<Thing> list = new ArrayList<>();
        String sql = "select " +
                "DTStart" + "," + "DTEnd" +
                " from " + "tbThing" + " where (" + "DTStart" +
                ">'0001-01-01T00:00:00'" + " and "
                + "DTStart<=" + "'" + DateTime.formatIso(endTime) + "') " +
                "and (" + "DTEnd" + ">='" + DateTime.formatIso
                (startTime) + "' " + "or " + "DTEnd" +
                "='0001-01-01T00:00:00')" + " and "
                + "RecurRule" + "=" + "''" + "  and "
                + "IsDel" + "=0 and " + "IsSchedule" + "=1 and "
                + "Status" + "=" + ThingStatus.Todo.value() + ";";
        Cursor c = db.query(sql);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            Thing t = new Thing();
            t.setDtStart(DateTime.parseDateTime(c.getString
                    (0)));
            t.setDtEnd(DateTime.parseDateTime(c.getString
                    (1)));
            list.add(t);
        }
        c.close();
        return list;
    }

    /**
     * Updates one instance row from target's values and optionally rewrites its alarms and the
     * thing's tag links, all in one transaction.
     */
    public boolean updateRecurInstance(Thing source, Thing target, boolean
            updateTags, boolean updateAlarms) {
        if (target == null) return false;
        String tID = Database.escape(source.getThingId());
        List<String> sqls = new ArrayList<>();
        HashMap<String, String> param = new HashMap<>();
        // The instance is found by source's ThingId and RecurId, so target's values land on the
        // row the caller loaded.
        fillThingValues(target, param);
        sqls.add(DatabaseManager.buildUpdateSql("tbThing", param, "ThingId" + "='" +
                tID + "' and " + "RecurId" + "='"
                + Database.escape(source.getRecurId()) + "'"));
        // When the tag text changed, it is written to every row of the ThingId, since tags are
        // shared across the whole series.
        String sTag = source.getTags();
        if (!sTag.equals(target.getTags())) {
            sqls.add("update " + "tbThing" + " set "
                    + "Tags" + "='" + Database.escape(target
                    .getTags()) + "',"
                    + "LastModify" + "='" + DateTime
                    .nowUtcString() + "' where " + "ThingId"
                    + "='" + tID + "';");
        }
        // Only the alarms of this instance, matched by ThingRId against source's RecurId, are
        // replaced.
        if (updateAlarms) {
            sqls.add("delete from " + "tbAlarm" + " where "
                    + "ThingId" + "='" + tID +
                    "' and " + "ThingRId" + "='"
                    + Database.escape(source.getRecurId()) + "';");
            sqls.addAll((new AlarmRepository()).buildAlarmInserts(target
                    .getAlarmList()));
        }
        if (updateTags) {
            sqls.addAll(buildTagDelete(target.getTagList
                    (), target.getThingId()));
        }
        return db.executeTransaction(sqls) > 0;
    }

    public boolean noActiveInstances(Thing condition) {
        Cursor c = db.query("select count(*) from tbThing where ThingId" +
                "='" + Database.escape(condition.getThingId()) + "' and RecurId!='' and " + "Status" +
                "=" + ThingStatus.Todo.value() + " and IsDel=0;");
        if (c == null) {
            return false;
        }
        boolean sc;
        c.moveToNext();
        int count = c.getInt(0);
        sc = count < 1;
        c.close();
        return sc;
    }

    /**
     * Loads one row by ThingId and RecurId; for an instance, fills in the master's RecurRule and,
     * when its own Remark is empty, the master's Remark.
     */
    public Thing getThing(String thingId, String recurId) {
        Thing result = findThing(thingId, recurId);
        if (result == null) {
            return null;
        }
        // A RecurData row without a master row returns null, so callers never get an instance
        // without its rule.
        if (result.getRecurType() == ThingRecurType.RecurData) {

            String thingID = result.getThingId();
            Thing master = findThing(thingID, "");
            if (master == null) {
                return null;
            }
            result.setRecurRuleStr(master
                    .getRecurRuleStr());
            // The instance's Remark must not be null here, since isEmpty is called on it directly.
            if (result.getRemark().isEmpty()) {
                result.setRemark(master.getRemark());
            }
        }
        return result;
    }

    /**
     * Returns true when the thing has no live instance rows, whatever their status; a null cursor
     * returns false.
     */
    public boolean noInstancesLeft(Thing condition) {

        Cursor c = db.query("select count(*) from tbThing where ThingId" +
                "='" + Database.escape(condition.getThingId()) + "' and RecurId!='' and IsDel=0;");

        if (c == null) return false;
        c.moveToNext();
        int count = c.getInt(0);
        c.close();
        return count < 1;
    }

    /**
     * Lists all rows that selectTb matches for the status, with no further filter.
     */
    public List<Thing> listByStatus(ThingStatus status) {
        return cursorToList(db.query(selectTb(status)));
    }

    /**
     * Reports whether targetId is rootId or lies beneath it in the ParentId tree, walking children
     * depth-first with one query per visited row.
     */
    public boolean isDescendant(String rootId, String targetId) {
        // Null input counts as a match, so callers treat it like a move into the item itself.
        if (rootId == null || targetId == null) {
            return true;
        }
        if (rootId.equals(targetId)) {
            return true;
        }
        // listChildIds returns deleted and recurring rows too, so they are also walked; the
        // recursion ends only if ParentId links form no cycle.
        List<String[]> list = listChildIds(rootId);
        for (String[] ss : list) {
            String id = ss[0];
            if (targetId.equals(id)) {
                return true;
            }
            if (isDescendant(id, targetId)) return true;
        }
        return false;
    }

    /**
     * Folds each child into newParent: the child's own children are moved to newParent, then the
     * child's tag links and row are removed, all in one transaction.
     */
    public boolean moveChildren(List<Thing> children,
                                Thing newParent) {

        if (children == null || newParent == null) {
            return false;
        }
        List<String> sqls = new ArrayList<>();
        for (Thing child : children) {
            StringBuilder sqlBuilder = new StringBuilder();
            // This update matches rows whose ParentId is the child, so it moves the child's
            // children, not the child itself.
            sqlBuilder.append("update ").append("tbThing").append(" set ")
                    .append("ParentId").append("='")
                    .append(Database.escape(newParent.getThingId())).append("',")
                    .append("LastModify").append("='");
            sqlBuilder.append(DateTime.nowUtcString())
                    .append("'").append(" where ").append("ParentId").append("='")
                    .append(Database.escape(child.getThingId())).append("';");
            sqls.add(sqlBuilder.toString());

            sqlBuilder.setLength(0);

            sqlBuilder.append("delete from ").append("tbTagThing").append(" where ")
                    .append("ThingId").append("='")
                    .append(Database.escape(child.getThingId())).append("';");
            sqls.add(sqlBuilder.toString());

            sqlBuilder.setLength(0);

            // Only the child row with its own RecurId is deleted; other rows sharing that ThingId
            // stay.
            sqlBuilder.append("delete from ").append("tbThing").append(" where ")
                    .append("ThingId").append("='")
                    .append(Database.escape(child.getThingId())).append("' and ")
                    .append("RecurId").append("='").append(Database.escape(child.getRecurId()))
                    .append("';");
            sqls.add(sqlBuilder.toString());
        }
        return db.executeTransaction(sqls) > 0;
    }

    /**
     * Lists every row with a non-empty RecurRule, including deleted rows, since IsDel is not
     * tested.
     */
    public List<Thing> listRecurRules() {
        List<Thing> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append("ThingId").append(",");
        sb.append("RecurId").append(",").append("ParentId")
                .append(",").append("Title").append(",");
        sb.append("DTStart").append(",").append("DTEnd").append(",")
                .append("DTFinish").append(",");
        sb.append("Priority").append(",").append("Tags").append(",")
                .append("Status").append(",");
        sb.append("IsGoal").append(",").append("SortNumber")
                .append(",");
        sb.append("IconNumber").append(",").append("Flag")
                .append(",");
        sb.append("IsSchedule").append(",").append("IsEncrypt")
                .append(",");
        sb.append("CreateTime").append(",")
                .append("LastEditTime").append(",");
        sb.append("ThingType");
        sb.append(" from ").append("tbThing").append(" where  ");
        sb.append("RecurRule").append("!=").append("''").append(";");
        Cursor c = db.query(sb.toString());

        return cursorToList(c);
    }

    /**
     * Loads one row with every column through a parameterized query, so the ids need no escaping;
     * the first match is mapped with cursorToFullThing.
     */
    public Thing findThing(String thingID, String recurID) {
        String sql = "select * from " + "tbThing" + " where "
                + "ThingId" + "=? and " + "RecurId" +
                "=?";
        Cursor c = db.queryWithArgs(sql, new String[]{thingID, recurID});
        if (c == null) {
            return null;
        }
        Thing t = null;
        // An empty result leaves t null and the cursor is still closed before returning.
        if (c.getCount() > 0 && c.moveToFirst()) {
            t = cursorToFullThing(c);
        }
        c.close();
        return t;
    }

    /**
     * Writes Status and DTFinish from data for one instance and stamps LastModify; a SQLException
     * is printed and reported as false.
     */
    public boolean updateFinish(Thing data) {
        try {
            String datetime = DateTime.nowUtcString();
            StringBuilder sql = new StringBuilder();

            sql.append("update ").append("tbThing").append(" set ")
                    .append("Status").append("=")
                    .append(data.getStatus().value()).append(",");

            sql.append("DTFinish").append("='")
                    .append(DateTime.formatIso(data.getDtFinish()))
                    .append("',").append("LastModify").append("='")
                    .append(datetime).append("'")
                    .append("  where ").append("ThingId").append("='")
                    .append(Database.escape(data.getThingId())).append("' and ");
            sql.append("RecurId").append("='").append(Database.escape(data.getRecurId())).append("';");

            db.execute(sql.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Selects rows by bit 2 of Flag: checkif true keeps rows with it set, false keeps rows with it
     * clear; Flag 6 gives 6 & 2 = 2 and matches, Flag 5 gives 0 and does not.
     */
    public List<Thing> listByFlagBit2(boolean checkif, ThingStatus status) {
        // SQLite treats a nonzero expression as true, so "Flag & 2" works as a condition by
        // itself.
        String sql = selectTb(status) + " and Flag & 2";
        if (!checkif) {
            sql = selectTb(status) + " and (Flag & 2)=0 ";
        }
        return cursorToList(db.query(sql));
    }

    /**
     * isFolder true keeps rows whose ThingId is some row's ParentId, meaning they have children;
     * false keeps rows that have none.
     */
    public List<Thing> listByParentLink(boolean isFolder, ThingStatus status) {
        StringBuilder sql = new StringBuilder();
        sql.append(selectTb(status)).append(" and ").append("ThingId");
        if (!isFolder) sql.append(" not");
        // The subquery does not test IsDel, so a deleted child still makes its parent count as
        // having children.
        sql.append(" in ").append("(").append("select ").append("ParentId").append(
                " from ").append("tbThing").append(" where ");
        sql.append("ParentId").append("!='');");

        return cursorToList(db.query(sql.toString()));
    }

    /**
     * Sets Flag on every row of the ThingId and stamps LastModify.
     */
    public void updateFlag(String tID, short flag) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append("tbThing").append(" set ")
                .append("Flag").append("=").append(flag)
                .append(",").append("LastModify").append("='")
                .append(DateTime.nowUtcString()).append("'")
                .append(" where ").append("ThingId").append("='").append(Database.escape(tID)).append("';");
        String s = sql.toString();
        db.execute(s);
    }

    /**
     * isSet true keeps rows whose DTStart differs from "0001-01-01T00:00:00"; false keeps rows
     * equal to it.
     */
    public List<Thing> listByDtStartSet(boolean isSet, ThingStatus status) {
        StringBuilder sql = new StringBuilder();
        sql.append(selectTb(status)).append(" and ").append("DTStart");
        if (isSet) sql.append("!=");
        else sql.append("=");
        sql.append("'").append("0001-01-01T00:00:00")
                .append("';");

        return cursorToList(db.query(sql.toString()));
    }

    /**
     * Sets IsGoal on each listed instance in one transaction, using one timestamp for every row.
     */
    public boolean updateGoal(List<Thing> data, boolean isGoal) {
        List<String> list = new ArrayList<>();
        StringBuilder sql;
        String now = DateTime.nowUtcString();
        for (Thing t : data) {
            sql = new StringBuilder();
            sql.append("update ").append("tbThing").append(" set ")
                    .append("IsGoal").append("=");

            sql.append(isGoal ? "1" : "0").append(",").append("LastModify")
                    .append("='").append(now).append("',")
                    .append("LastEditTime").append("='")
                    .append(now).append("' where ")
                    .append("ThingId").append("='")
                    .append(Database.escape(t.getThingId())).append("' and ");
            sql.append("RecurId").append("='")
                    .append(Database.escape(t.getRecurId())).append("';");
            list.add(sql.toString());
        }
        long size = db.executeTransaction(list);
        return size > 0;
    }

    /**
     * isSet true keeps rows with a non-empty ParentId, false keeps rows whose ParentId is empty.
     */
    public List<Thing> listByParentSet(boolean isSet, ThingStatus status) {
        StringBuilder sql = new StringBuilder();
        sql.append(selectTb(status)).append(" and ").append("ParentId");
        if (isSet) sql.append("!=");
        else sql.append("=");
        sql.append("'';");

        return cursorToList(db.query(sql.toString()));
    }

    /**
     * Moves each child, every row of its ThingId, under newParent with the child's own SortNumber,
     * and returns executeTransaction's result narrowed to int.
     */
    public int moveToParent(List<Thing> childList, String
            newParent) {
        StringBuilder sqlBuilder;

        List<String> sqlstrs = new ArrayList<>();
        for (Thing child : childList) {
            sqlBuilder = new StringBuilder();
            sqlBuilder.append("update ").append("tbThing")
                    .append(" set ").append("ParentId").append("='");
            sqlBuilder.append(Database.escape(newParent))
                    .append("'").append(",").append("SortNumber").append("=")
                    .append(child.getSortNumber());
            sqlBuilder.append(",").append("LastModify").append("='");
            sqlBuilder.append(DateTime.nowUtcString())
                    .append("'").append(" where ");
            sqlBuilder.append("ThingId").append("='")
                    .append(Database.escape(child.getThingId())).append("';");
            sqlstrs.add(sqlBuilder.toString());
        }
        long re = db.executeTransaction(sqlstrs);
        return (int) re;
    }

    /**
     * Same as listByFlagBit2 but tests bit 4: Flag 5 gives 5 & 4 = 4 and matches, Flag 3 gives 0.
     */
    public List<Thing> listByFlagBit4(boolean checkif, ThingStatus status) {
        String sql = selectTb(status) + " and Flag & 4";
        if (!checkif) {
            sql = selectTb(status) + " and " + "(Flag & 4)=0 ";
        }
        return cursorToList(db.query(sql));
    }

    /**
     * Sets one priority on each listed instance in one transaction, stamping LastModify and
     * LastEditTime with the same time.
     */
    public boolean updatePriority(List<Thing> data, int priority) {
        StringBuilder sqlBuilder;
        List<String> list = new ArrayList<>();
        String now = DateTime.nowUtcString();
        for (Thing t : data) {
            sqlBuilder = new StringBuilder();
            sqlBuilder.append("update ").append("tbThing")
                    .append(" set ").append("Priority").append("=")
                    .append(priority).append(",");
            sqlBuilder.append("LastModify").append("='").append(now)
                    .append("',");
            sqlBuilder.append("LastEditTime").append("='")
                    .append(now);
            sqlBuilder.append("' where ").append("ThingId").append("='");
            sqlBuilder.append(Database.escape(t.getThingId()))
                    .append("' and ").append("RecurId").append("='")
                    .append(Database.escape(t.getRecurId())).append("';");
            list.add(sqlBuilder.toString());
        }
        long size = db.executeTransaction(list);
        return size > 0;
    }

    /**
     * The Tags column is measured in characters. More than 2 means some tag beyond the empty
     * wrapper, and fewer than 3 means none. hasTags picks the ">2" branch.
     */
    public List<Thing> listByTagLength(boolean hasTags, ThingStatus status) {
        StringBuilder sql = new StringBuilder();
        // For example, ",a," is 3 characters and passes ">2", while an empty Tags of length 0
        // passes "<3".
        sql.append(selectTb(status)).append(" and ").append("length(")
                .append("Tags").append(")").append(hasTags ? ">2" : "<3");

        return cursorToList(db.query(sql.toString()));
    }

    /**
     * Writes new SortNumbers for the siblings and then the moved thing, whose ParentId is written
     * too, all in one transaction with one shared timestamp.
     */
    public boolean updateSortOrder(Thing thing,
                                          List<Thing> siblingsList) {
        if (thing == null) {
            return false;
        }
        String now = DateTime
                .formatIso(DateTime.nowUtc());
        StringBuilder sql;
        List<String> lstUpdateSql = new ArrayList<>();

        // A null sibling list skips the sibling updates and only the moved thing is written.
        if (siblingsList != null) {
            for (Thing t : siblingsList) {
                sql = new StringBuilder();
                sql.append("update ").append("tbThing").append(
                        " set ").append("SortNumber").append("=");
                sql.append(t.getSortNumber())
                        .append(",").append("LastModify").append("='")
                        .append(now).append("'").append(" where ")
                        .append("ThingId").append("='")
                        .append(Database.escape(t.getThingId())).append("' and ");
                sql.append("RecurId").append("='")
                        .append(Database.escape(t.getRecurId())).append("';");
                lstUpdateSql.add(sql.toString());
            }
        }
        sql = new StringBuilder();
        sql.append("update ").append("tbThing").append(" set ")
                .append("SortNumber").append("=");
        sql.append(thing.getSortNumber()).append(",");

        sql.append("ParentId").append("='")
                .append(Database.escape(thing.getParentId())).append("',");
        sql.append("LastModify").append("='")
                .append(now).append("'").append(" where ")
                .append("ThingId").append("='")
                .append(Database.escape(thing.getThingId())).append("' and ");
        sql.append("RecurId").append("='").append(Database.escape(thing
                .getRecurId())).append("';");
        lstUpdateSql.add(sql.toString());
        return db.executeTransaction(lstUpdateSql) > 0;
    }

    /**
     * Writes SortNumber on every row of the ThingId, with no RecurId test, and stamps LastModify.
     */
    public void updateSortNumber(Thing t) {
        StringBuilder sql = new StringBuilder();

        sql.append("update ").append("tbThing").append(" set ")
                .append("SortNumber").append("=")
                .append(t.getSortNumber()).append(",");
        sql.append("LastModify").append("='").append(DateTime.nowUtcString())
                .append("'").append(" where ").append("ThingId")
                .append("='").append(Database.escape(t.getThingId())).append("';");

        db.execute(sql.toString());
    }

    /**
     * isSet true keeps rows with a non-empty RecurId, false keeps rows with an empty one; both
     * still pass selectTb's empty-RecurRule filter.
     */
    public List<Thing> listByRecurIdSet(boolean isSet, ThingStatus status) {
        StringBuilder sql = new StringBuilder();
        sql.append(selectTb(status)).append(" and ").append("RecurId");
        sql.append(isSet ? "!=" : "=");
        sql.append("''");

        return cursorToList(db.query(sql.toString()));
    }

    /**
     * Saves the instance's start, end and Flag and replaces its alarms, in one transaction.
     */
    public boolean updateTimesAndAlarms(Thing data) {
        // HasAlarm is set only on the in-memory Thing, true when the alarm list is non-null and
        // non-empty; no statement here writes it.
        data.setHasAlarm(data.getAlarmList() != null && data
                .getAlarmList().size() > 0);

        ArrayList<String> list = new ArrayList<>();
        String sql;
        StringBuilder sb = new StringBuilder();

        // The instance's old alarms, matched by ThingId and ThingRId, are deleted before the new
        // ones are inserted at the end of the list.
        sb.append("delete from ").append("tbAlarm").append(" where ")
                .append("ThingId").append("='")
                .append(Database.escape(data.getThingId())).append("' and ")
                .append("ThingRId").append("='");
        sb.append(Database.escape(data.getRecurId())).append("';");
        sql = sb.toString();
        list.add(sql);

        sb = new StringBuilder();
        sb.append("update ").append("tbThing").append(" set ")
                .append("DTStart").append("='")
                .append(DateTime.formatIso(data.getDtStart())).append("',");
        sb.append("DTEnd").append("='")
                .append(DateTime.formatIso(data.getDtEnd()))
                .append("',").append("LastModify").append("='");
        sb.append(DateTime.nowUtcString())
                .append("',").append("LastEditTime").append("='")
                .append(DateTime.nowUtcString());
        sb.append("',").append("Flag").append("=")
                .append(data.getFlag())
                .append(" where ").append("ThingId").append("='")
                .append(Database.escape(data.getThingId())).append("' and ");
        sb.append("RecurId").append("='").append(Database.escape(data
                .getRecurId())).append("';");
        sql = sb.toString();
        list.add(sql);

        // A null or empty alarm list leaves the instance without alarms once the delete above has
        // run, as far as buildAlarmInserts adds nothing for it.
        list.addAll((new AlarmRepository()).buildAlarmInserts(data.getAlarmList()));

        return db.executeTransaction(list) > 0;
    }


}
