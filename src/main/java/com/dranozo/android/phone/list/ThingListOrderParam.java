/*
 * Holds a list sort setting made of a direction and a field, which default to ascending by the
 * custom order. The setting round-trips through text: toString writes "orderDir=X;orderField=Y;"
 * and the String constructor reads that form back, so the pair can be stored and later restored.
 * equals and hashCode use only these two values, and clone gives an independent copy.
 */
package com.dranozo.android.phone.list;

import java.io.Serializable;

public class ThingListOrderParam implements Serializable, Cloneable {

    private OrderDir mOrderDir = OrderDir.Asc;
    private OrderField mOrderField = OrderField.Custom;

    /**
     * Reads only the first two ";"-separated parts, in either order. Unknown keys are ignored, and
     * a null or empty string keeps the defaults.
     */
    public ThingListOrderParam(String info) {
        if (info == null || info.isEmpty()) {
            return;
        }
        try {
            String[] partArray = info.split(";");
            for (int i = 0; i < 2; i++) {
                String[] paramArray = partArray[i].split("=");
                switch (paramArray[0]) {
                    case "orderDir":
                        mOrderDir = OrderDir.valueOf(paramArray[1]);
                        break;
                    case "orderField":
                        mOrderField = OrderField.valueOf(paramArray[1]);
                        break;
                }
            }
        } catch (Exception e) {
            // Any parse failure is printed and swallowed, such as fewer than two parts or an enum
            // name that does not exist, so the fields keep whatever was set before the failure.
            e.printStackTrace();
        }
    }

    public ThingListOrderParam() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThingListOrderParam)) {
            return false;
        }
        ThingListOrderParam listParam = (ThingListOrderParam) obj;
        return listParam.getOrderField().equals(this.getOrderField()) && listParam.getOrderDir().equals(this.getOrderDir());
    }

    public OrderDir getOrderDir() {
        return mOrderDir;
    }

    public OrderField getOrderField() {
        return mOrderField;
    }

    @Override
    public int hashCode() {
        // XOR of the two enum hashes gives equal objects equal hashes, which matches equals.
        return getOrderDir().hashCode() ^ getOrderField().hashCode();
    }

    public void setOrderDir(OrderDir orderDir) {
        this.mOrderDir = orderDir;
    }

    public void setOrderField(OrderField orderField) {
        this.mOrderField = orderField;
    }

    @Override
    public String toString() {
        return "orderDir=" + mOrderDir.name() + ";orderField=" + mOrderField.name() + ";";
    }

    @Override
    public ThingListOrderParam clone() {
        ThingListOrderParam o = null;
        try {
            // Cloneable is implemented, so super.clone does not throw. A shallow copy is enough
            // because both fields are enums.
            o = (ThingListOrderParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public enum OrderDir {
        Asc, Desc
    }

    public enum OrderField {
        StartTime, EndTime, CompleteTime, Level, Title, CreateTime, LastEdit, Custom
    }
}
