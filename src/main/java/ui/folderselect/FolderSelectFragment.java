/*
 * Shows the folder tree in a dialog and reports the folder the user picks. FolderItems flattens
 * the tree into a list, descending only into folders in its expanded set and skipping excluded
 * ids, and FolderAdapter draws one indented row per entry. Tapping a row's main area selects that
 * folder and dismisses the dialog; tapping its level or child area expands or collapses it, which
 * reloads the list and refreshes every row. Arguments from newInstance are read in onCreate before
 * onCreateView builds the list; the expanded set is loaded from ConfigCenter at that point and
 * saved back in onDestroyView.
 */
package ui.folderselect;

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
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingFolderSys;

import app.ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class FolderSelectFragment extends DialogFragment
{
    public FolderItems folderItems;
    /**
     * Excluded ids wrapped in leading and trailing commas; a folder whose ",id," appears here is
     * left out together with all of its subfolders.
     */
    public String noIncludeIds;
    public String title;
    public RecyclerView.Adapter adapter;
    public RecyclerView recyclerView;
    public OnFolderSelectedListener listener;
    public interface OnFolderSelectedListener {
        void onFolderSelected(Thing folder);
    }
    /**
     * noIncludeIds is a comma-separated list of ids. For example "12,34" is stored as ",12,34,", so ",3,"
     * does not match inside ",34,". A null noIncludeIds is stored as ",null,". The listener is set on the
     * instance because it is not put into the arguments Bundle.
     */
    public static FolderSelectFragment newInstance(OnFolderSelectedListener listener, String noIncludeIds, String title) {
        FolderSelectFragment fragment = new FolderSelectFragment();
        Bundle args = new Bundle();
        // Wrapped in commas so that contains() only matches whole ids
        args.putString("noIncludeIds", "," + noIncludeIds + ",");
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After recreation the listener is gone, so it is taken from the host when the host
        // implements the interface.
        if (listener == null) {
            if (getParentFragment() instanceof OnFolderSelectedListener) {
                listener = (OnFolderSelectedListener) getParentFragment();
            } else if (context instanceof OnFolderSelectedListener) {
                listener = (OnFolderSelectedListener) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the values newInstance stored; FolderItems uses noIncludeIds during reload,
        // so this has to run before onCreateView builds the list.
        if (getArguments() != null) {
            noIncludeIds = getArguments().getString("noIncludeIds");
            title = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        // The window title bar is turned off; the title is shown instead in tv_title from the
        // layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = li.inflate(R.layout.folder_select_fragment, container, false);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Built only after onCreate has set noIncludeIds, because addChildren reads that field on
        // the first reload.
        folderItems = new FolderItems();
        adapter = new FolderAdapter(getContext());
        recyclerView.setAdapter(adapter);
        folderItems.reload();
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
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

        // Saves the expanded set as rebuilt from the current rows by getExpandedIds, so the next
        // dialog opens with the same folders expanded.
        ConfigCenter cc = new ConfigCenter();
        cc.setFolderTreeStatu(folderItems.getExpandedIds());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The RecyclerView has its animator and adapter removed before its reference is dropped,
        // and the listener and adapter are cleared, so the detached fragment keeps no link to its
        // host or its list.
        listener = null;
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
    }

    /**
     * Without a listener nothing is reported, but the dialog is still dismissed.
     */
    public final void onItemClick(int position) {
        if (listener != null) {
            listener.onFolderSelected(folderItems.getItem(position).getThing());
        }
        dismiss();
    }

    /**
     * A folder without children has nothing to expand, so a tap on its level or child area selects
     * it just as the main area would.
     */
    public final void toggleExpansion(int position) {
        ThingItemData item = folderItems.getItem(position);

        if (ThingFolderSys.hasChildren(item.getThing().getThingId())) {
            folderItems.toggle(item);
            adapter.notifyDataSetChanged();
        } else {
            onItemClick(position);
        }
    }

    public void setListener(OnFolderSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the flat list of visible rows and the expanded ids as a comma-wrapped string such as
     * ",5,9,".
     */
    public class FolderItems {
        public String expandedIds = ",";
        public List<ThingItemData> items = new ArrayList<>();
        /**
         * Counter passed to each new ThingItemData; reload resets it to 0 and every add increments
         * it, so it equals the row's index in items.
         */
        public int nextPosition;

        public FolderItems() {
            ConfigCenter cc = new ConfigCenter();
            expandedIds = cc.getFolderTreeStatu();
        }

        public void reload() {
            items.clear();
            nextPosition = 0;

            // A row with id "0" always comes first; it is not checked against noIncludeIds.
            Thing root = new Thing();
            root.setThingId("0");
            root.setTitle(getString(R.string.root));
            ThingItemData rootItem = new ThingItemData(nextPosition++, root);
            items.add(rootItem);
            addChildren(ThingFolderSys.getRoot());
        }

        /**
         * Walks depth first, adding each child and then, only if it is expanded, its own children
         * right after it, so rows appear in tree order. With noIncludeIds ",7," and expandedIds
         * ",3,", folder 7 and everything under it is skipped, and folder 3's children follow
         * folder 3 directly.
         */
        public final void addChildren(Thing parent) {
            if (parent == null) return;
            List<Thing> children = parent.getChilds();
            for (Thing t : children) {
                String tId = "," + t.getThingId() + ",";
                if (noIncludeIds.contains(tId)) {
                    continue;
                }
                boolean expanded = expandedIds.contains(tId);
                ThingItemData item = new ThingItemData(nextPosition++, t);
                item.setExpland(expanded);
                items.add(item);
                if (expanded) {
                    addChildren(t);
                }
            }
        }

        public int getCount() {
            return items.size();
        }

        public String getExpandedIds() {
            // Rebuilds the set from the rows that exist now, so an expanded folder hidden under a
            // collapsed ancestor is not in the result.
            StringBuilder s = new StringBuilder(",");
            for (ThingItemData i : items) {
                if (i.isExpland()) {
                    s.append(i.getThing().getThingId() + ",");
                }
            }
            return s.toString();
        }

        public ThingItemData getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Changes expandedIds and then rebuilds the whole list. From ",5,9,", collapsing 5
         * replaces ",5," with "," giving ",9,", and expanding 12 appends "12," giving ",5,9,12,",
         * which keeps the trailing comma the contains checks need.
         */
        public void toggle(ThingItemData item) {
            if (item.isExpland()) {
                expandedIds = expandedIds.replace("," + item.getThing().getThingId() + ",", ",");
            } else {
                expandedIds = expandedIds + item.getThing().getThingId() + ",";
            }
            reload();
        }
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        public int indentPx;

        public FolderAdapter(Context context) {
            indentPx = DensityUtil.dpToPx(context, 20.0F);
        }

        /**
         * The row with id "0" gets no indent; every other folder is indented by its level times
         * indentPx, so with indentPx at 40 a level-2 folder gets 80 px of left padding.
         */
        public final int indentFor(String thingId) {
            if (thingId.equals("0")) {
                return 0;
            } else {
                return ThingFolderSys.getLevel(thingId) * indentPx;
            }
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            ThingItemData item = folderItems.getItem(position);
            holder.nameText.setText(item.getThing().getTitle());

            // 设置缩进
            String thingId = item.getThing().getThingId();
            holder.levelLayout.setPadding(indentFor(thingId), 0, 0, 0);

            // 设置展开/折叠图标
            boolean hasChildren = ThingFolderSys.hasChildren(thingId);
            holder.childLayout.setVisibility(hasChildren ? View.VISIBLE : View.GONE);
            holder.expandIcon.setImageResource(item.isExpland() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            holder.folderIcon.setImageResource(ThingHelper.getFolderImageResId(getContext(), item.getThing().getIconNumber()));

            // 设置点击事件
            holder.mainLayout.setOnClickListener(v -> onItemClick(position));
            // These handlers and the main-area one capture position at bind time; that stays
            // correct because each change to the list is followed by notifyDataSetChanged, which
            // rebinds every row.
            holder.levelLayout.setOnClickListener(v -> toggleExpansion(position));
            holder.childLayout.setOnClickListener(v -> toggleExpansion(position));
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.folder_list_item, p, false);
            return new FolderViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while folderItems is still null, before onCreateView has built it.
            return folderItems == null ? 0 : folderItems.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so after a toggle reorders the list the same id
            // names a different folder.
            return position;
        }


        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public FrameLayout levelLayout;
            public TextView nameText;
            public FrameLayout childLayout;
            public ImageView folderIcon;
            public ImageView expandIcon;

            public FolderViewHolder(View v) {
                super(v);
                mainLayout = v.findViewById(R.id.lyMain);
                levelLayout = v.findViewById(R.id.flyLevel);
                nameText = v.findViewById(R.id.txtName);
                childLayout = v.findViewById(R.id.flyChild);
                folderIcon = v.findViewById(R.id.imgFolder);
                expandIcon = v.findViewById(R.id.imgExp);
            }
        }
    }
}
