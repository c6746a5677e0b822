/*
 * Serialises recent changes of six local tables into comma-separated text sections and applies
 * such text back to the database. exportChangesSince stores the cut-off in syncTime. Each section
 * builder then queries one table, groups changed rows under add: or edit:, and writes them under
 * an @tt.<table> header and a column line. escapeField hides commas and line breaks in text
 * fields. importRecords and importWithPurge walk the lines and pass each section's rows, with its
 * column line, to a per-table helper that builds insert, update or delete statements and runs them
 * as one batch. tbDoInfo holds deletion records: it is exported in full, applied as deletes, and
 * consulted so that deleted records are not inserted again.
 */
package app.database;

import android.database.Cursor;
import android.text.TextUtils;

import app.http.Database;

import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;

// 同步帮助类
public class SyncHelper {

    /**
     * Initialised once when the class loads and shared by every instance and by the static
     * hasThingsModifiedAfter; every query and statement in this class goes through it.
     */
    public static final DatabaseManager database = DatabaseManager.getInstance();

    //region 导出差异记录

    public Calendar syncTime;

    // 生成新增或更新的记录内容
    public String exportChangesSince(Calendar syncTime) {
        // Stored on the instance because the tag, thing, tag-thing, alarm and config builders read
        // this field rather than take a parameter. Calling those builders directly before this
        // method has run leaves them with whatever value the field already holds.
        this.syncTime = syncTime;

        // Sections are appended in a fixed order with tbDoInfo first. importRecords handles
        // sections in the order they appear, so the deletions in this text are applied before its
        // other rows are merged. A table with no qualifying rows adds nothing, so an unchanged
        // database yields an empty string.
        StringBuilder result = new StringBuilder(500);
        // 删除信息处理
        result.append(buildDoInfoSection());
        // 标签信息
        result.append(buildTagSection());
        // 事物信息
        result.append(buildThingSection());
        // 事物标签信息
        result.append(buildTagThingSection());
        // 闹钟信息
        result.append(buildAlarmSection());
        // 用户信息
        result.append(buildUserConfigSection());

        return result.toString();
    }

    // 信息删除记录
    public final StringBuilder buildDoInfoSection() {
        // Exports every row of tbDoInfo ordered by DoTime, with no syncTime filter and no
        // add:/edit: split. Fields are joined with commas, and none of them go through
        // escapeField.
        StringBuilder builder = new StringBuilder(300);
        Cursor cursor = database.query("select * from tbDoInfo order by DoTime asc;");
        while (cursor.moveToNext()) {
            String t = "";
            t += readColumn(cursor, "DoId") + ",";
            t += readColumn(cursor, "DoUId") + ",";
            t += readColumn(cursor, "DoRId") + ",";
            t += readColumn(cursor, "DoTable") + ",";
            t += readColumn(cursor, "DoTime") + ",";
            t += readColumn(cursor, "DoInfo");
            builder.append(t);
            builder.append("\r\n");
        }
        cursor.close();
        // An empty table returns an empty builder, so no header or column line is written for it.
        // Otherwise the output is the @tt.tbDoInfo line, the column line, then one CRLF-terminated
        // line per row.
        if (builder.length() < 1) {
            return new StringBuilder(0);
        }
        StringBuilder result = new StringBuilder();
        result.append("@tt.tbDoInfo");
        result.append("\r\n");
        // Lists the same six names in the same order as the row fields above. The importer maps
        // values to columns by their position in this line, so the two must change together.
        result.append("DoId,DoUId,DoRId,DoTable,DoTime,DoInfo");
        result.append("\r\n");
        result.append(builder);
        return result;
    }

    /**
     * Exports tbTag rows whose LastModify is at or after syncTime, oldest change first, split by
     * CreateTime: a row created at or after syncTime goes under add:, an older one under edit:.
     * For example, with syncTime at 10:00, a tag created at 10:05 lands in add, and one created at
     * 09:00 but modified at 10:30 lands in edit. The thing, tag-thing, alarm and config builders
     * below follow the same pattern.
     */
    public final StringBuilder buildTagSection() {
        StringBuilder addInfo = new StringBuilder(300);
        StringBuilder editInfo = new StringBuilder(300);
        // LastModify is compared with the formatted syncTime as text inside SQL, so the selection
        // and ordering hold only while stored values and DateTime.formatIso share one lexically
        // sortable format.
        String sql = String.format("select * from tbTag where LastModify>='%s' order by LastModify asc;",
                DateTime.formatIso(syncTime));
        Cursor cursor = database.query(sql);
        while (cursor.moveToNext()) {
            Calendar createTime = DateTime.parseDateTime(readColumn(cursor, "CreateTime"));
            // compareTo returning 0 also counts as add, so a row created exactly at syncTime is
            // treated as new.
            if (createTime.compareTo(syncTime) >= 0) {
                addInfo.append(formatTagRow(cursor));
                addInfo.append("\r\n");
            } else {
                editInfo.append(formatTagRow(cursor));
                editInfo.append("\r\n");
            }
        }
        cursor.close();
        // If both groups are empty the table contributes nothing. Otherwise the header and column
        // line are written, and each non-empty group follows its label with an extra CRLF, which
        // gives a blank line that the importer skips.
        if (addInfo.length() < 1 && editInfo.length() < 1) return new StringBuilder(0);
        StringBuilder result = new StringBuilder(500);
        // 生成导出文件说明
        result.append("@tt.tbTag");
        result.append("\r\n");
        // Must match the field order of formatTagRow, because import maps values to columns by
        // their position in this line.
        result.append("TagId,Name,ParentId,Expression,SortNumber,Remark,IsOften,LastModify,CreateTime");
        result.append("\r\n");
        // 新增内容
        if (addInfo.length() > 0) {
            result.append("add:");
            result.append("\r\n");
            result.append(addInfo);
            result.append("\r\n");
        }
        if (editInfo.length() > 0) {
            result.append("edit:");
            result.append("\r\n");
            result.append(editInfo);
            result.append("\r\n");
        }
        return result;
    }

