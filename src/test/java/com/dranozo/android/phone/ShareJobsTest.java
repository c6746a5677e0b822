/*
 * Drives the three share screens and the launcher shortcuts against a small real data set: before
 * each test a Home folder with Milk and Bread under it is added through ThingSys. ShareHelper
 * starts a screen from the application context, open() builds that screen from the started intent,
 * and sharedText() reads back the send intent the screen handed to the system chooser. AsyncTasks
 * run inline, so a screen's data is loaded by the time open() returns. ListJobsTest.destroyAll
 * runs after each test.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.share.ShareBodyActivity;
import com.dranozo.android.phone.share.ShareListActivity;
import com.dranozo.android.phone.share.ShareTreeActivity;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import app.share.ShareHelper;

/** Sharing a list, a note and a tree, and the launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in addThings: folder is the Home folder, and milk is its child whose remark the note
     * test looks for.
     */
    private Thing folder, milk;

    @Before
    public void addThings() {
        // Each AsyncTask runs its work on the calling thread, so loads finish inside the setup or
        // click that started them and assertions never race a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = add("Home", "0", "");
        milk = add("Milk", folder.getThingId(), "two litres");
        add("Bread", folder.getThingId(), "");
    }

    /**
     * Saves a thing through ThingSys and fails the test unless addThing returns 0. The returned
     * object then carries the id that later calls use as a parent or share target.
     */
    private Thing add(String title, String parentId, String remark) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parentId);
        t.setRemark(remark);
        assertEquals(0, new ThingSys().addThing(t));
        return t;
    }

    /** Starts the screen with the intent ShareHelper sent. */
    private <T extends Activity> T open(Class<T> cls) {
        // ShareHelper starts screens from the application, so the intent is taken from the
        // application's shadow, not from an activity's.
        Intent sent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), sent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, sent).setup().get();
        // Runs what setup posted to the main looper, such as loaded data reaching the views,
        // before the test taps anything.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The text the system share sheet was handed. */
    private static String sharedText(Activity from) {
        // The chooser carries the real send intent in EXTRA_INTENT. Both actions are checked, so a
        // direct send without a chooser fails here.
        Intent chooser = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listIsSharedAsText() {
        new ShareHelper().startShareList(app, new ThingListParam(ThingListParam.ThingListType.Folder, folder.getThingId()));
        ShareListActivity share = open(ShareListActivity.class);
        share.findViewById(R.id.btn_text).performClick();
        String text = sharedText(share);
        assertTrue(text, text.contains("Milk") && text.contains("Bread"));
        // Sharing the list as text also closes the share screen.
        assertTrue(share.isFinishing());
    }

    @Test
    public void noteIsSharedAsTextWithTheChosenBackgroundKept() {
        new ShareHelper().startShareBody(app, milk.getThingId(), "");
        ShareBodyActivity share = open(ShareBodyActivity.class);
        share.findViewById(R.id.bgImg3).performClick();
        // Tapping the third background stores its number at once, before any share happens, so the
        // choice outlives this screen.
        assertEquals("3", new ConfigCenter().getShareBgNo());
        share.findViewById(R.id.btn_text).performClick();
        String text = sharedText(share);
        assertTrue(text, text.contains("Milk") && text.contains("two litres"));
    }

    @Test
    public void treeIsSharedAsText() {
        new ShareHelper().startShareTree(app, folder.getThingId());
        ShareTreeActivity share = open(ShareTreeActivity.class);
        share.findViewById(R.id.btn_text).performClick();
        String text = sharedText(share);
        assertTrue(text, text.contains("Home") && text.contains("Milk"));
    }

    @Test
    public void shortcutsOpenTheFolderListAndTheAddScreen() {
        // addListShortcut needs the launcher's install-shortcut permission before it can pin
        // anything.
        Shadows.shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ThingListParam list = new ThingListParam(ThingListParam.ThingListType.Folder, folder.getThingId());
        new AppUtils().addListShortcut(main, list.toString(), "Home");
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // Starting the main list with the pinned shortcut's own intent must show the same folder
        // list that was pinned. The two are compared through the parameter's string form.
        MainListActivity opened = Robolectric.buildActivity(MainListActivity.class, pinned.get(0).getIntent()).setup().get();
        MainListFragment shown = (MainListFragment) opened.getSupportFragmentManager().findFragmentByTag("keyListFragment");
        assertEquals(list.toString(), shown.getListParam().toString());

        new AppUtils().setupAppShortcuts(app);
        // setupAppShortcuts registers the app-wide dynamic shortcuts, and four are expected.
        assertEquals(4, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void treeOfAnUnknownNoteClosesWithoutSharing() {
        new ShareHelper().startShareTree(app, "no-such-note");
        ShareTreeActivity share = open(ShareTreeActivity.class);
        // The screen finishes during setup because the id matches no note.
        assertTrue(share.isFinishing());
        // Drops whatever was started so far, so the null check below sees only what the late tap
        // starts.
        Shadows.shadowOf(share).clearNextStartedActivities();
        share.findViewById(R.id.btn_text).performClick();   // a tap before it has closed
        assertNull(Shadows.shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void treeIsSharedAsHtmlWithBalancedLists() {
        // Builds the chain Milk, Whole, Full fat, so Milk's tree has two levels below its root.
        Thing whole = add("Whole", milk.getThingId(), "");
        add("Full fat", whole.getThingId(), "");
        // Milk's tree was left with Whole expanded, so the list ends two levels down
        ConfigCenter.setThingTreeStatu(milk.getThingId(), "," + whole.getThingId() + ",");
        new ShareHelper().startShareTree(app, milk.getThingId());
        ShareTreeActivity share = open(ShareTreeActivity.class);
        share.findViewById(R.id.btn_htm).performClick();
        String html = sharedText(share);
        assertTrue(html, html.contains("<li>Full fat</li>"));
        // split with limit -1 keeps trailing empty pieces, so each array has one more entry than
        // the tag has occurrences, even when the tag ends the text. Equal lengths mean every
        // opened list is closed. For example, two <ul> and two </ul> give length 3 on both sides.
        assertEquals(html, html.split("<ul>", -1).length, html.split("</ul>", -1).length);
    }
}
