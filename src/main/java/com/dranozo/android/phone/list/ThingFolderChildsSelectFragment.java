/*
 * Shows one level of things in a RecyclerView so the user can open folders and pick one thing,
 * reporting choices through ThingFolderChildsSelectOneListener. The list being shown is held in
 * mCurrListParam. Every reload goes through bindData(), which sets the activity title and runs
 * GetDataTask; that task builds a new MyDataProvider off the main thread and swaps it into
 * mProvider on completion. Tapping a folder row or the to-parent button changes mCurrListParam and
 * reloads. The finished group is expanded or collapsed by GroupClickTask on a copy of the
 * provider. mCurrListParam is saved as a string and rebuilt after recreation.
 */
package com.dranozo.android.phone.list;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingSort;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ThingFolderChildsSelectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ThingFolderChildsSelectFragment extends Fragment {
    /**
     * Bundle keys: the first holds the current list param across recreation, the second holds the
     * start id passed to newInstance.
     */
    private static final String KEY_CURRLISTPARAM = "currListParam";
    private static final String KEY_START_THING_ID = "startThingId";

    /**
     * Replaced in onCreate by the argument value, which may be null if the key is absent. Folder
     * id "0" is where onParentClick lands when no parent is found, and it hides the to-parent
     * button.
     */
    private String mStartThingId = "0";
    private RecyclerView mRecyclerView;
    private View mTvLoading;
    private View mImgBtnToParent;
    /**
     * Swapped as a whole by the two tasks rather than edited in place. The adapter reads this
     * field on every call, so assigning a new provider and then calling notifyDataSetChanged
     * changes what is shown.
     */
    private MyDataProvider mProvider;
    private MyAdapter myAdapter;
    /**
     * Shared by the UI code, MyDataProvider (an inner class that reads and even assigns this
     * field) and GetDataTask, which reads it on its worker thread.
     */
    private ThingListParam mCurrListParam;
    /**
     * Set by newInstance or setListener and cleared in onDestroy. Every call site checks it for
     * null first.
     */
    private ThingFolderChildsSelectOneListener mListener;

    /**
     * Acts only on VIEW_THING rows. A folder is opened by editing the current param object in
     * place (type Folder, factor = the folder's id) and reloading. Any other thing is passed to
     * onToTreeList.
     */
    private void itemClick(int layoutPosition) {
        ThingItemData data = mProvider.get(layoutPosition);
        switch (data.getViewType()) {
            case ThingItemData.VIEW_THING:
                Thing t=data.getThing();
                if (t.getThingType()== Thing.ThingType.Folder) {
                    mCurrListParam.setType(ThingListParam.ThingListType.Folder);
                    mCurrListParam.setFactor(t.getThingId());
                    bindData();
                } else if (mListener!=null) {
                    mListener.onToTreeList(t);
                }
                break;
        }
    }

    /**
     * Only VIEW_THING rows are passed on. Group and empty rows are ignored.
     */
    private void itemSelected(int layoutPosition) {
        ThingItemData data = mProvider.get(layoutPosition);
        switch (data.getViewType()) {
            case ThingItemData.VIEW_THING:
                selectedNote(data.getThing());
                break;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param startThingId folderId or menu item name
     * @return A new instance of fragment ThingFolderChildsSelectFragment.
     */
    public static ThingFolderChildsSelectFragment newInstance(
            String startThingId,
            ThingFolderChildsSelectOneListener listener) {
        ThingFolderChildsSelectFragment fragment = new ThingFolderChildsSelectFragment();
        // The listener is held only in the field, not in the arguments Bundle, so a fragment
        // rebuilt from its arguments has none until setListener is called.
        fragment.mListener = listener;
        Bundle args = new Bundle();
        args.putString(KEY_START_THING_ID, startThingId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The loading view is shown here because GroupClickTask.onPreExecute is empty. The "" argument
     * is ignored by doInBackground.
     */
    private void onGroupClick(int pos) {
        mTvLoading.setVisibility(View.VISIBLE);
        GroupClickTask task = new GroupClickTask(pos);
        task.execute("");
    }

    /**
     * Moves up one level by loading the current factor's thing and reading its parentId. Example:
     * viewing folder "42" whose parent is "7" gives a new Folder param for "7". If there is no
     * param or the thing does not load, the list falls back to folder "0".
     */
    private void onParentClick() {
        String factorId = (mCurrListParam == null) ? "0" : mCurrListParam.getFactor();
        Thing t = ThingSys.loadThing(factorId, "");
        String parentId = (t == null) ? "0" : t.getParentId();
        mCurrListParam = new ThingListParam(ThingListParam.ThingListType.Folder, parentId);
        bindData();
    }

    /**
     * A null thing is dropped silently, and with no listener the choice goes nowhere.
     */
    private void selectedNote(Thing t) {
        if (t==null) {
            return;
        }
        if (mListener!=null) {
            mListener.onThingSelectedOne(t);
        }
    }

    /**
     * Entry point for callers that want to show a different list; the param must be non-null
     * because bindData() reads its name right away.
     */
    public void bindData(ThingListParam listParam) {
        mCurrListParam = listParam;
        bindData();
    }

    public ThingListParam getCurrListParam() {
        return mCurrListParam;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString returns null when the key is missing; onCreateView checks for that before
        // using the id.
        if (getArguments() != null) {
            mStartThingId = getArguments().getString(KEY_START_THING_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.main_list_fragment, container, false);

        mTvLoading = v.findViewById(R.id.tv_loading);
        mImgBtnToParent = v.findViewById(R.id.imgToParent);
        mImgBtnToParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onParentClick();
            }
        });
        // The provider is created empty before the adapter is attached, so the list shows zero
        // rows until the first GetDataTask finishes.
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mProvider = new MyDataProvider();
        myAdapter = new MyAdapter();
        mRecyclerView.setAdapter(myAdapter);

        // A saved param is restored and loaded here. The start-id branch below is used only when
        // there is no saved param.
        String savedParam = (savedInstanceState == null) ? "" : savedInstanceState.getString(KEY_CURRLISTPARAM, "");
        if (!savedParam.isEmpty()) {
            bindData(new ThingListParam(savedParam));
        } else
        if (mStartThingId != null && !mStartThingId.isEmpty()) {
            if (mStartThingId.equals(ThingListParam.ThingListType.Often.name())) {
                bindData(new ThingListParam(ThingListParam.ThingListType.Often, ""));
            } else {
                bindData(new ThingListParam(ThingListParam.ThingListType.Folder, mStartThingId));
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so callbacks cannot reach the listener after the fragment is destroyed.
        mListener=null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty string is written when there is no current param, and onCreateView then uses
        // the start id instead.
        outState.putString(KEY_CURRLISTPARAM, (mCurrListParam == null) ? "" : mCurrListParam.toString());
    }

    /**
     * Needed whenever the fragment was not built through newInstance with a listener, for example
     * after the system recreates it.
     */
    public void setListener(ThingFolderChildsSelectOneListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Requires a non-null mCurrListParam and an attached activity. The title updates at once,
     * while the rows change only when GetDataTask completes.
     */
    private void bindData() {
        getActivity().setTitle(mCurrListParam.getName(getContext(),false));
        GetDataTask task = new GetDataTask();
        task.execute("");
    }

    /**
     * onThingSelectedOne fires from the row's select text, and onToTreeList fires from tapping a
     * non-folder row.
     */
    public interface ThingFolderChildsSelectOneListener {
        void onThingSelectedOne(Thing t);

        void onToTreeList(Thing t);
    }

    /**
     * Holds the row list for one load. mDateId is a running counter that gives rows their ids,
     * mIsOpenGroupFinished records whether finished rows are appended, and mFinishSum is the count
     * shown on the group row.
     */
    public class MyDataProvider {
        private List<ThingItemData> mData;
        private boolean mIsOpenGroupFinished = false;
        private long mDateId = 0;
        private int mFinishSum = 0;

        private MyDataProvider() {
        }

        private List<Thing> getDate(boolean isTodo) {
            List<Thing> list;
            switch (mCurrListParam.getType()) {
                default:
                    Thing.ThingStatus status = (isTodo)
                            ? Thing.ThingStatus.Todo
                            : Thing.ThingStatus.Finish;
                    list = ThingSys.getChildren(mCurrListParam.getFactor(), status);
                    break;
                case Often:
                    list = ThingSys.getOftenThings();
                    break;
                case Lately:
                    list = ThingSys.getLatelyThings(MainListDataProvider.mLatelySum);
                    break;
                case Search:
                    ThingSys d = new ThingSys();
                    list = d.searchTitleOrRemark(mCurrListParam.getFactor(), Thing.ThingStatus.All);
                    break;
            }
            // Recurring things are removed from the list in place before child counts are filled.
            // An empty list skips both steps.
            if (list.size() > 0) {
                removeRecur(list);
                ThingSys.fillChildSums(list, false);
            }
            return list;
        }

        private int getFinishSum() {
            return mFinishSum;
        }

        /**
         * Copies the row list, so adding or removing rows on the copy leaves the list the adapter
         * is showing untouched. The row objects themselves are shared, so setExpland on a copied
         * row also changes that row in this provider.
         */
        private MyDataProvider copy() {
            MyDataProvider p = new MyDataProvider();
            p.mData = (mData == null) ? null : new ArrayList<>(mData);
            p.mIsOpenGroupFinished = mIsOpenGroupFinished;
            p.mDateId = mDateId;
            p.mFinishSum = mFinishSum;
            return p;
        }

        /**
         * Each thing takes the next mDateId, so ids keep rising across calls on the same provider.
         * A null list gives an empty list.
         */
        private List<ThingItemData> getItemData(List<Thing> list) {
            List<ThingItemData> table = new ArrayList<>();

            if (list == null) {
                return table;
            }
            for (Thing t : list) {
                table.add(new ThingItemData(mDateId++, t, ThingItemData.VIEW_THING));
            }
            return table;
        }

        /**
         * Recurring things are gathered first and removed afterwards because removing during the
         * for-each would throw ConcurrentModificationException.
         */
        private void removeRecur(List<Thing> list) {
            List<Thing> recurTasks = new ArrayList<>();
            for (Thing t : list) {
                if (t.getRecurType() != Thing.ThingRecurType.NoRecur) {
                    recurTasks.add(t);
                }
            }
            for (Thing t : recurTasks) {
                list.remove(t);
            }
        }

        /**
         * Only the count is fetched here. The finished rows themselves load when the group is
         * expanded.
         */
        private void setFinishSum() {
            mFinishSum = ThingSys.countByKeyword(mCurrListParam.getFactor(),
                    Thing.ThingStatus.Finish);
        }

        /**
         * 获取数据并初始化
         */
        public void bindData(ThingListParam listParam) {
            // As an inner class this assigns the fragment's own mCurrListParam. The counter and
            // expand state are reset so each load starts fresh.
            mCurrListParam = listParam;
            mDateId = 0;
            mIsOpenGroupFinished = false;
            List<Thing> things = getDate(true);
            ThingSort.sortList(things, mCurrListParam);
            mData = getItemData(things);
            if (things.size() < 1) {
                mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
            }
            // Often and Lately already hold things of every status, so they get no finished group.
            if (mCurrListParam.getType() != ThingListParam.ThingListType.Search
                    && mCurrListParam.getType() != ThingListParam.ThingListType.Often
                    && mCurrListParam.getType() != ThingListParam.ThingListType.Lately) {
                // The group row is added only when the finished count is above zero, and it is
                // always last, which toggleFinishExplan depends on.
                setFinishSum();
                if (mFinishSum > 0) {
                    mData.add(new ThingItemData(mDateId, null, ThingItemData.VIEW_FINISH_GROUP));
                }
            }
        }

        /**
         * Returns null for a negative or too-large position, or before any data is loaded.
         */
        public ThingItemData get(int pos) {
            if (mData == null || pos < 0 || pos >= mData.size()) {
                return null;
            }
            return mData.get(pos);
        }

        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        public boolean hasData() {
            if (mData == null || mData.size() <= 0) {
                return false;
            }
            return true;
        }

        /**
         * Finds the first group row and returns if there is none. Example: [t1, t2, group] with 3
         * finished things expands to [t1, t2, group, f1, f2, f3]. Collapsing removes indices 5, 4
         * and 3, going from the end so the remaining indices stay valid. An expand with no
         * finished things appends one VIEW_NULL row, which the next collapse removes.
         */
        public void toggleFinishExplan() {
            int size = mData.size();
            int start = -1;
            for (int i = 0; i < size; i++) {
                ThingItemData d = mData.get(i);
                if (d.getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                    start = i;
                    break;
                }
            }
            if (start < 0) {
                return;
            }
            if (mIsOpenGroupFinished) {
                for (int i = size - 1; i > start; i--) {
                    mData.remove(i);
                }
            } else {
                List<Thing> things = getDate(false);
                // Lately lists are not sorted here, so they keep the order returned by
                // getLatelyThings.
                if (mCurrListParam.getType() != ThingListParam.ThingListType.Lately) {
                    ThingSort.sortList(things, mCurrListParam);
                }
                if (things.size() < 1) {
                    mData.add(new ThingItemData(mDateId++, null, ThingItemData.VIEW_NULL));
                } else {
                    mData.addAll(getItemData(things));
                }
            }
            // The flag flips after the rows change, and the group row stores it so bindGroup can
            // pick the arrow icon.
            mIsOpenGroupFinished = !mIsOpenGroupFinished;
            mData.get(start).setExpland(mIsOpenGroupFinished);
        }
    }

    /**
     * Colors and the thumbnail directory are resolved once, in the constructor. getContext() must
     * be non-null, which holds because the adapter is built in onCreateView.
     */
    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private String mThingImgDir;
        private int mTextColorGray;
        private int[] mLevelColorArray;

        public MyAdapter() {
            mContext = getContext();
            mTextColorGray = ContextCompat.getColor(mContext, R.color.textColorGray);
            mLevelColorArray = new int[5];
            mLevelColorArray[0] = ContextCompat.getColor(mContext, R.color.toolImgColor);
            mLevelColorArray[1] = ContextCompat.getColor(mContext, R.color.level2);
            mLevelColorArray[2] = ContextCompat.getColor(mContext, R.color.level3);
            mLevelColorArray[3] = ContextCompat.getColor(mContext, R.color.level4);
            mLevelColorArray[4] = ContextCompat.getColor(mContext, R.color.level5);

            mThingImgDir = ThingHelper.getThingThumbnailDir(mContext) + File.separator;
        }

        /**
         * The count comes from whichever provider is current at bind time. The click handler reads
         * the holder's position when clicked, so it stays correct after rows shift.
         */
        private void bindGroup(final GroupSimpleHolder holder, ThingItemData d) {
            holder.tvTitle.setText(mContext.getString(R.string.finish));
            int n = mProvider.getFinishSum();
            holder.tvSum.setText(String.valueOf(n));
            holder.imgClear.setVisibility(View.GONE);
            holder.imgArrow.setImageResource((d.isExpland()) ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_s_right);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGroupClick(holder.getLayoutPosition());
                }
            });
        }

        private void bindThing(final MyViewHolder holder, ThingItemData d) {
            if (d == null) {
                return;
            }

            Thing t = d.getThing();
            if (t == null) {
                return;
            }

            if (t.getStatus() == Thing.ThingStatus.Todo) {
                holder.tvTitle.setText(t.getTitle());
            } else {
                SpannableStringBuilder s = new SpannableStringBuilder();
                s.append(t.getTitle());
                ForegroundColorSpan span = new ForegroundColorSpan(mTextColorGray);
                s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvTitle.setText(s);
            }

            holder.tvTime.setText(ThingHelper.getTimeTagStr(mContext, t));

            // Icon choice: a thumbnail named after the thing id (id "42" gives "42.png" in the
            // thumbnail directory) wins; otherwise folders use their icon number and other things
            // use a shared bitmap.
            File file = new File(mThingImgDir + t.getThingId() + ".png");
            if (file.exists()) {
                holder.imgFolder.setImageURI(Uri.fromFile(file));
            } else if (t.getThingType() == Thing.ThingType.Folder) {
                holder.imgFolder.setImageResource(ThingHelper.getFolderImageResId(mContext,
                        t.getIconNumber()));
            } else {
                holder.imgFolder.setImageBitmap(ThingHelper.getThingBitmap(mContext));
            }

            holder.imgStar.setVisibility((t.isOften()) ? View.VISIBLE : View.GONE);

            // Two separate click targets: the row opens or forwards the thing, and the select text
            // reports it as the chosen one.
            holder.lyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClick(holder.getLayoutPosition());
                }
            });

            holder.tvSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemSelected(holder.getLayoutPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Guards the window before onCreateView assigns mProvider.
            return (mProvider == null) ? 0 : mProvider.getCount();
        }

        @Override
        public long getItemId(int i) {
            return mProvider.get(i).getId();
        }

        @Override
        public int getItemViewType(int i) {
            return mProvider.get(i).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // ThingNullHolder rows fall through both branches and get nothing bound.
            ThingItemData data = mProvider.get(i);
            if (viewHolder instanceof MyViewHolder) {
                bindThing((MyViewHolder) viewHolder, data);
            } else if (viewHolder instanceof GroupSimpleHolder) {
                bindGroup((GroupSimpleHolder) viewHolder, data);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;

            // Any view type other than the group and null types, including unknown ones, is
            // inflated as a thing row.
            switch (viewType) {
                case ThingItemData.VIEW_FINISH_GROUP:
                    view = inflater.inflate(R.layout.group_simple_item, parent, false);
                    return new GroupSimpleHolder(view);
                case ThingItemData.VIEW_NULL:
                    view = inflater.inflate(R.layout.null_layout, parent, false);
                    return new ThingNullHolder(view);
                default: //VIEW_THING
                    view = inflater.inflate(R.layout.thing_select_item, parent, false);
                    return new MyViewHolder(view);
            }
        }

        /**
         * Looks each child view up once per holder so binding does no view searches.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout lyItem;
            public ImageView imgFolder;
            public ImageView imgStar;
            public TextView tvSelect;                  //选择
            public TextView tvTitle;
            public TextView tvTime;

            public MyViewHolder(View itemView) {
                super(itemView);
                imgFolder = (ImageView) itemView.findViewById(R.id.imgFolder);
                imgStar = (ImageView) itemView.findViewById(R.id.imgStar);
                tvSelect = (TextView) itemView.findViewById(R.id.tvSelect);
                tvTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                tvTime = (TextView) itemView.findViewById(R.id.txtTime);
                lyItem = (LinearLayout) itemView.findViewById(R.id.lyItem);
            }
        }
    }

    /**
     * The constructor runs on the main thread and records both the provider at click time and a
     * copy of it; only the copy is changed in the background.
     */
    public class GroupClickTask extends AsyncTask<String, Integer, String> {
        private int mPosition;
        private MyDataProvider mSource;
        private MyDataProvider mNewProvider;

        public GroupClickTask(int position) {
            mPosition = position;
            mSource = mProvider;
            mNewProvider = mProvider.copy();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            try {
                // Changes a copy of the rows off the main thread. The copy replaces mProvider and
                // the adapter is told about the change in onPostExecute.
                mNewProvider.toggleFinishExplan();
                return "ok";
            } catch (Exception e) {
                // Any failure text is returned as the result. A null message also differs from
                // "ok", so the toast then shows "null".
                return e.getMessage();
            }
        }

        @Override
        public void onProgressUpdate(Integer... progresses) {

        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            if ("ok".equals(result)) {
                if (myAdapter == null) {
                    return;
                }
                // If a reload replaced mProvider while this task ran, the result is dropped so a
                // stale expansion does not overwrite the newer list.
                if (mProvider != mSource) {
                    return;
                }
                mProvider = mNewProvider;
                myAdapter.notifyDataSetChanged();
                // Both scroll calls aim to bring the group row to the top of the list.
                mRecyclerView.scrollToPosition(mPosition);
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(mPosition, 0);
            } else {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + result, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds a whole new provider from mCurrListParam on the worker thread, so the current list
     * stays visible until the swap.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        private MyDataProvider mNewProvider;

        @Override
        public void onCancelled() {
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            try {
                mNewProvider = new MyDataProvider();
                mNewProvider.bindData(mCurrListParam);
                return "ok";
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        public void onProgressUpdate(Integer... progresses) {

        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            if ("ok".equals(result)) {
                if (myAdapter == null) {
                    return;
                }
                mProvider = mNewProvider;
                myAdapter.notifyDataSetChanged();
                // The list hides when the provider has no rows, then returns to the top.
                mRecyclerView.setVisibility((mProvider.hasData()) ? View.VISIBLE : View.GONE);
                mRecyclerView.scrollToPosition(0);
                // The to-parent button shows only for a folder other than "0". Examples: Folder
                // "15" shows it, while Folder "0" and Often hide it.
                if (mCurrListParam.getType() == ThingListParam.ThingListType.Folder) {
                    mImgBtnToParent.setVisibility((!mCurrListParam.getFactor().equals("0")) ? View.VISIBLE : View.GONE);
                } else {
                    mImgBtnToParent.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.error) + ":" + result, Toast.LENGTH_LONG).show();
            }
        }

    }
}
