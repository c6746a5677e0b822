/*
 * Shows the tag hierarchy in a dialog as a flattened, indented list: the user opens folder tags
 * and picks a non-folder tag. TagTree walks down from TagSys.getRoot() and adds a node for each
 * child. It descends only into tags whose id is in the comma-delimited filter string, so nodes
 * holds exactly the visible rows in display order. TagFolderAdapter binds rows by position from
 * that list. Tapping a folder toggles its id in the filter, rebuilds the list and refreshes every
 * row; tapping any other tag hands it to the listener and closes the dialog.
 */
package app.tag.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

import java.util.ArrayList;
import java.util.List;

import app.ui.DensityUtil;

public class FolderSelectFragment extends DialogFragment {
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public TagTree tagTree;

    public interface OnTagSelectListener {
        void onTagSelected(Tag tag);
    }

    public OnTagSelectListener listener;

    /**
     * The listener is kept in a plain field, not in arguments, so a fragment the system recreates
     * has none and still dismisses on selection without reporting it.
     */
    public static FolderSelectFragment newInstance(OnTagSelectListener listener) {
        FolderSelectFragment fragment = new FolderSelectFragment();
        fragment.listener = listener;
        return fragment;
    }

//region 生命周期方法

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 创建 Fragment 的视图。
     *
     * @param inflater LayoutInflater 实例
     * @param container 父容器
     * @param savedInstanceState 之前保存的状态
     * @return 创建的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 移除标题栏
        Dialog dialog = getDialog();
        // The title has to be removed before the dialog's content is installed, which
        // DialogFragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.folder_select_fragment, container, false);
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.selectTag);

        // 查找并初始化 RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);
        // 设置文件夹列表布局管理器
        LinearLayoutManager folderLayoutManager = new LinearLayoutManager(
                this.getContext());
        recyclerView.setLayoutManager(folderLayoutManager);
        tagTree = new TagTree();
        adapter = new TagFolderAdapter(this.getContext());
        recyclerView.setAdapter(adapter);

        // 加载标签并更新适配器
        tagTree.reload();
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Clearing the item animator and adapter lets the RecyclerView drop its rows. Nulling these
     * fields leaves the fragment holding no views, adapter or listener after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }
//endregion
    //region 标签树选择项切换
    public static TagTree getTagTree(FolderSelectFragment fragment) {
        return fragment.tagTree;
    }

    /**
     * Positions in nodes are the adapter positions, and the list is rebuilt in full from TagSys on
     * every reload rather than patched.
     */
    public class TagTree {
        public List<TagNode> nodes = new ArrayList<>();
        /**
         * Ids of expanded tags, each wrapped in commas, e.g. ",3,7,". The constructor replaces
         * this initial value with the state read from ConfigCenter.
         */
        public String filter = ",";
        //region 构造函数
        public TagTree() {
            ConfigCenter config = new ConfigCenter();
            filter = config.getTagTreeStatu();
        }
        //endregion

        //region 树操作

        /**
         * 加载重载指定节点 - 初始化
         */
        public void reload(){
            // The list must be cleared first because addChildren only appends; without it each
            // reload would duplicate every row.
            nodes.clear();
            Tag root = TagSys.getRoot();
            addChildren(root);
        }

        /**
         * 加载树结构
         * @param p 父标签
         */
        public final void addChildren(Tag p){
            // Works depth-first, so a tag's visible descendants come directly after it and before
            // its next sibling. A null parent adds nothing.
            if(p==null) return;
            var tags = p.getChilds();
            for (Tag tag : tags) {
                // 展开状态过滤
                String key = ","+tag.getTagId()+",";
                // Wrapping the id in commas stops partial matches, so id 1 does not match inside
                // ",12,".
                boolean isLoop = filter.contains(key);
                TagNode node  = new TagNode((tag));
                node.setExpanded(isLoop);
                nodes.add(node);
                // Descendants of a collapsed tag are never visited, so their ids can stay in
                // filter and they reopen expanded when the parent is expanded again.
                if(isLoop){
                    addChildren(tag);
                }
            }
        }

        /**
         * 获取树型大小
         * @return 节点数
         */
        public int size(){
            return nodes.size();
        }

        /**
         * 获取树节点
         * @param pos 位置
         * @return 节点，越界时为 null
         */
        public TagNode getNode(int pos){
            if(pos<0||pos>=size()) return null;
            return nodes.get(pos);
        }

        /**
         * 切换展开状态
         */
        public void toggleExpansion(TagNode node){
            if(node.isExpanded()){
                // Collapsing replaces ",id," with a single comma: collapsing 3 in ",3,7," gives
                // ",7,".
                filter = filter.replace(","+node.getTag().getTagId()+",",",");
            }else{
                // Expanding appends "id," and relies on filter already ending in a comma:
                // expanding 9 in ",7," gives ",7,9,".
                filter +=node.getTag().getTagId()+",";
            }
            // Only the tree is rebuilt here; the caller still has to notify the adapter.
            reload();
        }
        //endregion
    }
    //endregion

    //region 在项点击调用，用于处理用户对树型列表的点击操作
    public final void onItemClick(int position) {
        // 获取点击的标签
        Tag tag =  tagTree.getNode(position).getTag();
        if (tag==null) return;

        // 根据标签的类型决定是否展开/收缩树节点或执行其他操作
        if (tag.getTagType() == Tag.TagType.Dir){
            // 点击文件夹标签时，切换文件夹的树的展开状态
            toggleNode(position);
        }
        // 如果是其他类型的标签，则执行其他操作
        else {
            if (listener != null) {
                // 将选中的标签传递给监听器，以便进行后续处理
                listener.onTagSelected(tagTree.getNode(position).getTag());
            }
            // 选择标签后关闭对话框
            dismiss();
        }
    }

    /**
     * A toggle can shift every later position, so the whole list is refreshed. That also rebinds
     * each row's click lambdas with its new position.
     */
    public final void toggleNode(int pos) {
        TagNode node = tagTree.getNode(pos);
        tagTree.toggleExpansion(node);
        adapter.notifyDataSetChanged();
    }
    //endregion

