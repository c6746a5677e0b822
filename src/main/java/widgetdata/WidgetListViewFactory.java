/*
 * Supplies the row views for a list widget and keeps each widget's WidgetItemList in one static
 * map keyed by widget id, shared by every factory instance and thread. loadItemList builds or
 * reuses a list, loads it and stores it; WidgetRefreshTask and WidgetParamStore.loadData call it,
 * while onDataSetChanged calls it only when a widget has no list yet. getCount and getViewAt only
 * read the stored list, so rows show whatever the last load produced.
 */
package widgetdata;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.widget.ListWidgetParam;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the widget's row views. The rows of every widget are kept here by widget id, so that
 * ListWidget finds the row a click came from. Each row's clicks carry the widget id, a doType and
 * the row's position.
 */
public class WidgetListViewFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * A concurrent map, since WidgetRefreshTask loads on a background thread while the factory
     * callbacks read the same entries.
     */
    private static final Map<Integer, WidgetItemList> sItemLists = new ConcurrentHashMap<>();
    private final Context mContext;
    private final int mWidgetId;

    public WidgetListViewFactory(Context context, Intent intent) {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public static WidgetItemList getItemList(int widgetId) {
        return sItemLists.get(widgetId);
    }

    public static void removeItemList(int widgetId) {
        sItemLists.remove(widgetId);
    }

    public static void clearItemLists() {
        sItemLists.clear();
    }

    /**
     * Loads the widget's rows by its stored list, a new widget's default list when it has none. A
     * list whose setting is unchanged is loaded again in place, so a tree keeps its level.
     */
    static WidgetItemList loadItemList(int widgetId) {
        ListWidgetParam param = WidgetParamStore.getParam(widgetId);
        ThingListParam listParam = (param == null ? new ListWidgetParam(widgetId) : param).getListParam();
        WidgetItemList list = sItemLists.get(widgetId);
        // Reuse depends on ThingListParam.equals; a changed setting starts a fresh list, which
        // also drops any tree level the old one had reached.
        if (list == null || !list.getListParam().equals(listParam)) {
            list = new WidgetItemList(listParam);
        }
        try {
            list.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even when load threw: a fresh list then has no rows and a reused one keeps its
        // previous rows, and onDataSetChanged will not retry because an entry now exists.
        sItemLists.put(widgetId, list);
        return list;
    }

    private Intent clickIntent(String doType, int position) {
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        intent.putExtra("doType", doType);
        // The position indexes the list's rows as of the last load, so it resolves to a row only
        // against that same load.
        intent.putExtra("itemPosition", position);
        return intent;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Loads only on first use; later refreshes come from WidgetRefreshTask, which loads before
        // it notifies, so no second load runs here.
        if (sItemLists.get(mWidgetId) == null) {
            loadItemList(mWidgetId);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        WidgetItemList list = sItemLists.get(mWidgetId);
        return list == null ? 0 : list.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_thing_item);
        WidgetItemList list = sItemLists.get(mWidgetId);
        ThingItemData item = list == null ? null : list.getItem(position);
        // A missing list or out-of-range position gives an empty row of the same layout rather
        // than null.
        if (item == null) {
            return views;
        }
        ListWidgetParam param = WidgetParamStore.getParam(mWidgetId);
        // No stored param or theme 0 gives dark grey rgb(60, 60, 60); any nonzero theme gives
        // white.
        int color = param != null && param.getTheme() != 0 ? Color.WHITE : Color.rgb(60, 60, 60);
        views.setTextColor(R.id.tv_title, color);
        views.setTextColor(R.id.tv_finish, color);
        views.setTextColor(R.id.tv_add, color);
        views.setTextColor(R.id.tv_level, color);
        Thing thing = item.getThing();
        // A row without a thing is a tag row, which only non-tree lists keep, so it shows the
        // tag's name.
        views.setTextViewText(R.id.tv_title, thing != null ? thing.getTitle() : item.getTag().getName());
        // Filled circle for a finished thing, hollow for an unfinished thing or a tag row.
        views.setTextViewText(R.id.tv_finish, thing != null && thing.getStatus() == Thing.ThingStatus.Finish ? "\u25CF" : "\u25CB");
        views.setOnClickFillInIntent(R.id.tv_finish, clickIntent("itemFinish", position));
        views.setOnClickFillInIntent(R.id.tv_add, clickIntent("itemAdd", position));
        // Every tree row is built from a Thing, so thing is non-null in this branch.
        if (list.getListParam().getType() == ThingListParam.ThingListType.Tree) {
            // Row 0 leads back up; other rows with children lead down.
            views.setTextViewText(R.id.tv_level, item.getLevel() == 0 ? "\u2039" : (thing.getChildSum() > 0 ? "\u203A" : ""));
            views.setOnClickFillInIntent(R.id.tv_level, clickIntent("itemLevelClick", position));
            // Tree rows give the arrow and the title different doTypes, so the receiver can tell a
            // level change from an open.
            views.setOnClickFillInIntent(R.id.tv_title, clickIntent("itemTreeClick", position));
        } else {
            views.setTextViewText(R.id.tv_level, "");
            views.setOnClickFillInIntent(R.id.tv_title, clickIntent("itemClick", position));
        }
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_thing_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are just positions, so they are declared unstable: the same position names another
        // row after a level or list change.
        return false;
    }
}
