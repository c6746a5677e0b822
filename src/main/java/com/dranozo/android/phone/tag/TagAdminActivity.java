/*
 * Shows the tag tree as a flat, indented RecyclerView list where the user can expand folders, open
 * a per-row menu, and drag rows to reorder them or drop them into folders. TagData flattens the
 * tree from TagSys into TagNode rows, walking only into tags whose ids appear in a comma-wrapped
 * expanded-id string. TagAdapter draws those rows and sends taps and long presses back to the
 * activity. DragSortCallback reports drag steps, which record the pending action in dragAction,
 * pressedPosition and dragPosition; onDragEnd then commits it through TagSys. TagSys events
 * trigger a full reload on the main thread, and the expanded set is saved to ConfigCenter in
 * onDestroy.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.DragSortListener;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.tag.ui.TagDialogHelper;
import app.tag.ui.TagNode;
import app.ui.DensityUtil;
import app.ui.DragSortCallback;

/**
 * Serves as click listener for the header buttons and popup menu entries, as the drag callback
 * target, as a TagSys listener and as the result listener of the folder picker.
 */
public class TagAdminActivity extends SwipeBackActivity implements View.OnClickListener,
        DragSortListener, TagSys.TagListener, TagClassFragment.FolderSelectListener {
    public RecyclerView recyclerView;
    public TagAdapter adapter;
    public TagData tagData;
    public View emptyView;
    public ItemTouchHelper touchHelper;
    /**
     * Row indent and drag elevation in pixels; onCreate replaces these defaults with 20dp and 4dp
     * converted for the screen density.
     */
    public int indentPx = 100;
    public int dragElevation = 10;
    /**
     * Colour painted on a row while it is dragged or hovered, read from the current skin in
     * onCreate.
     */
    public int primaryDarkColor;
    // 拖拽起始节点
    public int pressedPosition = -1;
    /**
     * Holds the kind of the most recent drag step, Move or Cover, and onDragEnd acts on it; it is
     * reset to Null when a drag starts and after it ends.
     */
    public DoType dragAction = DoType.Null;
    /**
     * Layout position of the folder row under the dragged item while a Cover is pending, or -1;
     * onDragEnd passes it to coverItem as the target.
     */
    public int dragPosition = -1;

    // 选中的对象
    public Tag selectedTag = null;

    //文件夹管理按钮
    public PopupWindow folderMenu = null;

    /**
     * Used by the adapter's count and id lookups; once onDestroy clears tagData it returns null,
     * and getItemCount then reports 0.
     */
    public static TagData getTagData(TagAdminActivity parent) {
        return parent.tagData;
    }

    /**
     * Swipe hooks do nothing here; only dragging is handled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSwipeing(RecyclerView.ViewHolder viewHolder, float dX, boolean isCurrentlyActive) {

    }

    /**
     * Any hover over another row may reorder, which leads to onDragMove.
     */
    @Override
    public boolean canDropMove(RecyclerView.ViewHolder curViewHolder, RecyclerView.ViewHolder overViewHolder) {
        return true;
    }

    /**
     * Cover is offered only when the hovered row is a folder whose children are not shown; a
     * position outside the list gives a null node and false.
     */
    @Override
    public boolean canDropCover(RecyclerView.ViewHolder curViewHolder, RecyclerView.ViewHolder overViewHolder) {
        TagNode folder = tagData.getItem(overViewHolder.getLayoutPosition());
        return null != folder
                && folder.getTag().getTagType() == Tag.TagType.Dir
                && !folder.isExpanded();
    }

    @Override
    public void onDragEnd(RecyclerView.ViewHolder holderV) {
        // Undoes the drag look first: background, elevation, translation and padding go back to
        // their normal values.
        holderV.itemView.setBackgroundColor(primaryDarkColor);
        holderV.itemView.setBackground(getDrawable(R.drawable.list_item_background));
        holderV.itemView.setElevation(0);
        holderV.itemView.setTranslationZ(0);
        holderV.itemView.setPadding(0, 0, 0, 0);

        // The dragged row's current position, after the swaps made during onDragMove.
        int endPos = holderV.getLayoutPosition();

        switch (dragAction) {
            // The list order already changed locally through swaps, so moveItem only persists it.
            // Example: pressed at 2 and released at 5 gives moveItem(5). On failure bindData
            // reloads from TagSys so the rows match the stored order.
            case Move:
                //当起始位置不等于拖动位置时，移动
                if (pressedPosition != endPos) {
                    if (!tagData.moveItem(endPos)) {
                        bindData();
                    }
                }
                break;
            // The row at endPos is reparented under the folder cached at dragPosition; equal
            // positions mean the row hovered over itself, and nothing is done.
            case Cover:
                if (dragPosition != endPos) {
                    if (!tagData.coverItem(endPos, dragPosition)) {
                        Toast.makeText(this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                        bindData();
                    }
                }
                break;
            case Null:
                break;
        }

        // Clears the drag state so the next long press starts fresh.
        pressedPosition = -1;
        dragPosition = -1;
        dragAction = DoType.Null;
    }

    @Override
    public void onDragCover(RecyclerView.ViewHolder curViewHolder, RecyclerView.ViewHolder overViewHolder) {
        //缓存当前拖拽的类型信息
        dragPosition = overViewHolder.getLayoutPosition();
        Tag folder = tagData.getItem(dragPosition).getTag();
        if (null == folder) return;
        if (folder.getTagType() == Tag.TagType.Dir) {   // 文件夹类型的拖动
            // Indenting the dragged row by one level marks it as going inside the folder.
            curViewHolder.itemView.setPadding(indentPx, 0, 0, 0);
            //更改底色透明度(0~255)
            curViewHolder.itemView.getBackground().setAlpha(200);
            this.dragAction = DoType.Cover;
        } else {    // 非文件夹类型
            curViewHolder.itemView.setBackgroundColor(primaryDarkColor);
            curViewHolder.itemView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onCancleCover(RecyclerView.ViewHolder viewHolder) {
        // Leaving a folder target falls back to a plain move and forgets the cached target.
        dragPosition = -1;
        dragAction = DoType.Move;
        viewHolder.itemView.setBackgroundColor(primaryDarkColor);
        viewHolder.itemView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onDragMove(RecyclerView.ViewHolder curViewHolder, RecyclerView.ViewHolder overViewHolder) {
        curViewHolder.itemView.setBackgroundColor(primaryDarkColor);
        curViewHolder.itemView.setPadding(0, 0, 0, 0);
        // The backing list is swapped before the adapter is told, so both hold the same order when
        // notifyItemMoved runs.
        tagData.swapItems(curViewHolder.getAdapterPosition(), overViewHolder.getAdapterPosition());
        adapter.notifyItemMoved(curViewHolder.getAdapterPosition(), overViewHolder.getAdapterPosition());
        //缓存当前拖拽的类型信息
        this.dragAction = DoType.Move;
    }

    /**
     * Rebuilds the flat rows from TagSys and redraws them all; exactly one of the list and the
     * empty placeholder ends up visible.
     */
    public void bindData() {
        tagData.reload();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(tagData.hasItems() ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(tagData.hasItems() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // imgAdd opens the add dialog with id "0", while addChild passes the selected tag's id
        // instead.
        switch (view.getId()) {
            case R.id.imgAdd:
                openAddEditDialog("0");
                break;
            case R.id.imgBack:
                this.finish();
                break;
            case R.id.txtDel:
                this.deleteSelected();
                break;
            case R.id.txtRename:
                this.renameSelected();
                break;
            case R.id.txtMove:
                this.moveSelected();
                break;
            case R.id.txtAddChild:
                this.addChild();
                break;
        }
    }

    /**
     * Each menu entry closes the popup first; without a selection nothing more happens.
     */
    public final void addChild() {
        dismissFolderMenu();
        if (null == selectedTag) return;
        openAddEditDialog(selectedTag.getTagId());
    }

    public final void dismissFolderMenu() {
        if (null != folderMenu) {
            folderMenu.dismiss();   //取消按钮
        }
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent eventType) {
        // Any tag change reloads the whole list; reBindData moves the work onto the main thread
        // when needed.
        reBindData();
    }

    public void showFolderMenu(RecyclerView.ViewHolder viewHolder, float[] rawxy) {
        // Stores the tapped row's tag as the target of the later menu actions, then shows the
        // popup at the raw touch point.
        selectedTag = tagData.getItem(viewHolder.getLayoutPosition()).getTag();
        //按钮显示
        View itemView = viewHolder.itemView;
        showMenuAt(itemView, rawxy);
    }

    @Override
    public void onFolderSelected(Tag node) {
        // Result of the picker opened by moveSelected: the selected tag is reparented under the
        // chosen node.
        if (null == selectedTag || null == node) return;
        new TagSys().reparentTag(selectedTag, node.getTagId());
        Toast.makeText(this, getString(R.string.moveTo) + ":" + node.getName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * A folder with children toggles, which rebuilds the rows through TagData.reload; a childless
     * folder opens the menu instead. Rows that are not folders do nothing here.
     */
    public void onFolderClicked(RecyclerView.ViewHolder holder, float[] rawxy) {
        int pos = holder.getLayoutPosition();
        TagNode item = tagData.getItem(pos);
        Tag folder = item.getTag();
        switch (folder.getTagType()) {
            case Dir:
                if (TagSys.hasChildren(folder.getTagId())) { // 拥有下级则展开/折叠
                    tagData.toggleExpanded(item);
                    adapter.notifyDataSetChanged();
                } else {    // 没有下级时显示管理按钮
                    if (null == rawxy) return;
                    showFolderMenu(holder, rawxy);
                }
                break;
        }
    }

    /**
     * Same as onFolderClicked but without the folder-type test, so any tag with children toggles.
     */
    public void onItemClicked(RecyclerView.ViewHolder holder, float[] rawxy) {
        int pos = holder.getLayoutPosition();
        TagNode item = tagData.getItem(pos);
        Tag tag = item.getTag();
        if (TagSys.hasChildren(tag.getTagId())) { // 拥有下级则展开/折叠
            tagData.toggleExpanded(item);
            adapter.notifyDataSetChanged();
        } else {    // 没有下级时显示管理按钮
            if (null == rawxy) return;
            showFolderMenu(holder, rawxy);
        }
    }

    /**
     * Resets the drag state, remembers the start row and collapses an expanded row so it moves
     * alone. Example: row 3 expanded with 4 visible descendants; removeChildren returns 4, rows 4
     * to 7 leave the adapter, and the row's icons switch to collapsed.
     */
    public void onItemLongPress(TagAdapter.TagViewHolder holder) {
        dragPosition = -1;
        dragAction = DoType.Null;
        pressedPosition = holder.getLayoutPosition();
        // 选中设置为折叠子项
        TagNode linkItem = tagData.getItem(pressedPosition);
        if (linkItem.isExpanded()) {
            int rem = tagData.removeChildren(pressedPosition);   //移除子节点
            if (rem > 0) {  //子节点存在
                adapter.notifyItemRangeRemoved(pressedPosition + 1, rem);  // 刷新数据
                //更新箭头
                TagNode selItem = tagData.getItem(pressedPosition);    //更新节点状态
                selItem.setExpanded(false);
                adapter.bindFolderIcons(holder, selItem);
            }
        }
        // Lifts the row visually before handing it to ItemTouchHelper.
        holder.itemView.setBackgroundColor(primaryDarkColor);
        holder.itemView.setElevation(dragElevation);
        holder.itemView.setTranslationZ(dragElevation);
        touchHelper.startDrag(holder);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the picture-title skins are reapplied after rotation; clearing the cache keeps
        // applyBackground from reusing the previous image.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //重新设置皮肤
            switch (SkinUtil.getSkinType()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.clearBackgroundCache();
                    SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_admin_activity);
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));  //设置背景

        // These conversions overwrite the field defaults and must run before the adapter binds
        // rows or a drag starts.
        indentPx = DensityUtil.dpToPx(this, 20.0F);
        dragElevation = DensityUtil.dpToPx(this, 4.0F);
        primaryDarkColor = SkinUtil.getColor("colorPrimaryDark");

        findViewById(R.id.imgAdd).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);

        emptyView = findViewById(R.id.lyNull);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter reads tagData for its count and rows, so tagData is created before the
        // adapter is attached; bindData then fills it.
        tagData = new TagData();
        adapter = new TagAdapter(this);
        recyclerView.setAdapter(adapter);

        DragSortCallback callback = new DragSortCallback(this, this);

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        TagSys.addListener(this);
        bindData();

        //重建移动弹出框
        if (null != savedInstanceState) {// activity被系统回收后，onCreate将执行此段代码
            Fragment fgmt = getSupportFragmentManager().findFragmentByTag("KEY_tagClassFragment");
            if (null != fgmt) {
                TagClassFragment tagClassFragment = (TagClassFragment) fgmt;
                tagClassFragment.setListener(this);
            }
        }
    }

    /**
     * The popup is inflated once and reused. Each show only toggles the add-child entry, which is
     * visible just for folders, and computes a start/top offset from the touch point with
     * DensityUtil.
     */
    public final void showMenuAt(View refView, float[] xy) {
        if (null == selectedTag) {
            return;
        }
        if (null == folderMenu) {
            folderMenu = AppUtils.createPopupWindow(this, R.layout.tag_folder_menu);
            View cv = folderMenu.getContentView();
            cv.findViewById(R.id.txtRename).setOnClickListener(this);
            cv.findViewById(R.id.txtMove).setOnClickListener(this);
            cv.findViewById(R.id.txtDel).setOnClickListener(this);
            cv.findViewById(R.id.txtAddChild).setOnClickListener(this);
        }

        boolean isFolder = selectedTag.getTagType() == Tag.TagType.Dir;
        folderMenu.getContentView().findViewById(R.id.txtAddChild).
                setVisibility(isFolder ? View.VISIBLE : View.GONE);
        int[] loc = DensityUtil.calculatePopupOffset(this, folderMenu.getContentView(), xy);
        folderMenu.showAtLocation(refView, Gravity.START | Gravity.TOP, loc[0], loc[1]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The expanded ids come from the current rows, so this must run before tagData is set to
        // null below.
        new ConfigCenter().setTagTreeStatu(tagData.buildExpandedIds());
        TagSys.removeListener(this);
        if (null != recyclerView) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        tagData = null;
        adapter = null;
    }

    public final void reBindData() {
        // Runs bindData directly on the main thread, and otherwise posts it there, because it
        // touches views and the adapter.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
        }
    }

    public final void deleteSelected() {
        dismissFolderMenu();
        TagDialogHelper tagDialogHelper = new TagDialogHelper();
        tagDialogHelper.showDeleteConfirm(this, selectedTag);
    }

    public final void renameSelected() {
        dismissFolderMenu();

        Tag.TagType tagType = selectedTag.getTagType();

        // Only Dir and General tags open the edit dialog, with first argument 1 (openAddEditDialog
        // passes 0); every other type shows a not-editable toast.
        switch (tagType) {
            default:
                Toast.makeText(this, R.string.expTagNotEdit, Toast.LENGTH_LONG).show();
                break;
            case Dir:
            case General:
                TagEditFragment.newInstance(1, selectedTag.getTagId())
                        .show(getSupportFragmentManager(), "tagEditFargme");
                break;
        }
    }

    public final void moveSelected() {
        dismissFolderMenu();
        TagClassFragment fgmt = TagClassFragment.newInstance(this,
                selectedTag.getTagId());
        // This tag must match the lookup in onCreate so the listener can be reattached after
        // recreation.
        fgmt.show(getSupportFragmentManager(), "KEY_tagClassFragment");
    }

    // 弹出【添加/修改】对话框
    public final void openAddEditDialog(String tagId) {
        TagEditFragment.newInstance(0,
                tagId).show(getSupportFragmentManager(), "tagAddEditFrag");
    }

    /**
     * Binds the outer tagData rows to folder_list_item views and forwards row gestures to the
     * activity's handlers.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        public int indentPx;
        /**
         * Shared by all rows: each ACTION_DOWN and each level-area click write it, and the click
         * handlers read it.
         */
        public float[] touchPoint = new float[2];

        public TagAdapter(Context context) {
            indentPx = DensityUtil.dpToPx(context, 20.0F);
        }

        // ---- ViewHolder ----
        public class TagViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;

            public FrameLayout levelLayout;

            public TextView nameView;
            public FrameLayout childLayout;
            public ImageView folderIcon;
            public ImageView expandIcon;

            public TagViewHolder(View itemView) {
                super(itemView);
                mainLayout = itemView.findViewById(R.id.lyMain);
                levelLayout = itemView.findViewById(R.id.flyLevel);
                nameView = itemView.findViewById(R.id.txtName);
                childLayout = itemView.findViewById(R.id.flyChild);
                folderIcon = itemView.findViewById(R.id.imgFolder);
                expandIcon = itemView.findViewById(R.id.imgExp);
            }
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_list_item, parent, false);
            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            TagNode item = tagData.getItem(position);
            Tag tag = item.getTag();
            holder.nameView.setText(tag.getName());

            String tagId = tag.getTagId();
            int level = TagSys.getLevel(tagId);
            // The indent grows with tree depth: level 2 with a 20dp indent pads the level area by
            // 40dp.
            holder.levelLayout.setPadding(level * indentPx, 0, 0, 0);

            // Hidden first because a recycled view may keep a previous row's visibility; only
            // folders with children show it again.
            holder.childLayout.setVisibility(View.GONE);
            switch (tag.getTagType()) {
                case Dir:
                    boolean hasChild = TagSys.hasChildren(tagId);
                    holder.childLayout.setVisibility(hasChild ? View.VISIBLE : View.GONE);
                    bindFolderIcons(holder, item);
                    break;
                case General:
                    holder.folderIcon.setImageResource(R.drawable.ic_tag);
                    break;
                default:
                    holder.folderIcon.setImageResource(R.drawable.ic_search_t);
                    break;
            }

            // 点击/长按事件
            // 记录触摸原始坐标，供弹出菜单定位使用
            holder.mainLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the click and long-click listeners still receive the
                    // event.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchPoint[0] = event.getRawX();
                        touchPoint[1] = event.getRawY();
                    }
                    return false;
                }
            });
            // A tap on the main area always opens the menu at the last touch point, whether or not
            // the tag has children.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFolderMenu(holder, touchPoint);
                }
            });
            // The level area uses its own window location rather than the touch point, then
            // toggles or opens the menu.
            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //获取触摸位置
                    int[] loc = new int[2];
                    v.getLocationInWindow(loc);
                    touchPoint[0] = loc[0];
                    touchPoint[1] = loc[1];
                    onItemClicked(holder, touchPoint);
                }
            });
            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFolderClicked(holder, touchPoint);
                }
            });
            // Every area starts a drag on long press; returning true consumes the event so no
            // click follows.
            holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongPress(holder);
                    return true;
                }
            });
            holder.childLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongPress(holder);
                    return true;
                }
            });
            holder.levelLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongPress(holder);
                    return true;
                }
            });
        }

        /**
         * Expanded nodes get the open folder and the up arrow; collapsed nodes get the closed
         * folder and the down arrow.
         */
        public final void bindFolderIcons(TagViewHolder holder, TagNode item) {
            holder.folderIcon.setImageResource(item.isExpanded()
                    ? R.drawable.ic_folder_tag_open : R.drawable.ic_folder_tag);
            holder.expandIcon.setImageResource(item.isExpanded()
                    ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        }

        @Override
        public int getItemCount() {
            return getTagData(TagAdminActivity.this) == null ? 0 : getTagData(TagAdminActivity.this).getCount();
        }

        @Override
        public long getItemId(int position) {
            // The id is taken from the hash of the tag id string.
            return getTagData(TagAdminActivity.this).getItem(position).getTag().getTagId().hashCode();
        }
    }
    /**
     * Flattened tag tree: items holds rows in display order, and expandedIds lists folder ids to
     * open, wrapped in commas like ",a,b,", loaded from ConfigCenter.
     */
    public class TagData {
        public String expandedIds = ",";
        public List<TagNode> items = new LinkedList<>();

        public TagData() {
            ConfigCenter config = new ConfigCenter();
            expandedIds = config.getTagTreeStatu();
        }

        /**
         * Builds fresh nodes from the root on each call, so expansion state carries over only
         * through expandedIds.
         */
        public void reload() {
            items.clear();
            Tag folder = TagSys.getRoot();
            TagData.this.addTagTree(folder);
        }

        /**
         * Depth-first walk: each child is added, then its subtree if it is listed in expandedIds,
         * so descendants directly follow their parent. OutTimeTodo, Inbox and AllThings tags are
         * skipped along with their subtrees.
         */
        public final void addTagTree(Tag folder) {
            if (null == folder) return;

            List<Tag> folderList = folder.getChilds();
            for (Tag item : folderList) {
                switch (item.getTagType()) {
                    case OutTimeTodo:
                    case Inbox:
                    case AllThings:
                        break;
                    default:
                        // The commas prevent partial matches: with expandedIds ",12,", id 2
                        // searches for ",2," and is not found.
                        String findStr = "," + item.getTagId() + ",";
                        boolean added = this.expandedIds.contains(findStr);

                        TagNode node = new TagNode(item);
                        // A listed tag with no children is still walked but shows as collapsed.
                        node.setExpanded(added && item.getChilds().size() > 0);
                        items.add(node);

                        //觉得是否添加子项
                        if (added) {
                            addTagTree(item);
                        }
                }
            }
        }

        /**
         * Removes the run of rows after pos that lie inside the selected tag's subtree, stops at
         * the first row outside it, and drops the tag from expandedIds. Returns -1 for a collapsed
         * row, otherwise the count removed. The tag is fetched again from TagSys before
         * containsTagId is checked.
         */
        public int removeChildren(int pos) {
            TagNode selItem = getItem(pos);
            if (!selItem.isExpanded()) return -1;
            Tag selTag = selItem.getTag();
            String selTagId = selTag.getTagId();
            selTag = TagSys.getById(selTagId);
            int sum = getCount();
            List<TagNode> removeItems = new ArrayList<>();
            while (++pos < sum) {
                TagNode item = getItem(pos);
                String itemTagId = item.getTag().getTagId();
                if (!TagSys.containsTagId(itemTagId, selTag)) {// 跳出
                    break;
                }
                removeItems.add(item);
            }
            if (removeItems.size() > 0) {
                for (TagNode item : removeItems) {
                    items.remove(item);
                }
                expandedIds = expandedIds.replace("," + selItem.getTag().getTagId() + ",", ",");
            }
            return removeItems.size();
        }

        /**
         * Persists a drop by naming a neighbour: the next row with insertion above it, or for the
         * last row the previous row with insertion below. Example with 5 rows: drop at 4 targets
         * row 3 below it; drop at 1 targets row 2 above it. Success is moveTag returning 1.
         */
        public boolean moveItem(int position) {
            if (position < 0 || position >= getCount()) return false;

            Tag targetTag;
            boolean isInsertDown;
            if (position == getCount() - 1) {// 如果是最后一个节点：使用前一个节点信息，插入方式为：'下'
                targetTag = getItem(position - 1).getTag();
                isInsertDown = true;//向下插入

            } else {// 使用下一个节点信息，插入方式为：'上'
                targetTag = getItem(position + 1).getTag();
                isInsertDown = false;//向上插入
            }
            TagNode sourceItem = getItem(position);
            Tag sourceTag = sourceItem.getTag();

            TagSys tagSys = new TagSys();
            int flag = tagSys.moveTag(sourceTag, targetTag, isInsertDown);
            return flag == 1;
        }

        /**
         * Returns null for any position outside the list instead of throwing.
         */
        public TagNode getItem(int pos) {
            if (null == items || pos < 0 || pos >= items.size()) {
                return null;
            }
            return items.get(pos);
        }

        public int getCount() {
            if (null == items) return 0;
            return this.items.size();
        }

        /**
         * Same comma-wrapped format that addTagTree reads; for expanded rows a then b it yields
         * ",a,b,".
         */
        public String buildExpandedIds() {
            StringBuilder expandedBuild = new StringBuilder(",");
            for (TagNode node : this.items) {
                if (node.isExpanded()) {
                    expandedBuild.append(node.getTag().getTagId()).append(",");
                }
            }
            return expandedBuild.toString();
        }

        public boolean hasItems() {
            return null != this.items && this.items.size() > 0;
        }

        /**
         * Only changes local order; moveItem persists it when the drag ends.
         */
        public void swapItems(int positionStart, int toPosition) {
            Collections.swap(this.items, positionStart, toPosition);
        }

        /**
         * Reparents the source row's tag under the target row's tag only when the target is a Dir;
         * returns the reparent result, or false for bad positions or null tags.
         */
        public boolean coverItem(int fromPos, int toPos) {
            if (fromPos < 0 || toPos >= getCount() || toPos < 0 || toPos >= getCount()) {
                return false;
            }
            TagNode targetItem = getItem(toPos);
            TagNode sourceItem = getItem(fromPos);
            Tag from;
            Tag to;
            if (null == (to = targetItem.getTag()) || null == (from = sourceItem.getTag())) {
                return false;
            }
            boolean ret = false;
            if (to.getTagType() == Tag.TagType.Dir) {// 目标必须为文件夹
                TagSys tagSys = new TagSys();
                ret = tagSys.reparentTag(from, to.getTagId());
            }
            return ret;
        }

        /**
         * Example: with ",a,", expanding b gives ",a,b,", and collapsing a then replaces ",a,"
         * with "," to leave ",b,". The node's own flag is not changed here; reload builds new
         * nodes from the updated string.
         */
        public void toggleExpanded(TagNode folder) {
            if (folder.isExpanded()) {
                //移除其子集
                expandedIds = expandedIds.replace("," + folder.getTag().getTagId() + ",", ",");
            } else {//添加子集
                expandedIds += folder.getTag().getTagId() + ",";
            }
            this.reload();
        }
    }
}
