package com.dranozo.android.phone.list;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Tag.TagType;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.entity.Thing.ThingType;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.Calendar;

import androidx.core.content.ContextCompat;

import app.service.TagExpressionParser;

public class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Source of rows and of the finished count; a null provider makes the list empty.
     */
    private MainListDataProvider mDate;
    private MainListAdapterListener mAdapterListener;

    private int mTextColorFinish;
    private int mNearColor;
    private int mSchDateColor;

    /**
     * Check-icon tint per priority: index 0 is priority 1 and index 4 is priority 5.
     */
    private int[] mLevelColorArray;
    private String mThingImgDir;
    private int mBgItemSelectColor;
    private ThingListParam mListParam;
    private Context mContext;

    public MainListAdapter(Context context, MainListDataProvider dataProvder,
                           MainListAdapterListener adapterListener) {
        mDate = dataProvder;
        mAdapterListener = adapterListener;
        mContext = context;

        mTextColorFinish = SkinUtil.getColor("textFinishTitleColor");
        mNearColor = SkinUtil.getColor("flagColor");
        mSchDateColor = SkinUtil.getColor("textColorGray");

        mLevelColorArray = new int[5];

        // Priority 1 follows the skin's tool colour; priorities 2 to 5 use fixed app colours.
        mLevelColorArray[0] = SkinUtil.getColor("toolImgColor");
        mLevelColorArray[1] = ContextCompat.getColor(context, R.color.level2);
        mLevelColorArray[2] = ContextCompat.getColor(context, R.color.level3);
        mLevelColorArray[3] = ContextCompat.getColor(context, R.color.level4);
        mLevelColorArray[4] = ContextCompat.getColor(context, R.color.level5);


        // Ends with the separator so that a thing id plus ".png" can be appended directly to form
        // its thumbnail path.
        mThingImgDir = ThingHelper.getThingThumbnailDir(mContext) + File.separator;
        mBgItemSelectColor = SkinUtil.getColor("bgItemSelected");
    }

    public interface MainListAdapterListener {
        void onGroupClick(int pos);

        void onGroupClearClick(int pos);

        void onThingItemClick(int pos);

        void onThingItemLongClick(int pos);

        void onStatusCheckClick(int pos);

        void startDrag(ViewHolder holder);
    }

    /**
     * Shows the image column instead of the schedule column. A saved thumbnail wins; without one,
     * folders use their numbered folder icon and other things use the default bitmap.
     */
    private void bindFolderImg(final ThingItemHolder holder, Thing thing) {
        holder.lySchTime.setVisibility(View.GONE);
        holder.flyImg.setVisibility(View.VISIBLE);

        boolean isFolder = thing.getThingType() == ThingType.Folder;

        File file = new File(mThingImgDir + thing.getThingId() + ".png");

        if (file.exists()) {
            holder.imgFolder.setImageURI(Uri.fromFile(file));
        } else if (isFolder) {
            holder.imgFolder.setImageResource(ThingHelper.getFolderImageResId(mContext, thing.getIconNumber()));
        } else {
            holder.imgFolder.setImageBitmap(ThingHelper.getThingBitmap(mContext));
        }

        holder.imgStar.setVisibility(thing.isOften() ? View.VISIBLE : View.GONE);


        // Long-pressing the image starts a drag, while long-pressing the row body opens the item
        // long-click instead.
        holder.imgFolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.startDrag(holder);
                return true;
            }
        });

        holder.imgFolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListener.onThingItemClick(holder.getLayoutPosition());
            }
        });
    }

    private void bindGroup(final GroupSimpleHolder holder, ThingItemData followUpData) {
        if (followUpData.getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
            holder.tvTitle.setText(mContext.getString(R.string.finish));
            int finishSum = mDate.getFinishSum();
            holder.tvSum.setText(String.valueOf(finishSum));

            // Calendar, Schedule and Date lists never show the clear icon. Other lists show it
            // only when at least one item is finished, e.g. a count of 0 hides it.
            switch (mListParam.getType()) {
                case Calendar:
                case Schedule:
                case Date:
                    holder.imgClear.setVisibility(View.GONE);
                    break;
                default:
                    holder.imgClear.setVisibility(finishSum > 0 ? View.VISIBLE : View.GONE);
                    break;
            }

            holder.imgArrow.setVisibility(View.VISIBLE);
            holder.imgArrow.setImageResource(followUpData.isExpland() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_s_right);
            // The whole header toggles the group, while the clear icon reports separately. Both
            // read the layout position when clicked, because a recycled holder may now sit at
            // another index.
            holder.itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mAdapterListener.onGroupClick(holder.getLayoutPosition());
                }
            });
            holder.imgClear.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mAdapterListener.onGroupClearClick(holder.getLayoutPosition());
                }
            });
        } else {
            holder.tvTitle.setText(mContext.getString(R.string.outTimeTodo));
            holder.imgArrow.setVisibility(View.GONE);
            holder.imgClear.setVisibility(View.GONE);
            holder.tvSum.setText("");
        }
    }

    /**
     * pos is the adapter index, used to compare this row's start time with the row just above it.
     * A thing without a start time falls back to the image column.
     */
    private void bindSchTime(ThingItemHolder holder, ThingItemData data, int pos) {
        Thing thing = data.getThing();
        Calendar dtStart = thing.getDtStart();

        if (dtStart == null) {
            bindFolderImg(holder, thing);
            return;
        }

        holder.lySchTime.setVisibility(View.VISIBLE);
        holder.flyImg.setVisibility(View.GONE);

        holder.tvSchDate.setVisibility(View.VISIBLE);
        holder.tvSchTime.setVisibility(View.VISIBLE);

        // Marks the row chosen by the data as the nearest day, independent of the date and time
        // hiding below.
        holder.vTody.setVisibility(data.isIsNearDayMark() ? View.VISIBLE : View.GONE);

        // The first row has no row above it, so it always shows both date and time.
        if (pos == 0) {
            setSchDate(holder, dtStart);
            holder.tvSchTime.setText(DateTime.formatTime(dtStart));
        } else {
            // A null previous row shows the full date and time, as for the first row.
            ThingItemData preData = mDate.get(pos - 1);
            if (preData != null) {
                if (preData.getViewType() == ThingItemData.VIEW_THING) {
                    Calendar preDtStart = preData.getThing().getDtStart();
                    if (preDtStart == null) {
                        // Without a previous start time there is nothing to compare, so show both.
                        setSchDate(holder, dtStart);
                        holder.tvSchTime.setText(DateTime.formatTime(dtStart));
                    } else if (DateTime.isSameDay(dtStart, preDtStart)) {
                        // Hide the date (and the time within the same hour) when it repeats the previous row
                        holder.tvSchDate.setVisibility(View.GONE);
                        // Example: the row above starts at 09:10 on the same day. This row at
                        // 09:45 hides both date and time, while a row at 10:05 shows only 10:05.
                        if (dtStart.get(Calendar.HOUR_OF_DAY) == preDtStart.get(Calendar.HOUR_OF_DAY)) {
                            holder.tvSchTime.setVisibility(View.GONE);
                        } else {
                            holder.tvSchTime.setText(DateTime.formatTime(dtStart));
                        }
                    } else {
                        setSchDate(holder, dtStart);
                        holder.tvSchTime.setText(DateTime.formatTime(dtStart));
                    }
                } else {
                    setSchDate(holder, dtStart);
                    holder.tvSchTime.setText(DateTime.formatTime(dtStart));
                }
            } else {
                setSchDate(holder, dtStart);
                holder.tvSchTime.setText(DateTime.formatTime(dtStart));
            }
        }

        // The schedule column is the drag handle when it replaces the image.
        holder.lySchTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.startDrag(holder);
                return true;
            }
        });
    }

    /**
     * Binds a tag row into the same item layout as a thing. The check box is hidden, a tag bitmap
     * and the star are always shown, and the subtitle holds the tag's child count text.
     */
    private void bindTag(final ThingItemHolder holder, ThingItemData data) {
        Tag tag = data.getTag();
        if (data.isSelected()) {
            holder.lyItem.setBackgroundColor(mBgItemSelectColor);
        } else {
            holder.lyItem.setBackgroundResource(R.drawable.list_item_background);
        }
        // The inner container is cleared so only the item background set just above shows through,
        // whether selected or normal.
        holder.lyItem.getChildAt(0).setBackgroundResource(R.color.transparent);

        holder.lySchTime.setVisibility(View.GONE);
        holder.flyImg.setVisibility(View.VISIBLE);

        holder.tvTitle.setText(tag.getName());

        holder.tvTime.setText(ThingHelper.getTagClildSumStr(tag));

        holder.imgCheck.setVisibility(View.GONE);

        holder.imgFolder.setImageBitmap(ThingHelper.getTagBitmap(mContext));
        holder.imgStar.setVisibility(View.VISIBLE);

        holder.lyItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapterListener.onThingItemClick(holder.getLayoutPosition());
            }
        });
        holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.onThingItemLongClick(holder.getLayoutPosition());
                return true;
            }
        });
    }

    /**
     * Binds a thing row. Before calling this, setListParam must have been called, because the list
     * type chooses between the schedule column and the image column.
     */
    private void bindThing(final ThingItemHolder holder, ThingItemData data, int pos) {
        Thing thing = data.getThing();
        if (data.isSelected()) {
            holder.lyItem.setBackgroundColor(mBgItemSelectColor);
        } else {
            holder.lyItem.setBackgroundResource(R.drawable.list_item_background);
        }
        holder.lyItem.getChildAt(0).setBackgroundResource(R.color.transparent);

        if (thing.getStatus() == ThingStatus.Todo) {
            holder.tvTitle.setText(thing.getTitle());
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(thing.getTitle());
            builder.setSpan(new ForegroundColorSpan(mTextColorFinish),
                    0, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvTitle.setText(builder);
        }

        holder.tvTime.setText(ThingHelper.getTimeTagStr(mContext, thing));

        holder.imgCheck.setImageResource(thing.getStatus() == ThingStatus.Todo ? R.drawable.ic_check_round_no
                : R.drawable.ic_check_round);
        // Expects priority 1 to 5; the priority is shifted down by one to index mLevelColorArray.
        holder.imgCheck.setColorFilter(mLevelColorArray[thing.getPriority() - 1]);

        switch (mListParam.getType()) {
            case Calendar:
            case Schedule:
            case Date:
                bindSchTime(holder, data, pos);
                break;
            case Express:
                // For expression lists, the tag type parsed from the factor decides the column.
                // Time-based tags such as StartTime or ModifyTime get the schedule column, and all
                // others get the image column.
                final TagType tagType = TagExpressionParser.resolveTagType(mListParam.getFactor(), false);
                switch (tagType) {
                    case StartTime:
                    case EndTime:
                    case FinishTime:
                    case CreateTime:
                    case InTime:
                    case ModifyTime:
                        bindSchTime(holder, data, pos);
                        break;
                    default:
                        bindFolderImg(holder, thing);
                        break;
                }
                break;
            default:
                bindFolderImg(holder, thing);
                break;
        }


        // The check icon reports a status toggle. The row body reports click and long click, and
        // the long click returns true so no plain click follows it.
        holder.imgCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapterListener.onStatusCheckClick(holder.getLayoutPosition());
            }
        });

        holder.lyItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListener.onThingItemClick(holder.getLayoutPosition());
            }
        });

        holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAdapterListener.onThingItemLongClick(holder.getLayoutPosition());
                return true;
            }
        });
    }

    /**
     * Sets the month-day text and colours it with the flag colour when the date is today or
     * tomorrow, otherwise gray.
     */
    private void setSchDate(ThingItemHolder holder, Calendar dtStart) {
        if (dtStart == null) {
            holder.tvSchDate.setVisibility(View.GONE);
            return;
        }

        holder.tvSchDate.setText(DateTime.formatMonthDay(dtStart));

        // Both sides are moved to the start of their day, and the start time is cloned first so
        // the thing's own Calendar is not passed in.
        Calendar now = Calendar.getInstance();
        now = DateTime.toStartOfDay(now);

        // Dates falling today or tomorrow get the highlight color
        long dayCount = Math.round((DateTime.toStartOfDay((Calendar) dtStart.clone()).getTimeInMillis() - now.getTimeInMillis())
                / 86400000.0);
        // Rounding absorbs days that are not exactly 24 hours long. Example: tomorrow after a
        // 23-hour day gives 0.958, which rounds to 1 and is highlighted, while yesterday gives -1
        // and stays gray.
        if (dayCount <= 1 && dayCount >= 0) {
            holder.tvSchDate.setTextColor(mNearColor);
        } else {
            holder.tvSchDate.setTextColor(mSchDateColor);
        }
    }

    @Override
    public int getItemCount() {
        return mDate == null ? 0 : mDate.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get -1 instead of asking the provider.
        if (position < 0 || position >= mDate.getCount()) {
            return -1;
        }
        ThingItemData data = mDate.get(position);
        return data.getId();
    }

    @Override
    public int getItemViewType(int position) {
        ThingItemData data = mDate.get(position);
        // Returns -1 when the provider has no data at this position; onCreateViewHolder then falls
        // through to the item layout.
        if (data == null) {
            return -1;
        }
        return data.getViewType();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        ThingItemData data = mDate.get(pos);
        if (data == null) {
            return;
        }
        // ThingItemHolder rows with a view type other than VIEW_THING are treated as tags.
        // ThingNullHolder rows get no binding at all.
        if (holder instanceof ThingItemHolder) {
            if (data.getViewType() == ThingItemData.VIEW_THING) {
                bindThing((ThingItemHolder) holder, data, pos);
            } else {
                bindTag((ThingItemHolder) holder, data);
            }
        } else if (holder instanceof GroupSimpleHolder) {
            bindGroup((GroupSimpleHolder) holder, data);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both group kinds share one header layout; bindGroup tells them apart by view type.
        if (viewType == ThingItemData.VIEW_FINISH_GROUP || viewType == ThingItemData.VIEW_OUT_TODO_GROUP) {
            holder = new GroupSimpleHolder(inflater.inflate(R.layout.group_simple_item, parent, false));
        } else if (viewType == ThingItemData.VIEW_NULL) {
            holder = new ThingNullHolder(inflater.inflate(R.layout.null_layout, parent, false));
        } else {
            holder = new ThingItemHolder(inflater.inflate(R.layout.main_list_item, parent, false));
        }
        return holder;
    }

    /**
     * Must be set before rows bind, since bindThing and bindGroup switch on its type and factor.
     */
    public void setListParam(ThingListParam listParam) {
        mListParam = listParam;
    }

    /**
     * Replacing the provider does not notify the RecyclerView, so the caller must request a
     * refresh.
     */
    public void setDataProvider(MainListDataProvider dataProvider) {
        mDate = dataProvider;
    }
}
