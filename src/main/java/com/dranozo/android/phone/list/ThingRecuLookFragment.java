/*
 * Dialog that lists the stored occurrences of one recurring thing, given by id, and lets the user
 * complete, open or delete them. onCreate reads the id and registers for ThingSys events,
 * onCreateView loads the thing and builds MyDataProvider and MyAdapter, and onDestroy unregisters.
 * The provider holds the rows and their selection flags, and the adapter reads from it and sends
 * clicks back to the fragment's handlers. Once any row is selected, taps toggle selection instead
 * of opening the row and the delete and cancel buttons appear. Edit and recycle events rebuild the
 * whole list.
 */
package com.dranozo.android.phone.list;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import androidx.core.content.ContextCompat;

public class ThingRecuLookFragment extends DialogFragment implements View.OnClickListener, ThingSys.ThingListener {
    private static final String ARG_THING_ID = "thingId";
    private String mThingId;
    private Thing mThing;
    private RecyclerView mRecyclerView;
    /**
     * Created in onCreateView, so every handler that uses the provider or adapter relies on the
     * view already existing.
     */
    private MyDataProvider mProvider;
    private MyAdapter mAdapter;
    private View mBtnDel;
    private View mBtnCancel;

    /**
     * Rebuilds the rows, redraws all of them, then updates the buttons, because the rebuilt rows
     * may change the selection count.
     */
    private void bindData() {
        mProvider.bindData();
        mAdapter.notifyDataSetChanged();
        setButton();
    }

    /**
     * Takes the selection when delete is tapped, so confirming acts on that list. The things are
     * deleted with DoRange.One. The list is not rebuilt here; it changes only when ThingSys later
     * sends an edit or toRecycle event.
     */
    private void del() {
        final List<Thing> list = mProvider.getSelectedList();
        if (list.size() < 1) {
            return;
        }
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
                .setMessage(String.format(getString(R.string.moreToRecycle), String.valueOf(list.size())))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ThingSys thingSys = new ThingSys();
                        thingSys.deleteThingsInRange(list, Thing.DoRange.One);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the id in the arguments bundle, so it is available again when the system re-creates
     * the fragment.
     */
    public static ThingRecuLookFragment newInstance(String thingId) {
        ThingRecuLookFragment fragment = new ThingRecuLookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_THING_ID, thingId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Plays the finish sound, flips the occurrence's completion, and redraws only that row.
     */
    private void onCheckClick(int pos) {
        Voice.playSound(getContext(), Voice.VoiceType.voiceFinish);
        mProvider.toggleFinish(pos);
        mAdapter.notifyItemChanged(pos);
    }

    /**
     * The position comes from the holder's layout position, and get returns null for a position
     * out of range. While any row is selected, a tap toggles this row's selection. Otherwise a
     * thing with children opens as a tree list, and any other thing opens for editing as a single
     * occurrence.
     */
    private void onItemClick(int pos) {
        ThingItemData item = mProvider.get(pos);
        if (item == null) {
            return;
        }
        if (mProvider.getSelectedSum() > 0) {
            item.setSelected(!item.isSelected());
            mAdapter.notifyItemChanged(pos);
            setButton();
        } else {
            Thing thing = item.getThing();
            if (thing.getChildSum() > 0) {
                ThingHelper.openTreeList(getContext(), thing.getThingId());
            } else {
                ThingHelper.openEdit(getContext(), thing, Thing.DoRange.One);
            }
        }
    }

    /**
     * A long press toggles selection. Selecting the first row enters selection mode and
     * unselecting the last row leaves it.
     */
    private void onItemLongClick(int pos) {
        ThingItemData item = mProvider.get(pos);
        item.setSelected(!item.isSelected());
        mAdapter.notifyItemChanged(pos);
        setButton();
    }

    private void reBindData() {
        // ThingSys events may arrive on another thread, but views may only be touched on the main
        // thread, so in that case bindData is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
        }
    }

    private void setButton() {
        // Both buttons show only while at least one row is selected.
        boolean isSelecting = mProvider.getSelectedSum() > 0;
        mBtnDel.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
        mBtnCancel.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleThingsEvent(ThingSys.ThingEvent thingEvent) {
        // Only edit and toRecycle events reload the list; every other event type is ignored.
        switch (thingEvent.type) {
            case edit:
            case toRecycle:
                reBindData();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_del:
                del();
                break;
            case R.id.img_close:
                dismiss();
                break;
            case R.id.btn_cancel:
                // Cancel clears every selection and redraws all rows, which leaves selection mode.
                mProvider.clearSelect();
                mAdapter.notifyDataSetChanged();
                setButton();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mThingId = getArguments().getString(ARG_THING_ID);
        }
        // Paired with removeListener in onDestroy.
        ThingSys.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.thing_recu_look_fragment, container, false);
        // Loaded each time the view is created; the provider's bindData reads mThing to fetch its
        // occurrences.
        mThing = ThingSys.loadThing(mThingId, "");
        if (mThing == null) {
            dismiss();
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));

        // The provider must exist before bindData runs at the end of this method, because both the
        // adapter and the button logic read from it.
        mProvider = new MyDataProvider();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        view.findViewById(R.id.img_close).setOnClickListener(this);
        mBtnDel = view.findViewById(R.id.btn_del);
        mBtnDel.setOnClickListener(this);
        mBtnCancel = view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        bindData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThingSys.removeListener(this);
    }

