/*
 * Robolectric tests that drive the alarm path end to end: save a thing through ThingSys, read the
 * PendingIntents left with the shadow AlarmManager, and deliver their saved intents by hand to
 * MainBroadcastReceiver or to the popup. Assertions then check shadow notifications, alarm records
 * read back through AlarmService, the alarms still scheduled and the stored alarm settings. Each
 * test makes its own overdue thing with addThingWithDueAlarm, so delivery needs no clock advance.
 * Besides per-alarm ALARM_ACTION entries, the scheduled list can hold ALARM_SET_ACTION entries,
 * which is why some tests filter by action or subtract countChecks.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dranozo.android.phone.account.AlarmSetActivity;
import com.dranozo.android.phone.alarm.Alarm_popup_Activity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.MainBroadcastReceiver;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import app.service.AlarmService;
import app.ui.AlarmAttachment;

/**
 * Alarms as the app schedules, rings and snoozes them: AlarmManager, MainBroadcastReceiver, the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every scheduled alarm and its PendingIntent so the tests can read the
     * saved intents and deliver them themselves.
     */
    private final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

    /** A thing starting in five minutes whose alarm was due ten minutes ago. */
    private Thing addThingWithDueAlarm(String title) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(Thing.INBOX_ID);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 5);
        t.setDtStart(start);
        t.setDtEnd((Calendar) start.clone());
        // Worked numbers: start is now plus 5 minutes and the trigger is 15 minutes before start,
        // so the ring time is now minus 10 minutes.
        t.setAlarmList(new ArrayList<>(Collections.singletonList(new Alarm("TRIGGER:-PT15M", Alarm.AlarmAction.Audio))));
        // A nonzero result from addThing fails the test here, before any alarm assertion could
        // mislead.
        assertEquals(0, new ThingSys().addThing(t));
        return t;
    }

    @Test
    public void savingAThingSchedulesItsAlarmAndTheReceiverRingsIt() {
        addThingWithDueAlarm("Dentist");
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        // an overdue alarm rings a few seconds from now
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() < 10_000);
        Intent fired = Shadows.shadowOf(next.operation).getSavedIntent();
        String alarmId = fired.getStringExtra("alarmId");

        // Delivering the saved intent directly runs the receiver as the system would at the
        // trigger time.
        new MainBroadcastReceiver().onReceive(ctx, fired);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.fullScreenIntent);
        // rung once: it is not rescheduled
        assertNotNull(new AlarmService().parseAlarm(alarmId).getLastAlarmTime());
        // With a last alarm time recorded, no alarm is due any more at the current time.
        assertTrue(AlarmService.getDueAlarms(Calendar.getInstance()).isEmpty());
    }

    @Test
    public void eachAlarmNotificationOpensItsOwnThing() {
        Thing first = addThingWithDueAlarm("Dentist");
        Thing second = addThingWithDueAlarm("Pharmacy");
        // ring both alarms, one after the other
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent fired = Shadows.shadowOf(a.operation).getSavedIntent();
            // Only alarm broadcasts are delivered; ALARM_SET_ACTION entries in the same list are
            // skipped.
            if ("com.dranozo.android.phone.ALARM_ACTION".equals(fired.getAction())) {
                new MainBroadcastReceiver().onReceive(ctx, fired);
            }
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, Shadows.shadowOf(nm).getAllNotifications().size());
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // Notifications are matched to things by title, because their order is not asserted.
            Thing t = "Dentist".equals(n.extras.getString(Notification.EXTRA_TITLE)) ? first : second;
            // Each notification's content intent must carry its own thing's id, and its
            // full-screen intent an alarm of that same thing, so two alarms never share or
            // overwrite each other's intents.
            assertEquals(t.getThingId(), Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Id"));
            String alarmId = Shadows.shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("alarmId");
            assertEquals(t.getThingId(), new AlarmService().parseAlarm(alarmId).getThingId());
        }
    }

    @Test
    public void finishingTheThingCancelsItsAlarm() {
        Thing t = addThingWithDueAlarm("Call");
        // Worked example: one saved thing leaves 1 ring alarm plus n check entries, so the
        // difference is 1; finishing it must cancel the ring and leave 0, whatever n is.
        assertEquals(1, alarms.getScheduledAlarms().size() - countChecks());
        new ThingSys().setCompletedBatch(Collections.singletonList(t), true);
        assertEquals(0, alarms.getScheduledAlarms().size() - countChecks());
    }

    private int countChecks() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("com.dranozo.android.phone.ALARM_SET_ACTION".equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void popupSnoozesTenMinutes() {
        addThingWithDueAlarm("Stretch");
        String alarmId = Shadows.shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("alarmId");
        Alarm_popup_Activity popup = Robolectric.buildActivity(Alarm_popup_Activity.class,
                new Intent(ctx, Alarm_popup_Activity.class).putExtra("alarmId", alarmId)).setup().get();
        popup.findViewById(R.id.lyAlarmAgain10).performClick();

        assertTrue(popup.isFinishing());
        // The expected snooze time; the 5,000 ms tolerance below absorbs the time taken between
        // the click and this line.
        long tenMinutes = System.currentTimeMillis() + 10 * 60 * 1000;
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // OR-accumulating lets a match anywhere in the list pass, and requiring the same
            // alarmId keeps another entry near that time from counting.
            found |= Math.abs(a.getTriggerAtMs() - tenMinutes) < 5_000
                    && alarmId.equals(Shadows.shadowOf(a.operation).getSavedIntent().getStringExtra("alarmId"));
        }
        assertTrue(found);
    }

    @Test
    public void chosenSoundIsKeptAndVibrationCanBeTurnedOff() throws Exception {
        AlarmSetActivity set = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        // One click toggles vibration; the final assertion expects it off, so it must start on.
        set.findViewById(R.id.switch_vibrate).performClick();
        // A real temporary file gives the chosen sound a path that exists.
        File bell = File.createTempFile("bell", ".ogg");
        AlarmAttachment sound = new AlarmAttachment();
        sound.setTitle("Bell");
        sound.setNote(bell.getPath());
        // One call must both update the label and persist the sound, which the reads through
        // ConfigCenter below confirm.
        set.onSongSelected(sound);
        assertEquals("Bell", ((TextView) set.findViewById(R.id.tv_alarm1)).getText().toString());

        assertEquals(bell.getPath(), ConfigCenter.getAlarmSound(ctx).getNote());
        assertFalse(ConfigCenter.isAlarmVibrate());
    }

    @Test
    public void aChosenSoundRingsThroughAChannelOfItsOwn() throws Exception {
        AlarmAttachment sound = new AlarmAttachment();
        sound.setTitle("Bell");
        sound.setNote(File.createTempFile("bell", ".ogg").getPath());
        new ConfigCenter().setAlarmSound(sound);
        addThingWithDueAlarm("Dentist");
        // Rings the thing's alarm with the custom sound already stored, so the notification is
        // built on that sound's channel.
        new MainBroadcastReceiver().onReceive(ctx, Shadows.shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // the system plays the channel's sound, read through the app's file provider
        assertEquals(ctx.getPackageName() + ".fileProvider", nm.getNotificationChannel(n.getChannelId()).getSound().getAuthority());
    }
}
