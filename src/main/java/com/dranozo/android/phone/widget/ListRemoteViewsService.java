/*
 * Supplies the list widget's row views: each request gets a new WidgetListViewFactory built from
 * the requesting intent.
 */
package com.dranozo.android.phone.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import widgetdata.WidgetListViewFactory;

public class ListRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListViewFactory(this,
                intent);
    }
}
