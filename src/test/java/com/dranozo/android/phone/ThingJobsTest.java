/*
 * Exercises thing capture and editing end to end. It covers the main list's add button, editing
 * through ThingHelper, copy, merge and copy-to-one from the list's selection menu, add-again,
 * saving on leave, text shared in by ACTION_SEND, and the rules for an empty title. Each test gets
 * a ThingActivity from an Intent, prepares its editor through open, taps fab_save and reads the
 * rows back from ThingSys. syncTasks runs AsyncTask work inline, and destroyStarted closes the
 * screens after each test through ListJobsTest.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.thing.ThingHelper;

import java.lang.reflect.Field;
import java.util.List;

import com.dranozo.android.phone487.R;

/**
 * Capture, edit, copy and merge, through the main list and the thing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingJobsTest {

    /**
     * Runs after each test so that screens started here do not linger into the next one.
     */
    @org.junit.After
    public void destroyStarted() {
        ListJobsTest.destroyAll();
    }

    @Before
    public void syncTasks() {
        // Makes AsyncTask bodies run immediately on the caller, so a save has reached the database
        // when the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Robolectric's WebView runs no script, so the editor page never reports ready: the test marks it
     * ready and gives the body through WebEditView.setHtml, the path ThingActivity itself uses.
     */
    static ThingActivity open(Intent intent, String title, String body) throws Exception {
        ThingActivity a = ListJobsTest.start(ThingActivity.class, intent);
        WebEditView web = a.findViewById(R.id.web_wiew);
        // The body is given before the ready flag is set. A null body or title leaves what the
        // intent already filled in, which the copy and merge tests rely on.
        if (body != null) {
            web.setHtml(body);
        }
        // mIsReady is private, so reflection sets it.
        Field ready = WebEditView.class.getDeclaredField("mIsReady");
        ready.setAccessible(true);
        ready.set(web, true);
        if (title != null) {
            ((EditText) a.findViewById(R.id.edit_title)).setText(title);
        }
        return a;
    }

    @Test
    public void addFromTheMainListFab() throws Exception {
        Activity main = ListJobsTest.start(MainListActivity.class, null);
        main.findViewById(R.id.fab_input).performClick();
        // The fab only starts ThingActivity; the test reads the started intent back from the
        // shadow and opens it itself.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), intent.getComponent().getClassName());

        ThingActivity a = open(intent, "Buy milk", "<p>two litres</p>");
        a.findViewById(R.id.fab_save).performClick();
        assertTrue(a.isFinishing());
        // A thing added from the main list goes to the default folder, and exactly one row is
        // there after the save.
        List<Thing> list = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All);
        assertEquals(1, list.size());
        Thing t = new ThingSys().loadThingDetail(list.get(0).getThingId(), "");
        assertEquals("Buy milk", t.getTitle());
        assertEquals("<p>two litres</p>", t.getRemark());
    }

    @Test
    public void editChangesTheTitleAndBody() throws Exception {
        Thing t = ListJobsTest.add("Dentist", Thing.INBOX_ID);
        // openEdit starts the screen from the application context, so the intent is taken from the
        // application's shadow.
        ThingHelper.openEdit(RuntimeEnvironment.getApplication(), t, Thing.DoRange.One);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ThingActivity a = open(intent, "Dentist at 9", "<p>bring card</p>");
        a.findViewById(R.id.fab_save).performClick();
        assertTrue(a.isFinishing());
        Thing saved = new ThingSys().loadThingDetail(t.getThingId(), "");
        assertEquals("Dentist at 9", saved.getTitle());
        assertEquals("<p>bring card</p>", saved.getRemark());
        // Editing updates in place, so the inbox still holds one thing.
        assertEquals(1, ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All).size());
    }

    @Test
    public void copyOfOneSelectedRowIsANewThingBesideIt() throws Exception {
        Thing t = ListJobsTest.add("Packing list", Thing.INBOX_ID);
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        // A long click on row 0 selects it; the copy item sits under the more popup.
        list.onThingItemLongClick(0);
        ListJobsTest.popupClick(R.id.bottom_menu_more);
        ListJobsTest.popupClick(R.id.bottom_menu_copy_note);
        // The copy screen opens prefilled, so open gets no title or body, and the save makes a
        // second row with the same title.
        ThingActivity a = open(Shadows.shadowOf(list.getActivity()).getNextStartedActivity(), null, null);
        a.findViewById(R.id.fab_save).performClick();
        List<Thing> all = ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All);
        assertEquals(2, all.size());
        assertEquals("Packing list", all.get(0).getTitle());
        assertEquals("Packing list", all.get(1).getTitle());
    }

    @Test
    public void mergeOfTwoSelectedRowsReplacesThemWithOne() throws Exception {
        Thing a1 = ListJobsTest.add("Eggs", Thing.INBOX_ID);
        Thing a2 = ListJobsTest.add("Flour", Thing.INBOX_ID);
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        // Long clicks on both rows select both; in this menu bottom_menu_add is the merge item.
        list.onThingItemLongClick(0);
        list.onThingItemLongClick(1);
        ListJobsTest.popupClick(R.id.bottom_menu_add);
        ListJobsTest.confirm(); // the one-time notice on merging
        ThingActivity a = open(Shadows.shadowOf(list.getActivity()).getNextStartedActivity(), null, null);
        a.findViewById(R.id.fab_save).performClick();
        List<Thing> all = ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All);
        assertEquals(1, all.size());
        String body = new ThingSys().loadThingDetail(all.get(0).getThingId(), "").getRemark();
        assertTrue(body, body.contains("Eggs") && body.contains("Flour"));
        // After the save both originals are gone, so loadThing returns null for each.
        assertEquals(null, ThingSys.loadThing(a1.getThingId(), ""));
        assertEquals(null, ThingSys.loadThing(a2.getThingId(), ""));
    }

    /**
     * Builds the intent for adding a child under the inbox in input mode; the tests below share
     * it.
     */
    private static Intent addIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThingActivity.class);
        intent.putExtra(ThingActivity.KEY_DO_TYPE, "AddChild").putExtra(ThingActivity.KEY_ADD_MODE, "Input")
                .putExtra(ThingActivity.KEY_PAREND_ID, Thing.INBOX_ID);
        return intent;
    }

    @Test
    public void addAgainKeepsTheScreenOpenForTheNextOne() throws Exception {
        ThingActivity a = open(addIntent(), "First", null);
        // txtAddAgain turns on add-again, so the save clears the title and keeps the screen open
        // instead of finishing it.
        a.findViewById(R.id.txtAddAgain).performClick();
        a.findViewById(R.id.fab_save).performClick();
        EditText title = a.findViewById(R.id.edit_title);
        assertTrue(!a.isFinishing() && title.getText().length() == 0);
        // the page would answer the script that emptied the body
        Shadows.shadowOf((android.webkit.WebView) a.findViewById(R.id.web_wiew))
                .getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // Once the page's callback has been answered, a second save adds a second row.
        title.setText("Second");
        a.findViewById(R.id.fab_save).performClick();
        assertEquals(2, ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All).size());
    }

    @Test
    public void leavingTheScreenSavesWhatWasTyped() throws Exception {
        // Built through a controller rather than open so that the test can drive pause, stop and
        // destroy; the ready flag is set in the same way.
        org.robolectric.android.controller.ActivityController<ThingActivity> c =
                Robolectric.buildActivity(ThingActivity.class, addIntent()).setup();
        WebEditView web = c.get().findViewById(R.id.web_wiew);
        Field ready = WebEditView.class.getDeclaredField("mIsReady");
        ready.setAccessible(true);
        ready.set(web, true);
        ((EditText) c.get().findViewById(R.id.edit_title)).setText("Half typed");
        // There is no save tap: tearing the screen down stores the typed title as an inbox thing.
        c.pause().stop().destroy();
        assertEquals("Half typed", ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All).get(0).getTitle());
    }

    @Test
    public void textSharedFromAnotherAppBecomesAThing() throws Exception {
        // The subject becomes the title, and the text becomes the body with each link turned into
        // an anchor and the line break into br.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article").putExtra(Intent.EXTRA_TEXT, "(www.example.org) Simmer 25 min\nhttps://example.org/r");
        send.setClass(RuntimeEnvironment.getApplication(), ThingActivity.class);
        ThingActivity a = open(send, null, null);
        a.findViewById(R.id.fab_save).performClick();
        // The shared thing is looked up by title among the root's children; if no title matches, t
        // stays null and the assertion fails on getRemark.
        List<Thing> all = ThingSys.getChildren(Thing.THING_ROOT_ID, Thing.ThingStatus.All);
        Thing t = null;
        for (Thing x : all) {
            if (x.getTitle().equals("Article")) t = new ThingSys().loadThingDetail(x.getThingId(), "");
        }
        // every character around the links stays
        assertTrue(t.getRemark(), t.getRemark().contains("(<a href=\"www.example.org\" target='_blank'>www.example.org</a>)"
                + " Simmer 25 min<br/><a href=\"https://example.org/r\" target='_blank'>https://example.org/r</a>"));
    }

    @Test
    public void withoutATitleTheBodyNamesTheThingAndWithNeitherNothingIsSaved() throws Exception {
        // With an empty title and no body the save is refused: the screen stays open, nothing is
        // stored, and the toast joins two strings with a space.
        ThingActivity empty = open(addIntent(), "", null);
        empty.findViewById(R.id.fab_save).performClick();
        assertTrue(!empty.isFinishing() && ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All).isEmpty());
        assertEquals(empty.getString(R.string.pleaseWrite) + " " + empty.getString(R.string.thingOrThink),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // With only a body, the body's text without its tags becomes the title.
        ThingActivity a = open(addIntent(), "", "<p>Call mum tonight</p>");
        a.findViewById(R.id.fab_save).performClick();
        assertEquals("Call mum tonight", ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All).get(0).getTitle());
    }

    @Test
    public void copyToOneGathersTheSelectedRowsInANewNoteAndKeepsThem() throws Exception {
        ListJobsTest.add("Milk", Thing.INBOX_ID);
        ListJobsTest.add("Bread", Thing.INBOX_ID);
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        list.onThingItemLongClick(0);
        list.onThingItemLongClick(1);
        ListJobsTest.popupClick(R.id.bottom_menu_more);
        // Copy-to-one also shows a one-time notice that must be confirmed before the editor opens
        // with the new note.
        ListJobsTest.popupClick(R.id.bottom_menu_copyToOne);
        ListJobsTest.confirm(); // the one-time notice
        ThingActivity a = open(Shadows.shadowOf(list.getActivity()).getNextStartedActivity(), "Shopping", null);
        a.findViewById(R.id.fab_save).performClick();
        List<Thing> all = ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All);
        // There are three rows: Milk and Bread stay, and the new Shopping note is added with each
        // gathered title as a list item in its body.
        assertEquals(3, all.size());
        String body = "";
        for (Thing t : all) {
            if (t.getTitle().equals("Shopping")) {
                body = new ThingSys().loadThingDetail(t.getThingId(), "").getRemark();
            }
        }
        assertTrue(body, body.contains("<li>Milk") && body.contains("<li>Bread"));
    }
}
