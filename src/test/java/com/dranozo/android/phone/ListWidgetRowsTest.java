/*
 * Checks the home-screen list widget's rows under Robolectric. Each test stores things through
 * ThingSys or ThingFolderSys and saves a single setup for widget id 7 in ConfigCenter. It then
 * asks ListRemoteViewsService for a row factory and reads the titles its rows render. Clicks are
 * plain intents carrying the widget id, a doType and a row position, which ListWidget resolves
 * against the rows the factory loaded. WidgetListViewFactory's item lists are cleared through a
 * static call before each test, so rows from one test cannot leak into the next.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.widget.ListRemoteViewsService;
import com.dranozo.android.phone.widget.ListWidget;
import com.dranozo.android.phone.widget.ListWidgetParam;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.sys.ThingSys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import widgetdata.WidgetListViewFactory;

/**
 * The home-screen widget's rows, as its list service hands them out and ListWidget's clicks find
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetRowsTest {
    /**
     * Application context used both to inflate the RemoteViews rows and as the context for level
     * clicks.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        WidgetListViewFactory.clearItemLists();
    }

    private Thing add(String title, String parentId) {
        Thing t = new Thing();
        t.setTitle(title);
        t.setParentId(parentId);
        // addThing is expected to return 0 here, so a failed insert stops the test at once rather
        // than showing up later as a wrong row count.
        assertEquals(0, new ThingSys().addThing(t));
        return t;
    }

    private RemoteViewsService.RemoteViewsFactory showWidget(int id, ThingListParam listParam) {
        ListWidgetParam param = new ListWidgetParam(id);
        param.setListParam(listParam);
        // Replaces the stored widget setups with a list holding only this one, so the service
        // finds this id's list param and nothing else.
        new ConfigCenter().setListWidgetParams(new ArrayList<>(Collections.singletonList(param)));
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The intent carries the widget id so the factory knows which stored setup to read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(ListRemoteViewsService.class).onGetViewFactory(intent);
        // Called by hand, as a home-screen host would call it, so the factory has loaded its rows
        // before getCount and getViewAt are used.
        factory.onDataSetChanged();
        return factory;
    }

    private List<String> titles(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row's RemoteViews is applied into a throwaway FrameLayout so its title TextView
            // can be read like an ordinary view.
            TextView title = factory.getViewAt(i).apply(app, new FrameLayout(app)).findViewById(R.id.tv_title);
            titles.add(title.getText().toString());
        }
        // Sorted so the asserts do not depend on the order the factory hands rows out in.
        Collections.sort(titles);
        return titles;
    }

    private Intent row(String doType, int position) {
        // The widget id is fixed at 7 to match the id every test passes to showWidget.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra("doType", doType).putExtra("itemPosition", position);
    }

    @Test
    public void folderWidgetShowsTheFoldersThingsToDo() {
        Thing folder = new Thing();
        folder.setTitle("Shop");
        folder.setParentId(Thing.THING_ROOT_ID);
        new ThingFolderSys().addFolder(folder);
        add("Milk", folder.getThingId());
        add("Bread", folder.getThingId());
        Thing eggs = add("Eggs", folder.getThingId());
        // Eggs is marked completed, so only Bread and Milk are expected as rows.
        new ThingSys().setCompletedBatch(Collections.singletonList(eggs), true);

        RemoteViewsService.RemoteViewsFactory factory = showWidget(7, new ThingListParam(ThingListParam.ThingListType.Folder, folder.getThingId()));

        assertEquals(Arrays.asList("Bread", "Milk"), titles(factory));
        String clicked = new ListWidget().getClickedItem(row("itemClick", 1)).getThing().getTitle();
        // Either title is accepted because the factory's row order is not pinned down, only that
        // position 1 maps to one of the open things.
        assertEquals(true, clicked.equals("Bread") || clicked.equals("Milk"));
    }

    @Test
    public void treeWidgetGoesDownALevelAndBackUpToItsRootOnly() {
        Thing plan = add("Plan", Thing.INBOX_ID);
        Thing step = add("Step", plan.getThingId());
        add("Detail", step.getThingId());
        RemoteViewsService.RemoteViewsFactory factory = showWidget(7, new ThingListParam(ThingListParam.ThingListType.Tree, plan.getThingId()));
        // A tree widget rooted at Plan shows Plan itself plus its direct child Step; the
        // grandchild Detail is not shown yet.
        assertEquals(Arrays.asList("Plan", "Step"), titles(factory));

        ListWidget widget = new ListWidget();
        // A level click on position 1, which is Step, goes down a level, so Step and its child
        // Detail are then shown.
        widget.handleLevelClick(app, row("itemLevelClick", 1));
        assertEquals(Arrays.asList("Detail", "Step"), titles(factory));
        // Two clicks on position 0 go back up, and the rows return to Plan and Step rather than
        // climbing above the widget's root.
        widget.handleLevelClick(app, row("itemLevelClick", 0));
        widget.handleLevelClick(app, row("itemLevelClick", 0));
        assertEquals(Arrays.asList("Plan", "Step"), titles(factory));
    }
}
