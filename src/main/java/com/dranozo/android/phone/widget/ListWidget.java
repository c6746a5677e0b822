/*
 * Runs a home-screen list widget: refreshWidget builds the RemoteViews, wires every button and row
 * to broadcasts back to this provider, and starts a background data refresh. onReceive routes
 * those broadcasts by action, and row clicks carry a doType and an itemPosition. These are
 * resolved against the per-widget WidgetItemList cached by WidgetListViewFactory. When that list
 * isn't loaded yet, each row handler reloads data once, sets clickPending, and calls itself again
 * 200 ms later on the same instance. The retry then either acts or shows a load-failure toast.
 * Most actions end by launching an activity in a new, cleared task.
 */
package com.dranozo.android.phone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.list.TreeListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import widgetdata.WidgetItemList;
import widgetdata.WidgetListViewFactory;
import widgetdata.WidgetParamStore;
import widgetdata.WidgetRefreshTask;

public class ListWidget extends AppWidgetProvider {

    /**
     * Set to 1 while a delayed retry is queued, so the retried call goes on instead of scheduling
     * another retry. Every handler resets it to 0 once it gets past the retry branch. It belongs
     * to the instance, and the retry runnable captures that instance, which is how the flag
     * reaches the second call.
     */
    public int clickPending = 0;
    /**
     * Static so the one-second debounce in handleItemFinish holds across receiver instances; zero
     * means no finish click has been accepted yet.
     */
    public static long lastClickTime;

    /**
     * The freshly bound views are pushed first, so the header, theme and buttons show at once. The
     * list data is then handed to WidgetRefreshTask, which is started afterwards with a single
     * empty-string argument.
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_thing_list);
        bindViews(context, views, id);
        appWidgetManager.updateAppWidget(id, views);

        new WidgetRefreshTask(context, appWidgetManager, id).execute("");
    }

    /**
     * 在这里定义各种操作的参数回传，
     *
     * @param intent
     */
    public final void dispatchItemAction(Context context, Intent intent) {
        // The action set on the row template in bindViews brings row clicks here, each carrying
        // its own doType; a value not listed falls through and does nothing.
        String doType = intent.getStringExtra("doType");
        switch (doType) {
            case "itemFinish":
                handleItemFinish(context, intent);
                break;
            case "itemAdd":
                handleItemAdd(context, intent);
                break;
            case "itemClick":
                handleItemClick(context, intent);
                break;
            case "itemTreeClick":
                handleTreeItemClick(context, intent);
                break;
            case "itemLevelClick":
                handleLevelClick(context, intent);
                break;
        }
    }

