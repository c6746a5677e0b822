package widgetdata;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;

import com.dranozo.android.phone487.R;

/**
 * Loads one widget's rows off the main thread, then has its list ask for them again.
 */
public class WidgetRefreshTask extends AsyncTask<String, Integer, String> {
    private final AppWidgetManager mManager;
    private final int mWidgetId;

    public WidgetRefreshTask(Context context, AppWidgetManager manager, int widgetId) {
        mManager = manager;
        mWidgetId = widgetId;
    }

    @Override
    protected String doInBackground(String... params) {
        WidgetListViewFactory.loadItemList(mWidgetId);
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        mManager.notifyAppWidgetViewDataChanged(mWidgetId, R.id.listView);
    }
}
