/*
 * Callbacks a list fragment sends to the activity hosting it.
 */
package com.dranozo.android.phone.list;

public interface ListFragmentListener {
    void onListBindData(ThingListParam param);

    void onMoreSelectChanged(boolean isMoreSelect);

    void setBottomMenuVisable(boolean visable);
}
