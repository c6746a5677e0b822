/*
 * Exercises the main list and the recycle bin through Robolectric: tapping a row opens the editor,
 * checking a row finishes it and undo reopens it, and selected rows go to the bin, where one is
 * restored and the other purged. Another test checks that the editor's tool menu sends its note to
 * the bin. Notes are added straight through ThingSys; a MainListActivity is then opened on one
 * folder and driven through its MainListFragment callbacks, popup menus and confirmation dialogs.
 * AsyncTasks run inline, ThingSys listeners are cleared after each test, and destroyAll is also
 * called by other test classes. Work done on the bin's own thread is awaited by polling the
 * database with waitFor.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.AlertDialog;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.list.RecycleActivity;
import com.dranozo.android.phone487.R;

/**
 * Complete, undo, recycle and edit from the rows of the main list; restore and purge in the recycle bin.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    @Before
    public void syncTasks() {
        // Makes each AsyncTask body run synchronously, so a list load completes inside the call
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Creates, starts and resumes the activity through setup and returns it; intent may be null,
     * as for the recycle bin.
     */
    static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screens of a test stay alive: they must not go on reloading on the next test's changes. */
    @After
    public void destroyStarted() {
        destroyAll();
    }

    static void destroyAll() {
        ThingSys.listeners.clear();
    }

    /** The main list showing one folder, as a pinned list shortcut opens it. */
    static MainListFragment openFolder(String folderId) {
        // The folder is passed as the string form of a Folder-type ThingListParam under
        // KEY_LIST_PARAM.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainListActivity.class)
                .putExtra(MainListActivity.KEY_LIST_PARAM,
                        new ThingListParam(ThingListParam.ThingListType.Folder, folderId).toString());
        MainListActivity main = start(MainListActivity.class, intent);
        // Idling lets the fragment's load land before the caller looks at rows.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (MainListFragment) main.getSupportFragmentManager().findFragmentByTag("keyListFragment");
    }

    static Thing add(String title, String parentId) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parentId);
        // The test expects addThing to return 0, so a failed insert stops it at once.
        assertEquals(0, new ThingSys().addThing(t));
        return t;
    }

    @Test
    public void tapOpensTheEditor() {
        Thing t = add("Call Anna", Thing.INBOX_ID);
        MainListFragment list = openFolder(Thing.INBOX_ID);
        // Row 0 holds the note just added; the click must start ThingActivity with its id and the
        // Edit type.
        list.onThingItemClick(0);
        Intent intent = Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ThingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(t.getThingId(), intent.getStringExtra(ThingActivity.KEY_ID));
        assertEquals("Edit", intent.getStringExtra(ThingActivity.KEY_DO_TYPE));
    }

    @Test
    public void checkCompletesAndUndoReopens() {
        Thing t = add("Pay rent", Thing.INBOX_ID);
        MainListFragment list = openFolder(Thing.INBOX_ID);
        list.onStatusCheckClick(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Thing.ThingStatus.Finish, ThingSys.loadThing(t.getThingId(), "").getStatus());
        list.getView().findViewById(R.id.fab_undo).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Thing.ThingStatus.Todo, ThingSys.loadThing(t.getThingId(), "").getStatus());
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the bottom menu that the last selection popped up. */
    static void popupClick(int id) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /**
     * Handles both the framework AlertDialog and the AppCompat one and clicks the positive button
     * of the newest dialog; any other dialog type fails the cast.
     */
    static void confirm() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** The recycle bin works on a thread of its own: waits until the database shows its result. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void selectedRowsGoToTheRecycleBinWhichRestoresAndPurges() throws Exception {
        Thing keep = add("Old plan", Thing.INBOX_ID);
        Thing drop = add("Spam", Thing.INBOX_ID);
        MainListFragment list = openFolder(Thing.INBOX_ID);
        // Long clicks on rows 0 and 1 select both notes and bring up the bottom menu used below.
        list.onThingItemLongClick(0);
        list.onThingItemLongClick(1);
        popupClick(R.id.bottom_menu_del);
        confirm();
        // Deleting from the main list only flags the notes with isDel; both still load.
        assertTrue(ThingSys.loadThing(keep.getThingId(), "").isDel());
        assertTrue(ThingSys.loadThing(drop.getThingId(), "").isDel());

        RecycleActivity bin = start(RecycleActivity.class, null);
        idle();
        RecyclerView rows = bin.findViewById(R.id.recycler_view);
        // Both flagged notes appear in the bin in no fixed order, so the row titled Old plan is
        // looked up before restoring it.
        assertEquals(2, rows.getAdapter().getItemCount());
        int k = title(rows, 0).equals("Old plan") ? 0 : 1;
        rows.findViewHolderForAdapterPosition(k).itemView.findViewById(R.id.lyItem).performLongClick();
        popupClick(R.id.bottom_menu_restore);
        confirm();
        waitFor(() -> !ThingSys.loadThing(keep.getThingId(), "").isDel());

        // Once keep has left the bin, the test takes row 0 as the Spam row; purging it removes the
        // note, so loadThing returns null while keep still loads.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyItem).performLongClick();
        popupClick(R.id.bottom_menu_del);
        confirm();
        waitFor(() -> ThingSys.loadThing(drop.getThingId(), "") == null);
        assertTrue(ThingSys.loadThing(keep.getThingId(), "") != null);
    }

    /**
     * Reads the txtTitle text of the laid-out view holder at the given adapter position.
     */
    private static String title(RecyclerView rows, int position) {
        return ((android.widget.TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void editorToolMenuSendsItsThingToTheRecycleBin() throws Exception {
        Thing t = add("Old idea", Thing.INBOX_ID);
        // openEdit starts the editor through the application context; the intent it started is
        // then opened with ThingJobsTest.open.
        com.dranozo.android.phone.thing.ThingHelper.openEdit(RuntimeEnvironment.getApplication(), t, Thing.DoRange.One);
        ThingActivity a = ThingJobsTest.open(
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), null, null);
        a.findViewById(R.id.imgTool).performClick();
        popupClick(R.id.lyMenuToRecycle);
        // Sending the note to the bin from the tool menu finishes the editor and flags the note as
        // deleted.
        assertTrue(a.isFinishing());
        assertTrue(ThingSys.loadThing(t.getThingId(), "").isDel());
    }
}
