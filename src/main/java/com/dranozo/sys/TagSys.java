/*
 * Keeps the tag hierarchy in memory as a static tree under a synthetic root with id "0", loaded
 * lazily from TagDao and searched depth-first with case-insensitive id or full-name matches. The
 * methods that change tags check the change against the cached tree, write it through TagDao,
 * clear the cache so the next getRoot call reloads everything, and then notify the registered
 * listeners. Most of them notify from a timer thread after 100 ms, but reparentTag notifies on the
 * calling thread. The int results use 1 for success, -1 for a failed write, -2 for a name clash,
 * -3 for null input and -4 for an invalid parent or move.
 */
package com.dranozo.sys;

import app.http.Database;

import app.database.TagDao;
import app.database.ThingDao;
import app.service.TagExpressionParser;

import com.dranozo.entity.Tag;
import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagSys {

    /**
     * Event handed to listeners; only the handling type is stored, and the constructor's tag
     * argument is not kept.
     */
    public static class TagEvent {
        public TagHandleType type = TagHandleType.add;
        public TagEvent(TagHandleType type, Tag tag) {
            this.type = type;
        }
    }

    public enum TagHandleType {
        add,
        edit,
        sort,
        del
    }

    public interface TagListener {
        void handleTagEvent(TagEvent e);
    }

    public interface TagEventListener extends TagListener {
    }

    /**
     * Shared by every caller; a copy-on-write list, so notifyListeners can remove null entries
     * while iterating this list.
     */
    public static List<TagListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Static cache of the whole tree; null means stale. loadTags fills it and clearCache empties
     * it, so every mutation forces a full reload on the next lookup.
     */
    public static Tag cachedRoot = null;

    public static void addListener(TagListener l) {
        listeners.add(l);
    }

    public static void removeListener(TagListener l) {
        listeners.remove(l);
    }

    public static void postEvent(TagEvent e) {
        notifyListeners(e);
    }

    /**
     * Each call starts its own Timer thread and runs the listeners on it 100 ms later; the finally
     * block stops that timer even if a listener throws, so the threads do not pile up.
     */
    public static void postEventDelayed(final TagEvent e) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    postEvent(e);
                } finally {
                    timer.cancel();
                }
            }
        }, 100);
    }

    public static synchronized void clearCache() {
        cachedRoot = null;
    }

    public static synchronized Tag getRoot() {
        if (cachedRoot == null) {
            TagSys t = new TagSys();
            // loadTags assigns the static cachedRoot itself; the new instance is only needed
            // because loadTags is an instance method.
            t.loadTags();
        }

        return cachedRoot;
    }

    public static Tag getRootTag() {
        return getRoot();
    }

    public static Tag getTagById(String tagId) {
        return getById(tagId);
    }

    public static Tag getById(String tagId) {
        Tag root = getRoot();

        return findById(root, tagId);
    }

    /**
     * Pre-order depth-first search that returns the first tag whose id matches ignoring case, or
     * null when none does or root is null.
     */
    public static Tag findById(Tag root, String tagId) {
        Tag res;

        if (root == null) {
            return null;
        }

        if (root.getTagId().equalsIgnoreCase(tagId)) {
            return root;
        }

        for (Tag t : root.getChilds()) {
            res = findById(t, tagId);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public static Tag getByFullName(String fullName) {
        Tag root = getRoot();

        return findByFullName(root, fullName);
    }

    /**
     * Same walk as findById, but it matches the dotted full name that buildTree assigns, such as
     * "work.urgent".
     */
    public static Tag findByFullName(Tag root, String fullName) {
        Tag res;

        if (root == null) {
            return null;
        }

        if (root.getFullName().equalsIgnoreCase(fullName)) {
            return root;
        }

        for (Tag t : root.getChilds()) {
            res = findByFullName(t, fullName);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public int addTag (Tag tag) {
        if (tag == null) {
            return -3;
        }

        // An empty parent id means a top-level tag, stored under the root id "0".
        if (tag.getParentId().isEmpty()) {
            tag.setParentId("0");
        }
        Tag pTag = findById(getRoot(), tag.getParentId());
        if (pTag == null) {
            return -4;
        }
        if (findSameNameSibling(tag) != null) {
            return -2;
        }

        tag.setTagId(Database.newId());
        Calendar now = DateTime.toUtc(DateTime.now());
        tag.setCreateTime(now);
        tag.setLastModify(now);
        // General and Dir tags get an expression naming their type (for example "Dir=''"), because
        // buildTree rebuilds each tag's type from its expression on every reload.
        switch (tag.getTagType()) {
            case General:
            case Dir:
                tag.setExpression(tag.getTagType().name() + "=''");
                break;
        }

        // A new tag goes after its last sibling: with no children it gets 10; otherwise the last
        // child's sort number is truncated to an int and 10 is added, so 25.7 gives 35.
        double sort;
        if (pTag.getChilds() == null || pTag.getChilds().size() < 1) {
            sort = 10.0;
        } else {
            sort = (int) pTag.getChilds().get(pTag.getChilds().size() - 1).getSortNumber();
            sort += 10;
        }
        tag.setSortNumber(sort);

        boolean res = new TagDao().insertTag(tag);
        if (res) {
            // The cache is cleared before the event is posted, so listeners that call getRoot see
            // the reloaded tree.
            clearCache();
            postEventDelayed(new TagEvent(TagHandleType.add, tag));
        }

        return (!res ? -1 : 1);
    }

    public final void normalizeTimes(Tag tag) {
        if (tag == null) {
            return;
        }

        // Passes both stored timestamps to DateTime.toLocal; this method uses no return value from
        // those calls.
        DateTime.toLocal(tag.getCreateTime());
        DateTime.toLocal(tag.getLastModify());
    }

    public final void loadTags() {
        cachedRoot = null;
        cachedRoot = new Tag();
        cachedRoot.setTagId("0");
        cachedRoot.setParentId("");
        cachedRoot.setName("root", false);
        cachedRoot.setFullName(cachedRoot.getName());

        // Times are normalized before buildTree links the tags, so the tags that enter the tree
        // are the same objects that were normalized.
        List<Tag> res = TagDao.getAllTags();
        for (Tag t : res) {
            normalizeTimes(t);
        }
        buildTree(cachedRoot, res);
        // Runs while getRoot still holds its lock; the lock is reentrant and cachedRoot is already
        // set, so the getRoot call inside does not reload again.
        updateThingsSums();
    }

    /**
     * Attaches to root every tag whose parent id equals root's id, keeping the list order from
     * TagDao, and then recurses. Each level scans the whole list, and tags whose parent chain does
     * not reach "0" never enter the tree. Full names are dotted paths: "work" under the root stays
     * "work", and "urgent" under it becomes "work.urgent".
     */
    public final void buildTree(Tag root, List<Tag> all) {
        if (root == null) {
            return;
        }

        List<Tag> childs = new ArrayList<>();
        String tid = root.getTagId();
        for (Tag t : all) {
            if (t.getParentId().equals(tid)) {
                childs.add(t);
            }
        }

        for (Tag t : childs) {
            t.setTagType(TagExpressionParser.resolveTagType(t.getExpression(),true));
            t.setFullName(root.getTagId().equals("0") ? t.getName() : root.getFullName()+"."+t.getName());
            root.getChilds().add(t);
            buildTree(t, all);
        }
    }

    public boolean deleteTag(Tag tag) {
        boolean res = new TagDao().deleteTag(tag);
        if (res) {
            // The tag is cloned before the cache is cleared, so the event carries the deleted
            // tag's data.
            Tag deleted = (Tag) tag.clone();
            clearCache();
            postEventDelayed(new TagEvent(TagHandleType.del, deleted));
        }

        return res;
    }

    public int updateTag(Tag tag, Tag origTag) {
        if (tag == null || origTag == null) {
            return -3;
        }
        // The original id is copied first so that the sibling-name check skips the tag itself.
        tag.setTagId(origTag.getTagId());

        if (findSameNameSibling(tag) != null) {
            return -2;
        }

        // Rejects a parent that is the tag itself or any descendant in the cached tree, because
        // either would make a cycle.
        if (tag.getParentId().equals(tag.getTagId()) || containsTagId(tag.getParentId(), findById(getRoot(), origTag.getTagId()))) {
            return -4;
        }

        boolean res = new TagDao().updateTag(tag, origTag);
        if (res) {
            clearCache();
            postEventDelayed(new TagEvent(TagHandleType.edit, tag));
        }

        return (res ? 1 : -1);
    }

    /**
     * Places tag next to targetTag under the target's parent and computes a new sort number from
     * the target's neighbours. It rejects moves into the tag's own subtree and name clashes with
     * the new siblings.
     */
    public int moveTag(Tag tag, Tag targetTag, boolean makeFirst) {
        //check targetTag is not a descendant of tag
        if (containsTagId(targetTag.getTagId(), findById(getRoot(), tag.getTagId()))) {
            return -4;
        }

        // cachedRoot is already loaded here, because the getRoot call in the check above ran
        // first.
        Tag targetParentTag = findById(cachedRoot, targetTag.getParentId());
        List<Tag> siblings = targetParentTag.getChilds();

        //target has same name
        for (Tag t : siblings) {
            if (!t.getTagId().equals(tag.getTagId())
                    && t.getName().equalsIgnoreCase(tag.getName())) {
                return -2;
            }
        }
        //prevent sort number be the same with target

        double sort;
        List<Tag> toUpdate = null;
        if (makeFirst) {
            sort = targetTag.getSortNumber() + 1 * 10.0;
            tag.setSortNumber(sort);
        } else {
            int i = siblings.indexOf(targetTag);
            // When the target is the first sibling, or indexOf finds no match and returns -1, the
            // tag takes the target's sort number minus 1.
            if (i < 1) {
                sort = targetTag.getSortNumber() - 1.0;
                tag.setSortNumber(sort);
            } else {
                sort = 1.0;
                double sort_prev = siblings.get(i - 1).getSortNumber();
                double sort_next = targetTag.getSortNumber();
                double gap = sort_next - sort_prev;

                // With equal neighbours, the target and every later sibling except the moved tag
                // are renumbered upward by 1 each, and sort stays 1.0. For example, prev 20 and
                // target 20 become target 21 and the next sibling 22, and the tag gets 20.5.
                if (gap == 0) {
                    toUpdate = new ArrayList<>();
                    for (int j = i; j < siblings.size(); j++) {
                        Tag t = siblings.get(j);
                        if (!t.getTagId().equals(tag.getTagId())) {
                            sort_next += 1;
                            t.setSortNumber(sort_next);
                            toUpdate.add(t);
                        }
                    }
                } else {
                    sort = gap;
                }
                // Otherwise the tag goes to the midpoint: prev 20 and target 30 give gap 10, so
                // the sort number is 20 + 5 = 25.
                sort = sort_prev + sort / 2;
                tag.setSortNumber(sort);
            }
        }
        tag.setParentId(targetTag.getParentId());

        // toUpdate is null unless the siblings were renumbered.
        new TagDao().reorderTags(tag, toUpdate);

        clearCache();

        postEventDelayed(new TagEvent(TagHandleType.sort, tag));

        return 1;
    }

    /**
     * Returns a clone of the first sibling, matched ignoring case, that has the same name and a
     * different id, or null when there is none or the parent is not in the cached tree.
     */
    public final Tag findSameNameSibling (Tag tag) {
        Tag pTag = getById(tag.getParentId());
        if (pTag == null) {
            return null;
        }

        Tag clone;
        for (Tag t : pTag.getChilds()) {
            if (t.getName().equalsIgnoreCase(tag.getName())
                    && !t.getTagId().equals(tag.getTagId())) {
                clone = (Tag) t.clone();
                return clone;
            }
        }

        return null;
    }

    public List<Tag> getThingTags(String thingId) {
        TagDao tSql = new TagDao();
        List<Tag> res = tSql.getTagsForThing(thingId);

        if (res == null) {
            return null;
        }

        // Rows from TagDao carry no full name, so each one is copied from the matching tag in the
        // cached tree.
        for (Tag t : res) {
            normalizeTimes(t);
            Tag t1 = getById(t.getTagId());
            t.setFullName(t1.getFullName());
        }

        return res;
    }

    public boolean reparentTag(Tag tag, String parentId) {
        if (tag == null) {
            return false;
        }

        // A null parent id means the root.
        if (parentId == null) {
            parentId = "0";
        }

        Tag self = getById(tag.getTagId());
        if (parentId.equals(tag.getTagId()) || (self != null && containsTagId(parentId, self))) {
            return false;
        }

        // The tag is appended after the parent's last child; a parent with no children, or one not
        // found, gives 100 + 10 = 110.
        double sort = getMaxSortNumber(parentId) + 10.0;
        tag.setSortNumber(sort);
        tag.setParentId(parentId);

        new TagDao().moveTag(tag, parentId);

        clearCache();

        notifyListeners(new TagEvent(TagHandleType.edit, tag));

        return true;
    }

    /**
     * Returns the sort number of the last child in tree order, which is the list order from
     * TagDao, or 100 when the tag has no children or is not found.
     */
    public final double getMaxSortNumber(String tagId) {
        Tag tag = getById(tagId);
        if (tag == null) {
            return 100.0;
        }
        List<Tag> childs = tag.getChilds();
        if (childs.size() == 0) {
            return 100.0;
        } else {
            return childs.get(childs.size()-1).getSortNumber();
        }
    }

    public static boolean hasDirChildren(String tagId) {
        // The root always answers false here, even when it has Dir children.
        if (tagId.equals("0")) {
            return false;
        }
        Tag tag = getById(tagId);
        if (tag == null) {
            return false;
        }
        List<Tag> childs = tag.getChilds();
        for (Tag t : childs) {
            if (t.getTagType() == Tag.TagType.Dir) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasChildren(String tagId) {
        Tag tag = getById(tagId);
        if (tag == null) {
            return false;
        }

        return tag.getChilds().size() > 0;
    }

    /**
     * Counts the ancestors between a tag and the root: top-level tags and unknown ids give 0, and
     * a child of a top-level tag gives 1.
     */
    public static int getLevel(String tagId) {
        if (tagId.equals("0")) {
            return 0;
        }

        Tag tag = getById(tagId);

        return computeLevel(tag, 0);
    }

    /**
     * Each step looks up the parent again through getById, which walks the cached tree from its
     * root.
     */
    public static int computeLevel(Tag tag, int level) {
        if ((tag == null) || tag.getParentId().equals("0")) {
            return level;
        }

        return computeLevel(getById(tag.getParentId()), level + 1);
    }

    public static void notifyListeners(TagEvent e) {
        for (TagListener l : listeners) {
            if (l == null) {
                // Removing inside the for-each loop is safe because iteration runs over a
                // snapshot of the copy-on-write list.
                listeners.remove(l);
                continue;
            }
            try {
                l.handleTagEvent(e);
            } catch (ClassCastException ce) {
                ce.printStackTrace();
            }
        }
    }

    /**
     * Searches only the descendants of fromTag, not fromTag itself, in depth-first order.
     */
    public static boolean containsTagId(String tagId, Tag fromTag) {
        for (Tag t : fromTag.getChilds()) {
            if (t.getTagId().equals(tagId)) {
                return true;
            }

            if (containsTagId(tagId, t)) {
                return true;
            }
        }

        return false;
    }

    public static void fillThingsSum(Tag tag, Map<String, Integer> map) {
        if (tag == null) {
            return;
        }

        for (Tag t : tag.getChilds()) {
            if (t == null) {
                continue;
            }
            // Tags with no entry in the count map get 0. The root's own sum is never set.
            if (map.containsKey(t.getTagId())) {
                t.setThingsSum(map.get(t.getTagId()));
            } else {
                t.setThingsSum(0);
            }
            fillThingsSum(t, map);
        }
    }

    public static void updateThingsSums() {
        Tag root = getRoot();
        Map<String, Integer> map = ThingDao.countThingsPerTag();

        fillThingsSum(root, map);
    }

    public static List<Tag> getOftenTags() {
        List<Tag> res = new ArrayList<>();
        collectOftenTags(getRoot(), res);

        return res;
    }

    /**
     * Adds matching tags in pre-order, so a parent comes before its descendants.
     */
    public static void collectOftenTags(Tag tag, List<Tag> tarTags) {
        if (tag == null) {
            return;
        }

        for (Tag t : tag.getChilds()) {
            if (t.isOften()) {
                tarTags.add(t);
            }
            collectOftenTags(t, tarTags);
        }
    }
}
