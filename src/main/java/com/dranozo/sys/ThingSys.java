package com.dranozo.sys;

import app.database.TagDao;
import app.database.ThingDao;
import app.http.AnnexFileCrypto;
import app.http.Database;
import app.service.AlarmService;

import com.dranozo.entity.Alarm;
import com.dranozo.entity.AlarmTrigger;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.DoRange;
import com.dranozo.entity.Thing.ThingRecurType;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.entity.Thing.ThingType;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds, loads and changes things over ThingDao and tells the listeners what changed. Audit times
 * are stored UTC and loaded as local time; DTStart and DTEnd are local. An occurrence of a
 * repeating thing is a row with the series' ThingId and RecurId = its compact start time; the
 * series' own row (RecurId '') holds the rule and the alarm triggers.
 */
public class ThingSys {

    public enum ThingHandleType {
        add, edit, setTime, setAlarm, setCompleted, restoreRecycle, toRecycle, setLev, setEncrypt,
        setParent, sortChild, setTag, setOften, folderAdd, folderEdit, folderSort, folderSetParent,
        folderToRecycle
    }

    public static class ThingEvent {
        public ThingHandleType type;
        public Thing thing;

        public ThingEvent(ThingHandleType type, Thing thing) {
            this.type = type;
            this.thing = thing;
        }
    }

    public interface ThingListener {
        void handleThingsEvent(ThingEvent e);
    }

    public interface ThingEventListener extends ThingListener {
    }

    /** Gap left between sort numbers of siblings. */
    public static final double SORT_STEP = 16.0;
    /** Occurrences are made up to this many days ahead. */
    public static final int RECUR_DAYS_AHEAD = 31;

