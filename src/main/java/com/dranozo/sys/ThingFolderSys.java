/*
 * Caches the folder hierarchy of things as a static tree under a synthetic root with id "0", built
 * lazily by querying ThingDao for each folder's children in turn. Lookups walk the tree
 * depth-first and match ids ignoring case. addFolder and editFolder make a folder's title unique
 * among its siblings, persist it through ThingDao, update or clear the cache, and dispatch a
 * ThingSys event. Each loaded folder's remark holds the dotted path of titles from the top level.
 */
package com.dranozo.sys;

import app.http.Database;

import app.database.ThingDao;

import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.util.Calendar;
import java.util.List;

public class ThingFolderSys {

    /**
     * Static cache of the folder tree; null means it must be rebuilt by getRoot.
     */
    public static Thing cachedRoot;

    public static Thing getById(String thingId) {
        Thing root = getRoot();

        return findById(root, thingId);
    }

    public static Thing findById(Thing root, String id) {
        Thing res;

        if (root == null) {
            return null;
        }
        if (root.getThingId().equalsIgnoreCase(id)) {
            return root;
        }

        for (Thing t : root.getChilds()) {
            res = findById(t, id);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public static synchronized Thing getRoot() {
        if (cachedRoot == null) {
            ThingFolderSys t = new ThingFolderSys();
            t.loadRoot();
        }

        return cachedRoot;
    }

    public boolean addFolder(Thing thing) {
        // Appends "1" until no sibling has the same title, matched case-sensitively, so "a"
        // clashing with both "a" and "a1" becomes "a11".
        while (hasSameTitleSibling(thing) == true) {
            thing.setTitle(thing.getTitle()+"1");
        }
        thing.setThingId(Database.newId());
        thing.setThingType(Thing.ThingType.Folder);
        Calendar now = DateTime.nowUtc();
        thing.setCreateTime(now);
        thing.setLastModify(now);
        thing.setLastEditTime(now);

        ThingDao tSql = new ThingDao();
        // The new folder goes after the largest sort number stored under its parent, plus
        // ThingSys.SORT_STEP.
        thing.setSortNumber(ThingDao.getMaxSortNumber(thing.getParentId())+ThingSys.SORT_STEP);
        boolean res = tSql.saveThing(thing);

        if (res) {
            // When the parent is in the cached tree, the new folder is appended to it in place
            // instead of reloading; otherwise the cache is dropped.
            Thing parentThing = getById(thing.getParentId());
            if (parentThing == null) {
                clearCache();
            } else {

                parentThing.getChilds().add(thing);
            }

            ThingSys.dispatchEvent(new ThingSys.ThingEvent(ThingSys.ThingHandleType.folderAdd, thing));
        }

        return res;
    }

    public final void loadRoot() {
        cachedRoot = null;
        cachedRoot = new Thing();
        cachedRoot.setThingId("0");
        cachedRoot.setParentId("");
        cachedRoot.setTitle("root");

        loadChildren(cachedRoot);
    }

    /**
     * Issues one ThingDao query per folder and recurses into each child. The remark becomes the
     * dotted path, so "docs" under the root stays "docs" and "notes" inside it becomes
     * "docs.notes".
     */
    public final void loadChildren(Thing root) {
        if (root == null) {
            return;
        }

        List<Thing> childs = ThingDao.listFolderChildren(root.getThingId());
        ThingSys.fillChildSums(childs, false);

        for (Thing t : childs) {
            ThingSys.normalizeDates(t);
        }

        for (Thing t : childs) {
            t.setRemark(root.getThingId().equals("0") ? t.getTitle() : root.getRemark()+"."+t.getTitle());
            root.getChilds().add(t);

            loadChildren(t);
        }
    }

    public final boolean hasSameTitleSibling(Thing thing) {
        Thing pThing = getById(thing.getParentId());
        if (pThing == null) {
            return false;
        }

        for (Thing t : pThing.getChilds()) {
            // Skipping the folder's own id lets editFolder keep its current title when it is
            // unchanged.
            if (t.getThingId().equals(thing.getThingId())) {
                continue;
            }
            if (t.getTitle().equals(thing.getTitle())) {
                return true;
            }
        }

        return false;
    }

    public static synchronized void clearCache() {
        cachedRoot = null;
    }

    public void editFolder(Thing thing) {
        // Makes the title unique the same way as addFolder, before updateTitleParent saves it; the
        // whole cache is then cleared, because a title or parent change affects the remark paths
        // below it.
        while (hasSameTitleSibling(thing) == true) {
            thing.setTitle(thing.getTitle()+"1");
        }
        ThingDao tSql = new ThingDao();
        tSql.updateTitleParent(thing);

        clearCache();

        ThingSys.dispatchEvent(new ThingSys.ThingEvent(ThingSys.ThingHandleType.folderEdit, thing));
    }

    public static boolean deleteFolder(String thingId) {
        Thing thing = getById(thingId);
        // Returns false only when the id is not in the cached tree.
        if (thing == null) {
            return false;
        }
        ThingDao.fillChildSums(thing, false);

        return true;
    }

    public static boolean hasChildren(String thingId) {
        if (thingId.equals("0")) {
            return false;
        }
        Thing t = getById(thingId);

        return (t==null ? false : t.getChilds().size() > 0);
    }

    public static int getLevel(String thingId) {
        if (thingId.equals("0")) {
            return 0;
        }

        Thing folder = getById(thingId);

        return computeLevel(folder, 0);
    }

    /**
     * Counts the folders between this one and the root: top-level folders and unknown ids give 0.
     */
    public static int computeLevel(Thing folder, int level) {
        if ((folder == null) || folder.getParentId().equals("0")) {
            return level;
        }

        return computeLevel(getById(folder.getParentId()), level+1);
    }
}
