/*
 * Static helpers that sort lists of Thing in place with Collections.sort, each through a chain of
 * comparison keys in which a later key is consulted only when the earlier ones tie. Date keys go
 * through getCalendarCompare, which places null dates and applies the sort direction. sortList
 * picks its keys from the list parameter's type and, for some types, from the global main-list
 * order setting.
 */
package com.dranozo.android.phone.thing;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.entity.Thing;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThingSort {

    /**
     * Sorts by thingId, then by start date, where order true means ascending and false means
     * descending.
     */
    public static void sortListByIdStartDate(List<Thing> thingList, final boolean order) {
        Collections.sort(thingList, new Comparator<Thing>() {
            @Override
            public int compare(Thing o1, Thing o2) {
                int rank = o1.getThingId().compareTo(o2.getThingId());

                if (rank == 0) {
                    rank = getCalendarCompare(o1.getDtStart(), o2.getDtStart(), order);
                }
                return rank;
            }
        });
    }

    public static void sortRecycle(List<Thing> thingList) {
        Collections.sort(thingList, new Comparator<Thing>() {
            @Override
            public int compare(Thing o1, Thing o2) {
                // Every sort here except sortListByIdStartDate and sortListByStatusTypeStartDate
                // groups items by type value first, lower values first.
                int rank = o1.getThingType().value() - o2.getThingType().value();

                if (rank == 0) {
                    if (o1.getThingType() == Thing.ThingType.Folder) {
                        // The difference is scaled by 1000 and truncated to int. For example, sort
                        // numbers 1.5 and 1.2 give 300, while values closer than 0.001 give 0 and
                        // fall through to the next key.
                        rank = (int) ((o1.getSortNumber() - o2.getSortNumber()) * 1000.0);
                        if (rank != 0) {
                            return rank;
                        }
                    }
                    // Among equal types, the most recently edited item comes first, and higher
                    // priority breaks any remaining tie.
                    rank = getCalendarCompare(o1.getLastEditTime(), o2.getLastEditTime(), false);
                    if (rank == 0) {
                        rank = o2.getPriority() - o1.getPriority();
                    }
                }
                return rank;
            }
        });
    }

    public static void sortListTree(List<Thing> thingList) {
        Collections.sort(thingList, new Comparator<Thing>() {
            @Override
            public int compare(Thing o1, Thing o2) {
                int rank = o1.getThingType().value() - o2.getThingType().value();

                if (rank == 0) {
                    if (o1.getThingType() == Thing.ThingType.Folder) {
                        rank = (int) ((o1.getSortNumber() - o2.getSortNumber()) * 1000.0);
                        if (rank != 0) {
                            return rank;
                        }
                    }
                    // For non-folder types this is the first tie-break, followed by priority
                    // descending.
                    rank = (int) ((o1.getSortNumber() - o2.getSortNumber()) * 1000.0);
                    if (rank == 0) {
                        rank = o2.getPriority() - o1.getPriority();
                    }
                }
                return rank;
            }
        });
    }

    public static void sortListByStatusTypeStartDate(List<Thing> thingList) {
        Collections.sort(thingList, new Comparator<Thing>() {
            @Override
            public int compare(Thing o1, Thing o2) {
                // Key order is status, then type, then start date ascending, then priority
                // descending, then creation time ascending.
                int rank = o1.getStatus().value() - o2.getStatus().value();

                if (rank == 0) {
                    rank = o1.getThingType().value() - o2.getThingType().value();
                    if (rank == 0) {
                        rank = getCalendarCompare(o1.getDtStart(), o2.getDtStart(), true);
                    }
                    if (rank == 0) {
                        rank = o2.getPriority() - o1.getPriority();
                        if (rank == 0) {
                            rank = getCalendarCompare(o1.getCreateTime(), o2.getCreateTime(), true);
                        }
                    }
                }
                return rank;
            }
        });
    }

    public static void sortList(List<Thing> thingList, final ThingListParam param) {
        Collections.sort(thingList, new Comparator<Thing>() {
            @Override
            public int compare(Thing o1, Thing o2) {
                int rank = o1.getThingType().value() - o2.getThingType().value();
                if (rank == 0) {
                    // The list type selects the main key. Types not listed here leave rank at 0,
                    // so the priority and creation-time tie-breaks decide the order.
                    switch (param.getType()) {
                        case Folder:
                            rank = (int) ((o1.getSortNumber() - o2.getSortNumber()) * 1000.0);
                            break;
                        case Schedule:
                        case Calendar:
                            rank = getCalendarCompare(o1.getDtStart(), o2.getDtStart(), true);
                            break;
                        case Date:
                        case Express:
                            rank = o1.getStatus().value() - o2.getStatus().value();
                            if (rank == 0)
                                rank = getCalendarCompare(o1.getDtStart(), o2.getDtStart(), true);
                            break;
                        case Tag:
                        case Search:
                        case Often:
                            // The order field comes from a global setting rather than from param,
                            // so it is read anew on every comparison.
                            switch (ConfigCenter.getMainListOrderParam().getOrderField()) {
                                case Title:
                                    rank = o1.getTitle().compareTo(o2.getTitle());
                                    break;
                                case LastEdit:
                                    rank = getCalendarCompare(o1.getLastEditTime(), o2.getLastEditTime(), false);
                                    break;
                                case Level:
                                    rank = o2.getPriority() - o1.getPriority();
                                    if (rank == 0) {
                                        rank = getCalendarCompare(o1.getLastEditTime(), o2.getLastEditTime(), false);
                                    }
                                    // Level returns directly, so it never reaches the
                                    // creation-time tie-break below.
                                    return rank;
                            }
                            break;
                        case Lately:
                            rank = getCalendarCompare(o1.getLastEditTime(), o2.getLastEditTime(), false);
                            break;
                    }
                    // Shared final tie-breaks: higher priority first, then the earliest creation
                    // time.
                    if (rank == 0) {
                        rank = o2.getPriority() - o1.getPriority();
                        if (rank == 0) {
                            rank = getCalendarCompare(o1.getCreateTime(), o2.getCreateTime(), true);
                        }
                    }
                }
                return rank;
            }
        });
    }

    /**
     * In ascending order a null date sorts after any non-null one. With order false the whole
     * result is negated, so nulls come first; for example, c1 null and c2 set with order false
     * gives -1.
     */
    private static int getCalendarCompare(Calendar c1, Calendar c2, boolean order) {
        int rank;
        if (c1 == null && c2 == null) {
            rank = 0;
        } else if (c1 == null) {
            rank = 1;
        } else if (c2 == null) {
            rank = -1;
        } else {
            rank = c1.compareTo(c2);
        }
        if (!order) {
            rank = -rank;
        }
        return rank;
    }
}
