/*
 * Opens MainListActivity over things added through ThingSys and reads which of them it shows. It
 * walks the view tree for TextView text and keeps only titles the test itself added, which are
 * held in the static TITLES set that each test clears first. AsyncTask work runs inline and the
 * main looper is idled before reading, so a list has loaded when rows() looks. The h4000dp
 * qualifier makes the window tall enough for the RecyclerView to lay out every row, since only
 * views that exist are collected. After each test, ListJobsTest.destroyAll tears the screens down.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The main list's schedule tabs, search box, search chips and tag lists, read from the rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ScheduleSearchJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    /**
     * Titles added in the current test; rows() intersects the collected text with it to drop
     * headers, buttons, dates and typed search text.
     */
    private static final Set<String> TITLES = new TreeSet<>();

    @Before
    public void syncTasks() {
        TITLES.clear();
        // Paused AsyncTasks run on the calling thread, so a list load triggered by a click
        // finishes before the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A thing in the inbox starting the given number of days from today at 10:00, or with no time. */
    static Thing add(String title, Integer days) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(Thing.INBOX_ID);
        if (days != null) {
            // For example, days 1 gives tomorrow 10:00 to 11:00; null leaves the thing with no
            // time at all.
            Calendar start = DateTime.addDays(DateTime.toStartOfDay(Calendar.getInstance()), days);
            start.set(Calendar.HOUR_OF_DAY, 10);
            t.setDtStart(start);
            t.setDtEnd(DateTime.addMinutes(start, 60));
        }
        assertEquals(0, new ThingSys().addThing(t));
        TITLES.add(title);
        return t;
    }

    static MainListActivity open(ThingListParam param) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainListActivity.class);
        if (param != null) {
            // The param travels as its string form under KEY_LIST_PARAM; with null the activity
            // opens its default list.
            intent.putExtra(MainListActivity.KEY_LIST_PARAM, param.toString());
        }
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the added things that the list shows. */
    static String rows(MainListActivity main) {
        // Idled first so any load started by the last click has reached the views.
        idle();
        Set<String> shown = new TreeSet<>();
        collect(main.findViewById(R.id.main_content), shown);
        shown.retainAll(TITLES);
        return shown.toString();
    }

    /**
     * Depth-first walk: a TextView, including Button and EditText subclasses, contributes its
     * text; a ViewGroup recurses into each child; any other view is skipped.
     */
    static void collect(View v, Set<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void scheduleTabsListTodayAndTomorrow() {
        add("Review", 1);
        add("Trip", 2);
        add("Idea", null);
        MainListActivity main = open(null);
        main.findViewById(R.id.bottom_menu_schedule).performClick();
        // None of the things falls today, because Review is tomorrow, Trip the day after and Idea
        // has no time, so the first schedule tab is empty.
        assertEquals("[]", rows(main));
        main.findViewById(R.id.btn_tomorrow).performClick();
        assertEquals("[Review]", rows(main));
        main.findViewById(R.id.btn_7day).performClick();
        // The seven-day tab holds both timed things; Idea, with no time, appears in no schedule
        // tab.
        assertEquals("[Review, Trip]", rows(main));
    }

    @Test
    public void draggingAThingWithNoEndInTheScheduleMovesItsStart() {
        Thing noEnd = new Thing();
        noEnd.setTitle("Open end");
        noEnd.setParentId(Thing.INBOX_ID);
        Calendar nine = DateTime.addDays(DateTime.toStartOfDay(Calendar.getInstance()), 1);
        nine.set(Calendar.HOUR_OF_DAY, 9);
        // Only a start is set, unlike add(), which also sets an end an hour later.
        noEnd.setDtStart(nine);
        assertEquals(0, new ThingSys().addThing(noEnd));
        add("Review", 1);
        MainListActivity main = open(null);
        main.findViewById(R.id.bottom_menu_schedule).performClick();
        main.findViewById(R.id.btn_tomorrow).performClick();
        idle();
        MainListFragment list = (MainListFragment) main.getSupportFragmentManager().findFragmentByTag("keyListFragment");
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        // long press on the time of the 9:00 row, move it below 10:00 and drop it
        RecyclerView.ViewHolder dragged = rows.findViewHolderForAdapterPosition(0);
        // Rows are ordered by time, so the 9:00 thing is at position 0 and Review at 10:00 at
        // position 1; a long press on the time cell starts the drag.
        dragged.itemView.findViewById(R.id.ly_sch_time).performLongClick();
        list.onDragMove(dragged, rows.findViewHolderForAdapterPosition(1));
        idle();
        list.onDragEnd(dragged);
        Calendar start = ThingSys.loadThing(noEnd.getThingId(), "").getDtStart();
        // Dropped after the 10:00 row, the thing without an end is expected to start at 10:30;
        // only its start is checked.
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
    }

    @Test
    public void searchBoxAndChips() {
        add("Standup", 0);
        add("Review", 1);
        add("Idea review", null);
        MainListActivity main = open(null);
        main.findViewById(R.id.imgSearch).performClick();
        ((EditText) main.findViewById(R.id.editSearch)).setText("review");
        // Typed text matches regardless of case: "review" finds both Review and Idea review.
        assertEquals("[Idea review, Review]", rows(main));

        // The search icon is clicked again before each chip to show the chips; after btnSearch2
        // only Review remains, and after btnSearch11 all three show.
        main.findViewById(R.id.imgSearch).performClick();
        main.findViewById(R.id.btnSearch2).performClick();
        assertEquals("[Review]", rows(main));
        main.findViewById(R.id.imgSearch).performClick();
        main.findViewById(R.id.btnSearch11).performClick();
        assertEquals("[Idea review, Review, Standup]", rows(main));
    }

    @Test
    public void tagListAndExpressionTag() {
        Tag work = new Tag();
        work.setName("work", false);
        // addTag reports success with 1, unlike addThing's 0.
        assertEquals(1, new TagSys().addTag(work));
        Thing review = add("Review", 1);
        add("Idea", null);
        new ThingSys().setTagsBatch(Collections.singletonList(review),
                new ArrayList<>(Collections.singletonList(TagSys.getById(work.getTagId()))));
        // The tag list for work shows only the thing tagged with it.
        assertEquals("[Review]", rows(open(new ThingListParam(ThingListParam.ThingListType.Tag, work.getTagId()))));

        // as sync brings it: an expression tag, evaluated left to right: (untagged and timed) or titled
        assertEquals("[Idea]", expressionTagRows("untagged", "hasTag='0' & inTime='-1d~30d' or title='Ide'"));

        // an expression that names the same tag twice is no cycle
        assertEquals("[Idea]", expressionTagRows("twice", "fn='untagged' & fn='untagged'"));

        // a doubled quote in a term stands for one apostrophe
        add("Bob's plan", null);
        // The term with a doubled quote matches a title containing one apostrophe.
        assertEquals("[Bob's plan]", expressionTagRows("quoted", "title='Bob''s'"));
    }

    /**
     * Each call stores a new Multiterm tag with the given name and expression and opens a fresh
     * list activity for it.
     */
    static String expressionTagRows(String name, String expression) {
        Tag tag = new Tag();
        tag.setName(name, false);
        tag.setTagType(Tag.TagType.Multiterm);
        tag.setExpression(expression);
        assertEquals(1, new TagSys().addTag(tag));
        return rows(open(new ThingListParam(ThingListParam.ThingListType.Tag, tag.getTagId())));
    }

    /**
     * Opens the search panel, taps one chip and returns what the list then shows.
     */
    static String chip(MainListActivity main, int id) {
        main.findViewById(R.id.imgSearch).performClick();
        main.findViewById(id).performClick();
        return rows(main);
    }

    @Test
    public void eachChipFindsItsKindOfThing() {
        Thing alarmed = add("Alarmed", 1);
        // Sets the alarm in the stored string form used here, a prefix and # followed by the
        // trigger.
        new ThingSys().setTimeAndAlarms(alarmed, alarmed.getDtStart(), alarmed.getDtEnd(), "1#TRIGGER:-PT15M");
        Thing weekly = new Thing();
        weekly.setTitle("Weekly");
        weekly.setParentId(Thing.INBOX_ID);
        weekly.setDtStart(DateTime.getDefaultTimeToday());
        weekly.setRecurRuleStr("FREQ=WEEKLY;");
        assertEquals(0, new ThingSys().addThing(weekly));
        // Things added without add() must be put in TITLES by hand, or rows() would drop them.
        TITLES.add("Weekly");
        Thing noted = new Thing();
        noted.setTitle("Noted");
        noted.setParentId(Thing.INBOX_ID);
        noted.setRemark("<p>details</p>");
        noted.setHasBody(true);
        assertEquals(0, new ThingSys().addThing(noted));
        TITLES.add("Noted");
        Tag work = new Tag();
        work.setName("work", false);
        new TagSys().addTag(work);
        new ThingSys().setTagsBatch(Collections.singletonList(add("Tagged", null)),
                new ArrayList<>(Collections.singletonList(TagSys.getById(work.getTagId()))));
        Thing parent = add("Parent", null);
        Thing child = new Thing();
        child.setTitle("Child");
        child.setParentId(parent.getThingId());
        // Child is not in TITLES, so only Parent can show under btnSearch10.
        assertEquals(0, new ThingSys().addThing(child));
        new ThingSys().setCompletedBatch(Collections.singletonList(add("Done", null)), true);
        // Late starts yesterday at 10:00, which makes it the only overdue thing.
        add("Late", -1);

        MainListActivity main = open(null);
        // Each chip is expected to show exactly one of the things set up above, one kind per chip.
        assertEquals("[Late]", chip(main, R.id.btnSearch5));
        assertEquals("[Alarmed]", chip(main, R.id.btnSearch6));
        assertEquals("[Weekly]", chip(main, R.id.btnSearch7));
        assertEquals("[Noted]", chip(main, R.id.btnSearch8));
        assertEquals("[Tagged]", chip(main, R.id.btnSearch9));
        assertEquals("[Parent]", chip(main, R.id.btnSearch10));
        assertEquals("[Done]", chip(main, R.id.btnSearch12));
    }

    @Test
    public void oftenAndLatelyLists() {
        Thing often = add("Gym", null);
        // Only Gym is marked as often, so the often tab shows it alone, while the lately list
        // shows both things.
        new ThingSys().setOftenBatch(Collections.singletonList(often), true);
        add("Note", null);
        MainListActivity main = open(null);
        main.findViewById(R.id.bottom_menu_often).performClick();
        assertEquals("[Gym]", rows(main));
        assertEquals("[Gym, Note]", rows(open(new ThingListParam(ThingListParam.ThingListType.Lately, ""))));
    }
}
