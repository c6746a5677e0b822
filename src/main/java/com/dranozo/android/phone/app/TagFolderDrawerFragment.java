/*
 * Shows tags and folders as one flat, indented tree in a drawer, where rows can be opened,
 * expanded, collapsed, reordered by dragging, dropped into directories, renamed, deleted or given
 * children. TreeManager flattens the tag tree (a collapsible title row, then visible tags and a
 * tag admin row) and then the folder tree into one list, and keeps expanded node ids in a
 * comma-joined string saved through ConfigCenter; TreeAdapter renders that list. A one-off timer
 * after activity creation and matching tag, thing and sync events all lead to bindData, whose
 * LoadTreeTask reloads the list and notifies the adapter in onPostExecute. Drag callbacks fill
 * dragType, dragOverPosition and selectedPosition, which onDragEnd reads to decide between saving
 * a reorder, saving a reparent, or showing the row's popup menu. The popup's actions then work on
 * the selectedItem recorded when the menu opened.
 */
package com.dranozo.android.phone.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.tag.TagEditFragment;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.DragSortListener;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.sys.ThingSys;

import androidx.core.content.ContextCompat;
import ui.folderselect.FolderEditFragment;
import app.tag.ui.TagDialogHelper;
import app.ui.DensityUtil;
import app.ui.DragSortCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 标签、文件夹抽屉树形页面
 */