    /**
     * Shared by every handler for the case where a row's data is still missing after the reload
     * and retry.
     */
    public final void showLoadFailed(Context context) {
        Toast.makeText(context, context.getString(R.string.notGetDataWidget), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the widget id or position extra is missing, when no item list is cached
     * for that widget, or when the position is out of range (position 3 with a count of 3 is
     * rejected). Callers read null as data that has not loaded yet.
     */
    public final ThingItemData getClickedItem(Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (id < 0) return null;
        WidgetItemList list = WidgetListViewFactory.getItemList(id);
        if (list == null) return null;
        int position = intent.getIntExtra("itemPosition", -1);
        if (position < 0 || position >= list.getCount()) return null;
        return list.getItem(position);
    }

    /**
     * -1 marks a missing id; handleLevelClick tests for a negative value.
     */
    public final int getWidgetId(Intent intent) {
        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /**
     * Makes the widget's collection view ask its factory for rows again, which is how a level
     * change in handleLevelClick becomes visible; other widget views are untouched.
     */
    public final void notifyDataChanged(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView);
    }

    /**
     * 标记事项完成；若有未完成的子事项则仅提示
     */
    public final void completeThing(Context context, Thing thing) {
        if (ThingSys.countByParent(thing.getThingId(), Thing.ThingStatus.Todo) > 0) {
            Toast.makeText(context, context.getString(R.string.hasChildsCompleteWidget, thing.getTitle()), Toast.LENGTH_SHORT).show();
        } else {
            Voice.playSound(context, Voice.VoiceType.voiceFinish);
            List<Thing> list = new ArrayList<>();
            list.add(thing);
            new ThingSys().setCompletedBatch(list, thing.getStatus() == Thing.ThingStatus.Todo);

            Intent intent = new Intent(context, WidgetListUnFinishActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here belongs to a broadcast
            // receiver, not an activity; the second flag keeps the activity out of the recents
            // list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("thingId", thing.getThingId());
            intent.putExtra("thingRid", thing.getRecurId());
            context.startActivity(intent);
        }
    }

    public final void handleItemFinish(final Context context, final Intent intent) {
        ThingItemData item = getClickedItem(intent);
        // First pass with no item: reload widget data and run this method again after 200 ms.
        // Because clickPending is then 1, the second pass skips this branch and goes on, showing
        // the load-failure toast if the item is still missing.
        if (clickPending == 0 && item == null) {
            clickPending = 1;
            refreshWidgetData(context);
            // new Handler() binds to the looper of the thread running onReceive, so the retry runs
            // on that same thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callItemFinish(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }
        // The debounce sits after the retry branch, so a delayed retry is measured like any other
        // click. For example, with one click accepted at 10,000 ms, a click at 10,600 ms is
        // dropped (600 < 1000), while one at 11,200 ms is accepted. A dropped click leaves
        // lastClickTime unchanged.
        long curTime = Calendar.getInstance().getTimeInMillis();
        //1秒内不在响应点击.
        if (lastClickTime != 0 && (curTime - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = curTime;
        clickPending = 0;
        if (item == null) {
            showLoadFailed(context);
            return;
        }
        // 5: 事项行, 6: 标签行
        switch (item.getViewType()) {
            case ThingItemData.VIEW_THING:
                Thing thing = item.getThing();
                // A folder row is never completed; finishing it opens the folder's list, with the
                // folder id also serving as the intent data.
                if (thing.getThingType() == Thing.ThingType.Folder) {
                    openThingList(context, new ThingListParam(ThingListParam.ThingListType.Folder, thing.getThingId()), thing.getThingId());
                } else {
                    completeThing(context, thing);
                }
                break;
            case ThingItemData.VIEW_TAG:
                Tag t = item.getTag();
                openThingList(context, new ThingListParam(ThingListParam.ThingListType.Tag, t.getTagId()), t.getTagId());

                break;
        }
    }

    /**
     * Static bridge called by the delayed runnable; it re-enters the handler on the captured
     * instance, so the clickPending value set before posting is seen.
     */
    public static void callItemFinish(ListWidget obj, Context context, Intent intent) {
        obj.handleItemFinish(context, intent);
    }

    /**
     * Uses the same retry-then-act pattern as handleItemFinish, but without the debounce. A thing
     * row adds a child under that thing. A tag row passes an empty thing id, so startAddChild uses
     * the default folder and preselects the tag.
     */
    public final void handleItemAdd(final Context context, final Intent intent) {
        ThingItemData item = getClickedItem(intent);
        if (clickPending == 0 && item == null) {
            clickPending = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callItemAdd(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }
        clickPending = 0;
        if (item == null) {
            showLoadFailed(context);
            return;
        }
        switch (item.getViewType()) {
            case ThingItemData.VIEW_THING:
                Thing thing = item.getThing();
                if (thing == null) return;
                startAddChild(context, thing.getThingId(), "");
                break;
            case ThingItemData.VIEW_TAG:
                Tag tag = item.getTag();
                if (tag == null) return;
                startAddChild(context, "", tag.getTagId());
                break;
        }
    }

    public static void callItemAdd(ListWidget obj, Context context, Intent intent) {
        obj.handleItemAdd(context, intent);
    }

    /**
     * A thing of type Thing that has children of any status opens the tree view rooted at it, and
     * a childless one opens its editor. Any other type, such as a folder, opens its list. Tag rows
     * open the tag's list. Null thing or tag rows are ignored without a toast.
     */
    public final void handleItemClick(final Context context, final Intent intent) {
        ThingItemData item = getClickedItem(intent);
        if (clickPending == 0 && item == null) {
            clickPending = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callItemClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }
        clickPending = 0;
        if (item == null) {
            showLoadFailed(context);
            return;
        }
        switch (item.getViewType()) {
            case ThingItemData.VIEW_THING:
                Thing thing = item.getThing();
                if (thing == null) return;
                if (thing.getThingType() == Thing.ThingType.Thing) {
                    if (ThingSys.countByParent(thing.getThingId(), Thing.ThingStatus.All) > 0) {
                        openTreeList(context, thing.getThingId());
                    } else {
                        openThingEdit(context, thing);
                    }
                } else {
                    openThingList(context, new ThingListParam(ThingListParam.ThingListType.Folder, thing.getThingId()), thing.getThingId());
                }
                break;
            case ThingItemData.VIEW_TAG:
                Tag t = item.getTag();
                if (t == null) return;
                openThingList(context, new ThingListParam(ThingListParam.ThingListType.Tag, t.getTagId()), t.getTagId());
                break;
        }
    }

    public static void callItemClick(ListWidget obj, Context context, Intent intent) {
        obj.handleItemClick(context, intent);
    }

    /**
     * Tree rows have no view-type switch: the row's thing always opens in the editor.
     */
    public final void handleTreeItemClick(final Context context, final Intent intent) {
        ThingItemData item = getClickedItem(intent);
        if (clickPending == 0 && item == null) {
            clickPending = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callTreeClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }
        clickPending = 0;
        if (item == null) {
            showLoadFailed(context);
            return;
        }
        Thing thing = item.getThing();
        if (thing == null) return;
        openThingEdit(context, thing);
    }

    public static void callTreeClick(ListWidget obj, Context context, Intent intent) {
        obj.handleTreeItemClick(context, intent);
    }

    /**
     * Unlike the other row handlers, this one needs the list itself, not just the item, because it
     * moves the list between levels. Row 0 is the way back up: clicking it calls goUpLevel. Any
     * other row whose thing has children enters that item's level. A row whose thing has no
     * children opens the editor instead, and that test runs before the position-0 test, so a
     * childless row 0 also opens the editor.
     */
    public final void handleLevelClick(final Context context, final Intent intent) {
        int widgetId = getWidgetId(intent);
        // A missing widget id fails at once without a retry, since reloading data cannot supply
        // it.
        if (widgetId < 0) {
            showLoadFailed(context);
            return;
        }
        WidgetItemList list = WidgetListViewFactory.getItemList(widgetId);
        if (clickPending == 0 && list == null) {
            clickPending = 1;
            refreshWidgetData(context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    callLevelClick(ListWidget.this, context, intent);
                }
            }, 200);
            return;
        }
        clickPending = 0;
        if (list == null) {
            showLoadFailed(context);
            return;
        }
        int position = intent.getIntExtra("itemPosition", -1);
        if (position < 0 || position >= list.getCount()) {
            showLoadFailed(context);
            return;
        }
        ThingItemData item = list.getItem(position);
        if (item == null) {
            showLoadFailed(context);
            return;
        }
        if (item.getThing().getChildSum() < 1) {
            openThingEdit(context, item.getThing());
            return;
        }
        if (position == 0) {
            list.goUpLevel();
        } else {
            list.enterLevel(item);
        }
        notifyDataChanged(context, widgetId);
    }

    public static void callLevelClick(ListWidget obj, Context context, Intent intent) {
        obj.handleLevelClick(context, intent);
    }

    /**
     * isBlack selects the dark theme: white text and icon tint on dark backgrounds. Otherwise the
     * tint is grey rgb(100,100,100) on light backgrounds. The title and all four header buttons
     * share that one color.
     */
    public static void applyTheme(RemoteViews views, boolean isBlack) {
        int color = isBlack ? Color.WHITE : Color.rgb(100, 100, 100);
        views.setInt(R.id.ly_head, "setBackgroundResource", isBlack ? R.color.blackHead : R.color.whiteHead);
        views.setInt(R.id.ly_main, "setBackgroundResource", isBlack ? R.color.blackDrak : R.color.whiteDrak);
        views.setInt(R.id.tv_title, "setTextColor", color);
        views.setInt(R.id.btn_speech, "setColorFilter", color);
        views.setInt(R.id.btn_add, "setColorFilter", color);
        views.setInt(R.id.btn_reload, "setColorFilter", color);
        views.setInt(R.id.btn_config, "setColorFilter", color);
    }

    /**
     * Builds everything for one widget instance: the title and theme from its stored param, the
     * remote adapter, the row-click template and five button broadcasts. When no param is stored,
     * the layout's default title and theme stay. Every PendingIntent uses appWidgetId as its
     * request code, so instances do not replace each other's intents under FLAG_UPDATE_CURRENT.
     */
    public static void bindViews(Context context, RemoteViews views, int appWidgetId) {
        ListWidgetParam param = WidgetParamStore.getParam(appWidgetId);
        if (param != null) {
            views.setTextViewText(R.id.tv_title, param.getListParam().getName(context, true));
            applyTheme(views, param.getTheme() != 0);
        }
        Intent intent = new Intent(context, ListRemoteViewsService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context, ListRemoteViewsService.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The id as data URI keeps each widget's service intent distinct; intents that differ only
        // in extras compare as equal, and all widgets would then share one factory.
        intent.setData(Uri.parse(String.valueOf(appWidgetId)));
        views.setRemoteAdapter(R.id.listView, intent);
        views.setEmptyView(R.id.listView, R.id.ly_empty);

        // 绑定行点击事件
        Intent intentTemplate = new Intent(context, ListWidget.class);
        intentTemplate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentTemplate.setComponent(new ComponentName(context, ListWidget.class));
        intentTemplate.setAction("com.dranozo.widget.list.click");
        intentTemplate.setData(Uri.parse(intentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.listView, pendingIntent);

        // Each header button gets its own action, and the widget id extra tells onReceive which
        // instance was tapped, since one provider serves all instances.
        Intent titleIntent = new Intent(context, ListWidget.class);
        titleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        titleIntent.setComponent(new ComponentName(context, ListWidget.class));
        titleIntent.setAction("titleClick");
        titleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent titlePI = PendingIntent.getBroadcast(context, appWidgetId, titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ly_title, titlePI);

        Intent reloadIntent = new Intent(context, ListWidget.class);
        reloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reloadIntent.setComponent(new ComponentName(context, ListWidget.class));
        reloadIntent.setAction("reloadClick");
        reloadIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent reloadPI = PendingIntent.getBroadcast(context, appWidgetId, reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_reload, reloadPI);

        Intent addIntent = new Intent(context, ListWidget.class);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addIntent.setComponent(new ComponentName(context, ListWidget.class));
        addIntent.setAction("addClick");
        addIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent addIP = PendingIntent.getBroadcast(context, appWidgetId, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_add, addIP);

        Intent setIntent = new Intent(context, ListWidget.class);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setIntent.setComponent(new ComponentName(context, ListWidget.class));
        setIntent.setAction("setClick");
        setIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent setIP = PendingIntent.getBroadcast(context, appWidgetId, setIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_config, setIP);

        Intent speechIntent = new Intent(context, ListWidget.class);
        speechIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        speechIntent.setComponent(new ComponentName(context, ListWidget.class));
        speechIntent.setAction("speechClick");
        speechIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent speechIP = PendingIntent.getBroadcast(context, appWidgetId, speechIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_speech, speechIP);
    }

    /**
     * For each removed instance, drops its stored param and its cached item list, so nothing stays
     * behind for ids no longer on the home screen.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            ListWidgetConfigureActivity.deleteWidgetParam(context, id);
            WidgetListViewFactory.removeItemList(id);
        }
    }

    /**
     * Runs once the last instance is gone and clears every cached item list at once.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetListViewFactory.clearItemLists();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * super.onReceive runs first and dispatches the standard widget broadcasts to onUpdate,
     * onDeleted and the rest; the switch then handles the custom actions. An update broadcast
     * therefore both rebuilds the views through onUpdate and reloads data here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                refreshWidgetData(context);
                break;
            case "reloadClick":
                reloadWidget(context);
                break;
            case "titleClick":
                handleTitleClick(context, intent);
                break;
            case "addClick":
                startAddThing(context, intent, false);
                break;
            case "speechClick":
                startAddThing(context, intent, true);
                break;
            case "setClick":
                Intent setIntent = new Intent(context, ListWidgetConfigureActivity.class);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The configure activity gets this instance's id so that it edits this widget;
                // INVALID_APPWIDGET_ID is passed on when the extra is missing.
                int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                setIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                context.startActivity(setIntent);
                break;
            case "com.dranozo.widget.list.click":
                dispatchItemAction(context, intent);
                break;
        }
    }

    /**
     * An exception thrown for one id ends the loop, so later ids in the same call are not
     * refreshed. The exception is printed and swallowed, and super.onUpdate still runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            for (int nWidgetId : appWidgetIds) {
                refreshWidget(context, appWidgetManager, nWidgetId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Opens the editor in add-child mode, as speech input for the mic button or typed input
     * otherwise. It returns early when UserLimitDialogs.toastCountLimit reports true. Defaults
     * follow the widget's list type. Tree and folder lists add under the thing loaded from the
     * factor, or with an empty parent if it cannot be loaded. Other types use the default folder,
     * adding a default time for schedule and calendar lists and a preselected tag for tag lists.
     */
    public final void startAddThing(Context context, Intent intent, boolean isSpeech) {
        if (UserLimitDialogs.toastCountLimit(context)) return;
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Intent newIntent = new Intent(context, ThingActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widget id as data keeps this activity intent distinct per widget.
        newIntent.setData(Uri.parse(String.valueOf(id)));

        Bundle extras = new Bundle();
        extras.putString("doType", ThingHelper.DoType.AddChild.name());
        extras.putString("addMode", (isSpeech ? ThingHelper.AddMode.Speech : ThingHelper.AddMode.Input).name());
        extras.putString("Id", "");

        ListWidgetParam param = WidgetParamStore.getParam(id);
        if (param != null) {
            switch (param.getListParam().getType()) {
                case Tree:
                case Folder:
                    Thing thing = ThingSys.loadThing(param.getListParam().getFactor(), "");
                    String folderId = "";
                    if (thing != null)
                        folderId = thing.getThingId();
                    extras.putString("ParendId", folderId);
                    break;
                case Often:
                    extras.putString("ParendId", ConfigCenter.getDefaultFolderId());
                    break;
                case Schedule:
                    extras.putString("ParendId", ConfigCenter.getDefaultFolderId());
                    extras.putString("defTime", ThingHelper.getScheduleTimeStr(param.getListParam().getFactor()));
                    break;
                case Calendar:
                    extras.putString("ParendId", ConfigCenter.getDefaultFolderId());
                    extras.putString("defTime", ThingHelper.getCalendarTimeStrForAdd(param.getListParam().getFactor()));
                    break;
                case Tag:
                    extras.putString("ParendId", ConfigCenter.getDefaultFolderId());
                    Tag tag = TagSys.getById(param.getListParam().getFactor());
                    // An unknown tag id leaves only the default parent set, with no preselected
                    // tag.
                    if (tag == null) break;
                    extras.putString("defTagIds", tag.getTagId());
                    break;
            }
        }
        newIntent.putExtras(extras);
        context.startActivity(newIntent);
    }

    /**
     * Exactly one of thingId and tag is expected to be non-empty, so their concatenation gives a
     * per-row data URI. For example, ("abc", "") yields "abc". An empty thingId falls back to the
     * default folder as parent, and the tag, possibly empty, goes out as defTagIds.
     */
    public final void startAddChild(Context context, String thingId, String tag) {
        if (UserLimitDialogs.toastCountLimit(context)) return;

        Intent intent = new Intent(context, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(thingId + tag));

        Bundle extras = new Bundle();
        extras.putString("doType", ThingHelper.DoType.AddChild.name());
        extras.putString("addMode", ThingHelper.AddMode.Input.name());
        extras.putString("Id", "");
        extras.putString("ParendId", thingId.isEmpty() ? ConfigCenter.getDefaultFolderId() : thingId);
        extras.putString("defTagIds", tag);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Opens the full list behind the widget: a tree list by its root factor, any other type by its
     * ThingListParam, or a default list when no param is stored. Widgets are refreshed afterwards
     * in every case.
     */
    public final void handleTitleClick(Context context, Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ListWidgetParam param = WidgetParamStore.getParam(id);
        if (param == null) {
            openThingList(context, null, String.valueOf(id));
        } else {
            switch (param.getListParam().getType()) {
                case Tree:
                    openTreeList(context, param.getListParam().getFactor());
                    break;
                default:
                    openThingList(context, param.getListParam(), String.valueOf(id));
                    break;
            }
        }
        WidgetParamStore.refreshWidgets(context);
    }

    /**
     * A null param becomes a default ThingListParam. The param travels in its string form, and
     * dataId as data URI keeps intents for different lists from matching each other.
     */
    public final void openThingList(Context context, ThingListParam listParam, String dataId) {
        if (listParam == null) listParam = new ThingListParam();
        Intent newIntent = new Intent(context, MainListActivity.class);
        Bundle extras = new Bundle();
        extras.putString("listParam", listParam.toString());
        newIntent.putExtras(extras);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newIntent.setData(Uri.parse(dataId));
        context.startActivity(newIntent);
    }

    /**
     * Edits only this occurrence (DoRange.One) of a possibly recurring thing; the id plus the
     * recur id as data gives different occurrences of the same thing separate intents.
     */
    public final void openThingEdit(Context context, Thing thing) {
        Intent intent = new Intent(context, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse(thing.getThingId() + thing.getRecurId()));
        Bundle extras = new Bundle();
        extras.putString("doType", ThingHelper.DoType.Edit.name());
        extras.putString("addMode", ThingHelper.AddMode.Input.name());
        extras.putString("Id", thing.getThingId());
        extras.putString("RId", thing.getRecurId());
        extras.putString("editRange", Thing.DoRange.One.name());
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * The root thing id goes both into the extras and into the data URI.
     */
    public final void openTreeList(Context context, String thingId) {
        Intent newIntent = new Intent(context, TreeListActivity.class);
        Bundle extras = new Bundle();
        extras.putString("thingId", thingId);
        newIntent.putExtras(extras);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newIntent.setData(Uri.parse(thingId));
        context.startActivity(newIntent);
    }

    /**
     * Covers every instance of this provider in one call, unlike notifyDataChanged, which targets
     * a single id.
     */
    public static void notifyAllDataChanged(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(context, ListWidget.class)), R.id.listView);
    }

    /**
     * The row handlers call this before scheduling their delayed retry.
     */
    public final void refreshWidgetData(Context context) {
        WidgetParamStore.loadData(context);
    }

    /**
     * Only users whose type value is at least UserTypeFree's value get the toast, the widget
     * refresh and a sync; for anyone else the tap is ignored silently.
     */
    public final void reloadWidget(Context context) {
        if (ConfigCenter.getUserType().value() >= ConfigCenter.UserType.UserTypeFree.value()) {
            Toast.makeText(context, R.string.reload, Toast.LENGTH_SHORT).show();
            WidgetParamStore.refreshWidgets(context);
            Sync.getInstance().startSync(context, false, false, false);
        }
    }
}