    public class MyDataProvider {
        private List<ThingItemData> mData = new ArrayList<>();

        /**
         * Clears first, so a null occurrence list leaves the list empty. It keeps only RecurData
         * occurrences and numbers just the ones kept: for [RecurData, other, RecurData] the two
         * rows get indexes 0 and 1.
         */
        public void bindData() {
            mData.clear();

            ThingSys thingSys = new ThingSys();
            List<Thing> things = thingSys.getOccurrences(mThing, Thing.ThingStatus.All);
            if (things == null) {
                return;
            }
            long index = 0;
            for (Thing thing : things) {
                if (thing.getRecurType() != Thing.ThingRecurType.RecurData) {
                    continue;
                }
                ThingItemData item = new ThingItemData(index, thing, ThingItemData.VIEW_THING);
                mData.add(item);
                index++;
            }

        }

        public void clearSelect() {
            for (ThingItemData data : mData) {
                data.setSelected(false);
            }
        }

        /**
         * Returns null instead of throwing for a position outside 0..size-1.
         */
        public ThingItemData get(int pos) {
            if (pos < 0 || pos >= mData.size()) {
                return null;
            }
            return mData.get(pos);
        }

        public int getCount() {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }

        /**
         * Collects the selected things in row order for deletion.
         */
        public List<Thing> getSelectedList() {
            List<Thing> list = new ArrayList<>();
            for (ThingItemData itemData : mData) {
                if (itemData.isSelected()) {
                    list.add(itemData.getThing());
                }
            }
            return list;
        }

        /**
         * Counts on every call. A count above zero is what defines selection mode here.
         */
        public int getSelectedSum() {
            int sum = 0;
            for (ThingItemData itemData : mData) {
                if (itemData.isSelected()) {
                    sum++;
                }
            }
            return sum;
        }

        public void toggleFinish(int pos) {
            Thing thing = mData.get(pos).getThing();
            List<Thing> list = new ArrayList<>();

            list.add(thing);
            boolean isFinish = thing.getStatus() == Thing.ThingStatus.Todo;
            new ThingSys().setCompletedBatch(list, isFinish);
            thing.setStatus(isFinish ? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
            thing.setDtFinish(isFinish ? Calendar.getInstance() : null);
        }
    }

    //adapter

    public class MyAdapter extends RecyclerView.Adapter<ThingItemHolder> {
        private Context mContext;
        private int mTextColorFinish;
        private int[] mLevelColorArray;

        /**
         * Colors are resolved once per adapter. Index i holds the color for priority i+1: priority
         * 1 uses the skin's toolImgColor, and priorities 2 to 5 use resource colors.
         */
        public MyAdapter() {
            this.mContext = getContext();
            this.mTextColorFinish = SkinUtil.getColor("textFinishTitleColor");
            mLevelColorArray = new int[5];
            mLevelColorArray[0] = SkinUtil.getColor("toolImgColor");
            mLevelColorArray[1] = ContextCompat.getColor(mContext, R.color.level2);
            mLevelColorArray[2] = ContextCompat.getColor(mContext, R.color.level3);
            mLevelColorArray[3] = ContextCompat.getColor(mContext, R.color.level4);
            mLevelColorArray[4] = ContextCompat.getColor(mContext, R.color.level5);
        }

        @Override
        public int getItemCount() {
            return mProvider.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Uses the occurrence thing's hashCode as the row id.
            return mProvider.get(position).getThing().hashCode();
        }

        @Override
        public void onBindViewHolder(final ThingItemHolder holder, int position) {
            ThingItemData record = mProvider.get(position);
            Thing thing = record.getThing();

            holder.lyItem.setBackgroundResource(
                    record.isSelected() ? R.color.bgItemSelected : R.drawable.list_item_background);

            if (thing.getStatus() == Thing.ThingStatus.Todo) {
                holder.tvTitle.setText(thing.getTitle());
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(thing.getTitle());
                builder.setSpan(new ForegroundColorSpan(mTextColorFinish), 0,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvTitle.setText(builder);
            }

            holder.tvTime.setText(ThingHelper.getTimeTagStr(mContext, thing));

            int imgId = thing.getStatus() == Thing.ThingStatus.Todo
                    ? R.drawable.ic_check_round_no : R.drawable.ic_check_round;
            holder.imgCheck.setImageResource(imgId);
            // Priority must be from 1 to 5 to index the array; for example, priority 3 reads
            // mLevelColorArray[2].
            holder.imgCheck.setColorFilter(mLevelColorArray[thing.getPriority() - 1]);
            holder.flyImg.setVisibility(View.GONE);

            // The listeners read holder.getLayoutPosition when clicked rather than the bound
            // position, so they follow the row if it moves after binding.
            holder.imgCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckClick(holder.getLayoutPosition());
                }
            });
            holder.lyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(holder.getLayoutPosition());
                }
            });
            holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(holder.getLayoutPosition());
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }

        @Override
        public ThingItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_list_item, parent, false);
            return new ThingItemHolder(view);
        }
    }
}