    /**
     * Builds one comma-joined row in the column order of the tbTag header. Only Name, Expression
     * and Remark go through escapeField, so they cannot add commas or line breaks that would upset
     * the importer's split on commas; ids, numbers and times are written exactly as read.
     */
    public final String formatTagRow(Cursor cursor) {
        String t = "";
        t += readColumn(cursor, "TagId") + ",";
        t += escapeField(readColumn(cursor, "Name")) + ",";
        t += readColumn(cursor, "ParentId") + ",";
        t += escapeField(readColumn(cursor, "Expression")) + ",";
        t += readColumn(cursor, "SortNumber") + ",";
        t += escapeField(readColumn(cursor, "Remark")) + ",";
        t += readColumn(cursor, "IsOften") + ",";
        t += readColumn(cursor, "LastModify") + ",";
        t += readColumn(cursor, "CreateTime");
        return t;
    }

    /**
     * Applies the same selection and add/edit split as buildTagSection to tbThing rows with
     * LastModify at or after syncTime.
     */
    public final StringBuilder buildThingSection() {
        StringBuilder addInfo = new StringBuilder(300);
        StringBuilder editInfo = new StringBuilder(300);
        String sql = String.format("select * from tbThing where LastModify>='%s' order by LastModify asc;",
                DateTime.formatIso(syncTime));
        Cursor cursor = database.query(sql);
        while (cursor.moveToNext()) {
            Calendar createTime = DateTime.parseDateTime(readColumn(cursor, "CreateTime"));
            if (createTime.compareTo(syncTime) >= 0) {
                addInfo.append(formatThingRow(cursor));
                addInfo.append("\r\n");
            } else {
                editInfo.append(formatThingRow(cursor));
                editInfo.append("\r\n");
            }
        }
        cursor.close();
        if (addInfo.length() < 1 && editInfo.length() < 1) return new StringBuilder(0);
        StringBuilder result = new StringBuilder(500);
        // 生成导出文件说明
        result.append("@tt.tbThing");
        result.append("\r\n");
        // Twenty-three columns, in exactly the order formatThingRow writes them.
        result.append("ThingId,RecurId,ParentId,ThingType,Title,Priority,Status,RecurRule," +
                "DTStart,DTEnd,DTFinish,Remark,Tags,Flag,SortNumber,IconNumber,IsDel," +
                "IsGoal,IsSchedule,IsEncrypt,LastEditTime,LastModify,CreateTime");
        result.append("\r\n");
        // 新增内容
        if (addInfo.length() > 0) {
            result.append("add:");
            result.append("\r\n");
            result.append(addInfo);
            result.append("\r\n");
        }
        if (editInfo.length() > 0) {
            result.append("edit:");
            result.append("\r\n");
            result.append(editInfo);
            result.append("\r\n");
        }
        return result;
    }

    /**
     * Escapes Title, RecurRule, Remark and Tags; the other nineteen fields are written as read.
     */
    public final String formatThingRow(Cursor cursor) {
        String t = "";
        t += readColumn(cursor, "ThingId") + ",";
        t += readColumn(cursor, "RecurId") + ",";
        t += readColumn(cursor, "ParentId") + ",";
        t += readColumn(cursor, "ThingType") + ",";
        t += escapeField(readColumn(cursor, "Title")) + ",";
        t += readColumn(cursor, "Priority") + ",";
        t += readColumn(cursor, "Status") + ",";
        t += escapeField(readColumn(cursor, "RecurRule")) + ",";
        t += readColumn(cursor, "DTStart") + ",";
        t += readColumn(cursor, "DTEnd") + ",";
        t += readColumn(cursor, "DTFinish") + ",";
        t += escapeField(readColumn(cursor, "Remark")) + ",";
        t += escapeField(readColumn(cursor, "Tags")) + ",";
        t += readColumn(cursor, "Flag") + ",";
        t += readColumn(cursor, "SortNumber") + ",";
        t += readColumn(cursor, "IconNumber") + ",";
        t += readColumn(cursor, "IsDel") + ",";
        t += readColumn(cursor, "IsGoal") + ",";
        t += readColumn(cursor, "IsSchedule") + ",";
        t += readColumn(cursor, "IsEncrypt") + ",";
        t += readColumn(cursor, "LastEditTime") + ",";
        t += readColumn(cursor, "LastModify") + ",";
        t += readColumn(cursor, "CreateTime");
        return t;
    }

