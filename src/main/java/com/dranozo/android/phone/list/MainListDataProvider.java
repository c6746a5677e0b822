package com.dranozo.android.phone.list;

import android.content.Context;
import android.util.Log;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingSort;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.service.TagExpressionParser;

public class MainListDataProvider {

    /**
     * Upper bound passed to ThingSys.getLatelyThings for the Lately list.
     */
    public static final int mLatelySum = 50;
    /**
     * Rows in display order; null until the first bindData, which then clears and reuses it,
     * though bindCommData and reOrder replace it with a new list.
     */
    private List<ThingItemData> mData;
    private ThingListParam mCurrListParam;
    /**
     * Whether finished rows are currently listed under the finished header; toggleFinishExplan
     * reads it to decide between removing and appending those rows.
     */
    private boolean mIsOpenGroupFinished = false;
    /**
     * Row-id counter, reset to 0 whenever all rows are rebuilt and incremented for every row
     * created, so ids are unique within one binding.
     */
    private long mDateId = 0;
    /**
     * Finished-thing count: the fetched list size when the group is open, a count query when
     * closed, and decremented by remove.
     */
    private int mFinishSum = 0;

    /**
     * getDate(false) suits the types bound here (Date, Lately, Search, Express) because they fetch
     * with status All or none, so the flag only affects removeRecur's sort direction.
     */
    private void bindCommData(boolean boolSetNearTagFlag) throws Exception {
        List<Thing> alldata = getDate(false);
        // With no things, one VIEW_NULL row is appended so the view can show its empty state, and
        // sorting is skipped.
        if (alldata.size() < 1) {
            mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
            return;
        }
        ThingSort.sortList(alldata, mCurrListParam);
        // Assigns a new list instead of appending; bindData has already cleared the old rows.
        mData = getThingItemData(alldata, boolSetNearTagFlag);
    }