public class TagFolderDrawerFragment extends Fragment implements DragSortListener,
        TagSys.TagListener, ThingSys.ThingListener, Sync.SyncListener, View.OnClickListener {

    /**
     * Set in onAttach from the host context, which must implement the interface, and cleared in
     * onDetach, so every call through it is guarded by a null check.
     */
    public OnTagFolderDrawerListener listener;
    public RecyclerView recyclerView; // 树形列表控件
    public TreeAdapter treeAdapter; // 树形适配器
    public TreeManager treeManager; // 树管理
    public ItemTouchHelper dragHelper; // 拖拽排序
    /**
     * The default of 100 is replaced in onCreate by 20dp in pixels; it becomes the left padding of
     * a dragged row while it hovers over a directory.
     */
    public int indentWidth = 100; // 子缩进宽度
    /**
     * Replaced in onCreate by 4dp in pixels; beginItemDrag applies it as both elevation and
     * translation Z, and onDragEnd sets both back to 0.
     */
    public int selectedElevation = 10; // 选择高度
    public int selectedColor; // 选择颜色
    /**
     * Null while idle, Move after any onDragMove swap, Cover after hovering a directory in
     * onDragCover; onDragEnd picks what to save from this value.
     */
    public DoType dragType = DoType.Null; // 拖拽操作
    /**
     * Layout position of the last row reported by onDragCover, or -1 when none; onDragEnd uses it
     * as the target directory of a Cover drop.
     */
    public int dragOverPosition = -1; // 拖拽覆盖
    /**
     * Layout position where the long-press drag began, set in beginItemDrag; onDragEnd compares it
     * with the end position to tell a press that went nowhere from a reorder.
     */
    public int selectedPosition = -1; // 选中位置
    /**
     * Created on the first showItemPopupMenu call and reused afterwards, so its click wiring is
     * done once.
     */
    public PopupWindow popupMenu = null; // 弹出菜单
    /**
     * The row the popup menu was last opened for; rename, delete and add-child all read it after
     * closing the menu.
     */
    public TagFolderTreeItemData selectedItem = null; // 选中项

    /**
     * 抽屉接口
     */
    public interface OnTagFolderDrawerListener {
        /**
         * Receives a Tag or Folder list type together with the item's id when a tag or folder is
         * opened from the tree.
         */
        void OnTagFolderSelected(ThingListParam params);

        void toMy();

        void toTagAdmin(); // 跳转标签管理
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_folder_drawer_fragment, container, false);
        // 设置皮肤
        switch (SkinUtil.getSkinType()) {
            // All full-image light and night skin values share one case group that applies the
            // skin background to the main layout; every other skin keeps the layout's own
            // background.
            case FullImageLight1:
            case FullImageLight2:
            case FullImageLight3:
            case FullImageLight4:
            case FullImageLight5:
            case FullImageLight6:
            case FullImageLight7:
            case FullImageLight8:
            case FullImageLight9:
            case FullImageLight10:
            case FullImageLight11:
            case FullImageLight12:
            case FullImageLight13:
            case FullImageLight14:
            case FullImageLight15:
            case FullImageLight16:

            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
                // 只有以上id，才有背景图
                SkinUtil.applyBackground(getContext(), view.findViewById(R.id.ly_main));
                break;
            default:
                break;
        }
        // 初始化
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Manager and adapter are created before setAdapter so getItemCount has a manager to read;
        // the list stays empty until the first bindData finishes.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        treeManager = new TreeManager();
        treeAdapter = new TreeAdapter();
        recyclerView.setAdapter(treeAdapter);
        // 初始化拖拽
        DragSortCallback callback = new DragSortCallback(getContext(), this);
        this.dragHelper = new ItemTouchHelper(callback);
        // beginItemDrag calls startDrag on this helper after a long press on a tag or folder row.
        this.dragHelper.attachToRecyclerView(this.recyclerView);
        // 设置顶部用户区
        ((TextView) view.findViewById(R.id.tv_name)).setText(ConfigCenter.getDefUser());
        // The top user area goes through onClick, which forwards it to the host's toMy.
        view.findViewById(R.id.ly_top).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits two seconds on a Timer thread; the task cancels its own timer, so
        // it runs once, and then starts bindData from that thread.
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(new java.util.TimerTask() {
            public void run() {
                timer.cancel();
                refreshTree(TagFolderDrawerFragment.this);
            }
        }, 2000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here makes a host without the interface break at attach time instead of at the
        // first click.
        if (context instanceof OnTagFolderDrawerListener) {
            this.listener = (OnTagFolderDrawerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnTagFolderDrawerListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixel sizes depend on screen density, so they are worked out once a context exists; the
        // colour is looked up by name from the current skin.
        this.indentWidth = DensityUtil.dpToPx(getContext(), 20.0F);
        this.selectedElevation = DensityUtil.dpToPx(getContext(), 4.0F);
        this.selectedColor = SkinUtil.getColor("colorPrimaryDark");
        // All three registrations are undone in onDetach; each event they deliver ends in
        // reBindData.
        TagSys.addListener(this);
        ThingSys.addListener(this);
        Sync.addListener(this); // 同步事件
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null; // 避免内存泄漏
        if (this.recyclerView != null) {
            // Clearing the adapter lets the list drop its view holders; treeAdapter is set to null
            // as well, which is why onPostExecute checks the adapter for null before notifying it.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        this.treeAdapter = null;
        TagSys.removeListener(this);
        ThingSys.removeListener(this);
        Sync.removeListener(this);
    }

    @Override
    public boolean canDropCover(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder targetHolder) {
        // 只有不同类型时才不能移动或覆盖
        TagFolderTreeItemData dragItem = treeManager.getItem(dragHolder.getLayoutPosition());
        TagFolderTreeItemData targetItem = treeManager.getItem(targetHolder.getLayoutPosition());
        if (isDifferentItem(dragItem, targetItem)) {
            return false;
        }
        // 同类型时，只有目录 可覆盖
        if (targetItem.isDirectory()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canDropMove(RecyclerView.ViewHolder dragHolderm, RecyclerView.ViewHolder targetHolder) {
        // 只有不同类型时才不能移动或覆盖
        TagFolderTreeItemData dragItem = treeManager.getItem(dragHolderm.getLayoutPosition());
        TagFolderTreeItemData targetItem = treeManager.getItem(targetHolder.getLayoutPosition());
        if (isDifferentItem(dragItem, targetItem)) {
            return false;
        }
        // 同类型时，只有文件夹或标签可移动
        if (targetItem.getType() == TagFolderTreeItemData.ItemType.Folder ||
                targetItem.getType() == TagFolderTreeItemData.ItemType.Tag) {
            return true;
        }
        return false;
    }

    @Override
    public void onCancleCover(RecyclerView.ViewHolder holder) {
        // Puts back the plain selected look that a directory hover in onDragCover changed, namely
        // the indent padding and the dimmed background.
        holder.itemView.setBackgroundColor(selectedColor);
        holder.itemView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // The top user area and the popup menu's three actions share this handler; the menu items
        // were wired to it in showItemPopupMenu.
        switch (v.getId()) {
            case R.id.ly_top: // 我的
                if (this.listener != null) {
                    this.listener.toMy();
                }
                break;
            case R.id.txtAddChild: // 新增子项
                addChildItem();
                break;
            case R.id.txtDel: // 删除
                deleteSelectedItem();
                break;
            case R.id.txtRename: // 重命名
                renameSelectedItem();
                break;
        }
    }

    @Override
    public void onDragCover(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder targetHolder) {
        // Recorded on every hover, before the null check, so onDragEnd uses the last reported
        // position as the drop target when dragType is Cover.
        this.dragOverPosition = targetHolder.getLayoutPosition();
        TagFolderTreeItemData targetObj = treeManager.getItem(dragOverPosition);
        if (targetObj == null) {
            return;
        }
        // 若是目录则执行覆盖
        if (targetObj.isDirectory()) {
            dragHolder.itemView.setPadding(this.indentWidth, 0, 0, 0);// 覆盖为缩进
            // After beginItemDrag's setBackgroundColor the background is a colour drawable, and an
            // alpha of 200 out of 255 dims it to show the row will go inside.
            dragHolder.itemView.getBackground().setAlpha(200);// 设置透明度
            // 添加到子项中
            dragType = DoType.Cover;
        } else {
            // dragType is left as it is here; a later onDragMove sets it to Move.
            dragHolder.itemView.setBackgroundColor(selectedColor);
            dragHolder.itemView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onDragEnd(RecyclerView.ViewHolder holder) {
        // The selected colour is set and then replaced by the list item drawable, and elevation,
        // translation Z and padding return to their resting values.
        holder.itemView.setBackgroundColor(selectedColor);
        holder.itemView.setBackground(getContext().getDrawable(R.drawable.list_item_background));
        holder.itemView.setElevation(0);
        holder.itemView.setTranslationZ(0);
        holder.itemView.setPadding(0, 0, 0, 0);
        // 选1个的情况下
        int layoutPosition = holder.getLayoutPosition();
        // A drag that ends where it began, without a Cover, is treated as a press: the popup menu
        // opens and nothing is saved. For example, dragging a row down one place and back up calls
        // onDragMove twice, leaving dragType Move, but the end position equals selectedPosition,
        // so the menu still opens.
        if (dragType != DoType.Cover && (layoutPosition == selectedPosition)) {
            TagFolderTreeItemData item = treeManager.getItem(layoutPosition);
            // 显示弹出框
            showItemPopupMenu(holder.itemView, item);
            this.selectedPosition = -1;
            this.dragOverPosition = -1;
            this.dragType = DoType.Null;
            return;
        }
        switch (dragType) {
            case Cover:
                // 拖到目录中
                if (layoutPosition != this.dragOverPosition) {
                    if (!treeManager.moveItemTo(layoutPosition, this.dragOverPosition)) {
                        bindData();
                        Toast.makeText(getContext(), getString(R.string.saveFail), 0).show();
                    }
                }
                break;
            case Move:
                // 同级移动相关，在onMove
                if (this.selectedPosition != layoutPosition) {
                    if (!treeManager.canMoveItem(layoutPosition)) {
                        bindData();
                    }
                }
                break;
        }
        // The drag state, dragType included, is reset here so the next long press starts clean.
        this.selectedPosition = -1;
        this.dragOverPosition = -1;
        this.dragType = DoType.Null;
    }

    @Override
    public void onDragMove(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder targetHolder) {
        // 移动
        dragHolder.itemView.setBackgroundColor(selectedColor);
        dragHolder.itemView.setPadding(0, 0, 0, 0);
        // 拖动items
        treeManager.swapItems(dragHolder.getLayoutPosition(), targetHolder.getLayoutPosition());
        treeAdapter.notifyItemMoved(dragHolder.getLayoutPosition(), targetHolder.getLayoutPosition());
        dragType = DoType.Move;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int postion) {

    }

    @Override
    public void onSwipeing(RecyclerView.ViewHolder holder, float dX, boolean isCurrentlyActive) {

    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus syncStatus, boolean hasChange) {
        // Sync results without changes cause no reload, and among statuses only succeed causes
        // one.
        if (!hasChange) {
            return;
        }
        switch (syncStatus) {
            case succeed: // 同步成功，刷新
                reBindData();
                break;
        }
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent tagEvent) {
        // Every tag event reloads the whole tree.
        reBindData();
    }

    @Override
    public void handleThingsEvent(ThingSys.ThingEvent e) {
        // Only the listed thing event types reload the tree; any other type is ignored.
        switch (e.type) {
            case add:
            case edit:
            case folderAdd:
            case folderEdit:
            case folderSetParent:
            case folderSort:
            case folderToRecycle:
            case setParent:
            case sortChild:
            case toRecycle:
            case setTag:
            case restoreRecycle:
                reBindData();
                break;
        }
    }

    /**
     * 树结构管理类
     */
    public class TreeManager {

        /**
         * Lookups wrap each id in this separator on both sides, so in ",12,5," the id 12 matches
         * but 1 and 2 do not.
         */
        public String separator = ",";
        public List<TagFolderTreeItemData> items = new ArrayList<>();
        /**
         * Comma-joined ids of expanded nodes, which also holds the TagTitle enum name for the
         * title row; read from ConfigCenter when the manager is built and written back after every
         * change.
         */
        public String expandedIds;

        public TreeManager() {
            // Read once per manager, and onCreateView builds a new manager each time the view is
            // created.
            this.expandedIds = new ConfigCenter().getTagFolderTreeStatu();
        }

        /**
         * 重新加载树
         */
        public void reload() {
            // The list is rebuilt in display order: the title row, then visible tags depth-first
            // with the admin row after them, then folders depth-first; adapter positions are
            // indexes into this list.
            items.clear();
            // 注意：一定是先加标签
            TagFolderTreeItemData tagTitleItem = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.TagTitle);
            boolean tagTitleExpanded = isTagTitleExpanded();
            tagTitleItem.setExpanded(tagTitleExpanded);
            items.add(tagTitleItem);
            if (tagTitleExpanded) {
                // A null root adds no tag rows, and the admin row is added after them.
                addTagChildren(TagSys.getRoot());
                // 添加标签管理
                items.add(new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.TagAdmin));
            }
            // 再加文件夹
            addFolderChildren(ThingFolderSys.getRoot());
        }

        public int getCount() {
            // An unloaded manager has an empty list, so the count is 0 until reload runs.
            return items == null ? 0 : items.size();
        }

        public TagFolderTreeItemData getItem(int position) {
            // Out-of-range positions return null instead of throwing; callers such as canDropCover
            // depend on this through isDifferentItem.
            if (items == null || position < 0 || position >= items.size()) {
                return null;
            } else {
                return items.get(position);
            }
        }

        // 交换item，拖拽相关
        public void swapItems(int dragPosition, int targetPosition) {
            // Only the displayed order changes here; storage is updated when the drag ends,
            // through canMoveItem.
            Collections.swap(items, dragPosition, targetPosition);
        }

        public boolean moveItemTo(int dragPosition, int target) {
            // 移动至目录
            if (dragPosition < 0 || dragPosition == target) {
                return true;
            }
            TagFolderTreeItemData dragItem = getItem(dragPosition);
            TagFolderTreeItemData targetItem = getItem(target);
            // Rows of different types, such as a tag dropped on a folder, fail, and onDragEnd then
            // reloads and shows the save-failed toast.
            if (isDifferentTreeItem(TagFolderDrawerFragment.this, dragItem, targetItem)) {
                return false;
            }
            if (targetItem.getType() == TagFolderTreeItemData.ItemType.Folder) {
                List<Thing> things = new ArrayList<>();
                things.add(dragItem.getFolder());
                // setParentBatch takes a list, so a one-item list moves only the dragged folder
                // under the target folder's thing id.
                boolean success = (new ThingSys()).setParentBatch(things, targetItem.getFolder().getThingId());
                // dataAndAnnexEncryDecry runs on the moved folder with true and false only when
                // the reparent succeeded and the new parent reports isEncrypt.
                if (success && targetItem.getFolder().isEncrypt()) {
                    // 同步加密状态
                    ThingHelper helper = new ThingHelper();
                    helper.dataAndAnnexEncryDecry(getContext(), things, true, false);
                }
                return success;
            } else if (targetItem.getType() == TagFolderTreeItemData.ItemType.Tag) {
                Tag tag = targetItem.getTag();
                // A tag can only be dropped into a Dir-type tag; any other tag type fails, which
                // triggers the reload in onDragEnd.
                if (tag.getTagType() != Tag.TagType.Dir) {
                    return false; // 只有目录时，可以移动
                }
                // 更改父
                return (new TagSys()).reparentTag(dragItem.getTag(), tag.getTagId());
            }
            // Any other pair of same-type rows, such as title on title, fails.
            return false;
        }

        public final void addTagChildren(Tag parent) {
            if (parent == null) {
                return;
            }
            // Recursion only follows expanded tags, so a collapsed subtree adds no rows;
            // AllThings, Inbox and OutTimeTodo tags are skipped together with everything below
            // them.
            for (Tag t : parent.getChilds()) {
                // 只显示部分
                switch (t.getTagType()) {
                    case AllThings:
                    case Inbox:
                    case OutTimeTodo:
                        continue;
                }
                boolean expanded = expandedIds.contains(separator + t.getTagId() + separator);
                TagFolderTreeItemData item = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.Tag);
                item.setTag(t);
                // 判断是否展开
                item.setExpanded(expanded && item.hasChildren());
                this.items.add(item);
                if (expanded) {
                    addTagChildren(t);
                }
            }
        }

        public final void addFolderChildren(Thing parent) {
            if (parent == null) {
                return;
            }
            for (Thing t : parent.getChilds()) {
                // Folder ids use the same separator-wrapped test as tags, so ",a1,b2," expands
                // folder b2 but not a folder with id b.
                boolean expanded = expandedIds.contains(separator + t.getThingId() + separator);
                TagFolderTreeItemData item = new TagFolderTreeItemData(TagFolderTreeItemData.ItemType.Folder);
                item.setFolder(t);
                // 判断是否展开
                item.setExpanded(expanded && item.hasChildren());
                this.items.add(item);
                if (expanded) {
                    addFolderChildren(t);
                }
            }
        }

        public void toggleExpanded(TagFolderTreeItemData item) {
            // Collapsing replaces ",id," with a single separator so the neighbours keep theirs, as
            // ",a,b,c," becomes ",a,c,"; expanding appends "id," and relies on the string already
            // ending in a separator, as ",a," becomes ",a,b,".
            if (item.isExpanded()) {
                this.expandedIds = this.expandedIds.replace(separator + item.getId() + separator, separator);
            } else {
                this.expandedIds += item.getId() + ",";
            }
            // The whole list is rebuilt from the changed set; the caller must notify the adapter
            // afterwards.
            reload();
            // 同时记录到配置中
            new ConfigCenter().setTagFolderTreeStatu(this.expandedIds);
        }

        /**
         * Takes away the rows shown directly under an expanded row without a full reload, so a
         * dragged row moves alone. It returns -1 when the row is not expanded and otherwise the
         * number of rows removed.
         */
        public int removeExpandedChildren(int position) {
            TagFolderTreeItemData item = getItem(position);
            if (!item.isExpanded()) {
                return -1; // 未展开直接退出
            }
            int count = getCount();
            List<TagFolderTreeItemData> children = new ArrayList<>();
            if (item.getType() == TagFolderTreeItemData.ItemType.Folder) {
                // Folders come last in the list and are laid out depth-first, so descendants sit
                // together right after their parent; the scan stops at the first row that
                // containsThingId does not find anywhere under the dragged folder.
                for (int i = position + 1; i < count; i++) {
                    TagFolderTreeItemData childItem = getItem(i);
                    if (!containsThingId(childItem.getFolder().getThingId(), item.getFolder())) {
                        break;
                    }
                    children.add(childItem);
                }
            } else if (item.getType() == TagFolderTreeItemData.ItemType.Tag) {
                for (int i = position + 1; i < count; i++) {
                    TagFolderTreeItemData childItem = getItem(i);
                    // 注意，类型要相同
                    if (childItem.getType() != TagFolderTreeItemData.ItemType.Tag ||
                            !TagSys.containsTagId(childItem.getTag().getTagId(), item.getTag())) {
                        break;
                    }
                    children.add(childItem);
                }
            }
            if (children.size() > 0) {
                // 清除
                for (TagFolderTreeItemData c : children) {
                    items.remove(c);
                }
                // 更新记录
                this.expandedIds = this.expandedIds.replace(separator + item.getId() + separator, separator);
                // 同时记录到配置中
                new ConfigCenter().setTagFolderTreeStatu(this.expandedIds);

            }
            // An expanded row with nothing below it that qualifies returns 0, and beginItemDrag
            // then skips the adapter update.
            return children.size();
        }

        /**
         * 检查是否可以移动
         */
        public boolean canMoveItem(int position) {
            // Position 0 is always the tag title row, so it and out-of-range positions report
            // success without saving anything.
            if (position < 1 || position >= getCount()) {
                return true;
            }
            boolean isNext = false;
            boolean success = true;
            TagFolderTreeItemData dragItem = getItem(position);
            TagFolderTreeItemData target = null;
            // A folder is placed next to its neighbour below, or next to the one above when it is
            // the last row; isNext true means after the target. For example, a folder dropped at
            // the last index 9 uses row 8 with isNext true, and one dropped at index 4 uses row 5
            // with isNext false.
            if (dragItem.getType() == TagFolderTreeItemData.ItemType.Folder) {
                // 找到附近项目
                if (position == getCount() - 1) {
                    // 向上找
                    target = getItem(position - 1);
                    isNext = true;
                } else {
                    // 向下找
                    target = getItem(position + 1);
                    isNext = false;
                }
                // 判断类型
                if (isDifferentTreeItem(TagFolderDrawerFragment.this, dragItem, target)) {
                    return false;
                }
                // Any result other than 1 from moveThing counts as failure, which makes onDragEnd
                // reload the tree.
                success = (new ThingSys()).moveThing(dragItem.getFolder(), target.getFolder(),
                        isNext, Thing.ThingStatus.All) == 1;
            } else if (dragItem.getType() == TagFolderTreeItemData.ItemType.Tag) {
                // 先下再上 找到附近项目
                if (position == getCount() - 1) {
                    // 向上找
                    target = getItem(position - 1);
                    isNext = true;
                } else if (getItem(position + 1).getType() == TagFolderTreeItemData.ItemType.Tag) {
                    // 向下找
                    target = getItem(position + 1);
                    isNext = false;
                } else {
                    // 向上找
                    target = getItem(position - 1);
                    isNext = true;
                }
                // 判断类型
                if (isDifferentTreeItem(TagFolderDrawerFragment.this, dragItem, target)) {
                    return false;
                }
                // getItem(position) is the same row as dragItem, so the dragged tag moves next to
                // the chosen neighbour.
                success = (new TagSys()).moveTag(getItem(position).getTag(), target.getTag(), isNext) == 1;
            }
            return success;
        }

        public boolean containsThingId(String searchId, Thing parent) {
            // Searches the whole subtree depth-first and returns false for a parent without
            // children; removeExpandedChildren calls it once per scanned row.
            for (Thing t : parent.getChilds()) {
                if (t.getThingId().equals(searchId)) {
                    return true;
                }
                if (containsThingId(searchId, t)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 判断标签标题是否展开
         */
        public final boolean isTagTitleExpanded() {
            // The title row's expansion is stored as the enum name in the same string, for example
            // ",TagTitle,".
            return expandedIds.contains(separator + TagFolderTreeItemData.ItemType.TagTitle.name() + separator);
        }
    }

    /**
     * 树形适配器
     */
    public class TreeAdapter extends RecyclerView.Adapter<TreeAdapter.TreeViewHolder> {
        /**
         * These initialisers run when onCreateView builds the adapter, so the fragment already has
         * a context; countWidth is the fixed width for counts on rows without an arrow.
         */
        public int indentUnit = DensityUtil.dpToPx(getContext(), 20.0F);
        public int countWidth = DensityUtil.dpToPx(getContext(), 50.0F);
        /**
         * Resolved by name from the current skin and used as the tint for tag and title icons.
         */
        public int iconColor = SkinUtil.getColor("toolColorGray");

        /**
         * Holder
         */
        public class TreeViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout; // 主布局
            public FrameLayout levelLayout; // 等级布局
            public TextView nameText;
            public TextView sumText;
            public ImageView folderIcon;
            public ImageView expandIcon;
            public FrameLayout childLayout; // 子布局
            public FrameLayout addLayout; // 新增布局

            public TreeViewHolder(View itemView) {
                super(itemView);
                // Views are looked up once per holder and reused each time the holder is bound to
                // another row.
                mainLayout = itemView.findViewById(R.id.lyMain);
                levelLayout = itemView.findViewById(R.id.flyLevel);
                nameText = itemView.findViewById(R.id.txtName);
                sumText = itemView.findViewById(R.id.txtSum);
                childLayout = itemView.findViewById(R.id.flyChild);
                addLayout = itemView.findViewById(R.id.flyAdd);
                folderIcon = itemView.findViewById(R.id.imgFolder);
                expandIcon = itemView.findViewById(R.id.imgExp);
            }
        }

        /**
         * The indent is a level count times indentUnit. Tags get one level more than TagSys
         * reports so they sit below the title row, so a tag whose level is 0 is indented 20dp; the
         * admin row always gets one level and the title row none.
         */
        public final int getIndent(TagFolderTreeItemData item) {
            int indent = 0;
            switch (item.getType()) {
                case Tag:
                    indent = TagSys.getLevel(item.getTag().getTagId()) + 1;
                    break;
                case Folder:
                    indent = ThingFolderSys.getLevel(item.getFolder().getThingId());
                    break;
                case TagAdmin: // 标签管理单独有一个缩进
                    indent = 1;
                    break;
            }
            return indent * indentUnit;
        }

        public final String getItemTitle(TagFolderTreeItemData item) {
            // An item of a type not listed keeps the empty title.
            String title = "";
            switch (item.getType()) {
                case Tag:
                    title = item.getTag().getName();
                    break;
                case Folder:
                    title = item.getFolder().getTitle();
                    break;
                case TagTitle:
                    title = getContext().getString(R.string.tag);
                    break;
                case TagAdmin:
                    title = getContext().getString(R.string.tagAdmin);
                    break;
            }
            return title;
        }

        @Override
        public int getItemCount() {
            // Count and rows are read straight from the manager, so every change to its list must
            // be followed by a notify call on this adapter.
            return getTreeManager(TagFolderDrawerFragment.this).getCount();
        }

        @Override
        public long getItemId(int i) {
            // The id is the hash code of the item's own id.
            return getTreeManager(TagFolderDrawerFragment.this).getItem(i).getId().hashCode();
        }

        @Override
        public TreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.tag_folder_tree_item, parent, false);
            return new TreeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(TreeViewHolder viewHolder, int position) {
            // Listeners are attached again on every bind and read getLayoutPosition when clicked,
            // so a row that moved by dragging still reports where it is now.
            final TagFolderTreeItemData item = getTreeManager(TagFolderDrawerFragment.this).getItem(position);
            // 值
            viewHolder.nameText.setText(getItemTitle(item));
            // 缩进
            viewHolder.levelLayout.setPadding(getIndent(item), 0, 0, 0);
            // 显示展开箭头
            boolean hasChilds = item.hasChildren();
            // The arrow area follows hasChildren, but the TagTitle case below forces it visible
            // because the title can always be folded.
            viewHolder.childLayout.setVisibility(hasChilds ? View.VISIBLE : View.GONE);
            bindCount(viewHolder, item, hasChilds); // 绑定数量
            // 图标
            bindIcon(viewHolder, item);
            switch (item.getType()) {
                case TagTitle:
                    viewHolder.addLayout.setVisibility(View.GONE);
                    viewHolder.childLayout.setVisibility(View.VISIBLE);
                    break;
                case TagAdmin:
                    viewHolder.childLayout.setVisibility(View.GONE);
                    viewHolder.addLayout.setVisibility(View.VISIBLE);
                    // The add button on the admin row opens the add-tag dialog through
                    // openAddTagDialog.
                    viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showTagAddDialog(TagFolderDrawerFragment.this); // 调出标签新增
                        }
                    });
                    break;
                default:
                    viewHolder.addLayout.setVisibility(View.GONE);
                    break;
            }
            // 主布局点击
            viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The main area goes through onItemClick, which opens any folder, while the
                    // level area and arrow go through handleItemTap, which toggles a folder that
                    // has children.
                    clickTreeItem(TagFolderDrawerFragment.this, viewHolder.getLayoutPosition());
                }
            });
            // 分级点击
            viewHolder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tapTreeItem(TagFolderDrawerFragment.this, viewHolder.getLayoutPosition());
                }
            });
            // 子点击
            viewHolder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tapTreeItem(TagFolderDrawerFragment.this, viewHolder.getLayoutPosition());
                }
            });
            // Both long-click listeners return true so the press is consumed and no click follows
            // it.
            viewHolder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressTreeItem(TagFolderDrawerFragment.this, viewHolder);
                    return true;
                }
            });
            viewHolder.levelLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressTreeItem(TagFolderDrawerFragment.this, viewHolder);
                    return true;
                }
            });
        }

        public final void bindCount(TreeViewHolder viewHolder, TagFolderTreeItemData item, boolean hasChilds) {
            // Only general tags (thing count) and folders (child count) show a number; every other
            // row hides the count view.
            boolean shouldCount = false;
            switch (item.getType()) {
                case Tag:
                    Tag tag = item.getTag();
                    if (tag.getTagType() == Tag.TagType.General) {
                        shouldCount = true; // 只普通标签有数量
                        viewHolder.sumText.setVisibility(View.VISIBLE);
                        viewHolder.sumText.setText(String.valueOf(tag.getThingsSum()));
                    } else {
                        viewHolder.sumText.setVisibility(View.GONE);
                    }
                    break;
                case Folder:
                    shouldCount = true;
                    viewHolder.sumText.setVisibility(View.VISIBLE);
                    viewHolder.sumText.setText(String.valueOf(item.getFolder().getChildSum()));
                    break;
                default:
                    viewHolder.sumText.setVisibility(View.GONE);
                    break;
            }
            if (!shouldCount) {
                return;
            }
            // Rows with an arrow let the count wrap its content and right-align it next to the
            // arrow; rows without one give it the fixed countWidth and centre it, so counts line
            // up in one column.
            viewHolder.sumText.setGravity(hasChilds ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.sumText.getLayoutParams();
            lp.width = hasChilds ? LinearLayout.LayoutParams.WRAP_CONTENT : countWidth;
        }

        /**
         * 绑定图标
         */
        public void bindIcon(TreeViewHolder viewHolder, TagFolderTreeItemData item) {
            // 是否展开
            viewHolder.expandIcon.setImageResource(item.isExpanded() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            switch (item.getType()) {
                case Tag:
                    viewHolder.folderIcon.setColorFilter(iconColor);
                    Tag tag = item.getTag();
                    switch (tag.getTagType()) {
                        case Dir:
                            // 展开与折叠的目录图标
                            viewHolder.folderIcon.setImageResource(item.isExpanded() ? R.drawable.ic_folder_line_open : R.drawable.ic_folder_line);
                            break;
                        case General:
                            viewHolder.folderIcon.setImageResource(R.drawable.ic_tag);
                            break;
                        default:
                            viewHolder.folderIcon.setImageResource(R.drawable.ic_search_t);
                            break;
                    }
                    break;
                case Folder:
                    // 图标固定,不用设置颜色
                    viewHolder.folderIcon.clearColorFilter();
                    viewHolder.folderIcon.setImageResource(ThingHelper.getFolderImageResId(getContext(),
                            item.getFolder().getIconNumber()));
                    break;
                case TagTitle:
                    viewHolder.folderIcon.setColorFilter(iconColor);
                    viewHolder.folderIcon.setImageResource(R.drawable.ic_label);
                    break;
                case TagAdmin:
                    // The admin row is tinted with the accent colour instead of the grey used for
                    // tags and the title.
                    viewHolder.folderIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    viewHolder.folderIcon.setImageResource(R.drawable.ic_set);
                    break;

            }
        }
    }

    /**
     * 加载树
     */
    public class LoadTreeTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... strings) {
            return "ok";
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Integer... integers) {
        }

        @Override
        public void onPostExecute(String res) {
            // The tree is rebuilt here on the main thread, where the adapter reads the list.
            // Any text other than "ok" is an exception message from reload and is shown as an
            // error. A message can be null, and then the toast shows "null".
            try {
                getTreeManager(TagFolderDrawerFragment.this).reload();
            } catch (Exception ex) {
                res = ex.getMessage();
            }
            if ("ok".equals(res)) {
                if (getTreeAdapter(TagFolderDrawerFragment.this) != null) {
                    getTreeAdapter(TagFolderDrawerFragment.this).notifyDataSetChanged();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + res, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }
    }

    // ==== 包装访问相关 ==============//

    public static void refreshTree(TagFolderDrawerFragment fragment) {
        // These static helpers forward to instance methods and are what the inner classes and
        // anonymous listeners call.
        fragment.bindData();
    }

    public static TreeManager getTreeManager(TagFolderDrawerFragment fragment) {
        return fragment.treeManager;
    }

    public static TreeAdapter getTreeAdapter(TagFolderDrawerFragment fragment) {
        return fragment.treeAdapter;
    }

    public static boolean isDifferentTreeItem(TagFolderDrawerFragment fragment, TagFolderTreeItemData dragItem, TagFolderTreeItemData target) {
        return fragment.isDifferentItem(dragItem, target);
    }

    public static void showTagAddDialog(TagFolderDrawerFragment fragment) {
        fragment.openAddTagDialog();
    }

    public static void clickTreeItem(TagFolderDrawerFragment fragment, int position) {
        fragment.onItemClick(position);
    }

    public static void tapTreeItem(TagFolderDrawerFragment fragment, int position) {
        fragment.handleItemTap(position);
    }

    public static void longPressTreeItem(TagFolderDrawerFragment fragment, TreeAdapter.TreeViewHolder holder) {
        fragment.handleItemLongPress(holder);
    }

    // 检查是否类型不同
    public final boolean isDifferentItem(TagFolderTreeItemData dragItem, TagFolderTreeItemData target) {
        // A null item counts as different, so a missing row is handled like a refused drop.
        return dragItem == null || target == null || dragItem.getType() != target.getType();
    }

    // 打开调出标签新增对话框
    public final void openAddTagDialog() {
        // Mode 0 is passed with parent id "0"; addChildItem uses the same mode 0 with the selected
        // tag's id instead.
        TagEditFragment.newInstance(0, "0")
                .show(getFragmentManager(), "tagAddEditFragment");
    }

    // 统一处理点击
    public final void onItemClick(int selectedPosition) {
        // Dir tags and the title row fold or unfold, other tags and every folder open their list,
        // even folders with children, and the admin row goes to tag management.
        TagFolderTreeItemData item = getTreeManager(TagFolderDrawerFragment.this).getItem(selectedPosition);
        switch (item.getType()) {
            case Tag:
                if (item.getTag().getTagType() == Tag.TagType.Dir) {
                    // 处理点击展开
                    handleItemTap(selectedPosition);
                } else {
                    // 打开标签
                    openThingList(new ThingListParam(ThingListParam.ThingListType.Tag, item.getId()));
                }
                break;
            case Folder:
                // 打开文件夹
                openThingList(new ThingListParam(ThingListParam.ThingListType.Folder, item.getId()));
                break;
            case TagTitle: // 标签标题折叠或展开
                handleItemTap(selectedPosition);
                break;
            case TagAdmin: // 打开标签管理
                if (listener != null) {
                    listener.toTagAdmin();
                }
                break;
        }
    }

    // 处理点击，是打开或者展开
    public final void handleItemTap(int selectedPosition) {
        // Non-Dir tags and folders without children open at once and the admin row navigates; Dir
        // tags, folders with children and the title row fall through to the toggle.
        TagFolderTreeItemData item = getTreeManager(TagFolderDrawerFragment.this).getItem(selectedPosition);
        switch (item.getType()) {
            case Tag:
                if (item.getTag().getTagType() != Tag.TagType.Dir) {
                    // 非目录标签直接打开
                    openThingList(new ThingListParam(ThingListParam.ThingListType.Tag, item.getId()));
                    return;
                }
                break;
            case Folder:
                if (!item.hasChildren()) {
                    // 无子项的文件夹直接打开
                    openThingList(new ThingListParam(ThingListParam.ThingListType.Folder, item.getId()));
                    return;
                }
                break;
            case TagAdmin:
                if (listener != null) {
                    // 跳转标签管理
                    listener.toTagAdmin();
                }
                return;
            default:
                break;
        }
        // 执行展开或折叠
        getTreeManager(TagFolderDrawerFragment.this).toggleExpanded(
                getTreeManager(TagFolderDrawerFragment.this).getItem(selectedPosition));
        // A full notify is used because toggleExpanded rebuilt the whole list.
        getTreeAdapter(TagFolderDrawerFragment.this).notifyDataSetChanged();
    }

    // 处理长按事件
    public final void handleItemLongPress(TreeAdapter.TreeViewHolder holder) {
        // The title and admin rows ignore long presses; only tag and folder rows start a drag.
        TagFolderTreeItemData item = getTreeManager(TagFolderDrawerFragment.this).getItem(holder.getLayoutPosition());
        switch (item.getType()) {
            case Tag: // 只有标签和文件夹才可拖动
            case Folder:
                beginItemDrag(holder);
                break;
        }
    }

    // 开始拖动
    public final void beginItemDrag(TreeAdapter.TreeViewHolder holder) {
        this.dragOverPosition = -1;
        // The position is taken before the collapse, and the collapse only removes rows below it,
        // so the position stays valid.
        this.selectedPosition = holder.getLayoutPosition();
        // 判断是否展开
        if (getTreeManager(TagFolderDrawerFragment.this).getItem(selectedPosition).isExpanded()) {
            // 折叠子项
            int count = getTreeManager(TagFolderDrawerFragment.this).removeExpandedChildren(selectedPosition);
            if (count > 0) {
                // 更新变化
                getTreeAdapter(TagFolderDrawerFragment.this).notifyItemRangeRemoved(selectedPosition + 1, count);
                // 修改图标和事件
                TagFolderTreeItemData itemData = getTreeManager(TagFolderDrawerFragment.this).getItem(selectedPosition);
                // The holder is not rebound by a range removal, so the expanded flag and arrow are
                // updated here by hand.
                itemData.setExpanded(false);
                getTreeAdapter(TagFolderDrawerFragment.this).bindIcon(holder, itemData);
            }
        }
        // The raised look is undone in onDragEnd, whether the drag saves anything or only opens
        // the menu.
        holder.itemView.setBackgroundColor(selectedColor);
        holder.itemView.setElevation(this.selectedElevation);
        holder.itemView.setTranslationZ(this.selectedElevation);
        dragHelper.startDrag(holder);
    }

    public final void openThingList(ThingListParam params) {
        if (this.listener != null) {
            this.listener.OnTagFolderSelected(params);
        }
    }

    /**
     * 显示item弹出菜单
     */
    public final void showItemPopupMenu(View parentView, TagFolderTreeItemData item) {
        // The title and admin rows have no menu and leave selectedItem unchanged.
        if (item.getType() == TagFolderTreeItemData.ItemType.TagAdmin
                || item.getType() == TagFolderTreeItemData.ItemType.TagTitle) {
            return;
        }
        this.selectedItem = item;
        if (popupMenu == null) {
            // 第一次访问，进行初始化
            popupMenu = AppUtils.createPopupWindow(getActivity(), R.layout.tag_folder_menu);
            View contentView = popupMenu.getContentView();
            // 绑定事件
            contentView.findViewById(R.id.txtRename).setOnClickListener(this);
            // The Move entry is hidden once, when the window is first built, and stays hidden.
            contentView.findViewById(R.id.txtMove).setVisibility(View.GONE);
            contentView.findViewById(R.id.txtDel).setOnClickListener(this);
            contentView.findViewById(R.id.txtAddChild).setOnClickListener(this);
        }
        View contentView = popupMenu.getContentView();
        // A folder always shows Add child, while a tag shows it only when it is a Dir tag.
        if (item.getType() == TagFolderTreeItemData.ItemType.Tag) {
            // 只有目录标签才可新增子项
            contentView.findViewById(R.id.txtAddChild).setVisibility(item.getTag().getTagType() == Tag.TagType.Dir ?
                    View.VISIBLE : View.GONE);
        } else {
            // 文件夹一定显示子目录
            contentView.findViewById(R.id.txtAddChild).setVisibility(View.VISIBLE);
        }
        // 计算位置
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int screenHeight = DensityUtil.getScreenHeight(getContext());
        int menuPopupHeight = contentView.getMeasuredHeight();//控件高
        int[] location = new int[2];
        parentView.getLocationInWindow(location);
        int offX = parentView.getWidth() / 3; // 取三分之一偏左
        // showAsDropDown places the menu below the row, so an offset of minus the row height
        // starts it at the row's top; if the row's top plus the menu height passes the screen
        // height, the menu is lifted by its own height instead. For example, with a 2000px screen,
        // a row top at 1900 and a 300px menu, offY is -300.
        int offY = location[1] + menuPopupHeight > screenHeight ? -menuPopupHeight : -parentView.getHeight();
        popupMenu.showAsDropDown(parentView, offX, offY);
    }

    /**
     * 删除选中项
     */
    public final void deleteSelectedItem() {
        dismissPopupMenu();
        // Folders get the recycle confirmation here, while any other selected row is handled as a
        // tag by TagDialogHelper.
        if (selectedItem.getType() == TagFolderTreeItemData.ItemType.Folder) {
            confirmMoveToRecycle(selectedItem.getFolder());
        } else {
            Tag tag = selectedItem.getTag();
            new TagDialogHelper().showDeleteConfirm(getContext(), tag);
        }
    }

    /**
     * 重命名选中项
     */
    public final void renameSelectedItem() {
        dismissPopupMenu();
        if (selectedItem.getType() == TagFolderTreeItemData.ItemType.Folder) {
            // Mode 1 with the folder's own id is passed here, while addChildItem passes mode 0
            // with the parent's id.
            FolderEditFragment.newInstance(1, selectedItem.getFolder().getThingId())
                    .show(getFragmentManager(), "folderEditFragment");
        } else {
            Tag tag = selectedItem.getTag();
            if (tag == null) {
                return;
            }
            // Only general and Dir tags open the edit dialog; every other tag type shows a
            // not-editable toast.
            if (tag.getTagType() != Tag.TagType.General
                    && tag.getTagType() != Tag.TagType.Dir) {
                // 过滤特殊标签，不允许编辑
                Toast.makeText(getContext(), R.string.expTagNotEdit, Toast.LENGTH_LONG).show();
                return;
            }
            TagEditFragment.newInstance(1, tag.getTagId())
                    .show(getFragmentManager(), "tagEditFargme");
        }
    }

    /**
     * 新增子项
     */
    public final void addChildItem() {
        dismissPopupMenu();
        if (selectedItem.getType() == TagFolderTreeItemData.ItemType.Folder) {
            FolderEditFragment.newInstance(0, selectedItem.getFolder().getThingId())
                    .show(getFragmentManager(), "FolderAddFragment");
        } else {
            TagEditFragment.newInstance(0, selectedItem.getTag().getTagId())
                    .show(getFragmentManager(), "tagAddEditFrag");
        }
    }

    /**
     * 关闭弹出菜单
     */
    public final void dismissPopupMenu() {
        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
        }
    }

    /**
     * 执行异步绑定
     */
    public final void bindData() {
        // Each call starts a new task; the list changes and the adapter is notified when the task
        // posts its result.
        new LoadTreeTask().execute("");
    }

    /**
     * 在UI线程重新绑定数据
     */
    public final void reBindData() {
        // 检查Looper类型，是否为主线程的Looper
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData(); // 直接按UI线程运行
        } else {
            // Activity已销毁，不继续
            if (isActivityGone()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 刷新界面
                    if (!isFragmentActivityGone(TagFolderDrawerFragment.this)) {
                        refreshTree(TagFolderDrawerFragment.this); // 刷新界面
                    }
                }
            });
        }
    }

    public static boolean isFragmentActivityGone(TagFolderDrawerFragment fragment) {
        return fragment.isActivityGone();
    }

    /**
     * 检查activity状态
     */
    public final boolean isActivityGone() {
        boolean isClosed = false;
        if (getActivity() == null) {
            isClosed = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && getActivity().isDestroyed()) {
            isClosed = true;
        } else if (getActivity().isFinishing()) {
            isClosed = true;
        }
        return isClosed;
    }

    /**
     * 确认转到回收站
     */
    public final void confirmMoveToRecycle(final Thing t) {
        final Context context = getContext();
        // The child count picks the message: with 0 children the dialog shows only the title, and
        // otherwise a formatted note with the title and the count.
        int children = ThingSys.countByParent(t.getThingId(), Thing.ThingStatus.All); // 子项数量

        new AlertDialog.Builder(context, R.style.MyAlertDialog)
                .setTitle(context.getString(R.string.noteToRecycleTitle))
                .setMessage(children > 0 ? String.format(getContext().getString(R.string.noteDelNote),
                        t.getTitle(), String.valueOf(children)) : t.getTitle())
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        List<Thing> things = new ArrayList<>();
                        things.add(t);
                        (new ThingSys()).deleteThingsInRange(things, Thing.DoRange.One);
                        Toast.makeText(getContext(), getActivity().getString(R.string.toRecycle), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 关闭对话框
                dialog.dismiss();
            }
        }).show();
    }
}
