/*
 * Holds one list widget's settings (its widget id, the list it shows and its theme) and converts
 * them to and from a single string of the form "id=<n>;" + list parameter string + "theme=<n>;".
 * ConfigCenter entries and the saved instance state of the configure screen both use this form.
 */
package com.dranozo.android.phone.widget;

import com.dranozo.android.phone.list.ThingListParam;

import java.io.Serializable;

public class ListWidgetParam implements Serializable, Cloneable {
    private int mAppWidgetId = 0;
    private ThingListParam mListParam;
    /**
     * Only 0 and 1 are set by the configure screen.
     */
    private int mTheme = 0;//0,1

    /**
     * New widgets default to a Schedule list with factor "ScheToday" and theme 0.
     */
    public ListWidgetParam(int appWidgetId) {
        mAppWidgetId = appWidgetId;
        mListParam = new ThingListParam();
        mListParam.setType(ThingListParam.ThingListType.Schedule);
        mListParam.setFactor("ScheToday");
    }

    /**
     * Example: "id=5;A;B;theme=1;" splits into "id=5", "A", "B", "theme=1"; substring(3) drops
     * "id=", the two middle pieces rebuild the list parameter, and substring(6) drops "theme=". If
     * parsing fails, the fields parsed so far keep their values and the rest keep their defaults,
     * leaving the list parameter null.
     */
    public ListWidgetParam(String param) {
        try {

            String[] params = param.split(";");
            mAppWidgetId = Integer.valueOf(params[0].substring(3));
            mListParam = new ThingListParam(params[1] + ";" + params[2] + ";");
            mTheme = Integer.valueOf(params[3].substring(6));

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Equal only when id, list parameter and theme all match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ListWidgetParam) {
            ListWidgetParam param = (ListWidgetParam) obj;
            if (param.getAppWidgetId() == getAppWidgetId() && param.getListParam().equals(getListParam()) && param.getTheme() == getTheme()) {
                return true;
            }
        }
        return false;
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    /**
     * Never returns null; when none is stored, a fresh ThingListParam is returned but not kept, so
     * changes made to it are lost.
     */
    public ThingListParam getListParam() {
        return mListParam == null ? new ThingListParam() : mListParam;
    }

    public void setListParam(ThingListParam listParam) {
        mListParam = listParam;
    }

    public int getTheme(){
        return mTheme;
    }

    public void setTheme(int theme){
        mTheme = theme;
    }

    /**
     * Uses the id alone, which stays consistent with equals because equal objects always share an
     * id.
     */
    @Override
    public int hashCode() {
        return getAppWidgetId();
    }

    @Override
    public String toString() {
        return "id=" + getAppWidgetId() + ";" + getListParam().toString() + "theme=" + getTheme() + ";";
    }

    /**
     * Object.clone copies fields, so the copy shares the same ThingListParam instance.
     */
    @Override
    public ListWidgetParam clone() {
        try {
            return (ListWidgetParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