    /**
     * 有完成分组的数据绑定
     */
    private void bindHasFinishGroupData(boolean boolSetNearTagFlag) throws Exception {
        // Calendar lists share one setting keyed by the type name, other types use their factor;
        // toggleFinishExplan writes back with the same keys.
        mIsOpenGroupFinished = ConfigCenter.isListFinishGroupStatus(
                mCurrListParam.getType() == ThingListParam.ThingListType.Calendar ?
                        ThingListParam.ThingListType.Calendar.name() : mCurrListParam.getFactor());

        if (mIsOpenGroupFinished) {
            List<Thing> todoThings = getDate(true);
            List<Thing> finishThings = getDate(false);
            mFinishSum = finishThings.size();
            ThingSort.sortList(todoThings, mCurrListParam);
            ThingSort.sortList(finishThings, mCurrListParam);
            mData.addAll(getThingItemData(todoThings, boolSetNearTagFlag));

            if (todoThings.size() < 1) {
                mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
            }

            if (mCurrListParam.getType() == ThingListParam.ThingListType.Schedule ||
                    mCurrListParam.getType() == ThingListParam.ThingListType.Calendar) {
                setOutTimeTodoData();
            }

            // The header is added only if something is finished; setExpland(true) marks it open
            // because its finished rows follow.
            if (mFinishSum > 0) {
                ThingItemData tid = new ThingItemData(mDateId++, null, ThingItemData.VIEW_FINISH_GROUP);
                tid.setExpland(true);
                mData.add(tid);
                mData.addAll(getThingItemData(finishThings, false));
            }
        } else {
            List<Thing> todoThings = getDate(true);
            ThingSort.sortList(todoThings, mCurrListParam);
            mData.addAll(getThingItemData(todoThings, boolSetNearTagFlag));

            if (todoThings.size() < 1) {
                mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
            }

            if (mCurrListParam.getType() == ThingListParam.ThingListType.Schedule ||
                    mCurrListParam.getType() == ThingListParam.ThingListType.Calendar) {
                setOutTimeTodoData();
            }

            // While collapsed, the count comes from count queries, so finished things are not
            // loaded.
            mFinishSum = getmFinishSum();
            if (mFinishSum > 0) {
                // Added last and left unexpanded, so toggleFinishExplan can expand by appending to
                // the end of the list.
                mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_FINISH_GROUP));
            }
        }
    }

    /**
     * Wraps each thing as a VIEW_THING row with a fresh id. When the flag is set, only the first
     * thing whose DateTime.daysBetween value (start day to today) lies in 0..3 gets the near-day
     * mark; e.g. values 5, 2, 1 mark only the second. A null list gives an empty result.
     */
    private List<ThingItemData> getThingItemData(List<Thing> things, boolean boolSetNearTagFlag) {
        List<ThingItemData> totd = new ArrayList<ThingItemData>();
        if (things == null) {
            return totd;
        }

        boolean hts_nearTagFlag = false;
        ThingItemData itemData;
        for (Thing t : things) {
            itemData = new ThingItemData(mDateId++, t, ThingItemData.VIEW_THING);
            if (boolSetNearTagFlag) {
                if (!hts_nearTagFlag) {
                    if (t.getDtStart() != null) {
                        // Works on a clone, so the thing's stored start Calendar is not passed to
                        // toStartOfDay.
                        int f_dateTime = DateTime.daysBetween(
                                DateTime.toStartOfDay((Calendar) t.getDtStart().clone()),
                                DateTime.toStartOfDay(Calendar.getInstance()));
                        if ((f_dateTime >= 0) && (f_dateTime < 4)) {
                            hts_nearTagFlag = true;
                            itemData.setIsNearDayMark(true);
                        }
                    }
                }
            }
            totd.add(itemData);
        }
        return totd;
    }

    /**
     * Loads often-used things with one row per thing id, sorts them, and inserts the often tags
     * just before the first entry of type Thing; e.g. [FolderA, FolderB, Thing1] becomes FolderA,
     * FolderB, the tags, Thing1. With no Thing-type entry, the tags go last.
     */
    private void bindOftenData() {
        List<Thing> things = ThingSys.getOftenThings();
        removeRecur(things, false);
        ThingSys.fillChildSums(things, false);
        ThingSort.sortList(things, mCurrListParam);
        boolean delImg = false;
        for (Thing t : things) {
            if (!delImg && (t.getThingType() == Thing.ThingType.Thing)) {
                delImg = true;
                bindOftenTag();
            }
            mData.add(new ThingItemData(mDateId++, t));
        }
        if (!delImg) {
            bindOftenTag();
        }
    }

    private void bindOftenTag() {
        List<Tag> tags = TagSys.getOftenTags();
        // A null tag list adds nothing.
        if (tags == null) {
            return;
        }

        for (Tag t : tags) {
            mData.add(new ThingItemData(mDateId++, t));
        }
    }

    /**
     * Gathers the things behind VIEW_THING rows in their current order and drops header and
     * VIEW_NULL rows; reOrder uses this to re-sort without querying.
     */
    private List<Thing> getAllThing() {
        List<Thing> things = new ArrayList<Thing>();
        for (ThingItemData tid : mData) {
            if (tid.getViewType() == ThingItemData.VIEW_THING) {
                things.add(tid.getThing());
            }
        }
        return things;
    }

    private List<Thing> getDate(boolean boolTodo) throws Exception {
        List<Thing> things = new ArrayList<Thing>();
        switch (mCurrListParam.getType()) {
            case Folder:
                things = ThingSys.getChildren(mCurrListParam.getFactor(), boolTodo ? Thing.ThingStatus.Todo : Thing.ThingStatus.Finish);
                break;
            case Tag:
                Tag tag = TagSys.getById(mCurrListParam.getFactor());
                // An unknown tag id aborts the whole bind with an exception.
                if (tag == null) {
                    throw new Exception("the tag not exist");
                }

                // General tags are listed directly; any other tag type is evaluated as a tag
                // expression.
                if (tag.getTagType() == Tag.TagType.General) {
                    ThingSys ts = new ThingSys();
                    things = ts.listByTag(mCurrListParam.getFactor(), boolTodo ? Thing.ThingStatus.Todo : Thing.ThingStatus.Finish);
                } else {
                    TagExpressionParser tag_expression = new TagExpressionParser(tag);
                    things = tag_expression.evaluate(boolTodo ? Thing.ThingStatus.Todo : Thing.ThingStatus.Finish, new ArrayList<>());
                }
                break;
            case Schedule:
                // Element 0 of the returned array is the range start and element 1 its end.
                Calendar[] scheduleDate = ThingHelper.getScheduleTime(mCurrListParam.getFactor());
                things = ThingSys.getThingsBetween(scheduleDate[0], scheduleDate[1],
                        boolTodo ? Thing.ThingStatus.Todo : Thing.ThingStatus.Finish);
                break;
            case Calendar:
                Calendar[] calendarDate = ThingHelper.getCalendarTime(mCurrListParam.getFactor());
                things = ThingSys.getThingsBetween(calendarDate[0], calendarDate[1],
                        boolTodo ? Thing.ThingStatus.Todo : Thing.ThingStatus.Finish);
                break;
            case Lately:
                things = ThingSys.getLatelyThings(mLatelySum);
                break;
            case Search:
                things = new ThingSys().searchTitleOrRemark(mCurrListParam.getFactor(), Thing.ThingStatus.All);
                break;
            case Express:
                Tag search_tag = new Tag();
                search_tag.setExpression(mCurrListParam.getFactor());
                TagExpressionParser tag_expression = new TagExpressionParser(search_tag);
                things = tag_expression.evaluate(Thing.ThingStatus.All, new ArrayList<>());
                break;
            case Date:
                // The factor must hold two date-times joined by "~": the start before it and the
                // end after it.
                String[] dateArray = mCurrListParam.getFactor().split("~");
                Calendar dateStart = DateTime.parseDateTime(dateArray[0]);
                Calendar dateEnd = DateTime.parseDateTime(dateArray[1]);
                things = ThingSys.getThingsBetween(dateStart, dateEnd, Thing.ThingStatus.All);
                break;
            default:
                break;
        }
        // Express lists whose expression resolves to FinishTime or EndTime keep every occurrence.
        // All other non-empty lists keep one occurrence per thing id.
        if (things.size() > 0) {
            //重复事项只显示一条
            if (mCurrListParam.getType() == ThingListParam.ThingListType.Express) {
                Tag.TagType tt = TagExpressionParser.resolveTagType(mCurrListParam.getFactor(), false);
                if (tt.equals(Tag.TagType.FinishTime) || tt.equals(Tag.TagType.EndTime)) {
                    ThingSys.fillChildSums(things, false);
                    return things;
                }
            }
            // removeRecur also re-sorts the list by id and start, which is why callers sort it
            // again afterwards.
            removeRecur(things, boolTodo);

            ThingSys.fillChildSums(things, false);
        }
        return things;
    }

    //移除重复事项（只用第一个重复事项）
    private synchronized void removeRecur(List<Thing> things, boolean boolTodo) {

        // Sorts by thing id and start date, then keeps the first of each run of equal ids; e.g.
        // ids A, A, B keep the first A and B. Removals are collected and applied after the loop
        // because removing while iterating the list would throw ConcurrentModificationException.
        String tempId = "";
        List<Thing> delThing = new ArrayList<Thing>();
        ThingSort.sortListByIdStartDate(things, boolTodo);
        for (Thing t : things) {
            if (t.getThingId().equals(tempId)) {
                delThing.add(t);
            } else {
                tempId = t.getThingId();
            }
        }
        for (Thing delT : delThing) {
            things.remove(delT);
        }
    }

    private void setOutTimeTodoData() {
        List<Thing> allDayThing = ThingSys.getOverdueTodos(Calendar.getInstance());
        if (allDayThing == null || allDayThing.size() < 1) {
            return;
        }
        ThingSys.fillChildSums(allDayThing, false);
        mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_OUT_TODO_GROUP));
        mData.addAll(getThingItemData(allDayThing, false));
    }

    /**
     * Counts finished things with count queries for the same folder, tag or date range that
     * getDate would use. Other types give 0.
     */
    private int getmFinishSum() {
        int finishSum = 0;
        switch (mCurrListParam.getType()) {
            case Folder:
                finishSum = ThingSys.countByParent(mCurrListParam.getFactor(), Thing.ThingStatus.Finish);
                break;
            case Tag:
                finishSum = ThingSys.countByTag(mCurrListParam.getFactor(), Thing.ThingStatus.Finish);
                break;
            case Schedule:
                Calendar[] scheduleDate1 = ThingHelper.getScheduleTime(mCurrListParam.getFactor());
                finishSum = ThingSys.countBetween(scheduleDate1[0], scheduleDate1[1], Thing.ThingStatus.Finish);
                break;
            case Calendar:
                Calendar[] calendarDate1 = ThingHelper.getCalendarTime(mCurrListParam.getFactor());
                finishSum = ThingSys.countBetween(calendarDate1[0], calendarDate1[1], Thing.ThingStatus.Finish);
                break;
            default:
                break;
        }
        return finishSum;
    }

    /**
     * Resets rows, id counter and open flag, then dispatches. Schedule, Calendar and Date lists
     * get the near-day mark; Often and unlisted types add no finished group.
     */
    public void bindData(ThingListParam listParam) throws Exception {
        if (mData == null) {
            mData = new ArrayList<ThingItemData>();
        }
        else{
            mData.clear();
        }
        mDateId = 0;
        mCurrListParam = listParam;
        mIsOpenGroupFinished = false;

        switch (mCurrListParam.getType()) {
            case Often:
                bindOftenData();
                break;
            case Folder:
            case Tag:
                bindHasFinishGroupData(false);
                break;
            case Schedule:
            case Calendar:
                bindHasFinishGroupData(true);
                break;
            case Date:
                bindCommData(true);
                break;
            case Lately:
            case Search:
            case Express:
                bindCommData(false);
                break;
            default:
                break;
        }
    }

    public ThingListParam getCurrListParam() {
        return mCurrListParam;
    }

    /**
     * Returns null for any position outside the list or before the first bind.
     */
    public ThingItemData get(int position) {
        if (mData == null || position < 0 || position > mData.size() - 1) {
            return null;
        }
        return mData.get(position);
    }

    public int getCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    /**
     * Returns the live list, not a copy; bindCommData and reOrder may replace it, so a held
     * reference can go stale.
     */
    public List<ThingItemData> getAll() {
        return mData;
    }

    /**
     * A list holding only a VIEW_NULL row still counts as having data.
     */
    public boolean hasData() {
        if (mData == null || mData.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts every selected row, header rows included; getSelectedThings keeps only VIEW_THING
     * rows.
     */
    public int getSelectedSum() {
        if (mData == null) {
            return 0;
        }

        int selectedSum = 0;
        for (ThingItemData tid : mData) {
            if (tid.isSelected()) {
                selectedSum++;
            }
        }
        return selectedSum;
    }

    public List<ThingItemData> getSelectedList() {
        List<ThingItemData> selectedData = new ArrayList<ThingItemData>();
        if (mData == null) {
            return selectedData;
        }

        for (ThingItemData tid : mData) {
            if (tid.isSelected()) {
                selectedData.add(tid);
            }
        }
        return selectedData;
    }

    public List<Thing> getSelectedThings() {
        List<Thing> selectedThings = new ArrayList<Thing>();
        if (mData == null) {
            return selectedThings;
        }

        for (ThingItemData tid : mData) {
            if (tid.isSelected() && tid.getViewType() == ThingItemData.VIEW_THING) {
                selectedThings.add(tid.getThing());
            }
        }
        return selectedThings;
    }

    public int getTodoThingSum() {
        int count = 0;
        if (mData == null) {
            return 0;
        }

        Thing t = null;
        for (ThingItemData tid : mData) {
            if (tid.getViewType() == ThingItemData.VIEW_THING) {
                t = tid.getThing();
                if (t == null) {
                    continue;
                }

                if (t.getThingType() == Thing.ThingType.Thing &&
                        t.getStatus() == Thing.ThingStatus.Todo) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Index of the first finished header, or -1; expects a bound list.
     */
    public int getFinishGroupPosition() {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                return i;
            }
        }

        return -1;
    }

    public int getFinishSum() {
        return mFinishSum;
    }

    /**
     * Re-queries instead of reading rows, then keeps only Finish status, which also filters the
     * types fetched with status All. Returns null if the query throws, after printing the trace.
     */
    public List<Thing> getFinishList() {
        List<Thing> list = null;
        try {
            List<Thing> l = getDate(false);
            list = new ArrayList<Thing>();
            for (Thing t : l) {
                if (t.getStatus() == Thing.ThingStatus.Finish) {
                    list.add(t);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * 展开/收缩已完成项
     */
    public void toggleFinishExplan() throws Exception {
        // Collapses or expands the finished group. Without a finished header it returns and
        // nothing changes.
        int fp = -1;
        int mdSize = mData.size();
        for (int i = 0; i < mdSize; i++) {
            if (mData.get(i).getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                fp = i;
                break;
            }
        }
        if (fp < 0) {
            return;
        }

        synchronized (this) {
            if (mIsOpenGroupFinished) {
                // Removes from the end backwards so each index still points at an unremoved row;
                // every row after the header goes.
                for (int i = mdSize - 1; i > fp; i--) {
                    mData.remove(i);
                }
            } else {
                List<Thing> finishThings = getDate(false);
                // Lately rows are not re-sorted.
                if (mCurrListParam.getType() != ThingListParam.ThingListType.Lately) {
                    ThingSort.sortList(finishThings, mCurrListParam);
                }

                if (finishThings.size() < 1) {
                    // Expanding an empty group shows a VIEW_NULL row under the header.
                    mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
                } else {
                    mData.addAll(getThingItemData(finishThings, false));
                }
            }
        }
        // Flipped only after the rows change, so if getDate throws, the flag and header stay as
        // they were.
        mIsOpenGroupFinished = !mIsOpenGroupFinished;
        mData.get(fp).setExpland(mIsOpenGroupFinished);

        // Persisted for Folder, Tag, Calendar and Schedule with the same keys that
        // bindHasFinishGroupData reads.
        switch (mCurrListParam.getType()) {
            case Folder:
                ConfigCenter.setListFinishGroupStatus(mCurrListParam.getFactor(), mIsOpenGroupFinished);
                break;
            case Tag:
                ConfigCenter.setListFinishGroupStatus(mCurrListParam.getFactor(), mIsOpenGroupFinished);
                break;
            case Calendar:
                ConfigCenter.setListFinishGroupStatus(ThingListParam.ThingListType.Calendar.name(),
                        mIsOpenGroupFinished);
                break;
            case Schedule:
                ConfigCenter.setListFinishGroupStatus(mCurrListParam.getFactor(), mIsOpenGroupFinished);
                break;
            default:
                break;
        }
    }

    /**
     * 更新事项
     */
    public void reOrder() throws Exception {
        //需要实时更新的view type
        switch (mCurrListParam.getType()) {
            // Often and Tag lists are fully rebound with new queries; Lately, Search and Express
            // re-sort the loaded rows without querying; Schedule, Calendar, Date and Folder keep
            // the list as it is.
            case Often:
                bindData(mCurrListParam);
                break;
            case Schedule:
                break;
            case Calendar:
                break;
            case Date:
                break;
            case Lately:
            case Search:
            case Express:
                // Only VIEW_THING rows survive the rebuild, so a list holding just a VIEW_NULL row
                // ends up empty.
                List<Thing> allThings = getAllThing();
                mData.clear();
                // Ids restart at 0 because every row is recreated.
                mDateId = 0;
                ThingSort.sortList(allThings, mCurrListParam);
                mData = getThingItemData(allThings, false);
                break;
            case Folder:
                break;
            case Tag:
                bindData(mCurrListParam);
                break;
            default:
                break;
        }
    }

    public void move(int currPosition, int toPosition) {
        // Swaps the two rows only; rows between them do not shift. Persisting the new order is
        // done separately by the drag methods.
        Collections.swap(mData, currPosition, toPosition);
    }

    public void clearSelect() {
        if (mData == null) {
            return;
        }

        for (ThingItemData tid : mData) {
            tid.setSelected(false);
        }
    }

    /**
     * 拖动排序(文件夹内)
     *
     * @param currPosition 拖动事项当前位置
     */
    public void dragSortInFolder(int currPosition) {
        Log.d("Ttdrag", "dragSort: " + currPosition);
        if (currPosition < 0 || currPosition >= getCount()) {
            return;
        }

        // Expects the dragged row to already sit at currPosition. Its sort number is set relative
        // to the rows at currPosition-1 and currPosition+1 and then saved.
        final int sortunit = 16;
        ThingItemData currItemData = get(currPosition);
        if (currItemData == null) {
            return;
        }

        double sortValue;
        Thing t = currItemData.getThing();
        if (currPosition == 0) {
            // At the top, the new sort number is one unit (16) below the next row's; at the bottom
            // it is one unit above the previous row's.
            sortValue = get(currPosition + 1).getThing().getSortNumber() - sortunit;
            t.setSortNumber(sortValue);
        } else if (currPosition == getCount() - 1) {
            sortValue = get(currPosition - 1).getThing().getSortNumber() + sortunit;
            t.setSortNumber(sortValue);
        } else {
            ThingItemData proItemData = get(currPosition - 1);
            ThingItemData nextItemData = get(currPosition + 1);

            // Next to the finished header, the row is placed just after the previous row or just
            // before the next row, depending on which side the header is.
            if (nextItemData.getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                t.setSortNumber(proItemData.getThing().getSortNumber() + sortunit);
            } else {
                if (proItemData.getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                    t.setSortNumber(nextItemData.getThing().getSortNumber() - sortunit);
                } else {
                    Thing nt = nextItemData.getThing();
                    Thing pt = proItemData.getThing();
                    double pno = pt.getSortNumber();
                    double nno = nt.getSortNumber();

                    // A folder dropped before a thing goes just after the previous row, and a
                    // thing dropped after a folder goes just before the next row.
                    if (t.getThingType() == Thing.ThingType.Folder &&
                            nt.getThingType() == Thing.ThingType.Thing) {
                        sortValue = pno + sortunit;
                        t.setSortNumber(sortValue);
                    } else if (t.getThingType() == Thing.ThingType.Thing &&
                            pt.getThingType() == Thing.ThingType.Folder) {
                        sortValue = nno - sortunit;
                        t.setSortNumber(sortValue);
                    } else {
                        // Takes the midpoint of the two neighbours, e.g. 10 and 30 give 20. Equal
                        // neighbours such as 10 and 10 give 10.5.
                        double c = nno - pno;
                        if (c == 0) {
                            c = 0.5;
                        } else {
                            c = c / 2;
                        }
                        sortValue = pno + c;
                        t.setSortNumber(sortValue);
                    }
                }
            }
        }
        ThingSys ts = new ThingSys();
        ts.onSortChanged(t);
    }

    /**
     * 拖动排序(日程/日历)
     */
    public void dragSortInSchDate(int currPosition, int toPostion) {
        Log.d("Ttdrag", "dragSort: " + currPosition);
        if (currPosition < 0 || currPosition >= getCount()) {
            return;
        }
        ThingItemData currItemData = get(currPosition);
        if (currItemData == null) {
            return;
        }

        Calendar calValue = null;
        Thing t = currItemData.getThing();
        // At the top, the new start is derived from the next row's start. In its midnight hour the
        // minute is halved (00:40 becomes 00:20) so the time stays on that day; otherwise it is 30
        // minutes earlier.
        if (currPosition == 0) {
            Thing nextT = get(currPosition + 1).getThing();
            Calendar nextCal = nextT.getDtStart();
            if (nextCal == null) {
                return;
            }

            calValue = (Calendar) nextCal.clone();
            if (nextCal.get(Calendar.HOUR_OF_DAY) == 0) {
                calValue.set(Calendar.MINUTE, (nextCal.get(Calendar.MINUTE) / 2));
            } else {
                calValue.add(Calendar.MINUTE, -30);
            }
        } else if (currPosition == getCount() - 1) {
            Thing nextT = get(currPosition - 1).getThing();
            Calendar nextCal = nextT.getDtStart();
            if (nextCal == null) {
                return;
            }
            calValue = (Calendar) nextCal.clone();
            // At the bottom, a previous start in the 23 hour moves by minute: over 30 goes to 50,
            // or to 59 from 50 up (23:45 becomes 23:50, 23:55 becomes 23:59); 30 or less adds 15
            // (23:20 becomes 23:35). Any other hour adds 30 minutes, keeping the time on the same
            // day.
            if (nextCal.get(Calendar.HOUR_OF_DAY) == 23) {
                int nextmin = nextCal.get(Calendar.MINUTE);
                if (nextmin > 30) {
                    calValue.set(Calendar.MINUTE, nextmin >= 50 ? 59 : 50);
                } else {
                    calValue.set(Calendar.MINUTE, nextmin + 15);
                }
            } else {
                calValue.add(Calendar.MINUTE, 30);
            }

        } else {
            ThingItemData proItemData = get(currPosition - 1);
            ThingItemData nextItemData = get(currPosition + 1);

            // Just above a finished or overdue header, the new start is placed after the previous
            // row's start by the same rule as the bottom case.
            if (nextItemData.getViewType() == ThingItemData.VIEW_FINISH_GROUP || nextItemData.getViewType() == ThingItemData.VIEW_OUT_TODO_GROUP) {
                Thing proT = proItemData.getThing();
                Calendar proCal = proT.getDtStart();

                if (proCal == null) {
                    return;
                }
                calValue = (Calendar) proCal.clone();
                if (calValue == null) {
                    return;
                }
                if (proCal.get(Calendar.HOUR_OF_DAY) == 23) {
                    int proMin = proCal.get(Calendar.MINUTE);
                    if (proMin > 30) {
                        calValue.set(Calendar.MINUTE, proMin >= 50 ? 59 : 50);
                    } else {
                        calValue.set(Calendar.MINUTE, proMin + 15);
                    }
                } else {
                    calValue.add(Calendar.MINUTE, 30);
                }
            } else {
                if (proItemData.getViewType() == ThingItemData.VIEW_FINISH_GROUP || proItemData.getViewType() == ThingItemData.VIEW_OUT_TODO_GROUP) {
                    // Just below a header, the row takes a sort number one SORT_STEP below the
                    // next row, and a start time earlier than the next row's by the same rule as
                    // the top case.
                    t.setSortNumber(nextItemData.getThing().getSortNumber() - ThingSys.SORT_STEP);

                    Thing preT = nextItemData.getThing();
                    Calendar preCal = preT.getDtStart();

                    if (preCal == null) {
                        return;
                    }

                    calValue = (Calendar) preCal.clone();
                    if (preCal.get(Calendar.HOUR_OF_DAY) == 0) {
                        calValue.set(Calendar.MINUTE, (preCal.get(Calendar.MINUTE) / 2));
                    } else {
                        calValue.add(Calendar.MINUTE, -30);
                    }
                } else {
                    Thing nextT = nextItemData.getThing();
                    Thing proT = proItemData.getThing();

                    if (proT == null || nextT == null) {
                        return;
                    }

                    Calendar proCal = proT.getDtStart();
                    Calendar nextCal = nextT.getDtStart();
                    if (proCal == null || nextCal == null) {
                        return;
                    }

                    calValue = (Calendar) proCal.clone();

                    // Adds half of DateTime.minutesBetween(next, previous) to the previous start;
                    // e.g. a difference of 60 gives the previous start plus 30. A difference of -1
                    // to 1 adds one minute instead.
                    int c = DateTime.minutesBetween(nextCal, proCal);
                    if (c <= 1 && c >= -1) {
                        //直接加1分钟
                        calValue.add(Calendar.MINUTE, 1);
                    } else {
                        calValue.add(Calendar.MINUTE, c / 2);
                    }
                }
            }
        }

        if (calValue == null) {
            return;
        }

        Calendar dtEnd = t.getDtEnd();

        // If the new start reaches or passes the current end, the end moves to the end of the new
        // start's day so the start stays before the end.
        if (dtEnd != null && calValue.compareTo(dtEnd) >= 0) {
            dtEnd = DateTime.toEndOfDay((Calendar) calValue.clone());
        }

        List<Thing> thingList = new ArrayList<Thing>();
        thingList.add(t);
        ThingSys ts = new ThingSys();
        // Saves the new start and end for just this thing.
        ts.setTimeBatch(thingList, calValue, dtEnd);
    }

    /**
     * Reparents the row at currPosition under the thing at toPosition. It returns false for a
     * missing row or a folder dropped onto a thing, otherwise the result of setParentBatch.
     */
    public boolean setParent(Context context, int currPosition, int toPosition) {
        ThingItemData parentData = get(toPosition);
        ThingItemData childData = get(currPosition);
        if (parentData == null || childData == null) {
            return false;
        }

        if (parentData.getThing().getThingType() == Thing.ThingType.Thing &&
                childData.getThing().getThingType() == Thing.ThingType.Folder) {
            return false;
        }

        List<Thing> setThings = new ArrayList<Thing>();
        setThings.add(childData.getThing());
        ThingSys ts = new ThingSys();
        boolean b = ts.setParentBatch(setThings, parentData.getThing().getThingId());
        if (b) {
            Thing t = parentData.getThing();
            // Only the cached child count of the parent shown in this list goes up; the moved
            // child's row stays in mData.
            t.setChildSum(parentData.getThing().getChildSum() + 1);

            if (t.isEncrypt()) {
                // Under an encrypted parent, the moved child's data and attachments are passed to
                // dataAndAnnexEncryDecry.
                new ThingHelper().dataAndAnnexEncryDecry(context, setThings, true, false);
            }
        }
        return b;
    }

    public boolean remove(int pos) {
        // Returns false for an out-of-range position and leaves the list unchanged.
        if (pos < 0 || pos >= mData.size()) {
            return false;
        }

        ThingItemData tid = mData.get(pos);
        if (tid.getThing() != null) {
            // Decrements the finished count when a finished thing's row is removed, keeping
            // getFinishSum in step with the shown rows.
            if (tid.getThing().getStatus() == Thing.ThingStatus.Finish) {
                mFinishSum--;
            }
        }

        mData.remove(pos);
        return true;
    }

}