    public static List<ThingListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ThingListener l) {
        listeners.add(l);
    }

    public static void removeListener(ThingListener l) {
        listeners.remove(l);
    }

    /**
     * The folder tree and the tag counts are dropped first, so listeners that rebuild from them
     * see the change.
     */
    public static void dispatchEvent(ThingEvent e) {
        ThingFolderSys.clearCache();
        if (TagSys.cachedRoot != null) {
            TagSys.updateThingsSums();
        }
        for (ThingListener l : listeners) {
            l.handleThingsEvent(e);
        }
    }

    // ---- loading ----

    /**
     * One row with its times in local time, deleted rows included; null when it is missing.
     */
    public static Thing loadThing(String id, String rid) {
        if (id == null) {
            return null;
        }
        Thing t = new ThingDao().getThing(id, rid == null ? "" : rid);
        normalizeDates(t);
        return t;
    }

    public static Thing getThing(String id, String rid) {
        Thing t = loadThing(id, rid);
        ThingDao.fillChildSums(t, false);
        return t;
    }

    /**
     * The thing with its tags and the alarms of this occurrence.
     */
    public Thing loadThingDetail(String id, String rid) {
        Thing t = loadThing(id, rid);
        if (t != null) {
            t.setTagList(new TagDao().getTagsForThing(id));
            t.setAlarmList(new AlarmService().getAlarmsOf(id, t.getRecurId()));
        }
        return t;
    }

    public static void normalizeDates(Thing t) {
        if (t == null) {
            return;
        }
        DateTime.toLocal(t.getCreateTime());
        DateTime.toLocal(t.getLastModify());
        DateTime.toLocal(t.getLastEditTime());
    }

    public static List<Thing> local(List<Thing> list) {
        if (list != null) {
            for (Thing t : list) {
                normalizeDates(t);
            }
        }
        return list;
    }

    public static void fillChildSums(List<Thing> list, boolean isDeleted) {
        ThingDao.fillChildSumsAll(list, isDeleted);
    }

    public static int countByParent(String pid, ThingStatus status) {
        return ThingDao.countNonRecurChildren(pid, status);
    }

    public static int countByKeyword(String pid, ThingStatus status) {
        return ThingDao.countNonRecurChildren(pid, status);
    }

    public static int getChildSum(String pid, ThingStatus status) {
        return ThingDao.countMasterChildren(pid, status);
    }

    public static List<Thing> getChildren(String pid, ThingStatus status) {
        return local(ThingDao.listChildThings(pid, status));
    }

    public static List<Thing> getChildList(String pid, ThingStatus status) {
        return getChildren(pid, status);
    }

    /** The "often" things. */
    public static List<Thing> getOftenThings() {
        return local(ThingDao.listGoals());
    }

    /** The lately edited things, at most top of them. */
    public static List<Thing> getLatelyThings(int top) {
        return local(ThingDao.listRecentThings(top));
    }

    public static List<Thing> getThingsBetween(Calendar start, Calendar end, ThingStatus status) {
        return local(ThingDao.listScheduledInRange(start, end, status));
    }

    public static int countBetween(Calendar start, Calendar end, ThingStatus status) {
        return ThingDao.countScheduledInRange(start, end, status);
    }

    /** Unfinished things whose end is before the day. */
    public static List<Thing> getOverdueTodos(Calendar day) {
        return local(ThingDao.listOverdueTodos(day));
    }

    public static int countByTag(String tagId, ThingStatus status) {
        return ThingDao.countByTag(tagId, status);
    }

    /** 0 counts all things, 1 folders, 2 things. */
    public static int countByType(int type) {
        return ThingDao.countThingsByType(type);
    }

    /** Whether id is rootId or lies under it. */
    public static boolean isDescendant(String rootId, String id) {
        return new ThingDao().isDescendant(rootId, id);
    }

    public static boolean isAncestor(String rootId, String id) {
        return isDescendant(rootId, id);
    }

    /** The occurrences of a repeating thing (with its series row); null for a plain thing. */
    public List<Thing> getOccurrences(Thing thing, ThingStatus status) {
        return local(new ThingDao().listRecurrences(thing, status));
    }

    /** The list and everything under its items, each once. */
    public List<Thing> expandWithChildren(List<Thing> list) {
        Set<Thing> all = new LinkedHashSet<>(list);
        for (Thing t : list) {
            addDescendants(t.getThingId(), all);
        }
        return new ArrayList<>(all);
    }

    private static void addDescendants(String id, Set<Thing> all) {
        for (String[] ids : new ThingDao().listChildIds(id)) {
            Thing child = loadThing(ids[0], ids[1]);
            if (child != null && all.add(child)) {
                addDescendants(ids[0], all);
            }
        }
    }

    // ---- tag expression and search lists ----

    public List<Thing> listByTag(String tagId, ThingStatus status) {
        return local(new ThingDao().listByTag(tagId, status));
    }

    public List<Thing> getAllByStatus(ThingStatus status) {
        return local(new ThingDao().listByStatus(status));
    }

    public List<Thing> getThingsByTime(Tag.TagType type, Calendar start, Calendar end, ThingStatus status) {
        return local(new ThingDao().listByTimeField(type, start, end, status));
    }

    /** With or without a body. */
    public List<Thing> getByHasBody(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByFlagBit4(isSet, status));
    }

    /** With or without a start time. */
    public List<Thing> getByHasStart(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByDtStartSet(isSet, status));
    }

    /** With or without children. */
    public List<Thing> getByHasChildren(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByParentLink(isSet, status));
    }

    /** With or without a parent. */
    public List<Thing> getByHasParent(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByParentSet(isSet, status));
    }

    /** With or without tags. */
    public List<Thing> getByHasTags(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByTagLength(isSet, status));
    }

    /** Things carrying the tag name. */
    public List<Thing> listByTagName(String tagName, ThingStatus status) {
        return local(new ThingDao().listByTagLike(tagName, status));
    }

    /** Occurrences of repeating things, or the others. */
    public List<Thing> getByIsOccurrence(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByRecurIdSet(isSet, status));
    }

    /** With or without an alarm. */
    public List<Thing> getByHasAlarm(boolean isSet, ThingStatus status) {
        return local(new ThingDao().listByFlagBit2(isSet, status));
    }

    /** Title contains text. */
    public List<Thing> searchTitle(String text, ThingStatus status) {
        return local(new ThingDao().searchTitle(text, status));
    }

    /** Body contains text. */
    public List<Thing> searchRemark(String text, ThingStatus status) {
        return local(new ThingDao().searchRemark(text, status));
    }

    public List<Thing> getByPriorityRange(int from, int to, ThingStatus status) {
        return local(new ThingDao().listByPriorityRange(from, to, status));
    }

    public List<Thing> getThingsByPriority(int priority, ThingStatus status) {
        return local(new ThingDao().listByPriority(priority, status));
    }

    /** Title or body contains text. */
    public List<Thing> searchTitleOrRemark(String text, ThingStatus status) {
        return local(new ThingDao().searchTitleOrRemark(text, status));
    }

    // ---- add and edit ----

    /**
     * 0 ok, -6 start after end, -7 a repeat without a start, -8 an alarm that needs a start
     * without one.
     */
    public static int checkTimes(Thing t) {
        if (t.getDtStart() != null && t.getDtEnd() != null && t.getDtStart().after(t.getDtEnd())) {
            return -6;
        }
        if (t.getDtStart() == null && !t.getRecurRuleStr().isEmpty()) {
            return -7;
        }
        if (t.getDtStart() == null && t.getAlarmList() != null) {
            for (Alarm a : t.getAlarmList()) {
                if (new AlarmTrigger(a.getTrigger()).type != AlarmTrigger.TriggerType.VALUE) {
                    return -8;
                }
            }
        }
        return 0;
    }

    /**
     * Writes the Tags text from the tag list and the alarm flag, and gives each alarm its ids and
     * time from the thing's start.
     */
    public static void prepare(Thing t) {
        StringBuilder tags = new StringBuilder();
        for (Tag tag : t.getTagList()) {
            tags.append(",").append(tag.getName());
        }
        t.setTags(tags.length() > 0 ? tags.append(",").toString() : "");
        t.setHasAlarm(t.getAlarmList() != null && !t.getAlarmList().isEmpty());
        if (t.getAlarmList() != null) {
            for (Alarm a : t.getAlarmList()) {
                a.setAlarmId(Database.newId());
                a.setThingId(t.getThingId());
                a.setThingRid(t.getRecurId());
                a.setAlarmTime(new AlarmTrigger(a.getTrigger()).apply(t.getDtStart()));
                a.setLastAlarmTime(null);
            }
        }
    }

    public int addThing(Thing t) {
        int check = checkTimes(t);
        if (check != 0) {
            return check;
        }
        t.setThingId(Database.newId());
        t.setRecurId("");
        prepare(t);
        if (!new ThingDao().saveThing(t)) {
            return -1;
        }
        if (t.getRecurType() == ThingRecurType.RecurMetadata) {
            refreshRecur(t, false);
        }
        dispatchEvent(new ThingEvent(ThingHandleType.add, t));
        return 0;
    }

    /**
     * Saves neu over old. For a repeating thing, range One changes this occurrence, Next ends the
     * series before it and starts a new series with neu, All changes the series (a new time or
     * rule remakes its occurrences). Returns the codes of addThing, or -1.
     */
    public int updateThing(Thing old, Thing neu, DoRange range) {
        int check = checkTimes(neu);
        if (check != 0) {
            return check;
        }
        ThingDao dao = new ThingDao();
        neu.setThingId(old.getThingId());
        neu.setThingType(old.getThingType());
        neu.setIconNumber(old.getIconNumber());
        neu.setSortNumber(old.getSortNumber());
        neu.setStatus(old.getStatus());
        neu.setDtFinish(old.getDtFinish());
        boolean ok;
        ThingRecurType type = old.getRecurType();
        if (type == ThingRecurType.NoRecur) {
            neu.setRecurId("");
            prepare(neu);
            ok = dao.updateThing(old, neu, true, true, true);
            if (ok && !neu.getRecurRuleStr().isEmpty()) {
                refreshRecur(neu, false);
            }
        } else if (type == ThingRecurType.RecurData && range == DoRange.One) {
            neu.setRecurId(old.getRecurId());
            neu.setRecurRuleStr("");
            prepare(neu);
            ok = dao.updateRecurInstance(old, neu, true, true);
        } else if (type == ThingRecurType.RecurData && range == DoRange.Next) {
            Thing main = (Thing) old.clone();
            main.setRecurRuleStr(ruleEndingBefore(old.getRecurRuleStr(), old.getDtStart()));
            neu.setRecurRuleStr(ruleGoingOnFrom(neu.getRecurRuleStr(), old.getRecurRuleStr(),
                    dao.findThing(old.getThingId(), "").getDtStart(), old.getDtStart()));
            neu.setThingId(Database.newId());
            neu.setRecurId("");
            neu.setStatus(ThingStatus.Todo);
            neu.setDtFinish(null);
            prepare(neu);
            ok = dao.splitRecurrence(main, neu);
            if (ok && !neu.getRecurRuleStr().isEmpty()) {
                refreshRecur(neu, false);
            }
        } else {
            Thing master = dao.findThing(old.getThingId(), "");
            if (master == null) {
                return -1;
            }
            if (type == ThingRecurType.RecurData && old.getDtStart() != null && neu.getDtStart() != null) {
                // The occurrence's change of time moves the series' start by as much
                long length = neu.getDtEnd() == null ? -1 : neu.getDtEnd().getTimeInMillis() - neu.getDtStart().getTimeInMillis();
                Calendar start = (Calendar) master.getDtStart().clone();
                start.setTimeInMillis(start.getTimeInMillis() + neu.getDtStart().getTimeInMillis() - old.getDtStart().getTimeInMillis());
                neu.setDtStart(start);
                if (length >= 0) {
                    Calendar end = (Calendar) start.clone();
                    end.setTimeInMillis(start.getTimeInMillis() + length);
                    neu.setDtEnd(end);
                }
            }
            neu.setRecurId("");
            neu.setStatus(master.getStatus());
            prepare(neu);
            boolean remake = !neu.getRecurRuleStr().equals(master.getRecurRuleStr())
                    || !DateTime.formatIso(neu.getDtStart()).equals(DateTime.formatIso(master.getDtStart()))
                    || !DateTime.formatIso(neu.getDtEnd()).equals(DateTime.formatIso(master.getDtEnd()));
            ok = dao.updateThing(master, neu, remake, true, true);
            if (ok && remake) {
                refreshRecur(neu, false);
            } else if (ok) {
                // The series' alarms were replaced, so each coming occurrence gets them again
                for (Thing t : dao.listRecurrences(neu, ThingStatus.Todo)) {
                    if (t.getRecurType() == ThingRecurType.RecurData) {
                        t.setAlarmList(copyAlarms(neu.getAlarmList(), t));
                        dao.updateTimesAndAlarms(t);
                    }
                }
            }
        }
        if (!ok) {
            return -1;
        }
        dispatchEvent(new ThingEvent(ThingHandleType.edit, neu));
        return 0;
    }

    /** The rule with an UNTIL just before start, so the series ends there. */
    public static String ruleEndingBefore(String rule, Calendar start) {
        try {
            Calendar until = DateTime.addMinutes(start, 0);
            until.add(Calendar.SECOND, -1);
            return new RecurRule(rule).getRuleStr(false) + ";UNTIL="
                    + DateTime.formatCompact(DateTime.toUtc(until), true) + ";";
        } catch (Exception e) {
            return rule;
        }
    }

    /**
     * The rule of the series split off at start: a COUNT that the old rule has too becomes the
     * number of occurrences the old series, begun at seriesStart, has left from start on, so the
     * repeat still ends where it did.
     */
    public static String ruleGoingOnFrom(String rule, String oldRule, Calendar seriesStart, Calendar start) {
        try {
            RecurRule old = new RecurRule(oldRule);
            if (old.getCount() <= 0 || !RecurRule.extractEndStr(rule).equals(RecurRule.extractEndStr(oldRule))) {
                return rule;
            }
            old.setStartTime(seriesStart);
            Calendar before = DateTime.addMinutes(start, 0);
            before.add(Calendar.SECOND, -1);
            return new RecurRule(rule).getRuleStr(false) + ";COUNT="
                    + (old.getCount() - old.getDates(null, before, 0).size()) + ";";
        } catch (Exception e) {
            return rule;
        }
    }

    /**
     * Merges the listed things into neu: neu is added, their children move under it, and they
     * are deleted.
     */
    public int addThingToGroup(List<Thing> merged, Thing neu) {
        int check = checkTimes(neu);
        if (check != 0) {
            return check;
        }
        neu.setThingId(Database.newId());
        neu.setRecurId("");
        prepare(neu);
        ThingDao dao = new ThingDao();
        if (!dao.saveThing(neu) || !dao.moveChildren(merged, neu)) {
            return -1;
        }
        if (neu.getRecurType() == ThingRecurType.RecurMetadata) {
            refreshRecur(neu, false);
        }
        dispatchEvent(new ThingEvent(ThingHandleType.add, neu));
        return 0;
    }

    /**
     * Mode 0 appends under parent, 1 goes just above neighbour, 2 just below it.
     */
    public double computeSortNumber(Thing parent, Thing neighbour, int mode) {
        String pid = parent == null ? Thing.THING_ROOT_ID : parent.getThingId();
        if (mode == 0 || neighbour == null) {
            return ThingDao.getMaxSortNumber(pid) + SORT_STEP;
        }
        List<Thing> siblings = sortedSiblings(neighbour.getParentId(), null, ThingStatus.All);
        return sortNextTo(siblings, neighbour, mode == 2, null);
    }

    private static List<Thing> sortedSiblings(String pid, Thing except, ThingStatus status) {
        List<Thing> siblings = ThingDao.listChildThings(pid, status);
        siblings.remove(except);
        Collections.sort(siblings, new Comparator<Thing>() {
            @Override
            public int compare(Thing a, Thing b) {
                return Double.compare(a.getSortNumber(), b.getSortNumber());
            }
        });
        return siblings;
    }

    /**
     * The sort number for a place just after (or before) target among siblings. When the two
     * neighbours are equal, the later siblings move up by 1 and go into toUpdate.
     */
    private static double sortNextTo(List<Thing> siblings, Thing target, boolean after, List<Thing> toUpdate) {
        int i = siblings.indexOf(target);
        Thing prev = after ? target : (i > 0 ? siblings.get(i - 1) : null);
        Thing next = after ? (i >= 0 && i + 1 < siblings.size() ? siblings.get(i + 1) : null) : target;
        if (prev == null) {
            return next.getSortNumber() - SORT_STEP;
        }
        if (next == null) {
            return prev.getSortNumber() + SORT_STEP;
        }
        if (next.getSortNumber() == prev.getSortNumber() && toUpdate != null) {
            for (int j = siblings.indexOf(next); j < siblings.size(); j++) {
                Thing t = siblings.get(j);
                t.setSortNumber(t.getSortNumber() + 1);
                toUpdate.add(t);
            }
        }
        return (prev.getSortNumber() + next.getSortNumber()) / 2;
    }

    /**
     * Puts thing next to target, under target's parent: after it when after is true. 1 when
     * saved, -4 when target lies under thing, -1 when saving fails.
     */
    private static int placeNextTo(Thing thing, Thing target, boolean after, ThingStatus status) {
        if (isDescendant(thing.getThingId(), target.getParentId())) {
            return -4;
        }
        List<Thing> toUpdate = new ArrayList<>();
        List<Thing> siblings = sortedSiblings(target.getParentId(), thing, status);
        thing.setSortNumber(sortNextTo(siblings, target, after, toUpdate));
        thing.setParentId(target.getParentId());
        return new ThingDao().updateSortOrder(thing, toUpdate) ? 1 : -1;
    }

    /** Drag in a list: cur goes after border when isPrev (border is the row above), else before it. */
    public int dragSort(Thing cur, Thing border, boolean isPrev, ThingStatus status) {
        int r = placeNextTo(cur, border, isPrev, status);
        if (r == 1) {
            dispatchEvent(new ThingEvent(ThingHandleType.sortChild, cur));
        }
        return r;
    }

    /** Drag of a folder in the drawer; isNext puts it after target. */
    public int moveThing(Thing folder, Thing target, boolean isNext, ThingStatus status) {
        int r = placeNextTo(folder, target, isNext, status);
        if (r == 1) {
            dispatchEvent(new ThingEvent(ThingHandleType.folderSort, folder));
        }
        return r;
    }

    public void onSortChanged(Thing t) {
        new ThingDao().updateSortNumber(t);
        dispatchEvent(new ThingEvent(ThingHandleType.sortChild, t));
    }

    // ---- batch changes ----

    public void setCompletedBatch(List<Thing> list, boolean finish) {
        ThingDao dao = new ThingDao();
        for (Thing item : list) {
            // the callers keep their things as they were: their undo flips the state they hold
            Thing t = (Thing) item.clone();
            t.setStatus(finish ? ThingStatus.Finish : ThingStatus.Todo);
            t.setDtFinish(finish ? DateTime.now() : null);
            dao.updateFinish(t);
            // The last open occurrence done: the next one is made now
            if (finish && t.getRecurType() == ThingRecurType.RecurData && dao.noActiveInstances(t)) {
                Thing master = dao.findThing(t.getThingId(), "");
                if (master != null && !master.isDel()) {
                    refreshRecur(master, true);
                }
            }
        }
        dispatchEvent(new ThingEvent(ThingHandleType.setCompleted, list.isEmpty() ? null : list.get(0)));
    }

    public void setFinish(List<Thing> list, boolean finish) {
        setCompletedBatch(list, finish);
    }

    /**
     * Moves the things, with everything under them, to the recycle bin. Next ends the series
     * before the given occurrence.
     */
    public void deleteThingsInRange(List<Thing> list, DoRange range) {
        ThingDao dao = new ThingDao();
        boolean folder = false;
        for (Thing t : list) {
            Thing item = t;
            if (range == DoRange.Next && t.getRecurType() == ThingRecurType.RecurData) {
                Thing master = dao.findThing(t.getThingId(), "");
                item = (Thing) t.clone();
                item.setRecurRuleStr(ruleEndingBefore(master == null ? "" : master.getRecurRuleStr(), t.getDtStart()));
            }
            dao.deleteByRange(item, range);
            if (t.getRecurType() != ThingRecurType.RecurData || range == DoRange.All) {
                setDeletedUnder(dao, t.getThingId(), true);
            }
            folder |= t.getThingType() == ThingType.Folder;
        }
        dispatchEvent(new ThingEvent(folder ? ThingHandleType.folderToRecycle : ThingHandleType.toRecycle, null));
    }

    public void toRecycle(List<Thing> list, DoRange range) {
        deleteThingsInRange(list, range);
    }

    private static void setDeletedUnder(ThingDao dao, String id, boolean isDeleted) {
        for (String[] ids : dao.listChildIds(id)) {
            Thing child = new Thing();
            child.setThingId(ids[0]);
            child.setRecurId(ids[1]);
            dao.setDeleted(child, isDeleted);
            if (!ids[0].equals(id)) {
                setDeletedUnder(dao, ids[0], isDeleted);
            }
        }
    }

    public void restoreFromRecycle(List<Thing> list) {
        ThingDao dao = new ThingDao();
        for (Thing t : list) {
            dao.setDeleted(t, false);
            setDeletedUnder(dao, t.getThingId(), false);
        }
        dispatchEvent(new ThingEvent(ThingHandleType.restoreRecycle, null));
    }

    public void restoreRecycle(List<Thing> list) {
        restoreFromRecycle(list);
    }

    // ---- recycle bin ----

    public List<Thing> getDeletedRoots() {
        return local(new ThingDao().listDeletedRoots());
    }

    public List<Thing> getDeletedChildren(String parentId) {
        return local(new ThingDao().listDeletedChildren(parentId));
    }

    public List<Thing> searchDeleted(String text) {
        return local(new ThingDao().searchDeleted(text));
    }

    public boolean clearRecycle() {
        boolean ok = new ThingDao().purgeDeleted();
        dispatchEvent(new ThingEvent(ThingHandleType.toRecycle, null));
        return ok;
    }

    public int countRecycle() {
        return new ThingDao().countDeleted();
    }

    /** Deletes recycled things for good. */
    public void deleteThings(List<Thing> list) {
        new ThingDao().deleteThings(list);
        dispatchEvent(new ThingEvent(ThingHandleType.toRecycle, null));
    }

    // ---- parent, times, alarms, level, often, tags, flag, encryption ----

    /**
     * Appends the things under pid; false when pid is one of them or lies under one of them.
     */
    public boolean setParentBatch(List<Thing> list, String pid) {
        boolean folder = false;
        for (Thing t : list) {
            if (isDescendant(t.getThingId(), pid)) {
                return false;
            }
            folder |= t.getThingType() == ThingType.Folder;
        }
        double sort = ThingDao.getMaxSortNumber(pid);
        for (Thing t : list) {
            sort += SORT_STEP;
            t.setSortNumber(sort);
            t.setParentId(pid);
        }
        boolean ok = new ThingDao().moveToParent(list, pid) > 0;
        if (ok) {
            dispatchEvent(new ThingEvent(folder ? ThingHandleType.folderSetParent : ThingHandleType.setParent, null));
        }
        return ok;
    }

    public boolean setParent(List<Thing> list, String pid) {
        return setParentBatch(list, pid);
    }

    /**
     * New times (null clears them); each thing keeps its alarms, moved with the start.
     */
    public void setTimeBatch(List<Thing> list, Calendar start, Calendar end) {
        ThingDao dao = new ThingDao();
        for (Thing t : list) {
            t.setDtStart(start == null ? null : (Calendar) start.clone());
            t.setDtEnd(end == null ? null : (Calendar) end.clone());
            List<Alarm> alarms = new ArrayList<>();
            for (Alarm a : new AlarmService().getAlarmsOf(t.getThingId(), t.getRecurId())) {
                AlarmTrigger trigger = new AlarmTrigger(a.getTrigger());
                if (trigger.apply(start) != null) {
                    alarms.add(a);
                }
            }
            t.setAlarmList(copyAlarms(alarms, t));
            dao.updateTimesAndAlarms(t);
        }
        dispatchEvent(new ThingEvent(ThingHandleType.setTime, null));
    }

    public void setTime(List<Thing> list, Calendar start, Calendar end) {
        setTimeBatch(list, start, end);
    }

    /**
     * New times and alarms; alarmStr is "action#trigger", several joined by "&" ("" for none).
     */
    public void setTimeAndAlarms(Thing t, Calendar start, Calendar end, String alarmStr) {
        List<Alarm> alarms = new ArrayList<>();
        for (String s : alarmStr == null ? new String[0] : alarmStr.split("&")) {
            String[] parts = s.split("#");
            if (parts.length >= 2) {
                alarms.add(new Alarm(parts[1], Alarm.AlarmAction.valueOf(Integer.parseInt(parts[0].trim()))));
            }
        }
        t.setDtStart(start);
        t.setDtEnd(end);
        t.setAlarmList(copyAlarms(alarms, t));
        new ThingDao().updateTimesAndAlarms(t);
        dispatchEvent(new ThingEvent(ThingHandleType.setAlarm, t));
    }

    public void setTimeAndAlarm(Thing t, Calendar start, Calendar end, String alarmStr) {
        setTimeAndAlarms(t, start, end, alarmStr);
    }

    /** New alarms with the triggers of alarms, for thing t and its start. */
    public static List<Alarm> copyAlarms(List<Alarm> alarms, Thing t) {
        List<Alarm> list = new ArrayList<>();
        if (alarms != null) {
            for (Alarm a : alarms) {
                list.add(new Alarm(a.getTrigger(), a.getAction()));
            }
        }
        Thing holder = new Thing();
        holder.setThingId(t.getThingId());
        holder.setRecurId(t.getRecurId());
        holder.setDtStart(t.getDtStart());
        holder.setAlarmList(list);
        prepare(holder);
        return list;
    }

    public boolean setLevelBatch(List<Thing> list, int level) {
        boolean ok = new ThingDao().updatePriority(list, level);
        dispatchEvent(new ThingEvent(ThingHandleType.setLev, null));
        return ok;
    }

    public boolean setLevel(List<Thing> list, int level) {
        return setLevelBatch(list, level);
    }

    public boolean setOftenBatch(List<Thing> list, boolean often) {
        boolean ok = new ThingDao().updateGoal(list, often);
        dispatchEvent(new ThingEvent(ThingHandleType.setOften, null));
        return ok;
    }

    public boolean setOften(List<Thing> list, boolean often) {
        return setOftenBatch(list, often);
    }

    public void setTagsBatch(List<Thing> list, List<Tag> tags) {
        ThingDao dao = new ThingDao();
        for (Thing t : list) {
            t.setTagList(new ArrayList<>(tags));
            prepare(t);
            dao.updateTags(t);
        }
        dispatchEvent(new ThingEvent(ThingHandleType.setTag, null));
    }

    public void setTags(List<Thing> list, List<Tag> tags) {
        setTagsBatch(list, tags);
    }

    public void setFlag(String thingId, short flag) {
        new ThingDao().updateFlag(thingId, flag);
    }

    /**
     * Encrypts or decrypts the stored body of the thing and marks it.
     */
    public static void setEncrypt(Thing t, boolean isEncrypt) {
        Thing full = new ThingDao().findThing(t.getThingId(), t.getRecurId());
        if (full == null) {
            return;
        }
        full.setRemark(isEncrypt ? AnnexFileCrypto.encodeWithMarker(full.getRemark())
                : AnnexFileCrypto.decodeMarkedString(full.getRemark()));
        ThingDao.updateEncrypt(full, isEncrypt);
        t.setIsEncrypt(isEncrypt);
    }

    public void encryptAll() {
        dispatchEvent(new ThingEvent(ThingHandleType.setEncrypt, null));
    }

    // ---- repeating things ----

    /** Makes the coming occurrences of every unfinished repeating thing. */
    public void runRecurRefresh() {
        for (Thing master : new ThingDao().listRecurringTodos()) {
            refreshRecur(master, false);
        }
    }

    /**
     * Adds the occurrences of the series after its last one, from today up to RECUR_DAYS_AHEAD
     * days on, and at least the next one when none is coming (or when force is set).
     */
    public static void refreshRecur(Thing master, boolean force) {
        RecurRule rule;
        try {
            rule = new RecurRule(master.getRecurRuleStr());
        } catch (Exception e) {
            return;
        }
        rule.setStartTime(master.getDtStart());
        ThingDao dao = new ThingDao();
        Calendar last = null;
        try {
            last = DateTime.parseCompact(dao.getLastRecurId(master));
        } catch (Exception ignored) {
        }
        Calendar today = DateTime.today();
        Calendar after = DateTime.addMinutes(today, 0);
        after.add(Calendar.MILLISECOND, -1);
        if (last != null && last.after(after)) {
            after = last;
        }
        boolean coming = last != null && !last.before(today);
        List<Calendar> dates = rule.getDates(after, DateTime.addDays(today, RECUR_DAYS_AHEAD), force || !coming ? 1 : 0);
        List<Alarm> alarms = new AlarmService().getAlarmsOf(master.getThingId(), "");
        long length = master.getDtEnd() == null ? -1 : master.getDtEnd().getTimeInMillis() - master.getDtStart().getTimeInMillis();
        List<Thing> list = new ArrayList<>();
        for (Calendar date : dates) {
            Thing t = new Thing();
            t.setThingId(master.getThingId());
            t.setRecurId(DateTime.formatCompact(date, false));
            t.setParentId(master.getParentId());
            t.setTitle(master.getTitle());
            t.setTags(master.getTags());
            t.setPriority(master.getPriority());
            t.setSortNumber(master.getSortNumber());
            t.setFlag(master.getFlag());
            t.setIsEncrypt(master.isEncrypt());
            t.setDtStart(date);
            if (length >= 0) {
                Calendar end = (Calendar) date.clone();
                end.setTimeInMillis(date.getTimeInMillis() + length);
                t.setDtEnd(end);
            }
            t.setAlarmList(copyAlarms(alarms, t));
            list.add(t);
        }
        dao.saveThings(list, false);
    }
}
