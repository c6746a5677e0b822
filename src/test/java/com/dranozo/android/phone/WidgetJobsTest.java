/*
 * Places a list widget through Robolectric's AppWidgetManager shadow before each test and then
 * calls ListWidget.onReceive directly with the intents its views would send. These are an update
 * for the configured list, row clicks carrying a doType and a position, and button actions.
 * Results are read from the activities the application records as started, from the thing store,
 * and from WidgetListViewFactory's item list for the widget id. The row and button tests call show
 * first, because it saves the list for this widget id and redraws it.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.MainBroadcastReceiver;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.list.TreeListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.widget.ListWidget;
import com.dranozo.android.phone.widget.ListWidgetConfigureActivity;
import com.dranozo.android.phone.widget.ListWidgetParam;
import com.dranozo.android.phone.widget.WidgetListUnFinishActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import widgetdata.WidgetListViewFactory;

/** The home-screen list widget, driven by the broadcasts its own views send. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void placeWidget() {
        // Async tasks run inline, so a reload started by a broadcast has finished before onReceive
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // widget reloads run in turn
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a new widget id for the given provider and layout, so each test works
        // on a fresh id.
        id = widgets.createWidget(ListWidget.class, R.layout.widget_thing_list);
    }

    private Thing add(String title, String parentId) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parentId);
        // addThing must return 0 for the thing to be stored.
        assertEquals(0, new ThingSys().addThing(t));
        return t;
    }

    private void show(ThingListParam.ThingListType type, String factor) {
        // A single parameter entry is saved for this widget id, with the chosen list type and
        // factor.
        ListWidgetParam p = new ListWidgetParam(id);
        p.getListParam().setType(type);
        p.getListParam().setFactor(factor);
        new ConfigCenter().setListWidgetParams(Collections.singletonList(p));
        // An APPWIDGET_UPDATE broadcast naming this id makes the provider draw from the saved
        // parameters.
        new ListWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** As a row's fill-in intent merges with the template bindViews sets. */
    private void row(String doType, int position) {
        // The action and component come from the template and the rest from the row; position is
        // the index in the widget's item list.
        new ListWidget().onReceive(app, new Intent("com.dranozo.widget.list.click")
                .setComponent(new ComponentName(app, ListWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("doType", doType).putExtra("itemPosition", position));
    }

    private void button(String action) {
        new ListWidget().onReceive(app, new Intent(action).setComponent(new ComponentName(app, ListWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /**
     * Removes and returns the next recorded activity start, or null when none is queued.
     */
    private Intent started() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void configureSavesTheListAndThemeAndRedrawsTheWidget() {
        ActivityController<ListWidgetConfigureActivity> c = Robolectric.buildActivity(ListWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        ListWidgetConfigureActivity config = c.get();
        // The choices here reappear in the saved string as factor Sche7day and theme=1.
        config.findViewById(R.id.btn_7day).performClick();
        config.findViewById(R.id.fy_theme2).performClick();
        // Recreating before saving checks that both choices survive a configuration change.
        config = c.recreate().get();   // a rotation before saving
        config.findViewById(R.id.ly_save).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config).getResultCode());
        assertEquals(id, Shadows.shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        ListWidgetParam saved = new ConfigCenter().getListWidgetParams().get(0);
        assertEquals("id=" + id + ";type=Schedule;factor=Sche7day;theme=1;", saved.toString());
        // The title view is read from the widget's drawn views, which must show the saved list's
        // name.
        TextView title = widgets.getViewFor(id).findViewById(R.id.tv_title);
        assertEquals(saved.getListParam().getName(app, true).toString(), title.getText().toString());
    }

    @Test
    public void completingARowFinishesTheThingAndOffersUndo() {
        Thing folder = add("Home", "0");
        Thing milk = add("Milk", folder.getThingId());
        show(ThingListParam.ThingListType.Folder, folder.getThingId());
        assertEquals("Milk", WidgetListViewFactory.getItemList(id).getItem(0).getThing().getTitle());
        // Finishing row 0 stores the Finish status and starts the undo screen, whose thingId extra
        // names the finished thing.
        row("itemFinish", 0);
        assertEquals(Thing.ThingStatus.Finish, ThingSys.loadThing(milk.getThingId(), "").getStatus());
        Intent undo = started();
        assertEquals(WidgetListUnFinishActivity.class.getName(), undo.getComponent().getClassName());
        assertEquals(milk.getThingId(), undo.getStringExtra("thingId"));
    }

    @Test
    public void addOpenAndReloadFollowTheWidgetsList() {
        Thing root = add("Trip", "0");
        Thing pack = add("Pack", root.getThingId());
        show(ThingListParam.ThingListType.Tree, root.getThingId());
        // In this tree list it is row 1, not row 0, that opens Pack for editing.
        row("itemTreeClick", 1);
        Intent edit = started();
        assertEquals("Edit", edit.getStringExtra("doType"));
        assertEquals(pack.getThingId(), edit.getStringExtra("Id"));
        // addClick opens the editor for a new child of the widget's root.
        button("addClick");
        Intent addIntent = started();
        assertEquals(ThingActivity.class.getName(), addIntent.getComponent().getClassName());
        assertEquals("AddChild", addIntent.getStringExtra("doType"));
        assertEquals(root.getThingId(), addIntent.getStringExtra("ParendId"));
        // titleClick opens the tree screen on the widget's root.
        button("titleClick");
        Intent open = started();
        assertEquals(TreeListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(root.getThingId(), open.getStringExtra("thingId"));

        button("reloadClick");   // a first-open user: no reload, no sync
        assertNull(ShadowToast.getLatestToast());
        // With a default user set, the same click now reloads and shows the reload toast.
        new ConfigCenter().setDefUser("ann@example.com");
        button("reloadClick");
        assertEquals(app.getString(R.string.reload), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewThingReachesTheWidgetsRows() {
        Thing folder = add("Home", "0");
        show(ThingListParam.ThingListType.Folder, folder.getThingId());
        assertEquals(0, WidgetListViewFactory.getItemList(id).getCount());
        // Only the add runs here, with no update broadcast, yet the item list already has rows.
        add("Bread", folder.getThingId());
        assertTrue(WidgetListViewFactory.getItemList(id).getCount() > 0);
    }

    @Test
    public void unlockingOnANewDayRedrawsTheWidgetsDates() {
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // A last-update time a month old makes the coming unlock fall on a new day.
        new ConfigCenter().setUpdateWidgetTime(monthAgo);
        // ACTION_USER_PRESENT is the broadcast sent when the device is unlocked; a receiver
        // registered for it runs once the looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The stored update time moves to today, which shows the widget was redrawn.
        assertTrue(DateTime.isSameDay(Calendar.getInstance(), new ConfigCenter().getUpdateWidgetTime()));
    }
}