    /**
     * Exports tbTagThing link rows with the same selection and split as buildTagSection. A link is
     * identified on import by its TagId and ThingId pair.
     */
    public final StringBuilder buildTagThingSection() {
        StringBuilder addInfo = new StringBuilder(300);
        StringBuilder editInfo = new StringBuilder(300);
        String sql = String.format("select * from tbTagThing where LastModify>='%s' order by LastModify asc;",
                DateTime.formatIso(syncTime));
        Cursor cursor = database.query(sql);
        while (cursor.moveToNext()) {
            Calendar createTime = DateTime.parseDateTime(readColumn(cursor, "CreateTime"));
            if (createTime.compareTo(syncTime) >= 0) {
                addInfo.append(formatTagThingRow(cursor));
                addInfo.append("\r\n");
            } else {
                editInfo.append(formatTagThingRow(cursor));
                editInfo.append("\r\n");
            }
        }
        cursor.close();
        if (addInfo.length() < 1 && editInfo.length() < 1) return new StringBuilder(0);
        StringBuilder result = new StringBuilder(500);
        // 生成导出文件说明
        result.append("@tt.tbTagThing");
        result.append("\r\n");
        result.append("TagId,ThingId,LastModify,CreateTime");
        result.append("\r\n");
        // 新增内容
        if (addInfo.length() > 0) {
            result.append("add:");
            result.append("\r\n");
            result.append(addInfo);
            result.append("\r\n");
        }
        // 更新内容
        if (editInfo.length() > 0) {
            result.append("edit:");
            result.append("\r\n");
            result.append(editInfo);
            result.append("\r\n");
        }
        return result;
    }

    /**
     * All four fields are written without escaping.
     */
    public final String formatTagThingRow(Cursor cursor) {
        String t = "";
        t += readColumn(cursor, "TagId") + ",";
        t += readColumn(cursor, "ThingId") + ",";
        t += readColumn(cursor, "LastModify") + ",";
        t += readColumn(cursor, "CreateTime");
        return t;
    }

    /**
     * Same pattern as buildTagSection, for tbAlarm rows changed at or after syncTime.
     */
    public final StringBuilder buildAlarmSection() {
        StringBuilder addInfo = new StringBuilder(300);
        StringBuilder editInfo = new StringBuilder(300);
        String sql = String.format("select * from tbAlarm where LastModify>='%s' order by LastModify asc;",
                DateTime.formatIso(syncTime));
        Cursor cursor = database.query(sql);
        while (cursor.moveToNext()) {
            Calendar createTime = DateTime.parseDateTime(readColumn(cursor, "CreateTime"));
            if (createTime.compareTo(syncTime) >= 0) {
                addInfo.append(formatAlarmRow(cursor));
                addInfo.append("\r\n");
            } else {
                editInfo.append(formatAlarmRow(cursor));
                editInfo.append("\r\n");
            }
        }
        cursor.close();
        if (addInfo.length() < 1 && editInfo.length() < 1) return new StringBuilder(0);
        StringBuilder result = new StringBuilder(500);
        // 生成导出文件说明
        result.append("@tt.tbAlarm");
        result.append("\r\n");
        result.append("AlarmId,ThingId,ThingRId,AlarmAction,AlarmTrigger,AlarmTime,LastAlarm,LastModify,CreateTime");
        result.append("\r\n");
        // 新增内容
        if (addInfo.length() > 0) {
            result.append("add:");
            result.append("\r\n");
            result.append(addInfo);
            result.append("\r\n");
        }
        if (editInfo.length() > 0) {
            result.append("edit:");
            result.append("\r\n");
            result.append(editInfo);
            result.append("\r\n");
        }
        return result;
    }

    /**
     * Only AlarmTrigger goes through escapeField; the other eight fields are written as read.
     */
    public final String formatAlarmRow(Cursor cursor) {
        String t = "";
        t += readColumn(cursor, "AlarmId") + ",";
        t += readColumn(cursor, "ThingId") + ",";
        t += readColumn(cursor, "ThingRId") + ",";
        t += readColumn(cursor, "AlarmAction") + ",";
        t += escapeField(readColumn(cursor, "AlarmTrigger")) + ",";
        t += readColumn(cursor, "AlarmTime") + ",";
        t += readColumn(cursor, "LastAlarm") + ",";
        t += readColumn(cursor, "LastModify") + ",";
        t += readColumn(cursor, "CreateTime");
        return t;
    }

