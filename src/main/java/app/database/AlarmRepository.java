/*
 * Turns alarms into tbAlarm INSERT SQL strings for a caller to run in its own transaction. Each
 * value is quoted through Database, and DatabaseManager.buildInsertSql builds each row.
 */
package app.database;

import app.http.Database;

import com.dranozo.entity.Alarm;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * tbAlarm statements for ThingDao's transactions.
 */
public final class AlarmRepository {

    /**
     * One INSERT per alarm; a null list gives none. AlarmTime and LastAlarm are local times.
     */
    public List<String> buildAlarmInserts(List<Alarm> alarms) {
        List<String> list = new ArrayList<>();
        if (alarms == null) {
            return list;
        }
        HashMap<String, String> param = new HashMap<>();
        for (Alarm a : alarms) {
            // One map is reused across alarms, so it is cleared first. Every key is set again on
            // each pass, so no value carries over from the previous alarm.
            param.clear();
            param.put("AlarmId", Database.quoteEscaped(a.getAlarmId()));
            param.put("AlarmTime", Database.quote(DateTime.formatIso(a.getAlarmTime())));
            param.put("ThingId", Database.quoteEscaped(a.getThingId()));
            param.put("ThingRId", Database.quoteEscaped(a.getThingRid()));
            // The action is stored as its numeric value, without quotes.
            param.put("AlarmAction", String.valueOf(a.getAction().value()));
            param.put("AlarmTrigger", Database.quoteEscaped(a.getTrigger()));
            param.put("LastAlarm", Database.quote(DateTime.formatIso(a.getLastAlarmTime())));
            // LastModify and CreateTime share one UTC timestamp, taken again for each alarm.
            String now = Database.quote(DateTime.nowUtcString());
            param.put("LastModify", now);
            param.put("CreateTime", now);
            list.add(DatabaseManager.buildInsertSql("tbAlarm", param));
        }
        return list;
    }
}
