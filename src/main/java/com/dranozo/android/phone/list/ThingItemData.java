/*
 * Holds one adapter row: a fixed id and view type plus either a Thing or a Tag, with flags that
 * change as the row is displayed.
 */
package com.dranozo.android.phone.list;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;

public class ThingItemData {
    /**
     * View type codes; adapters switch on these to choose layouts and binding.
     */
    public static final int VIEW_FINISH_GROUP = 0;
    public static final int VIEW_OUT_TODO_GROUP = 1;
    public static final int VIEW_THING = 5;
    public static final int VIEW_TAG = 6;
    public static final int VIEW_NULL = 9;

    private final long mId;
    private final int mViewType;
    private Thing mThing;
    private Tag mTag;
    /**
     * Set on group rows to record whether they are expanded, which picks the arrow icon.
     */
    private boolean mIsExpland = false;
    private boolean mIsSelected = false;
    private boolean mIsNearDayMark = false;
    private int mLevel=1;

    public ThingItemData(long id,Thing t, int type) {
        this.mId = id;
        this.mViewType = type;
        mThing=t;
    }

    /**
     * Defaults the view type to VIEW_THING.
     */
    public ThingItemData(long id,Thing t) {
        this.mId = id;
        this.mViewType = VIEW_THING;
        mThing = t;
    }

    /**
     * Tag rows leave mThing null, so getThing returns null for them.
     */
    public ThingItemData(long id,Tag tag) {
        this.mId = id;
        this.mViewType = VIEW_TAG;
        mTag = tag;
    }

    /**
     * Two rows are equal when their ids match, whatever their content or type.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThingItemData)) {
            return false;
        }
        return ((ThingItemData) obj).getId() == getId();
    }

    public int getLevel() {
        return mLevel;
    }

    public long getId() {
        return mId;
    }

    public Tag getTag() {
        return mTag;
    }

    public Thing getThing() {
        return mThing;
    }

    public int getViewType() {
        return mViewType;
    }

    @Override
    public int hashCode() {
        // Casts the id to int, so equal ids always give equal hashes, as equals requires.
        return (int) mId;
    }

    public boolean isExpland() {
        return mIsExpland;
    }

    public boolean isIsNearDayMark() {
        return mIsNearDayMark;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setExpland(boolean mIsExpland) {
        this.mIsExpland = mIsExpland;
    }

    public void setIsNearDayMark(boolean mIsNearDayMark) {
        this.mIsNearDayMark = mIsNearDayMark;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public void setSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }

    @Override
    public String toString() {
        // Rows without a thing, such as group, empty or tag rows, print as "null".
        return (mThing == null) ? "null" : mThing.getTitle();
    }
}
