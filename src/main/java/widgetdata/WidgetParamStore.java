package widgetdata;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.widget.ListWidget;
import com.dranozo.android.phone.widget.ListWidgetConfigureActivity;
import com.dranozo.android.phone.widget.ListWidgetParam;

import java.util.Calendar;

/**
 * The home-screen widgets as a whole: their stored settings, and refreshing all of them.
 */
public class WidgetParamStore {

    /**
     * Null for a widget that was never configured.
     */
    public static ListWidgetParam getParam(int widgetId) {
        return ListWidgetConfigureActivity.findWidgetParam(new ConfigCenter().getListWidgetParams(), widgetId);
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ListWidget.class));
    }

    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : getWidgetIds(context)) {
            ListWidget.refreshWidget(context, manager, id);
        }
    }

    /**
     * After the data changed.
     */
    public static void updateWidgets(Context context) {
        refreshWidgets(context);
    }

    /**
     * On a new day: lists such as "today" now mean another day.
     */
    public static void updateWidgetDate(Context context) {
        refreshWidgets(context);
        new ConfigCenter().setUpdateWidgetTime(Calendar.getInstance());
    }

    /**
     * Loads every widget's rows now, on the calling thread.
     */
    public static void loadData(Context context) {
        for (int id : getWidgetIds(context)) {
            WidgetListViewFactory.loadItemList(id);
        }
    }
}
