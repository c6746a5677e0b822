/*
 * Drives the thing editor in Robolectric by clicking through the time dialog and the alarm,
 * repeat, custom and end dialogs it opens, each found by its fragment tag, and then reloads the
 * saved thing from ThingSys by title to check its start, alarms and repeat rule. The helpers are
 * called in a fixed order: openAdd builds the editor and marks it ready before any typing, shown
 * idles the main looper before looking up a dialog, and saved clicks save before searching. One
 * test checks RecurRule dates under a Monday-first locale. Two tests edit a weekly series from a
 * later occurrence onwards, one of them after the editor is recreated.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.ThingRecuLookFragment;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.RecurSetFragment;
import com.dranozo.android.phone.thing.ThingTimeSetFragment;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Time, alarm and repeat set through the thing screen's time dialog and its child dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRecurJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    @Before
    public void syncTasks() {
        // The AsyncTask executor is replaced by one that runs each task at once on the calling
        // thread, so a load has finished by the time the click or setup that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
    }

    /** A new thing's screen; Robolectric's WebView runs no script, so the editor is marked ready. */
    static ThingActivity openAdd(String title) throws Exception {
        // The extras must be on the intent before buildActivity, because setup() runs create,
        // start and resume with this intent; Id and ParendId are empty for a new thing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThingActivity.class)
                .putExtra("doType", "AddChild").putExtra("addMode", "Input").putExtra("Id", "").putExtra("ParendId", "")
                .putExtra("defTagIds", "").putExtra("defTime", "");
        ThingActivity a = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        markReady(a);
        ((EditText) a.findViewById(R.id.edit_title)).setText(title);
        return a;
    }

    /**
     * Writes WebEditView's mIsReady field on the view found by R.id.web_wiew, using reflection.
     * getDeclaredField throws NoSuchFieldException if the field is renamed, and that fails every
     * test that calls this helper.
     */
    static void markReady(ThingActivity a) throws Exception {
        Field ready = WebEditView.class.getDeclaredField("mIsReady");
        // setAccessible lets set() write the field whatever its access modifier.
        ready.setAccessible(true);
        ready.set(a.findViewById(R.id.web_wiew), true);
    }

    /**
     * Idling first lets an earlier show() or click commit its fragment transaction. The lookup
     * returns null when no fragment carries the tag, and the cast throws if that fragment is not a
     * DialogFragment.
     */
    static DialogFragment shown(FragmentActivity a, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Checks the radio button whose view tag equals the given string inside the dialog's
     * radioGroup. findViewWithTag returns null for an unknown tag, so a wrong tag ends in a
     * NullPointerException.
     */
    static void check(DialogFragment f, String tag) {
        RadioGroup group = f.getDialog().findViewById(R.id.radioGroup);
        ((RadioButton) group.findViewWithTag(tag)).setChecked(true);
    }

    /**
     * The loop returns on its first pass, so it loads the detail of the first thing found with
     * that title in any status. It returns null only when the search finds nothing.
     */
    static Thing saved(ThingActivity a, String title) {
        a.findViewById(R.id.fab_save).performClick();
        for (Thing t : new ThingSys().searchTitle(title, Thing.ThingStatus.All)) {
            return new ThingSys().loadThingDetail(t.getThingId(), "");
        }
        return null;
    }

    @Test
    public void tomorrowWithAnAlarmFifteenMinutesBefore() throws Exception {
        ThingActivity a = openAdd("Dentist");
        a.findViewById(R.id.ly_time).performClick();
        DialogFragment time = shown(a, "timeSetFragment");
        // btnTime2 is the quick choice whose start the assertions below expect, which is today's
        // default time plus one day.
        time.getDialog().findViewById(R.id.btnTime2).performClick();
        // The alarm dialog opens on top of the time dialog, which stays open, so the time dialog's
        // OK is clicked only after the alarm is picked.
        time.getDialog().findViewById(R.id.tv_alarm).performClick();
        check(shown(a, "alarmSetFragment"), "1#TRIGGER:-PT15M");
        time.getDialog().findViewById(R.id.button_ok).performClick();

        Thing t = saved(a, "Dentist");
        // For example, if today's default time were 09:00 on the 10th, the expected start is the
        // 11th at 09:00 and the expected alarm is the 11th at 08:45.
        Calendar start = DateTime.addDays(DateTime.getDefaultTimeToday(), 1);
        assertEquals(DateTime.formatDateMinute(start), DateTime.formatDateMinute(t.getDtStart()));
        assertEquals("TRIGGER:-PT15M", t.getAlarmList().get(0).getTrigger());
        // The expected start is moved back by the same 15 minutes the trigger names. Both sides
        // are formatted to the minute, so seconds never affect the comparison.
        start.add(Calendar.MINUTE, -15);
        assertEquals(DateTime.formatDateMinute(start), DateTime.formatDateMinute(t.getAlarmList().get(0).getAlarmTime()));
    }

    @Test
    public void customRepeatEveryOtherWeekEndingAfterFiveTimes() throws Exception {
        ThingActivity a = openAdd("Swim");
        a.findViewById(R.id.ly_time).performClick();
        DialogFragment time = shown(a, "timeSetFragment");
        time.getDialog().findViewById(R.id.tv_repeat).performClick();
        DialogFragment repeat = shown(a, "recuSetFragment");
        // ly_addCus opens the custom rule dialog on top of the repeat dialog, which stays open for
        // the end choice that follows.
        repeat.getDialog().findViewById(R.id.ly_addCus).performClick();
        DialogFragment custom = shown(a, "customFrag");
        ((Spinner) custom.getDialog().findViewById(R.id.sp_type)).setSelection(1);
        ((Spinner) custom.getDialog().findViewById(R.id.sp_type_num)).setSelection(1);
        // Spinner selection callbacks arrive as posted messages, so the looper is idled before OK
        // reads the two choices. Position 1 of each spinner is what yields the weekly type and
        // INTERVAL=2 in the asserted rule.
        ShadowLooper.idleMainLooper();
        custom.getDialog().findViewById(R.id.btn_ok).performClick();
        repeat.getDialog().findViewById(R.id.ly_end).performClick();
        DialogFragment end = shown(a, "endFrag");
        ((NumberPicker) end.getDialog().findViewById(R.id.numberPicker_num)).setValue(5);
        end.getDialog().findViewById(R.id.btn_ok).performClick();
        // The dialogs are confirmed in the reverse of the order they opened: end, custom, repeat
        // and then time. The time dialog's OK comes last, before the save.
        repeat.getDialog().findViewById(R.id.btn_ok).performClick();
        time.getDialog().findViewById(R.id.button_ok).performClick();

        Thing t = saved(a, "Swim");
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
        // indexes the codes; on a Wednesday it gives 4, then index 3, then "WE".
        String day = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=" + day + ";COUNT=5;", t.getRecurRuleStr());
        // the series row and its occurrences of the next 31 days: today, in two and in four weeks
        assertEquals(4, new ThingSys().getOccurrences(t, Thing.ThingStatus.All).size());
    }

    @Test
    public void weekdaysHoldWhereTheWeekStartsOnMonday() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale starts its week on Monday. The finally block puts the previous default
        // back so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 4 January 2026 is a Sunday. The test checks that getDayOfWeek still reports Sunday
            // under a Monday-first week.
            Calendar sunday = DateTime.parseDateTime("2026-01-04T09:00:00");
            assertEquals(DateTime.DayOfWeek.Sunday, DateTime.getDayOfWeek(sunday));
            // Under the iCalendar rule format, BYDAY=-1FR in a monthly rule means the last Friday
            // of each month. Here that is 30 January, 27 February and 27 March 2026.
            RecurRule r = new RecurRule("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;");
            r.setStartTime(DateTime.parseDateTime("2026-01-01T08:00:00"));
            // The end bound is 31 March, and the assertions read the first and third dates, so at
            // least three must come back, each keeping the 08:00 start time.
            List<Calendar> dates = r.getDates(null, DateTime.parseDateTime("2026-03-31T00:00:00"), 0);
            assertEquals("2026-01-30 08:00", DateTime.formatDateMinute(dates.get(0)));
            assertEquals("2026-03-27 08:00", DateTime.formatDateMinute(dates.get(2)));
        } finally {
            Locale.setDefault(locale);
        }
    }
    /** A weekly "Yoga" series from today, and the editor's intent for its second occurrence onwards. */
    private static Intent editNextOfWeekly(Thing weekly) {
        // The passed-in thing is filled and stored here, so the caller keeps the same object and
        // can query the series again after the edit.
        weekly.setTitle("Yoga");
        weekly.setParentId(Thing.INBOX_ID);
        weekly.setDtStart(DateTime.getDefaultTimeToday());
        weekly.setRecurRuleStr("FREQ=WEEKLY;");
        // addThing must return 0 for the series to be stored. Otherwise the test stops here.
        assertEquals(0, new ThingSys().addThing(weekly));
        List<Thing> all = new ThingSys().getOccurrences(weekly, Thing.ThingStatus.All);
        // The occurrence list holds six entries, and the editor is opened on the entry at index 2.
        // The callers read that same index back to compare start dates.
        assertEquals(6, all.size());
        // the list's range dialog hands Next on to the editor as openEdit does
        ThingHelper.openEdit(RuntimeEnvironment.getApplication(), all.get(2), Thing.DoRange.Next);
        // The editor was started through the application context, so the shadow recorded its
        // intent. getNextStartedActivity removes that intent from the queue and returns it, so the
        // test can build the editor from it.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void editFromTheNextOccurrenceOnAndViewAll() throws Exception {
        Thing weekly = new Thing();
        Intent intent = editNextOfWeekly(weekly);
        // Read before the edit, while the old series still produces this occurrence.
        Thing second = new ThingSys().getOccurrences(weekly, Thing.ThingStatus.All).get(2);
        ThingActivity a = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        markReady(a);
        ((EditText) a.findViewById(R.id.edit_title)).setText("Pilates");
        Thing pilates = saved(a, "Pilates");
        // The new thing's start is the start of the chosen occurrence.
        assertEquals(DateTime.formatDateMinute(second.getDtStart()), DateTime.formatDateMinute(pilates.getDtStart()));
        // the old series keeps its first occurrence only
        assertEquals(2, new ThingSys().getOccurrences(weekly, Thing.ThingStatus.All).size());

        // A MainListActivity hosts the dialog that lists the occurrences of the new series.
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ThingRecuLookFragment look = ThingRecuLookFragment.newInstance(pilates.getThingId());
        look.show(main.getSupportFragmentManager(), "recuFragment");
        // Idling commits the show() transaction, so getDialog() has a dialog with its views.
        ShadowLooper.idleMainLooper();
        RecyclerView rows = look.getDialog().findViewById(R.id.recycler_view);
        assertEquals(4, rows.getAdapter().getItemCount());
        // The assert looks the occurrence up by the new thing's id and by the recur id taken from
        // the old series' occurrence. The first row must therefore carry that same recur id.
        rows.getChildAt(0).findViewById(R.id.img_check).performClick();
        assertEquals(Thing.ThingStatus.Finish, ThingSys.loadThing(pilates.getThingId(), second.getRecurId()).getStatus());
    }

    @Test
    public void editRangeNextHoldsAfterTheEditorIsRecreated() throws Exception {
        Thing weekly = new Thing();
        // recreate() destroys and rebuilds the editor, as a rotation would, before anything is
        // typed. The Next range therefore has to come back through the recreated activity.
        ThingActivity a = Robolectric.buildActivity(ThingActivity.class, editNextOfWeekly(weekly)).setup().recreate().get();
        markReady(a);
        ((EditText) a.findViewById(R.id.edit_title)).setText("Pilates");
        saved(a, "Pilates");
        // the old series keeps its first occurrence only, as without the recreation
        assertEquals(2, new ThingSys().getOccurrences(weekly, Thing.ThingStatus.All).size());
    }

    @Test
    public void okOnARepeatRuleWithoutFreqLeavesNoRepeat() throws Exception {
        ThingActivity a = openAdd("Gym");
        a.findViewById(R.id.ly_time).performClick();
        // Cast to ThingTimeSetFragment because RecurSetFragment.newInstance below takes the time
        // dialog as its first argument.
        ThingTimeSetFragment time = (ThingTimeSetFragment) shown(a, "timeSetFragment");
        // the repeat dialog as the time dialog opens it, here holding a rule it cannot parse
        RecurSetFragment.newInstance(time, DateTime.getDefaultTimeToday(), "INTERVAL=2;")
                .show(a.getSupportFragmentManager(), "recuSetFragment");
        DialogFragment repeat = shown(a, "recuSetFragment");
        // OK is pressed with a rule that has INTERVAL but no FREQ. The saved rule string must then
        // be empty rather than "INTERVAL=2;".
        repeat.getDialog().findViewById(R.id.btn_ok).performClick();
        time.getDialog().findViewById(R.id.button_ok).performClick();
        assertEquals("", saved(a, "Gym").getRecurRuleStr());
    }
}
