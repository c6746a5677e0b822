/*
 * Checks that two dictations on a new thing reach the stored record: the first gives the title and
 * start time, and the second gives a reminder. A plain FragmentActivity calls ThingHelper.openAdd,
 * and the thing screen is built from the intent it started. The recognizer's text is swapped
 * through a system property between taps on the voice button. The saved thing is then reloaded in
 * full from ThingSys, and its title, start and first alarm trigger are compared.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechToThingTest {

    /** Spoken sentences become the title, the start time and the reminder of the saved thing. */
    @Test
    public void spokenTimeAndReminderReachTheSavedThing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No first-use notice is shown, so nothing has to be answered before dictation.
        new ConfigCenter().setFirstUseSpeech(false);
        AThinkThingApp.initSdks(app); // as once the terms are agreed
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ThingHelper.openAdd(host, host.getSupportFragmentManager(), ConfigCenter.getDefaultFolderId(), "", "",
                ThingHelper.DoType.AddChild, ThingHelper.AddMode.Speech);

        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "明天下午三点开会");
        ThingActivity a = ThingJobsTest.open(shadowOf(host).getNextStartedActivity(), null, "<p></p>");
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.fab_voice).performClick();
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "提前15分钟提醒");
        a.findViewById(R.id.fab_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared here because this class has no @After to do it, and later tests would otherwise
        // receive this text.
        System.clearProperty(SpeechRecognizer.TEXT_PROPERTY);
        a.findViewById(R.id.fab_save).performClick();

        List<Thing> list = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All);
        // getChildren gives list rows, so the first one is reloaded in full before its alarm list
        // is read.
        Thing t = new ThingSys().loadThingDetail(list.get(0).getThingId(), "");
        assertEquals("开会", t.getTitle());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Day of year is compared, so the date must be tomorrow's by the test's own clock. At the
        // year's end both sides give 1 for the first of January.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), t.getDtStart().get(Calendar.DAY_OF_YEAR));
        assertEquals(15, t.getDtStart().get(Calendar.HOUR_OF_DAY));
        // The trigger is an iCalendar duration of minus 15 minutes, that is, fifteen minutes
        // before the start.
        assertEquals("TRIGGER:-PT15M", t.getAlarmList().get(0).getTrigger());
    }
}
