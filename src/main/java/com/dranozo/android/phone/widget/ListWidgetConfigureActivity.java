/*
 * Lets the user choose which list a list widget shows and which of two themes it uses, then stores
 * that choice among the entries kept by ConfigCenter and refreshes the widget. onCreate reads the
 * widget id from the launching intent and loads the stored ListWidgetParam for it or creates a
 * default one; after a restart it rebuilds the parameter from the string saved in
 * onSaveInstanceState. Button clicks, the tag picker callback and the result of the item picker
 * each replace the list parameter in widgetParam and then call updateListText to redraw the label.
 * saveWidgetConfig is the only path that returns RESULT_OK; every other exit keeps the
 * RESULT_CANCELED set at the start of onCreate.
 */
package com.dranozo.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.list.ThingSelectOneActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.List;

import app.tag.ui.FolderSelectFragment;

/**
 * The configuration screen for the {@link ListWidget ListWidget} AppWidget.
 */
public class ListWidgetConfigureActivity extends AppCompatActivity implements View.OnClickListener, FolderSelectFragment.OnTagSelectListener {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the id from the launching intent or the saved state; saving and
     * the result intent both use this value.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Label showing the chosen list; updateListText writes to it, so it must be bound in onCreate
     * before any selection arrives.
     */
    public TextView listText;
    /**
     * Working copy of this widget's settings; each selection edits it and saveWidgetConfig stores
     * it as a whole.
     */
    public ListWidgetParam widgetParam;

    public ListWidgetConfigureActivity() {
        super();
    }