    /**
     * Same pattern for tbUserConfig, whose rows the importer locates by UKey.
     */
    public final StringBuilder buildUserConfigSection() {
        StringBuilder addInfo = new StringBuilder(300);
        StringBuilder editInfo = new StringBuilder(300);
        String sql = String.format("select * from tbUserConfig where LastModify>='%s' order by LastModify asc;",
                DateTime.formatIso(syncTime));
        Cursor cursor = database.query(sql);
        while (cursor.moveToNext()) {
            Calendar createTime = DateTime.parseDateTime(readColumn(cursor, "CreateTime"));
            if (createTime.compareTo(syncTime) >= 0) {
                addInfo.append(formatUserConfigRow(cursor));
                addInfo.append("\r\n");
            } else {
                editInfo.append(formatUserConfigRow(cursor));
                editInfo.append("\r\n");
            }
        }
        cursor.close();
        if (addInfo.length() < 1 && editInfo.length() < 1) return new StringBuilder(0);
        StringBuilder result = new StringBuilder(500);
        // 生成导出文件说明
        result.append("@tt.tbUserConfig");
        result.append("\r\n");
        result.append("UKey,UValue,LastModify,CreateTime");
        result.append("\r\n");
        // 新增内容
        if (addInfo.length() > 0) {
            result.append("add:");
            result.append("\r\n");
            result.append(addInfo);
            result.append("\r\n");
        }
        if (editInfo.length() > 0) {
            result.append("edit:");
            result.append("\r\n");
            result.append(editInfo);
            result.append("\r\n");
        }
        return result;
    }

    /**
     * Both UKey and UValue are escaped. On import the key is read back by the position of the UKey
     * column.
     */
    public final String formatUserConfigRow(Cursor cursor) {
        String t = "";
        t += escapeField(readColumn(cursor, "UKey")) + ",";
        t += escapeField(readColumn(cursor, "UValue")) + ",";
        t += readColumn(cursor, "LastModify") + ",";
        t += readColumn(cursor, "CreateTime");
        return t;
    }

