/*
 * A dialog that lists folder (Dir) tags as an indented, collapsible tree and reports a tapped
 * folder through FolderSelectListener. FolderTree flattens the TagSys hierarchy into a list of
 * TagNode rows. It descends only into folders whose id is in the comma-delimited selectedIds
 * string, which is loaded from ConfigCenter and saved back when the view is destroyed, so
 * expansion persists between openings. FolderAdapter indents each row by its tag's level. Tapping
 * a row selects it, while tapping the indent or arrow area expands or collapses it. Every toggle
 * rebuilds the whole list and refreshes the adapter.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.tag.ui.TagNode;
import app.ui.DensityUtil;

public class TagClassFragment extends DialogFragment {
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;

    /**
     * Ids to hide, wrapped in commas such as ",12,". A hidden folder's whole subtree is left out
     * too.
     */
    public String excludedIds;

    public FolderTree folderTree;

    public interface FolderSelectListener {
        public void onFolderSelected(Tag tag);
    }

    /**
     * Set only through newInstance or setListener, never from arguments, so a recreated dialog has
     * none until its owner calls setListener. It is cleared in onDetach.
     */
    public FolderSelectListener listener;

    // 文件夹树
    public class FolderTree {
        /**
         * Expanded ids stored as ",a,b,", so the ",id," test never matches part of a longer id.
         * For example, ",1," is not found in ",12,".
         */
        public String selectedIds = ",";

        public List<TagNode> items = new ArrayList<TagNode>(); //子标签

        public FolderTree() {
            // 载入状态
            ConfigCenter cp = new ConfigCenter();
            this.selectedIds = cp.getTagTreeStatu();
        }

        /**
         * Rebuilds items from scratch: a synthetic root row with id "0" comes first, then the
         * visible folders in depth-first order.
         */
        public void reload() {
            items.clear();

            // 添加根节点
            Tag rootTag = new Tag();
            rootTag.setTagId("0");
            rootTag.setName(getString(R.string.root), false);

            TagNode root = new TagNode(rootTag);
            root.setExpanded(true);
            items.add(root);

            addChildFolders(TagSys.getRoot());   // 递归添加子目录节点
        }

        public final void addChildFolders(Tag parentTag) {
            if (parentTag == null) return;

            for (Tag tag : parentTag.getChilds()) {
                // Non-folder children are skipped, and any folders beneath them never appear.
                if (tag.getTagType() != Tag.TagType.Dir) continue;
                if (excludedIds.contains("," + tag.getTagId() + ","))
                    continue; // 排除指定的标签

                boolean ex = selectedIds.contains("," + tag.getTagId() + ",");
                TagNode node = new TagNode(tag);
                node.setExpanded(ex);
                items.add(node);

                // A collapsed folder's subtree is never added, so those rows are absent rather
                // than hidden.
                if (!ex) continue; // 没有展开，就不递归

                addChildFolders(tag);   // 递归添加子目录节点
            }
        }

        public int getCount() {
            return items.size();
        }

        // 获取展开节点的字符串，方便保存状态
        public String getSelectedIds() {
            // Only rows currently in items are scanned. An expanded folder under a collapsed
            // parent is therefore left out of the saved string. An example result is ",5,9,".
            StringBuilder builder = new StringBuilder(",");
            for (TagNode node : items) {
                if (node.isExpanded()) {
                    builder.append(node.getTag().getTagId() + ",");
                }
            }
            return builder.toString();
        }

        public TagNode getItem(int position) {
            // Out-of-range positions return null.
            if (position < 0 || position >= getCount()) return null;
            return items.get(position);
        }

        // 展开或折叠某个父标签下的子节点
        public void toggleSelection(TagNode folder) {
            if (folder.isExpanded()) {
                // Collapsing 7 turns ",3,7," into ",3,". Expanding 7 turns ",3," into ",3,7,".
                selectedIds = selectedIds.replace("," + folder.getTag().getTagId() + ",", ",");
            } else {
                selectedIds = selectedIds + folder.getTag().getTagId() + ",";
            }

            reload();
        }
    }

    // 静态工厂方法
    public static TagClassFragment newInstance(FolderSelectListener listener, String excludedId) {
        TagClassFragment fragment = new TagClassFragment();
        Bundle args = new Bundle();
        // The empty id passed in add mode becomes ",,", which excludes nothing.
        args.putString("noIncludeIds", "," + excludedId + ",");
        fragment.setArguments(args);

        fragment.listener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            excludedIds = getArguments().getString("noIncludeIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取对话框不要标题
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        View view = inflater.inflate(R.layout.folder_select_fragment, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // 文件夹树
        folderTree = new FolderTree();
        // 适配器
        adapter = new FolderAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Rows are built after the adapter is attached, and notifyDataSetChanged then shows them.
        folderTree.reload();
        adapter.notifyDataSetChanged();

        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ConfigCenter cp = new ConfigCenter();
        // Expansion state is saved when the view is destroyed and read back by the next FolderTree
        // constructor.
        cp.setTagTreeStatu(folderTree.getSelectedIds());
    }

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

    /**
     * Reports the tapped folder, where the root has id "0", then closes the dialog whether or not
     * a listener is set.
     */
    public final void onItemClick(int position) {
        if (listener != null) {
            listener.onFolderSelected(folderTree.getItem(position).getTag());
        }
        TagClassFragment.this.dismiss();
    }

    public final void toggleFolder(int position) {
        TagNode node = folderTree.getItem(position);
        // A folder without folder children cannot expand, so tapping its toggle area selects it
        // instead.
        if (TagSys.hasDirChildren(node.getTag().getTagId())) {
            folderTree.toggleSelection(node);
            adapter.notifyDataSetChanged();
        } else {
            onItemClick(position);
        }
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        public int indentWidth;
        public FolderAdapter(Context context) {
            // Each level of depth indents by 20 dp, converted to pixels once here.
            indentWidth = DensityUtil.dpToPx(context, 20.0F);
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public FrameLayout levelLayout;
            public TextView nameText;
            public FrameLayout childLayout;
            public ImageView folderIcon;
            public ImageView expandIcon;

            public FolderViewHolder(View itemView){
                super(itemView);
                mainLayout = itemView.findViewById(R.id.lyMain);
                levelLayout = itemView.findViewById(R.id.flyLevel);
                nameText = itemView.findViewById(R.id.txtName);
                childLayout = itemView.findViewById(R.id.flyChild);
                folderIcon = itemView.findViewById(R.id.imgFolder);
                expandIcon = itemView.findViewById(R.id.imgExp);
            }
        }

        /**
         * For example, a level 2 tag gets twice indentWidth, which is 40 dp in pixels.
         */
        public final int indentFor(String tagId) {
            // 根节点，不缩进
            if (tagId.equals("0")) return 0;

            // 按节点层次计算缩进
            return TagSys.getLevel(tagId) * indentWidth;
        }

        @Override
        public void onBindViewHolder(final FolderViewHolder holder, final int position) {
            TagNode node = folderTree.getItem(position);

            holder.nameText.setText(node.getTag().getName());

            String tagId = node.getTag().getTagId();
            // 设置层次数，根据需要调整缩进
            int offset = indentFor(tagId);
            holder.levelLayout.setPadding(offset, 0, 0, 0);

            boolean showExpIcon = TagSys.hasDirChildren(tagId);
            // The arrow area is hidden for folders with no folder children, so only the indent
            // area can toggle them.
            holder.childLayout.setVisibility(!showExpIcon ? View.GONE: View.VISIBLE);
            holder.expandIcon.setImageResource(node.isExpanded() ? R.drawable.ic_arrow_up: R.drawable.ic_arrow_down);
            holder.folderIcon.setImageResource(node.isExpanded() ? R.drawable.ic_folder_tag_open: R.drawable.ic_folder_tag);

            // The listeners capture the bound position. Every toggle rebinds all rows through
            // notifyDataSetChanged, so the captured positions stay current.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });

            holder.levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFolder(position);
                }
            });

            holder.childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFolder(position);
                }
            });
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.folder_list_item, parent, false);
            return new FolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return folderTree == null ? 0: folderTree.getCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * TagEditFragment calls this to reattach itself as listener after recreation.
     */
    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }
}
