package app.service;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DatabaseManager;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and saves alarms (tbAlarm) with the title and times of their thing. An alarm has fired
 * when LastAlarm is not before AlarmTime; both are local times.
 */
public class AlarmService {

    public interface AlarmListener {
        void notifyChanged();
    }

    public static List<AlarmListener> listeners = new CopyOnWriteArrayList<>();

    private static final String SELECT = "select a.AlarmId,a.AlarmTime,a.ThingId,a.ThingRId,a.AlarmAction,a.AlarmTrigger,"
            + "a.LastAlarm,t.Title,t.DTStart,t.DTEnd from tbAlarm as a left join tbThing as t"
            + " on a.ThingId=t.ThingId and a.ThingRId=t.RecurId where ";

    public static void addListener(AlarmListener l) {
        listeners.add(l);
    }

    public static void removeListener(AlarmListener l) {
        listeners.remove(l);
    }

    /**
     * Alarms due up to 'until' that have not fired, of live, unfinished plain things and
     * occurrences (a series' own row only holds the alarms its occurrences copy).
     */
    public static List<Alarm> getDueAlarms(Calendar until) {
        return query("t.IsDel=0 and t.Status=? and t.RecurRule='' and a.AlarmTime>'0001-01-01T00:00:00'"
                        + " and a.AlarmTime<=? and a.LastAlarm<a.AlarmTime order by a.AlarmTime;",
                new String[]{String.valueOf(ThingStatus.Todo.value()), DateTime.formatIso(until)});
    }

    public Alarm parseAlarm(String alarmId) {
        List<Alarm> list = query("a.AlarmId=?;", new String[]{alarmId});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Alarm> getAlarmsOf(String thingId, String recurId) {
        return query("a.ThingId=? and a.ThingRId=? order by a.AlarmTime;", new String[]{thingId, recurId});
    }

    /**
     * Writes the alarm time back; an alarm whose time has come is marked as fired now.
     */
    public void saveAlarm(Alarm alarm) {
        Calendar now = DateTime.now();
        if (alarm.getAlarmTime() != null && !alarm.getAlarmTime().after(now)) {
            alarm.setLastAlarmTime(now);
        }
        ContentValues values = new ContentValues();
        values.put("AlarmTime", DateTime.formatIso(alarm.getAlarmTime()));
        values.put("LastAlarm", DateTime.formatIso(alarm.getLastAlarmTime()));
        values.put("LastModify", DateTime.nowUtcString());
        DatabaseManager.getInstance().update("tbAlarm", values, "AlarmId=?", new String[]{alarm.getAlarmId()});
        for (AlarmListener l : listeners) {
            l.notifyChanged();
        }
    }

    public static List<Alarm> query(String where, String[] args) {
        List<Alarm> list = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance().queryWithArgs(SELECT + where, args);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            Alarm a = new Alarm(c.getString(5), Alarm.AlarmAction.valueOf(c.getInt(4)));
            a.setAlarmId(c.getString(0));
            a.setAlarmTime(DateTime.parseDateTime(c.getString(1)));
            a.setThingId(c.getString(2));
            a.setThingRid(c.getString(3));
            a.setLastAlarmTime(DateTime.parseDateTime(c.getString(6)));
            a.setThingTitle(c.isNull(7) ? "" : c.getString(7));
            a.setThingStartTime(DateTime.parseDateTime(c.getString(8)));
            a.setThingEndTime(DateTime.parseDateTime(c.getString(9)));
            list.add(a);
        }
        c.close();
        return list;
    }
}
