/*
 * Drives tag handling through Robolectric. It covers the tag admin screen adding folders and tags,
 * renaming, deleting and moving them, the tag picker inside the thing screen, and TagSys refusing
 * to move a folder under its own child. Dialogs are found by fragment tag after the main looper is
 * idled and are filled by fill. Results are read back from TagSys through byName. Some tests reuse
 * TimeRecurJobsTest helpers to open the thing screen and read the saved thing.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.tag.TagAdminActivity;
import com.dranozo.android.phone.tag.TagClassFragment;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.entity.Thing;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Tags through the tag screen, the tag picker and the main list's tag and expression lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    /**
     * Looks up a tag by exact name among the root's children and their children only, and returns
     * the first match in that walk. Deeper tags are not searched, and null means nothing matched.
     */
    static Tag byName(String name) {
        for (Tag t : TagSys.getRootTag().getChilds()) {
            if (name.equals(t.getName())) {
                return t;
            }
            for (Tag c : t.getChilds()) {
                if (name.equals(c.getName())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Fills and confirms the add or edit dialog shown under the given fragment tag. With folder
     * true the type switch is flipped, which gives the tag type Dir, as
     * addFolderAndChildRenameAndDelete checks.
     */
    static void fill(TagAdminActivity a, String tag, String name, boolean folder) {
        // The dialog fragment is only added once queued main-looper work runs, so without this
        // idle findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) f.getDialog().findViewById(R.id.edit_title)).setText(name);
        if (folder) {
            ((Switch) f.getDialog().findViewById(R.id.swithType)).setChecked(true);
        }
        f.getDialog().findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void addFolderAndChildRenameAndDelete() {
        TagAdminActivity a = Robolectric.buildActivity(TagAdminActivity.class).setup().get();
        a.findViewById(R.id.imgAdd).performClick();
        fill(a, "tagAddEditFrag", "Work", true);
        Tag work = byName("Work");
        assertEquals(Tag.TagType.Dir, work.getTagType());

        // selectedTag is set directly so that addChild acts on Work without a tap on its row.
        a.selectedTag = work;
        a.addChild();
        fill(a, "tagAddEditFrag", "Report", false);
        Tag report = byName("Report");
        assertEquals(work.getTagId(), report.getParentId());
        assertEquals(Tag.TagType.General, report.getTagType());

        // the same name again is refused
        a.addChild();
        // No second tag is added; the screen shows the hasThisNameTag toast instead.
        fill(a, "tagAddEditFrag", "Report", false);
        assertEquals(a.getString(R.string.hasThisNameTag), ShadowToast.getTextOfLatestToast());

        a.selectedTag = report;
        a.renameSelected();
        // Renaming opens a different dialog, found under its own fragment tag.
        fill(a, "tagEditFargme", "Reports", false);
        assertEquals("Reports", TagSys.getById(report.getTagId()).getName());

        // The delete only takes effect after the confirmation dialog's positive button and a
        // looper idle; after that Work has no children left.
        a.deleteSelected();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(TagSys.getById(report.getTagId()));
        assertTrue(TagSys.getById(work.getTagId()).getChilds().isEmpty());
    }

    @Test
    public void tagANewThingWithATagMadeInThePicker() throws Exception {
        ThingActivity a = TimeRecurJobsTest.openAdd("Invoice");
        a.findViewById(R.id.imgTag).performClick();
        // shown is a TimeRecurJobsTest helper that returns the dialog fragment under the given
        // tag.
        DialogFragment picker = TimeRecurJobsTest.shown(a, "tagSelectFragment");
        picker.getDialog().findViewById(R.id.imgAdd).performClick();
        DialogFragment add = TimeRecurJobsTest.shown(a, "addFragment");
        ((EditText) add.getDialog().findViewById(R.id.edit_title)).setText("billing");
        add.getDialog().findViewById(R.id.button_ok).performClick();
        // Confirming the picker after the add dialog closes leaves the new tag on the thing. Tags
        // are stored as a comma-wrapped list, so one tag gives ",billing,", and the tag's thing
        // count becomes 1.
        picker.getDialog().findViewById(R.id.btn_ok).performClick();

        Thing t = TimeRecurJobsTest.saved(a, "Invoice");
        assertEquals(",billing,", t.getTags());
        assertEquals(1, TagSys.getById(byName("billing").getTagId()).getThingsSum());
    }

    @Test
    public void moveATagIntoAFolder() {
        TagAdminActivity a = Robolectric.buildActivity(TagAdminActivity.class).setup().get();
        a.findViewById(R.id.imgAdd).performClick();
        fill(a, "tagAddEditFrag", "People", true);
        a.findViewById(R.id.imgAdd).performClick();
        fill(a, "tagAddEditFrag", "Anna", false);
        a.selectedTag = byName("Anna");
        a.moveSelected();
        ShadowLooper.idleMainLooper();
        // moveSelected shows a folder list fragment. Its rows are scanned until the one whose tag
        // is People, and clicking that row reparents Anna.
        TagClassFragment folders = (TagClassFragment) a.getSupportFragmentManager().findFragmentByTag("KEY_tagClassFragment");
        int row = 0;
        while (!"People".equals(folders.folderTree.getItem(row).getTag().getName())) {
            row++;
        }
        folders.onItemClick(row);
        assertEquals(byName("People").getTagId(), byName("Anna").getParentId());
    }

    @Test
    public void aFolderIsNotMovedUnderItsOwnChildFolder() {
        TagAdminActivity a = Robolectric.buildActivity(TagAdminActivity.class).setup().get();
        a.findViewById(R.id.imgAdd).performClick();
        fill(a, "tagAddEditFrag", "Home", true);
        a.selectedTag = byName("Home");
        a.addChild();
        fill(a, "tagAddEditFrag", "Kitchen", true);
        // the call the tag screen makes when a tag is dropped onto a folder
        assertFalse(new TagSys().reparentTag(byName("Home"), byName("Kitchen").getTagId()));
        assertEquals(byName("Home").getTagId(), byName("Kitchen").getParentId());
    }
}