    /**
     * Writes the list back only when an entry with this id exists. Being static synchronized,
     * concurrent calls to it run one at a time on the class lock.
     */
    public static synchronized void deleteWidgetParam(Context context, int appWidgetId) {
        List<ListWidgetParam> params = new ConfigCenter().getListWidgetParams();
        ListWidgetParam param = findWidgetParam(params, appWidgetId);
        if (param != null) {
            try {
                params.remove(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new ConfigCenter().setListWidgetParams(params);

        }

    }

    /**
     * Linear search that returns the first entry with a matching id, or null when none matches or
     * the list is empty.
     */
    public static ListWidgetParam findWidgetParam(List<ListWidgetParam> params, int appWidgetId) {
        for (ListWidgetParam param : params) {
            if (param.getAppWidgetId() == appWidgetId) {
                return param;
            }
        }
        return null;
    }

    /**
     * A tag selection becomes a Tag-type list whose factor is the tag id.
     */
    @Override
    public void onTagSelected(Tag tag) {
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.Tag);
        listParam.setFactor(tag.getTagId());

        widgetParam.setListParam(listParam);
        updateListText();

    }

    /**
     * Folder and Schedule lists get a localized prefix, for example a Schedule list with factor
     * "ScheToday" shows the schedule string, ": " and its name; other types fall through the
     * switch and show only the name.
     */
    public final void updateListText() {
        ThingListParam listParam = widgetParam.getListParam();
        switch (listParam.getType()) {
            case Folder:
                listText.setText(getString(R.string.folder) + ": " + listParam.getName(this, false));
                return;
            case Schedule:
                listText.setText(getString(R.string.schedule) + ": " + listParam.getName(this , false));
                return;

        }

        listText.setText(listParam.getName(this , false));
    }


    /**
     * Removing any stored entry for this id before adding keeps at most one entry per widget id;
     * the list is written before the widget refresh is requested.
     */
    public final void saveWidgetConfig() {

        List<ListWidgetParam> params = new ConfigCenter().getListWidgetParams();
        ListWidgetParam param = findWidgetParam(params, appWidgetId);
        if (param != null) {
            params.remove(param);
        }

        params.add(widgetParam);

        new ConfigCenter().setListWidgetParams(params);

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ListWidget.refreshWidget(ListWidgetConfigureActivity.this, appWidgetManager, appWidgetId);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the placed widget.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * The fragment receives this activity as its listener, so the user's choice comes back through
     * onTagSelected.
     */
    public final void showTagSelector() {

        FolderSelectFragment fragment = FolderSelectFragment.newInstance(this);
        fragment.show(getSupportFragmentManager() , "tagSelect");

    }

    /**
     * Request code 21 is the one onActivityResult checks; starting at "0" matches the id that
     * onActivityResult maps to a Folder list.
     */
    public final void pickThingList() {
        Intent intent = new Intent(this, ThingSelectOneActivity.class);
        intent.putExtra("startThingId", "0");
        intent.putExtra("isStartFolder", true);

        startActivityForResult(intent, 21);
    }

    /**
     * Trace: id "0" gives a Folder list with factor "0"; a loaded non-recurring folder gives
     * Folder; any other non-recurring item gives Tree; an item that fails to load or recurs
     * returns without changing the selection. Cancelled results and those without data are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (resultCode == RESULT_OK) {

                if (requestCode == 21) {
                    String thingId = data.getStringExtra("thingId");
                    ThingListParam listParam = new ThingListParam();
                    if (thingId.equals("0")) {
                        listParam.setType(ThingListParam.ThingListType.Folder);
                    } else {
                        Thing atachThing = ThingSys.loadThing(thingId, "");
                        if (atachThing != null && atachThing.getRecurType() == Thing.ThingRecurType.NoRecur) {
                            if (atachThing.getThingType() == Thing.ThingType.Folder) {
                                listParam.setType(ThingListParam.ThingListType.Folder);
                            } else {
                                listParam.setType(ThingListParam.ThingListType.Tree);
                            }
                        } else {
                            return;
                        }
                    }
                    listParam.setFactor(thingId);
                    widgetParam.setListParam(listParam);
                    updateListText();

                }

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each schedule button maps to the factor string that setScheduleList stores.
        switch (view.getId()) {
            case R.id.btn_nextMonth:
                setScheduleList("ScheNextMonth");
                break;
            case R.id.btn_thisMonth:
                setScheduleList("ScheThisMonth");
                break;
            case R.id.btn_nextWeek:
                setScheduleList("ScheNextWeek");
                break;
            case R.id.btn_thisWeek:
                setScheduleList("ScheThisWeek");
                break;
            case R.id.btn_7day:
                setScheduleList("Sche7day");
                break;
            case R.id.btn_today:
                setScheduleList("ScheToday");
                break;
            case R.id.btn_tomorrow:
                setScheduleList("ScheTomorrow");
                break;
            case R.id.btn_afterTomorrow:
                setScheduleList("ScheAfterTomorrow");
                break;
            case R.id.tv_select_thing:
                pickThingList();
                break;
            case R.id.tv_select_tag:
                showTagSelector();
                break;
            case R.id.tv_select_often:
                // Changes only the type of the current list parameter and keeps its existing
                // factor.
                widgetParam.getListParam().setType(ThingListParam.ThingListType.Often);
                updateListText();

                break;
            case R.id.ly_close:
                finish();
                break;
            case R.id.ly_save:
                saveWidgetConfig();
                break;
            // The second theme frame stores theme 1 and the first stores theme 0, matching
            // updateThemeImages.
            case R.id.fy_theme2:
                widgetParam.setTheme(1);
                updateThemeImages();
                break;
            case R.id.fy_theme1:
                widgetParam.setTheme(0);
                updateThemeImages();
                break;
            case R.id.txt_set:
                // Opens the system details screen for this app's own package.
                Intent appIntent = new Intent();
                appIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                appIntent.setData(uri);

                this.startActivity(appIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_list_configure);
        findViewById(R.id.ly_close).setOnClickListener(this);
        findViewById(R.id.ly_save).setOnClickListener(this);
        listText = (TextView) findViewById(R.id.tv_list_dis);
        findViewById(R.id.btn_today).setOnClickListener(this);
        findViewById(R.id.btn_tomorrow).setOnClickListener(this);
        findViewById(R.id.btn_afterTomorrow).setOnClickListener(this);
        findViewById(R.id.btn_7day).setOnClickListener(this);
        findViewById(R.id.btn_thisWeek).setOnClickListener(this);
        findViewById(R.id.btn_nextWeek).setOnClickListener(this);
        findViewById(R.id.btn_thisMonth).setOnClickListener(this);
        findViewById(R.id.btn_nextMonth).setOnClickListener(this);
        findViewById(R.id.txt_set).setOnClickListener(this);

        findViewById(R.id.tv_select_thing).setOnClickListener(this);
        findViewById(R.id.tv_select_tag).setOnClickListener(this);
        findViewById(R.id.tv_select_often).setOnClickListener(this);

        findViewById(R.id.fy_theme1).setOnClickListener(this);
        findViewById(R.id.fy_theme2).setOnClickListener(this);

        // A fresh launch takes the id from the intent; a recreated activity takes it from the
        // saved parameter string instead.
        if (savedInstanceState == null) {
            // Find the widget id from the intent.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // If this activity was started with an intent without an app widget ID, finish with an error.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // No widget id means nothing to configure, so the activity closes with the
                // cancelled result already set.
                finish();
                return;
            }

            List<ListWidgetParam> params = new ConfigCenter().getListWidgetParams();
            widgetParam = findWidgetParam(params, appWidgetId);
            // A widget with no stored entry starts from the defaults of the int constructor.
            if (widgetParam == null) {
                widgetParam = new ListWidgetParam(appWidgetId);
            }
        } else {
            // The key matches the one written in onSaveInstanceState; the id is parsed back out of
            // that string.
            widgetParam = new ListWidgetParam(savedInstanceState.getString("paramKey"));
            appWidgetId = widgetParam.getAppWidgetId();
        }

        updateListText();

        updateThemeImages();

    }

    /**
     * Theme 0 shows the first check image; any other value shows the second.
     */
    public final void updateThemeImages() {
        boolean isTheme1 = widgetParam.getTheme() == 0 ? true : false;
        findViewById(R.id.img_theme1).setVisibility(isTheme1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.img_theme2).setVisibility(isTheme1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the toString form, which the String constructor of ListWidgetParam parses back.
        outState.putString("paramKey", widgetParam.toString());
    }

    /**
     * Stores a Schedule-type list whose factor is the range key passed in by onClick, such as
     * "ScheToday".
     */
    public final void setScheduleList(String recentId) {
        ThingListParam listParam = new ThingListParam();
        listParam.setType(ThingListParam.ThingListType.Schedule);
        listParam.setFactor(recentId);

        widgetParam.setListParam(listParam);
        updateListText();
    }

}
