/*
 * Holds one alarm: what it does when it fires, its trigger string, its fire time and last fire
 * time, and copies of the owning thing's title and times. It computes nothing itself. The defaults
 * are empty strings, the ringing action and null times.
 */
package com.dranozo.entity;

import java.util.Calendar;

/**
 * 提醒 (tbAlarm). The UI writes one as "action#trigger", several joined by "&".
 */
public class Alarm {

    /**
     * Stored as the integer code from value(); valueOf(int) turns a stored code back into a
     * constant.
     */
    public enum AlarmAction {
        NoAudio(0),     //只弹出，不响铃
        Audio(1);       //响铃

        private int value;

        AlarmAction(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Any code other than 0 rings.
         */
        public static AlarmAction valueOf(int value) {
            // An unknown code such as 2 or -1 therefore reads back as Audio rather than failing.
            return value == 0 ? NoAudio : Audio;
        }
    }

    private String alarmId = "";
    private String thingId = "";
    private String thingRid = "";
    /**
     * A new alarm rings unless it is told otherwise.
     */
    private AlarmAction action = AlarmAction.Audio;
    private String trigger = "";
    /**
     * Null until a time is set, so callers must check before use.
     */
    private Calendar alarmTime = null;
    private Calendar lastAlarmTime = null;
    // Read from the thing the alarm belongs to
    private String thingTitle = "";
    private Calendar thingStartTime = null;
    private Calendar thingEndTime = null;

    public Alarm() {
    }

    /**
     * Leaves the ids, times and thing fields at their defaults.
     */
    public Alarm(String trigger, AlarmAction action) {
        this.trigger = trigger;
        this.action = action;
    }

    public String getAlarmId() { return alarmId; }

    public void setAlarmId(String alarmId) { this.alarmId = alarmId; }

    public String getThingId() { return thingId; }

    public void setThingId(String thingId) { this.thingId = thingId; }

    public String getThingRid() { return thingRid; }

    public void setThingRid(String thingRid) { this.thingRid = thingRid; }

    public AlarmAction getAction() { return action; }

    public void setAction(AlarmAction action) { this.action = action; }

    public String getTrigger() { return trigger; }

    public void setTrigger(String trigger) { this.trigger = trigger; }

    public Calendar getAlarmTime() { return alarmTime; }

    public void setAlarmTime(Calendar alarmTime) { this.alarmTime = alarmTime; }

    public Calendar getLastAlarmTime() { return lastAlarmTime; }

    public void setLastAlarmTime(Calendar lastAlarmTime) { this.lastAlarmTime = lastAlarmTime; }

    public String getThingTitle() { return thingTitle; }

    public void setThingTitle(String thingTitle) { this.thingTitle = thingTitle; }

    public Calendar getThingStartTime() { return thingStartTime; }

    public void setThingStartTime(Calendar thingStartTime) { this.thingStartTime = thingStartTime; }

    public Calendar getThingEndTime() { return thingEndTime; }

    public void setThingEndTime(Calendar thingEndTime) { this.thingEndTime = thingEndTime; }
}
