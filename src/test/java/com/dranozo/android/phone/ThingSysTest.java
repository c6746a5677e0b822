/*
 * Calls ThingSys, TagSys, ThingFolderSys, AlarmService, ItemService and AnnexUtil directly,
 * without screens. Before each test SettingsService.restoreSettings opens the database. The tests
 * cover saving and loading a thing with tags, times and an alarm, the validation codes of
 * addThing, completing, recycling, moving and drag sorting. They also cover splitting recurring
 * series and attachment bookkeeping. Helpers add plain things, add and split series, and filter a
 * series' generated occurrences.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.DoRange;
import com.dranozo.entity.Thing.ThingRecurType;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import annex.AnnexEntry;

import com.dranozo.android.phone.annex.AnnexUtil;

import app.service.AlarmService;
import app.service.ItemService;
import app.service.SettingsService;

/**
 * The screens' calls into ThingSys and TagSys, on the real SQLite database opened as at start.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingSysTest {

    /**
     * The tests and helpers share one ThingSys instance; its static methods are called through the
     * class.
     */
    private final ThingSys sys = new ThingSys();

    @Before
    public void openDatabase() {
        // Opens the database as at app start, because the calls below need it open.
        new SettingsService().restoreSettings(RuntimeEnvironment.getApplication());
    }

    private static Calendar at(String iso) {
        return DateTime.parseDateTime(iso);
    }

    private Thing add(String title, String parentId) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parentId);
        // addThing returns 0 on success, and the thing then carries the id that later calls use.
        assertEquals(0, sys.addThing(t));
        return t;
    }

    @Test
    public void thingWithTagsTimeAndAlarmLoadsBack() {
        Tag tag = new Tag();
        tag.setName("work", false);
        // addTag signals success with 1, unlike addThing's 0.
        assertEquals(1, new TagSys().addTag(tag));

        Thing t = new Thing();
        t.setTitle("Report");
        t.setParentId(Thing.INBOX_ID);
        t.setDtStart(at("2030-03-10T09:00:00"));
        t.setDtEnd(at("2030-03-10T10:00:00"));
        t.setTagList(new ArrayList<>(Collections.singletonList(TagSys.getById(tag.getTagId()))));
        // The trigger -PT15M means fifteen minutes before the start, so a 09:00 start gives an
        // alarm time of 08:45, and getDueAlarms at 09:00 counts that alarm.
        t.setAlarmList(new ArrayList<>(Collections.singletonList(new Alarm("TRIGGER:-PT15M", Alarm.AlarmAction.Audio))));
        assertEquals(0, sys.addThing(t));

        Thing loaded = sys.loadThingDetail(t.getThingId(), "");
        assertEquals("Report", loaded.getTitle());
        assertEquals("2030-03-10T09:00:00", DateTime.formatIso(loaded.getDtStart()));
        assertEquals(",work,", loaded.getTags());
        assertEquals("work", loaded.getTagList().get(0).getName());
        assertTrue(loaded.hasAlarm());
        Alarm alarm = loaded.getAlarmList().get(0);
        assertEquals("TRIGGER:-PT15M", alarm.getTrigger());
        assertEquals("2030-03-10T08:45:00", DateTime.formatIso(alarm.getAlarmTime()));
        assertEquals(1, AlarmService.getDueAlarms(at("2030-03-10T09:00:00")).size());
        // Saving the tagged thing raises the tag's thing count to 1.
        assertEquals(1, TagSys.getById(tag.getTagId()).getThingsSum());

        // the codes ThingActivity shows: start after end, repeat or alarm without a start
        Thing bad = new Thing();
        bad.setTitle("x");
        bad.setDtStart(at("2030-03-10T11:00:00"));
        bad.setDtEnd(at("2030-03-10T10:00:00"));
        // Each condition is cleared before the next one is set, so each call hits a single error;
        // this first call has its start after its end.
        assertEquals(-6, sys.addThing(bad));
        // Dropping the start removes the time error and leaves a rule with no start.
        bad.setDtStart(null);
        bad.setRecurRuleStr("FREQ=DAILY;");
        assertEquals(-7, sys.addThing(bad));
        // Clearing the rule leaves an alarm with no start.
        bad.setRecurRuleStr("");
        bad.setAlarmList(new ArrayList<>(Collections.singletonList(new Alarm("TRIGGER:-P1D", Alarm.AlarmAction.Audio))));
        assertEquals(-8, sys.addThing(bad));
    }

    @Test
    public void completeAndUndo() {
        Thing t = add("Call", Thing.INBOX_ID);
        sys.setCompletedBatch(Collections.singletonList(t), true);
        Thing done = ThingSys.loadThing(t.getThingId(), "");
        assertEquals(ThingStatus.Finish, done.getStatus());
        assertNotNull(done.getDtFinish());
        assertEquals(1, ThingSys.countByParent(Thing.INBOX_ID, ThingStatus.Finish));

        sys.setFinish(Collections.singletonList(done), false);
        Thing undone = ThingSys.loadThing(t.getThingId(), "");
        assertEquals(ThingStatus.Todo, undone.getStatus());
        assertNull(undone.getDtFinish());
    }

    @Test
    public void recycleRestoreAndPurgeTakeTheChildrenAlong() {
        Thing parent = add("Trip", Thing.THING_ROOT_ID);
        Thing child = add("Tickets", parent.getThingId());

        // Recycling the parent with DoRange.One marks the child deleted too, so the recycle count
        // is 2 and the parent has one deleted child.
        sys.toRecycle(Collections.singletonList(parent), DoRange.One);
        assertTrue(ThingSys.loadThing(parent.getThingId(), "").isDel());
        assertTrue(ThingSys.loadThing(child.getThingId(), "").isDel());
        assertEquals(2, sys.countRecycle());
        assertEquals(1, sys.getDeletedChildren(parent.getThingId()).size());

        // Restoring the parent also restores its child and brings the recycle count back to 0.
        sys.restoreFromRecycle(Collections.singletonList(parent));
        assertFalse(ThingSys.loadThing(child.getThingId(), "").isDel());
        assertEquals(0, sys.countRecycle());

        // After deleteThingsInRange, clearRecycle succeeds and neither row can be loaded any more.
        sys.deleteThingsInRange(Collections.singletonList(parent), DoRange.One);
        assertTrue(sys.clearRecycle());
        assertNull(ThingSys.loadThing(parent.getThingId(), ""));
        assertNull(ThingSys.loadThing(child.getThingId(), ""));
    }

    @Test
    public void moveUnderFolderButNotUnderOwnDescendant() {
        Thing folder = new Thing();
        folder.setTitle("Projects");
        folder.setParentId(Thing.THING_ROOT_ID);
        assertTrue(new ThingFolderSys().addFolder(folder));
        Thing x = add("Plan", Thing.INBOX_ID);
        Thing y = add("Step", x.getThingId());

        assertTrue(sys.setParentBatch(Collections.singletonList(x), folder.getThingId()));
        assertEquals(folder.getThingId(), ThingSys.loadThing(x.getThingId(), "").getParentId());
        assertEquals(1, ThingSys.countByParent(folder.getThingId(), ThingStatus.All));

        // Moving x under its own child y, or under itself, returns false and leaves x in the
        // folder.
        assertFalse(sys.setParent(Collections.singletonList(x), y.getThingId()));
        assertFalse(sys.setParent(Collections.singletonList(x), x.getThingId()));
        assertEquals(folder.getThingId(), ThingSys.loadThing(x.getThingId(), "").getParentId());
    }

    @Test
    public void dragSortPlacesBetweenNeighbours() {
        Thing parent = add("List", Thing.THING_ROOT_ID);
        Thing a = new Thing();
        a.setTitle("A");
        a.setParentId(parent.getThingId());
        // computeSortNumber is called with a null neighbour before each add; the later check shows
        // that B ends up with a larger number than A.
        a.setSortNumber(sys.computeSortNumber(parent, null, 0));
        assertEquals(0, sys.addThing(a));
        Thing b = new Thing();
        b.setTitle("B");
        b.setParentId(parent.getThingId());
        b.setSortNumber(sys.computeSortNumber(parent, null, 0));
        assertEquals(0, sys.addThing(b));
        Thing c = add("C", Thing.INBOX_ID);

        // dropped below A (the row above it), under A's parent
        assertEquals(1, sys.dragSort(c, ThingSys.loadThing(a.getThingId(), ""), true, ThingStatus.All));
        Thing moved = ThingSys.loadThing(c.getThingId(), "");
        assertEquals(parent.getThingId(), moved.getParentId());
        assertTrue(moved.getSortNumber() > a.getSortNumber() && moved.getSortNumber() < b.getSortNumber());
        // With B as the neighbour and mode 1, the number falls between the moved C and B.
        double above = sys.computeSortNumber(parent, ThingSys.loadThing(b.getThingId(), ""), 1);
        assertTrue(above > moved.getSortNumber() && above < b.getSortNumber());
        // a thing cannot be dropped among its own children
        Thing child = add("Child", c.getThingId());
        // Dropping C onto its own child returns -4.
        assertEquals(-4, sys.dragSort(c, ThingSys.loadThing(child.getThingId(), ""), true, ThingStatus.All));
    }

    /** A series from today, added as the editor adds it. */
    private Thing addSeries(String title, String rule) {
        Thing series = new Thing();
        series.setTitle(title);
        series.setDtStart(DateTime.setDefaultTime(DateTime.today()));
        series.setRecurRuleStr(rule);
        assertEquals(0, sys.addThing(series));
        return series;
    }

    /** Edits the series from its third occurrence on (DoRange.Next) under a new title; returns the new series. */
    private Thing editFromThirdOn(Thing series, String title) {
        // The third generated occurrence, index 2, is reloaded by id and recurId, as the editor
        // opens a single occurrence.
        Thing third = occurrences(ThingSys.loadThing(series.getThingId(), "")).get(2);
        Thing edit = ThingSys.loadThing(third.getThingId(), third.getRecurId());
        Thing neu = new Thing();
        neu.setTitle(title);
        neu.setDtStart(third.getDtStart());
        neu.setRecurRuleStr(edit.getRecurRuleStr());
        // updateThing with DoRange.Next gives neu its own id, which the caller compares with the
        // old series' id.
        assertEquals(0, sys.updateThing(edit, neu, DoRange.Next));
        return neu;
    }

    @Test
    public void editingNextOccurrencesSplitsTheSeries() {
        Thing series = addSeries("Walk", "FREQ=DAILY;INTERVAL=1;");
        // A daily series generates RECUR_DAYS_AHEAD occurrences when it is added.
        assertEquals(ThingSys.RECUR_DAYS_AHEAD, occurrences(ThingSys.loadThing(series.getThingId(), "")).size());
        Calendar third = occurrences(ThingSys.loadThing(series.getThingId(), "")).get(2).getDtStart();
        Thing neu = editFromThirdOn(series, "Run");

        assertNotEquals(series.getThingId(), neu.getThingId());
        List<Thing> before = occurrences(ThingSys.loadThing(series.getThingId(), ""));
        // After the split the old series keeps only its first two days and its rule gains an UNTIL
        // end; the new series starts on the old third day with the new title.
        assertEquals(2, before.size());
        assertTrue(ThingSys.loadThing(series.getThingId(), "").getRecurRuleStr().contains("UNTIL="));
        List<Thing> after = occurrences(ThingSys.loadThing(neu.getThingId(), ""));
        assertEquals("Run", after.get(0).getTitle());
        assertEquals(DateTime.formatIso(third), DateTime.formatIso(after.get(0).getDtStart()));

        // A later refresh does not regrow the shortened series.
        sys.runRecurRefresh();
        assertEquals(2, occurrences(ThingSys.loadThing(series.getThingId(), "")).size());
    }

    @Test
    public void aCountedSeriesSplitOnStillEndsWhereItDid() {
        // A weekly series with COUNT=4 falls on its start day and 7, 14 and 21 days later.
        // Splitting from the third leaves the new series with days 14 and 21 only and the old
        // series with two, so there are still four in total.
        Thing series = addSeries("Lesson", "FREQ=WEEKLY;INTERVAL=1;COUNT=4;");
        Calendar start = series.getDtStart();
        Thing neu = editFromThirdOn(series, "Lesson B");

        sys.runRecurRefresh();
        List<String> dates = new ArrayList<>();
        for (Thing t : occurrences(ThingSys.loadThing(neu.getThingId(), ""))) {
            dates.add(DateTime.formatIso(t.getDtStart()));
        }
        assertEquals(Arrays.asList(DateTime.formatIso(DateTime.addDays(start, 14)), DateTime.formatIso(DateTime.addDays(start, 21))), dates);
        assertEquals(2, occurrences(ThingSys.loadThing(series.getThingId(), "")).size());
    }

    @Test
    public void attachmentsFollowTheNoteBody() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String dir = AnnexUtil.getAnnexDir(ctx);
        // Two empty files are created in the attachment directory, but the body references only
        // a.jpg.
        new java.io.File(dir + "a.jpg").createNewFile();
        new java.io.File(dir + "b.jpg").createNewFile();
        Thing t = new Thing();
        t.setTitle("Photo");
        t.setRemark("<p><img src='" + AnnexUtil.toParentPath("a.jpg") + "' tag='attAnnex'/></p>");
        assertEquals(0, sys.addThing(t));

        // Syncing picks up the img tagged attAnnex in the body and records a.jpg as an item;
        // getUnsyncedItems counts that item until setItemDeleted marks it deleted.
        new AnnexUtil().syncThingAnnexes(ctx, t, false);
        List<AnnexEntry> entries = ItemService.loadItemsOf(t.getThingId(), "");
        assertEquals("a.jpg", entries.get(0).getFileName());
        ItemService items = new ItemService();
        assertEquals(1, items.getUnsyncedItems().size());
        items.setItemDeleted(entries.get(0).getFileId(), true);
        assertEquals(0, items.getUnsyncedItems().size());

        // Cleaning deletes b.jpg, which no body references, and keeps a.jpg.
        new AnnexUtil().cleanUnusedAnnexFiles(ctx);
        assertTrue(new java.io.File(dir + "a.jpg").exists());
        assertFalse(new java.io.File(dir + "b.jpg").exists());

        t.setRemark("<p>no picture</p>");
        // Once the picture is gone from the body, syncing with true removes its item from the
        // thing.
        new AnnexUtil().syncThingAnnexes(ctx, t, true);
        assertEquals(0, ItemService.loadItemsOf(t.getThingId(), "").size());
    }

    /**
     * Keeps only the rows of type RecurData from getOccurrences; the series tests count these as
     * the generated occurrences.
     */
    private List<Thing> occurrences(Thing master) {
        List<Thing> list = new ArrayList<>();
        for (Thing t : sys.getOccurrences(master, ThingStatus.All)) {
            if (t.getRecurType() == ThingRecurType.RecurData) {
                list.add(t);
            }
        }
        return list;
    }
}