    /**
     * Looks the column up by name on every call. The name must exist in the query result, because
     * getColumnIndex gives -1 for an unknown name; since the builders use select *, every column
     * named in a format method must exist in its table.
     */
    public final String readColumn(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Replaces each comma with the four characters quote, caret, tilde, quote, and each CR and LF
     * with its own marker, so the field fits on one line and survives a split on commas. Null or
     * empty input becomes the empty string. For example, a,b followed by a line feed becomes
     * a"^~"b&^n&.
     */
    public static String escapeField(String field) {
        if (TextUtils.isEmpty(field)) return "";
        field = field.replace(",", "\"^~\"");
        field = field.replace("\r", "&^r&");
        field = field.replace("\n", "&^n&");
        return field;
    }

    /**
     * Reverses escapeField marker by marker. buildInsertSql and buildUpdateSql apply it to every
     * incoming value, including fields that were exported unescaped, so any value containing one
     * of the markers is converted too. A null value turns into the empty string.
     */
    public static String unescapeField(String field) {
        if (TextUtils.isEmpty(field)) return "";
        field = field.replace("\"^~\"", ",");
        field = field.replace("&^r&", "\r");
        field = field.replace("&^n&", "\n");
        return field;
    }

    // 删除某时间前的信息
    public void deleteDoInfoBefore(Calendar time) {
        // Removes deletion records strictly older than time; a record stamped exactly at time is
        // kept.
        String sql = String.format("delete from tbDoInfo where DoTime<'%s';",
                DateTime.formatIso(time));
        database.execute(sql);
    }

    // 是否存在指定时间之后修改过的事物
    public static boolean hasThingsModifiedAfter(Calendar time) {
        // Counts tbThing rows with LastModify strictly after time, compared as text. A null result
        // also ends in the catch, because Integer.valueOf rejects null, so the method then returns
        // false.
        String count = database.queryFirstString("select count(*) from tbThing where LastModify>'"
                + DateTime.formatIso(time) + "';");
        boolean result = false;
        try {
            if (Integer.valueOf(count).intValue() > 0) {
                result = true;
            }
        } catch (Exception e) {
            // 查询结果无法解析时视为没有修改
        }
        return result;
    }

    //endregion

    //region 导入差异信息

    // 清理部分历史记录
    public final void purgeOldRecords(Calendar saveFrom) {
        // This suffix is shared by the five LastModify deletes: rows changed strictly before
        // saveFrom are removed, and rows changed at or after it are kept.
        String daTime = "<'" + DateTime.formatIso(saveFrom) + "';";
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add("delete from tbAlarm where LastModify" + daTime);
        sqls.add("delete from tbTagThing where LastModify" + daTime);
        sqls.add("delete from tbThing where LastModify" + daTime);
        sqls.add("delete from tbTag where LastModify" + daTime);
        sqls.add("delete from tbUserConfig where LastModify" + daTime);
        // tbDoInfo is emptied completely, whatever saveFrom is.
        sqls.add("delete from tbDoInfo where 1=1;");
        // The six statements go together to executeTransaction, in the order they were added.
        database.executeTransaction(sqls);
    }

    // 可选先清理saveFrom之前的记录，再导入数据；只新增未被删除过的记录
    public boolean importWithPurge(ArrayList<String> texts, Calendar saveFrom, boolean deleteOld) {
        // With deleteOld set, the purge runs first and empties tbDoInfo. This method writes
        // nothing to tbDoInfo, so every deletion lookup by the insert helpers then finds no row.
        if (deleteOld) {
            purgeOldRecords(saveFrom);
        }
        ArrayList<String> contents = new ArrayList<>();
        String currentTable = "";
        String columns = "";
        // Sections are handed on only when the next header arrives, so this extra header flushes
        // the last real section. The name x matches no branch, so the extra section is dropped.
        // Note that this adds a line to the caller's list. An empty list gets no extra header, and
        // nothing is imported.
        if (texts.size() > 0) texts.add("@tt.x");// 避免最后一组数据没有执行导入，加没用的一行判断
        // Counts the lines handled in the current section. A header resets it to 0, and the
        // increment at the loop's end makes it 1, so the next non-empty line is taken as the
        // column line. add: and edit: skip the increment, and every other line is a data row.
        int lineCount = 0;
        for (String text : texts) {
            // Empty lines, such as the blank lines the export writes after each group, are ignored
            // and do not count.
            if (TextUtils.isEmpty(text)) continue;
            if (text.startsWith("@tt.")) {
                String nextTable = text.substring(4);
                // Only the first header arrives with lineCount 0. Every later header finds at
                // least 1, so each section is dispatched, even one without rows. Table names are
                // matched case-insensitively. Names with no branch here, tbDoInfo and the extra
                // header included, are skipped.
                if (lineCount > 0) {
                    if (currentTable.equalsIgnoreCase("tbThing")) {
                        insertThingRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbTagThing")) {
                        insertTagThingRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbTag")) {
                        insertTagRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbAlarm")) {
                        insertAlarmRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbUserConfig")) {
                        insertUserConfigRows(columns, contents);
                    }
                }
                // The list is reused for the next section, so the helpers read it only during
                // their call.
                contents.clear();
                currentTable = nextTable;
                lineCount = 0;
            } else if (lineCount == 1) {
                columns = text;
            } else if (text.equals("add:") || text.equals("edit:")) {
                continue;
            } else {
                // Lines that come before the first header are also collected here, then discarded
                // when that header arrives, because currentTable is still empty and matches no
                // branch.
                contents.add(text);
            }
            lineCount++;
        }
        // Returns true whenever the loop completes; a failure in a helper surfaces as an exception
        // instead.
        return true;
    }

    // 导入数据
    public boolean importRecords(ArrayList<String> texts) {
        // Parses lines the same way as importWithPurge, but passes rows to the merge helpers,
        // which also update existing records, and applies tbDoInfo sections through
        // applyDoInfoRows.
        ArrayList<String> contents = new ArrayList<>();
        String currentTable = "";
        String columns = "";
        // Same extra header as in importWithPurge, likewise added to the caller's list.
        if (texts.size() > 0) texts.add("@tt.x");// 避免最后一组数据没有执行导入，加没用的一行判断
        int lineCount = 0;
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) continue;
            if (text.startsWith("@tt.")) {
                String nextTable = text.substring(4);
                if (lineCount > 0) {
                    if (currentTable.equalsIgnoreCase("tbThing")) {
                        mergeThingRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbTagThing")) {
                        mergeTagThingRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbTag")) {
                        mergeTagRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbAlarm")) {
                        mergeAlarmRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbUserConfig")) {
                        mergeUserConfigRows(columns, contents);
                    } else if (currentTable.equalsIgnoreCase("tbDoInfo")) {
                        applyDoInfoRows(columns, contents);
                    }
                }
                contents.clear();
                currentTable = nextTable;
                lineCount = 0;
            } else if (lineCount == 1) {
                columns = text;
            } else if (text.equals("add:") || text.equals("edit:")) {
                continue;
            } else {
                contents.add(text);
            }
            lineCount++;
        }
        return true;
    }

    // 生成insert语句，忽略userid和serverlastmod字段
    public final String buildInsertSql(String[] keys, String[] values, String tableName) {
        // Pairs column names with values by position, so values must have at least as many entries
        // as keys. The keys userid and serverlastmod, in any letter case, are left out of both
        // lists. Each value is unescaped, passed through Database.escapeSql and written as a
        // quoted string literal. For keys UKey,UValue,userid and values k,v,7 the result is insert
        // into tbUserConfig("UKey","UValue") VALUES('k','v');
        StringBuilder builder = new StringBuilder();
        builder.append("insert into " + tableName + "(");
        for (String key : keys) {
            // 过滤无用字段
            if (key.equalsIgnoreCase("userid") ||
                    key.equalsIgnoreCase("serverlastmod")) continue;
            builder.append(quoteIdentifier(key) + ",");
        }
        // deleteCharAt drops the trailing comma left by the loop before the value list opens.
        builder.deleteCharAt(builder.length() - 1).append(") VALUES(");
        // The second pass uses the same skip rule, so that the values stay aligned with the kept
        // column names.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // 过滤无用信息
            if (key.equalsIgnoreCase("userid") ||
                    key.equalsIgnoreCase("serverlastmod")) continue;
            String value = values[i];
            value = unescapeField(value);
            builder.append("'" + Database.escapeSql(value) + "',");
        }
        builder.deleteCharAt(builder.length() - 1).append(");");
        return builder.toString();
    }

    /**
     * Writes one assignment per kept key, with the same filtering and value handling as
     * buildInsertSql, then appends condition unchanged. For keys TagId,Name and values 3,a with
     * condition TagId='3' it yields update tbTag set "TagId"='3',"Name"='a' where TagId='3'; the
     * caller must escape anything it places in condition.
     */
    public final String buildUpdateSql(String[] keys, String[] values, String tableName, String condition) {
        StringBuilder builder = new StringBuilder();
        builder.append("update " + tableName + " set ");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // 过滤无用字段
            if (key.equalsIgnoreCase("userid") ||
                    key.equalsIgnoreCase("serverlastmod")) continue;
            builder.append(quoteIdentifier(keys[i]) + "=");
            String value = values[i];
            value = unescapeField(value);
            builder.append("'" + Database.escapeSql(value) + "',");
        }
        builder.deleteCharAt(builder.length() - 1).append(" where " + condition + ";");
        return builder.toString();
    }

    // 列名加引号
    private static String quoteIdentifier(String name) {
        // Trims the name, doubles any double quote inside it and wraps it in double quotes; Name
        // becomes "Name".
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    // 获取索引
    public final int indexOfColumn(String[] columns, String columnName) {
        // Case-insensitive; returns the first match, or -1 when the column is absent. Callers
        // index a values array with the result, where -1 throws and their catch blocks rethrow it
        // as RuntimeException.
        for (int i = 0, count = columns.length; i < count; i++) {
            if (columns[i].equalsIgnoreCase(columnName)) return i;
        }
        return -1;
    }

    /**
     * Insert-or-update by UKey. Any exception stops the import of the whole section and is
     * thrown on, so none of its statements run and the caller learns that the import failed.
     */
    public final void insertUserConfigRows(String columnstring, ArrayList<String> valueStrings) {
        // split on a comma drops trailing empty strings, so a row whose last fields are empty
        // gives a values array shorter than keys, and the build methods throw on it.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_ukey = indexOfColumn(keys, "UKey");
        String condition;
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                // The escaped key goes into condition, which the update statements below reuse.
                condition = "UKey='" + Database.escapeSql(values[index_ukey]) + "'";
                // A null result is taken to mean that no row with this key exists.
                String uvalue = database.queryFirstString("select UValue from tbUserConfig where " + condition + ";");
                String sql;
                if (uvalue == null) {// 确定指定的记录不存在，新建
                    sql = buildInsertSql(keys, values, "tbUserConfig");
                    sqls.add(sql);
                    continue;
                } // 记录已存在
                // An existing but empty UValue is overwritten without any time check.
                if (uvalue.length() < 1) {// 配置值为空，直接覆盖
                    sql = buildUpdateSql(keys, values, "tbUserConfig", condition);
                    sqls.add(sql);
                    continue;
                }// 此配置项已存在，以新的为准
                // Otherwise the update matches only while the stored LastModify, compared as text,
                // is not later than the incoming one. If the local row changed after the incoming
                // row, the statement matches nothing and the local value stays.
                condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                sql = buildUpdateSql(keys, values, "tbUserConfig", condition);
                sqls.add(sql);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // All statements are built before any of them runs, so every lookup above sees the table
        // as it was before this section.
        database.executeBatch(sqls);
    }

// 同步用户配置信息

    public final void mergeUserConfigRows(String columnstring, ArrayList<String> valueStrings) {
        // Follows the same decision steps as insertUserConfigRows: insert when the key is missing,
        // overwrite an empty value, and otherwise update only if the local LastModify is not later
        // than the incoming one.
        String[] keys = columnstring.split(",");
        String condition;
        ArrayList<String> sqls = new ArrayList<>();
        int index_ukey = indexOfColumn(keys, "UKey");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                condition = "UKey='" + Database.escapeSql(values[index_ukey]) + "'";
                String uvalue = database.queryFirstString("select UValue from tbUserConfig where " + condition + ";");
                String sql;
                if (uvalue == null) {// 确定指定的记录不存在，新建
                    sql = buildInsertSql(keys, values, "tbUserConfig");
                    sqls.add(sql);
                    continue;
                }// 记录已存在
                if (uvalue.length() < 1) {// 配置值为空，直接覆盖
                    sql = buildUpdateSql(keys, values, "tbUserConfig", condition);
                    sqls.add(sql);
                    continue;

                }// 此配置项已存在，以新的为准
                condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                sql = buildUpdateSql(keys, values, "tbUserConfig", condition);
                sqls.add(sql);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 同步删除的数据
    public final void applyDoInfoRows(String columnstring, ArrayList<String> valueStrings) {
        // Turns each deletion record into a delete on the named table. The condition CreateTime <
        // DoTime limits the delete to copies created before the deletion, so a record created
        // again later survives. For example, a record for tbTag with DoUId 5 and DoTime t removes
        // tag 5 only if its CreateTime is before t. Nothing is written to tbDoInfo here.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        String condition;
        String tableName;
        String duini;
        // index_duid holds the DoTable position and index_doid the DoUId position.
        int index_duid = indexOfColumn(keys, "DoTable");
        int index_doid = indexOfColumn(keys, "DoUId");
        int index_dori = indexOfColumn(keys, "DoRId");
        int index_time = indexOfColumn(keys, "DoTime");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                tableName = values[index_duid];
                duini = Database.escapeSql(values[index_doid]);
                String sql;
                // tbThing and tbTagThing also match DoRId, against RecurId and TagId respectively;
                // the other tables use DoUId alone.
                if (tableName.equalsIgnoreCase("tbThing")) {
                    condition = "ThingId='" + duini + "' and RecurId='" + Database.escapeSql(values[index_dori]) + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else if (tableName.equalsIgnoreCase("tbTagThing")) {
                    condition = "ThingId='" + duini + "' and TagId='" + Database.escapeSql(values[index_dori]) + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else if (tableName.equalsIgnoreCase("tbTag")) {
                    condition = "TagId='" + duini + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else if (tableName.equalsIgnoreCase("tbAlarm")) {
                    condition = "AlarmId='" + duini + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else if (tableName.equalsIgnoreCase("tbUserConfig")) {
                    condition = "UKey='" + duini + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else if (tableName.equalsIgnoreCase("tbAnnexFile")) {
                    condition = "FileId='" + duini + "' and CreateTime<'" + Database.escapeSql(values[index_time]) + "'";
                } else {
                    continue;
                }
                // tableName is the name as written in the row text, which matched one of the names
                // above case-insensitively.
                sql = "delete from " + tableName + " where " + condition + ";";
                sqls.add(sql);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 插入任务信息，先检查是否删除过，如果已经删除过则不添加
    public final void insertThingRows(String columnstring, ArrayList<String> valueStrings) {
        // Insert-only path used by importWithPurge: existing rows are neither looked up nor
        // updated. A row is inserted only when tbDoInfo has no tbThing record whose DoUId equals
        // its ThingId and whose DoRId equals its RecurId.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tid = indexOfColumn(keys, "ThingId");
        int index_rid = indexOfColumn(keys, "RecurId");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tid = Database.escapeSql(values[index_tid]);
                String rid = Database.escapeSql(values[index_rid]);
                String doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbThing' and DoUId='" + tid + "' and DoRId='" + rid + "';");
                if (doTime == null) {
                    // 不存在删除记录，添加信息
                    String sql = buildInsertSql(keys, values, "tbThing");
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
        // Runs after the batch, so rows inserted with an empty ParentId, which buildInsertSql
        // writes as '', get ParentId 0. It changes every such row in tbThing, not only those from
        // this section.
        database.execute("update tbThing set ParentId=0 where ParentId='';");
    }

    // 处理任务信息，如果没有记录则新建，本地存在则检查是否可以同步
    public final void mergeThingRows(String columnstring, ArrayList<String> valueStrings) {
        // A thing is identified by ThingId together with RecurId. A thing missing locally is
        // inserted unless tbDoInfo records its deletion. An existing one is updated only where the
        // local LastModify is not later than the incoming value, so newer local edits win.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tid = indexOfColumn(keys, "ThingId");
        int index_rid = indexOfColumn(keys, "RecurId");
        String condition;
        String doTime;
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tid = Database.escapeSql(values[index_tid]);
                String rid = Database.escapeSql(values[index_rid]);
                condition = "ThingId='" + tid + "' and RecurId='" + rid + "'";
                // Only null versus non-null matters here; the actual LastModify comparison happens
                // in SQL through the update condition.
                String localLastModify = database.queryFirstString("select LastModify from tbThing where " + condition + ";");
                if (localLastModify == null) {
                    // 不存在该记录
                    // 先检查是否删除过，
                    doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbThing' and DoUId='" + tid + "' and DoRId='" + rid + "';");
                    if (doTime == null) {
                        // 不存在删除记录，添加信息
                        String sql = buildInsertSql(keys, values, "tbThing");
                        sqls.add(sql);
                    }
                } else {
                    // 记录已存在
                    // 以记录的LastModify判断是否需要覆盖
                    // 服务器返回的内容，小于或等于时才能同步覆盖
                    condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                    String sql = buildUpdateSql(keys, values, "tbThing", condition);
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
        // Same ParentId normalisation as in insertThingRows.
        database.execute("update tbThing set ParentId=0 where ParentId='';");
    }

    // 插入标签，先检查是否删除过，如果已经删除过则不添加
    public final void insertTagThingRows(String columnstring, ArrayList<String> valueStrings) {
        // Insert-only path for links. The deletion check puts the ThingId in DoUId and the TagId
        // in DoRId, matching the tbTagThing branch of applyDoInfoRows.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tgid = indexOfColumn(keys, "TagId");
        int index_tid = indexOfColumn(keys, "ThingId");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tid = Database.escapeSql(values[index_tid]);
                String tgid = Database.escapeSql(values[index_tgid]);
                String doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbTagThing' and DoUId='" + tid + "' and DoRId='" + tgid + "';");
                if (doTime == null) {
                    // 不存在删除记录，添加信息
                    String sql = buildInsertSql(keys, values, "tbTagThing");
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 处理标签信息，如果没有记录则新建，本地存在则检查是否可以同步
    public final void mergeTagThingRows(String columnstring, ArrayList<String> valueStrings) {
        // Tests for an existing link by reading CreateTime for the TagId and ThingId pair, using
        // only whether it is null. Missing links are inserted unless deleted earlier, and existing
        // ones get the LastModify-guarded update.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tgid = indexOfColumn(keys, "TagId");
        int index_tid = indexOfColumn(keys, "ThingId");
        String condition;
        String createTime;
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tid = Database.escapeSql(values[index_tid]);
                String tgid = Database.escapeSql(values[index_tgid]);
                condition = "TagId='" + tgid + "' and ThingId='" + tid + "'";
                createTime = database.queryFirstString("select CreateTime from tbTagThing where " + condition + ";");
                if (createTime == null) {
                    // 不存在该记录
                    // 先检查是否删除过，
                    String doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbTagThing' and DoUId='" + tid + "' and DoRId='" + tgid + "';");
                    if (doTime == null) {
                        // 不存在删除记录，添加信息
                        String sql = buildInsertSql(keys, values, "tbTagThing");
                        sqls.add(sql);
                    }
                } else {
                    // 记录已存在
                    // 以记录的LastModify判断是否需要覆盖
                    // 服务器返回的内容，小于或等于时才能同步覆盖
                    condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                    String sql = buildUpdateSql(keys, values, "tbTagThing", condition);
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 插入标签，先检查是否删除过，如果已经删除过则不添加
    public final void insertTagRows(String columnstring, ArrayList<String> valueStrings) {
        // Tags are keyed by TagId alone, so the deletion check ignores DoRId.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tgid = indexOfColumn(keys, "TagId");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tgid = Database.escapeSql(values[index_tgid]);
                // 检查是否删除过
                String doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbTag' and DoUId='" + tgid + "';");
                if (doTime == null) {
                    // 不存在删除记录，添加信息
                    String sql = buildInsertSql(keys, values, "tbTag");
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 处理标签信息，如果没有记录则新建，本地存在则检查是否可以同步
    public final void mergeTagRows(String columnstring, ArrayList<String> valueStrings) {
        // Same insert-or-guarded-update decision as mergeThingRows, keyed by TagId only.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_tgid = indexOfColumn(keys, "TagId");
        String condition;
        String localLastModify;
        String doTime;
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String tid = Database.escapeSql(values[index_tgid]);
                condition = "TagId='" + tid + "'";
                localLastModify = database.queryFirstString("select LastModify from tbTag where " + condition + ";");
                if (localLastModify == null) {
                    // 不存在该记录
                    // 先检查是否删除过
                    doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbTag' and DoUId='" + tid + "';");
                    if (doTime == null) {
                        // 不存在删除记录，添加信息
                        String sql = buildInsertSql(keys, values, "tbTag");
                        sqls.add(sql);
                    }
                } else {
                    // 记录已存在
                    // 以记录的LastModify判断是否需要覆盖
                    // 服务器返回的内容，小于或等于时才能同步覆盖
                    condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                    String sql = buildUpdateSql(keys, values, "tbTag", condition);
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 插入闹钟记录，先检查是否删除过，如果已经删除过则不添加
    public final void insertAlarmRows(String columnstring, ArrayList<String> valueStrings) {
        // Insert-only path for alarms; it skips any AlarmId that has a tbDoInfo record for
        // tbAlarm, and DoRId is not checked.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        int index_aid = indexOfColumn(keys, "AlarmId");
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String aid = Database.escapeSql(values[index_aid]);
                String doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbAlarm' and DoUId='" + aid + "';");
                if (doTime == null) {
                    // 不存在删除记录，添加信息
                    String sql = buildInsertSql(keys, values, "tbAlarm");
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        database.executeBatch(sqls);
    }

    // 处理闹钟信息，如果没有记录则新建，本地存在则检查是否可以同步
    public final void mergeAlarmRows(String columnstring, ArrayList<String> valueStrings) {
        // Same decision as mergeTagRows, keyed by AlarmId: a missing alarm is inserted unless
        // tbDoInfo lists it, and an existing one is updated only while its stored LastModify is
        // not later than the incoming value.
        String[] keys = columnstring.split(",");
        ArrayList<String> sqls = new ArrayList<>();
        String condition;
        int index_aid = indexOfColumn(keys, "AlarmId");
        String cnLastModify;
        String doTime;
        try {
            for (String valstr : valueStrings) {
                String[] values = valstr.split(",");
                String aid = Database.escapeSql(values[index_aid]);
                condition = "AlarmId='" + aid + "'";
                cnLastModify = database.queryFirstString("select LastModify from tbAlarm where " + condition + ";");
                if (cnLastModify == null) {
                    // 不存在该记录
                    // 先检查是否删除过
                    doTime = database.queryFirstString("select DoTime from tbDoInfo where DoTable='tbAlarm' and DoUId='" + aid + "';");
                    if (doTime == null) {
                        // 不存在删除记录，添加信息
                        String sql = buildInsertSql(keys, values, "tbAlarm");
                        sqls.add(sql);
                    }
                } else {
                    // 记录已存在，
                    // 记录的最后更新时间，小于或等于 服务器返回的时间时才能同步覆盖
                    condition += " and LastModify<='" + Database.escapeSql(values[indexOfColumn(keys, "LastModify")]) + "'";
                    String sql = buildUpdateSql(keys, values, "tbAlarm", condition);
                    sqls.add(sql);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // As in the other helpers, an exception while building statements means executeBatch is
        // never reached, so none of this section's statements run.
        database.executeBatch(sqls);
    }

    //endregion

}