//region 标签树适配器
    public class TagFolderAdapter extends RecyclerView.Adapter<TagFolderAdapter.FolderViewHolder> {
        public int indentPx;

        public TagFolderAdapter(Context context) {
            // Each tree level adds 20dp of indent, converted once to pixels for the screen
            // density.
            this.indentPx = DensityUtil.dpToPx(context, 20.0F);
        }

        public final int indentFor(String id) {
            // Id "0" is never indented. For a tag whose TagSys.getLevel is 2, on a screen where
            // 20dp is 40px, the padding is 80px.
            return id.equals("0") ? 0 : TagSys.getLevel(id) * indentPx;
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_list_item, parent, false);
            return new FolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            // Reads the fragment's current tagTree, so binding always uses the list that the last
            // reload built.
            var node = FolderSelectFragment.getTagTree(FolderSelectFragment.this).getNode(position);
            holder.nameView.setText(node.getTag().getName());
            String id = node.getTag().getTagId();
            // Rows are recycled, so every branch must set visibility. Both branches set childView
            // and expandIcon.
            holder.levelView.setPadding(indentFor(id),0,0,0);

            // 区分文件夹标签和其他类型标签
            if (node.getTag().getTagType() == Tag.TagType.Dir) {
                // 显示或隐藏子节点指示器
                boolean hasChildren = TagSys.hasChildren(id);
                // The child indicator shows only when TagSys reports children, while every folder
                // shows the expand arrow.
                holder.childView.setVisibility(
                        hasChildren ? View.VISIBLE : View.GONE);
                holder.expandIcon.setVisibility(View.VISIBLE);
                // 设置展开/收缩图标和文件夹图标（文件夹的打开/关闭）
                holder.expandIcon.setImageResource(
                        node.isExpanded() ?
                                R.drawable.ic_arrow_up :
                                R.drawable.ic_arrow_down);
                holder.iconView.setImageResource(
                        node.isExpanded() ?
                                R.drawable.ic_folder_tag_open :
                                R.drawable.ic_folder_tag);
            } else {
                // 对于非文件夹标签，仅显示标签图标
                holder.iconView.setImageResource(R.drawable.ic_tag);
                holder.expandIcon.setVisibility(View.GONE);
                holder.childView.setVisibility(View.GONE);
            }

            // 为整个项目设置点击监听器
            holder.container.setOnClickListener(v -> onItemClick(position));
            // 为层级区域和子节点指示器设置展开/收缩点击监听器
            holder.levelView.setOnClickListener(v -> toggleNode(position));
            // Each lambda captures position at bind time. This stays correct only because every
            // tree change calls notifyDataSetChanged, which rebinds all rows.
            holder.childView.setOnClickListener(v -> toggleNode(position));
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no tree exists, which gives an empty list.
            return tagTree==null? 0: tagTree.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public FrameLayout levelView;
            public FrameLayout childView;
            public TextView nameView;
            public ImageView iconView;
            public ImageView expandIcon;

            public FolderViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.lyMain);
                levelView =v.findViewById(R.id.flyLevel);
                nameView = v.findViewById(R.id.txtName);
                childView =v.findViewById(R.id.flyChild);
                iconView = v.findViewById(R.id.imgFolder);
                expandIcon = v.findViewById(R.id.imgExp);
            }
        }
    }
    //endregion
}
