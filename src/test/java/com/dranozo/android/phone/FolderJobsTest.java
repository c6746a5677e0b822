/*
 * Robolectric tests of folder work in the main list, the thing picker, the tree view and the thing
 * editor. Each test builds its own folders and things through ThingFolderSys and ListJobsTest
 * helpers, drives the screens with clicks and activity results, and checks the stored parent ids,
 * children and icon. Before each test AsyncTask work is made to run inline so that writes land
 * before the asserts, and after each test destroyAll tears down the started screens.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.list.ThingSelectOneActivity;
import com.dranozo.android.phone.list.TreeListActivity;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import com.dranozo.android.phone487.R;

/**
 * Folders: create from the + menu, move rows into one through the picker, open a thing's tree.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {

    @org.junit.After
    public void destroyStarted() {
        ListJobsTest.destroyAll();
    }

    @Before
    public void syncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Adds a folder under THING_ROOT_ID, fails the test if addFolder returns false, and returns
     * the thing so its id can be used.
     */
    private static Thing folder(String title) {
        Thing f = new Thing();
        f.setTitle(title);
        f.setParentId(Thing.THING_ROOT_ID);
        assertTrue(new ThingFolderSys().addFolder(f));
        return f;
    }

    @Test
    public void addFolderFromThePlusMenuUnderTheShownFolder() {
        Thing parent = folder("Work");
        MainListFragment list = ListJobsTest.openFolder(parent.getThingId());
        MainListActivity main = (MainListActivity) list.getActivity();
        View item = new View(main);
        item.setId(R.id.addMenuFolder); // the + menu's row, in a popup of its own
        main.onClick(item);
        // Running pending work lets the "FolderAddFragment" dialog be shown before it is looked
        // up.
        ListJobsTest.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FolderAddFragment");
        ((EditText) dialog.getView().findViewById(R.id.edit_title)).setText("Reports");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        List<Thing> children = ThingSys.getChildren(parent.getThingId(), Thing.ThingStatus.All);
        // The shown folder gains exactly one child, titled "Reports" and of Folder type.
        assertEquals(1, children.size());
        assertEquals("Reports", children.get(0).getTitle());
        assertEquals(Thing.ThingType.Folder, children.get(0).getThingType());
    }

    @Test
    public void moveSelectedRowIntoTheFolderChosenInThePicker() {
        Thing target = folder("Garden");
        Thing t = ListJobsTest.add("Plant roses", Thing.INBOX_ID);
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        // A long press selects row 0, and the bottom menu's move item starts the picker activity.
        list.onThingItemLongClick(0);
        ListJobsTest.popupClick(R.id.bottom_menu_move);
        Activity main = list.getActivity();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ThingSelectOneActivity.class.getName(), pick.getComponent().getClassName());

        // The picker is started from the same intent; its result intent is fed back to the list,
        // which then performs the move.
        ThingSelectOneActivity picker = ListJobsTest.start(ThingSelectOneActivity.class, pick);
        picker.onThingSelectedOne(target);
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        assertEquals(target.getThingId(), ThingSys.loadThing(t.getThingId(), "").getParentId());
    }

    @Test
    public void tapOnAThingWithChildrenOpensItsTreeWhichAddsChildren() throws Exception {
        // A thing with a child opens as a tree rather than in the editor.
        Thing plan = ListJobsTest.add("Trip", Thing.INBOX_ID);
        ListJobsTest.add("Tickets", plan.getThingId());
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        list.onThingItemClick(0);
        Intent intent = Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(TreeListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(plan.getThingId(), intent.getStringExtra(TreeListActivity.KEY_THING_ID));
        TreeListActivity tree = ListJobsTest.start(TreeListActivity.class, intent);
        // The tree's add button starts the editor; saving "Hotel" there gives the plan two
        // children, "Tickets" and "Hotel".
        tree.findViewById(R.id.imgAdd).performClick();
        ThingJobsTest.open(Shadows.shadowOf(tree).getNextStartedActivity(), "Hotel", null)
                .findViewById(R.id.fab_save).performClick();
        assertEquals(2, ThingSys.getChildren(plan.getThingId(), Thing.ThingStatus.All).size());
    }

    @Test
    public void editorMovesItsThingUnderTheChosenParent() throws Exception {
        Thing target = folder("Home");
        Thing t = ListJobsTest.add("Fix tap", Thing.INBOX_ID);
        // The editor is opened from the application context for this one thing only.
        com.dranozo.android.phone.thing.ThingHelper.openEdit(main(), t, Thing.DoRange.One);
        com.dranozo.android.phone.thing.ThingActivity a =
                ThingJobsTest.open(Shadows.shadowOf(main()).getNextStartedActivity(), null, null);
        // The parent row opens the picker; its result goes back to the editor, and the new parent
        // is written only when the thing is saved.
        a.findViewById(R.id.ly_parent).performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        ThingSelectOneActivity picker = ListJobsTest.start(ThingSelectOneActivity.class, pick);
        picker.onThingSelectedOne(target);
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        a.findViewById(R.id.fab_save).performClick();
        assertEquals(target.getThingId(), ThingSys.loadThing(t.getThingId(), "").getParentId());
    }

    private static android.app.Application main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFolderCannotBeMovedUnderAThing() {
        // Box is a folder in the inbox, and t is a plain thing under THING_ROOT_ID, which becomes
        // the move target.
        Thing box = new Thing();
        box.setTitle("Box");
        box.setParentId(Thing.INBOX_ID);
        assertTrue(new ThingFolderSys().addFolder(box));
        Thing t = ListJobsTest.add("Note", Thing.THING_ROOT_ID);
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        list.onThingItemLongClick(0);
        ListJobsTest.popupClick(R.id.bottom_menu_move);
        Intent pick = Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        // The result intent is built by hand with the thing's id as the chosen target.
        Shadows.shadowOf(list.getActivity()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(ThingSelectOneActivity.KEY_RESULT_THING_ID, t.getThingId()));
        // The move is refused: the folder stays in the inbox and the folderNotToThing toast is
        // shown.
        assertEquals(Thing.INBOX_ID, ThingSys.loadThing(box.getThingId(), "").getParentId());
        assertEquals(list.getString(R.string.folderNotToThing), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAFolderRowBrowsesIntoItAndTheUpButtonComesBack() {
        Thing outer = folder("Archive");
        Thing inner = new Thing();
        inner.setTitle("2025");
        inner.setParentId(outer.getThingId());
        assertTrue(new ThingFolderSys().addFolder(inner));
        MainListFragment list = ListJobsTest.openFolder(outer.getThingId());
        // Tapping a folder row changes the list's parameter to that folder's id, and imgToParent
        // goes back to the outer folder.
        list.onThingItemClick(0);
        ListJobsTest.idle();
        assertEquals(inner.getThingId(), list.getListParam().getFactor());
        list.getView().findViewById(R.id.imgToParent).performClick();
        ListJobsTest.idle();
        assertEquals(outer.getThingId(), list.getListParam().getFactor());
    }

    @Test
    public void iconChosenWhileEditingAFolderSurvivesRotation() {
        Thing box = new Thing();
        box.setTitle("Books");
        box.setParentId(Thing.INBOX_ID);
        assertTrue(new ThingFolderSys().addFolder(box));
        MainListFragment list = ListJobsTest.openFolder(Thing.INBOX_ID);
        // A long press on the folder row and the bottom menu's add item open the
        // "folderEditFragment" dialog.
        list.onThingItemLongClick(0);
        ListJobsTest.popupClick(R.id.bottom_menu_add);
        DialogFragment edit = (DialogFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("folderEditFragment");
        edit.getView().findViewById(R.id.img_select).performClick();
        // Icon 12 is chosen from the icon popup before the activity is recreated.
        ListJobsTest.popupClick(R.id.imgIco12);
        list.getActivity().recreate();
        ListJobsTest.idle();
        // After recreation, OK is pressed on the latest shown dialog, and the stored icon number
        // is 12.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertEquals(12, ThingSys.loadThing(box.getThingId(), "").getIconNumber());
    }
}
