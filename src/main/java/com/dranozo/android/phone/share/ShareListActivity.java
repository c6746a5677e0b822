/*
 * Shows a list of things selected by the "listParam" intent extra and lets the user share it as
 * text, share it as an image, or save it as an image to the gallery. LoadTask fills the
 * MainListDataProvider off the main thread and then refreshes ThingAdapter, which renders groups,
 * tags and things from that same provider. The image paths first reveal the footer view and wait
 * 300 ms before capturing. They then capture the title, the list and the footer through
 * ShareHelper and stack them onto one canvas in composeImage. After that they either save the
 * result to the gallery or write it to a JPEG and share the file. Text sharing reads the provider
 * directly, and each completed share or save ends by finishing the activity.
 */
package com.dranozo.android.phone.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.GroupSimpleHolder;
import com.dranozo.android.phone.list.MainListDataProvider;
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.list.ThingNullHolder;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import androidx.core.content.ContextCompat;
import app.ui.DensityUtil;
import app.service.TagExpressionParser;
import app.share.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * 分享处理界面
 */
public class ShareListActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * List whose rendered rows are captured for the shared image. It is detached and nulled in
     * onDestroy.
     */
    private RecyclerView recyclerView;
    /**
     * Filled by LoadTask on a background thread, then read by the adapter when binding and by
     * shareAsText when exporting.
     */
    private MainListDataProvider data;

    private ThingAdapter adapter;

    private TextView tvTitle;

    /**
     * Holds the task started by startLoading.
     */
    private LoadTask loadTask;

    /**
     * Parsed from the intent extra. It supplies the title, the query that LoadTask binds, and the
     * list type that bindThing uses to choose between the time column and the thumbnail.
     */
    private ThingListParam listParam;

    @Override
    public void onClick(View view) {
        // Four view ids are handled. Clicks from any other id fall through and do nothing.
        switch (view.getId()) {
            case R.id.imgBack:
                this.finish();
                break;
            case R.id.imgSaveImg:
                saveImageToGallery();
                break;
            case R.id.btn_text:
                shareAsText();
                break;
            case R.id.btn_img:
                shareAsImage();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both bars follow ConfigCenter's light mode so that they match the background that
        // composeImage paints.
        getWindow().setStatusBarColor(ConfigCenter.isLightMode() ? Color.WHITE : Color.BLACK);
        getWindow().setNavigationBarColor(ConfigCenter.isLightMode() ? Color.WHITE : Color.BLACK);

         {
            //设置状态栏黑色字体
            getWindow().getDecorView().setSystemUiVisibility(ConfigCenter.isLightMode() ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR :0);
        }

        setContentView(R.layout.share_list_activity);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSaveImg).setOnClickListener(this);
        findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(this));

        // The adapter is attached while the provider is still empty. LoadTask fills it later and
        // calls notifyDataSetChanged.
        data = new MainListDataProvider();
        adapter = new ThingAdapter(this, this.data);
        recyclerView.setAdapter(this.adapter);

        String strParam = getIntent().getStringExtra("listParam");
        listParam = new ThingListParam(strParam);
        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter lets the list release its views. Afterwards onPostExecute finds
        // adapter null and returns without refreshing.
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        adapter = null;
        data = null;
        recyclerView = null;
    }

    /**
     * Sets the title and starts the background load. The empty string passed to execute is not
     * read by doInBackground.
     */
    private void startLoading() {
        if (listParam == null)
            return;

        //设置标题
        tvTitle.setText(listParam.getName(this, false));

        //启动异步
        loadTask = new LoadTask();
        loadTask.execute("");
    }

    /**
     * The error text can be null when an exception has no message. String concatenation then shows
     * it as "null".
     */
    private void showError(String error) {
        Toast.makeText(this, getString(R.string.error) + ":" + error,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Stacks title, list and optional footer vertically, each at x = 2p, with title and listBmp
     * required non-null. Example: at a density where p = 30 px, a 1000x150 title, a 2000 px list
     * and a 100 px footer give width 1120 and height 2250 + 60 = 2310. In RGB_565 (2 bytes per
     * pixel, no alpha) that is about 5.2 MB. A total above 52600 px returns null. A total below
     * 800 px is raised to 800, and the extra space is left in the background color.
     */
    private Bitmap composeImage(Bitmap title, Bitmap listBmp, Bitmap from) {
        //计算出合适的尺寸，以长图的性质进行组合

        int p = DensityUtil.dip2px(this, 10);
        // Width comes only from the title bitmap plus a 2p margin on each side, so a wider list or
        // footer is clipped on the right.
        int width = p * 4 + title.getWidth();
        int height = listBmp.getHeight() + title.getHeight();

        if (from != null)
            height += from.getHeight();

        height +=  p * 2;

        //最大尺寸限制
        if (height > 52600)
            return null;

        if (height < 800)
            height = 800;

        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(img);
        // Filling with the theme color keeps margins and the padded bottom matching the screen.
        int bgColor = ConfigCenter.isLightMode() ? Color.WHITE : Color.BLACK;
        canvas.drawColor(bgColor);

        canvas.drawBitmap(title, p * 2, 0, null);
        canvas.drawBitmap(listBmp, p * 2, title.getHeight() , null);

        if (from != null) {
            canvas.drawBitmap(from, p * 2, title.getHeight() + listBmp.getHeight() , null);
        }

        return  img;
    }

    /**
     * Puts the app name in the footer, captures the three views, and composes them. Returns null
     * when composeImage rejects the height.
     */
    private Bitmap buildShareBitmap(){
        //构建图片
        ShareHelper shareHelper = new ShareHelper();

        // Base spacing of 5 dp converted to pixels. Multiples of it are passed to the list
        // capture.
        final int span = DensityUtil.dip2px(this, 5);

        ((TextView) findViewById(R.id.tv_from)).setText(getString(R.string.app_name));

        //得到各个图片
        Bitmap listImg = shareHelper.captureRecyclerView(recyclerView, false, span * 3, span * 15);
        Bitmap titleImg = shareHelper.captureView(tvTitle, false);
        Bitmap fromImg = shareHelper.captureView(findViewById(R.id.tv_from) , false );

        //然后组合到一起
        Bitmap img = composeImage(titleImg, listImg, fromImg);
        // The sources are recycled only after composeImage has drawn them into the new bitmap.
        // Recycling them earlier would draw from recycled bitmaps.
        if (listImg != null)
            listImg.recycle();

        if (titleImg != null)
            titleImg.recycle();

        if (fromImg != null)
            fromImg.recycle();
        return img;
    }

    private void saveImageToGallery() {
        // The footer must already be visible when the capture runs so that it appears in the
        // image.
        findViewById(R.id.tv_from).setVisibility(View.VISIBLE); //显示出结尾的文字来
        //先禁用按钮
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);

        // The 300 ms delay gives a layout pass time to show the footer before capturing. The
        // Handler uses the main looper here, so capture and save run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ShareHelper shareHelper = new ShareHelper();

                Bitmap img = buildShareBitmap();

                // If the image is taken past the height limit, the save fails and the buttons are
                // enabled again so the user can retry. The activity is not finished in this case.
                if (img == null) {
                    Toast.makeText(ShareListActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.btn_img).setEnabled(true);
                    findViewById(R.id.imgSaveImg).setEnabled(true);
                    return;
                }

                // Starts as false, so an exception thrown by saveBitmapToGallery is reported with
                // the failure toast. The finally block recycles the image on both paths.
                Boolean rc = false;
                try {
                    rc = shareHelper.saveBitmapToGallery(ShareListActivity.this, img);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    img.recycle();
                }

                Toast.makeText(ShareListActivity.this, getString(rc ? R.string.saveImgToPhoto : R.string.saveFail), Toast.LENGTH_SHORT).show();

                // Reached only after an image was built, whatever the save result was.
                ShareListActivity.this.finish();
            }
        }, 300);
    }

    /**
     * Builds the image after the same footer reveal and 300 ms delay, writes it as a JPEG in the
     * app cache, and hands the path to ShareHelper.
     */
    private void shareAsImage() {
        //先禁用按钮
        findViewById(R.id.btn_img).setEnabled(false);
        Toast.makeText(this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();

        //得到文件名
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The name uses second precision, so two shares started within the same second map to the
        // same path. The path is computed before the delay and captured by the Runnable.
        String filePath = AppUtils.getCachePath(ShareListActivity.this) + "/" + dateFormat.format(new Date()) + ".jpg";


        findViewById(R.id.tv_from).setVisibility(View.VISIBLE); //显示出结尾的文字来
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If buildShareBitmap returns null, img.compress throws a NullPointerException.
                // The catch block then handles it like any other failure.
                Bitmap img = null;
                try {
                    img = buildShareBitmap();
                    //保存文件
                    try (FileOutputStream fout = new FileOutputStream(filePath)) {
                        img.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        fout.flush();
                    }

                    ShareHelper shareHelper = new ShareHelper();
                    shareHelper.shareImageFile(ShareListActivity.this, tvTitle.getText().toString(), filePath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A partly written file is deleted and the button and footer are restored to
                    // their state before the share.
                    new File(filePath).delete();
                    Toast.makeText(getApplicationContext(), getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.btn_img).setEnabled(true);
                    findViewById(R.id.tv_from).setVisibility(View.GONE);
                } finally {
                    if (img != null)
                        img.recycle();
                }
                ShareListActivity.this.finish();
            }
        }, 300);
    }

    /**
     * Exports every provider item under the current title text. A false result only adds a failure
     * toast before finishing.
     */
    private void shareAsText() {
        //先禁用按钮
        findViewById(R.id.btn_text).setEnabled(false);

        ShareHelper shareHelper = new ShareHelper();


        boolean rc = shareHelper.shareListPlain(this, data.getAll(), tvTitle.getText().toString());

        if (rc == false)
            Toast.makeText(this, getString(R.string.shareFail), Toast.LENGTH_SHORT)
                    .show();
        this.finish();
    }

    /**
     * Loads the list off the main thread. The result string goes back to onPostExecute on the UI
     * thread.
     */
    class LoadTask extends AsyncTask<String, Integer, String> {
        LoadTask() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // doInBackground returns either "ok" or the exception message. The exception message
            // can be null, so the comparison starts from the constant.
            if ("ok".equals(result)) {
                if (adapter == null)
                    return;

                adapter.notifyDataSetChanged();
            } else {
                showError(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception, from the provider or from listParam, becomes the returned message
                // instead of crashing the task.
                data.bindData(listParam);
                return "ok";

            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }
    }



    /**
     * Maps ThingItemData view types to three holder kinds. Colors and the thumbnail directory are
     * resolved once in the constructor.
     */
    class ThingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private MainListDataProvider dataProvider;
        private Context context;
        private int textColor, finishColor, flagColor, deadColor;
        private String thumbnailDir;

        ThingAdapter(Context context, MainListDataProvider dataProvider) {
            this.dataProvider = dataProvider;
            this.context = context;

            textColor =  ContextCompat.getColor(context, R.color.textColor);
            finishColor =  ContextCompat.getColor(context, R.color.finishTitle);
            flagColor =  ContextCompat.getColor(context, R.color.flagColor);
            deadColor =  ContextCompat.getColor(context, R.color.textColorDead);

            // The trailing separator lets bindThumbnail append "<thingId>.png" directly.
            this.thumbnailDir = ThingHelper.getThingThumbnailDir(context) + File.separator;
        }

        @Override
        public int getItemCount() {
            // Returns 0 once the provider is gone, so no bind runs after onDestroy.
            return dataProvider == null ? 0 : dataProvider.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the provider range report -1 instead of reading an item.
            if (position < 0 || position >= this.dataProvider.getCount())
                return -1;
            return this.dataProvider.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return this.dataProvider.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
            final ThingItemData item = this.dataProvider.get(position);

            // ThingViewHolder serves every type other than the two groups and the null view, so
            // tags bind into it too. ThingNullHolder gets nothing bound.
            if (holder instanceof  ThingViewHolder) {
                //视图类型5为事项
                if (item.getViewType() == ThingItemData.VIEW_THING) {
                    bindThing((ThingViewHolder)holder, item, position);
                } else {
                    bindTag((ThingViewHolder)holder, item);
                }
            } else if (holder instanceof  GroupSimpleHolder) {
                bindGroup((GroupSimpleHolder) holder, item);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            //0、1为分组，9为空视图
            if (viewType == ThingItemData.VIEW_FINISH_GROUP || viewType == ThingItemData.VIEW_OUT_TODO_GROUP) {
                return new GroupSimpleHolder(inflater.inflate(R.layout.group_simple_item, parent, false));
            } else if (viewType == ThingItemData.VIEW_NULL) {
                return new ThingNullHolder(inflater.inflate(R.layout.null_layout, parent, false));
            } else {
                return new ThingViewHolder(inflater.inflate(R.layout.share_list_item, parent, false));
            }
        }

        /**
         * Tags never show the time column. The date row holds the child summary text, and the icon
         * is the generic tag bitmap.
         */
        private void bindTag(ThingViewHolder holder, ThingItemData item) {
            holder.scheduleTimeLy.setVisibility(View.GONE);
            holder.thumImg.setVisibility(View.VISIBLE);
            Tag tag = item.getTag();
            holder.summaryTv.setText(tag.getName());
            holder.updateDateTv.setText(ThingHelper.getTagClildSumStr(tag));

            holder.thumImg.setImageBitmap(ThingHelper.getTagBitmap(context));
        }

        private void bindThing(ThingViewHolder holder,final ThingItemData item, final int position) {
            final Thing thing = item.getThing();

            //显示标题
            if (thing.getStatus() == Thing.ThingStatus.Todo)
                holder.summaryTv.setText(thing.getTitle());
            else {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(thing.getTitle());
                // EXCLUSIVE_EXCLUSIVE spans cover exactly the title and would not spread to text
                // appended later.
                ssb.setSpan(new ForegroundColorSpan(finishColor), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StrikethroughSpan(), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.summaryTv.setText(ssb);
            }

            holder.updateDateTv.setText(ThingHelper.getTimeTagStr(context, thing).toString());

            // The time column is used for Schedule, Calendar and Date lists, and for Express lists
            // whose factor resolves to a time-based tag type. All other cases use the thumbnail.
            switch (listParam.getType()) {
                case Express:
                    Tag.TagType tt = TagExpressionParser.resolveTagType(listParam.getFactor(), false);
                    switch (tt) {
                        case InTime:
                        case EndTime:
                        case StartTime:
                        case CreateTime:
                        case FinishTime:
                        case ModifyTime:
                            bindScheduleTime(holder, thing, position);
                            break;
                        default:
                            bindThumbnail(holder, thing);
                    }
                    break;
                case Schedule:
                case Calendar:
                case Date:
                    bindScheduleTime(holder, thing, position);
                    break;
                default:
                    bindThumbnail(holder, thing);
            }
        }

        //1.第0条，显示日期和时间
        //如果前一条是新的group，则String.formart(时分)
        //如果当前日期==前一条的天，则隐藏
        //如果当前小时=前一条的小时，则小时和分钟都隐藏
        //显示小时，String.formart(时分)

        private void bindScheduleTime(ThingViewHolder holder, Thing thing, int position) {
            // Every view is made visible again first, because a recycled holder may have had its
            // date, time or column hidden by an earlier bind.
            holder.scheduleTimeLy.setVisibility(View.VISIBLE);
            holder.thumImg.setVisibility(View.GONE);
            holder.monthTv.setVisibility(View.VISIBLE);
            holder.updateTimeTv.setVisibility(View.VISIBLE);

            // Things without a start time fall back to the thumbnail layout.
            final Calendar startTime = thing.getDtStart();
            if (startTime == null) {
                bindThumbnail(holder, thing);
                return;
            }

            // Example on one day: items at 9:05, 9:40 and 10:15, then 8:00 the next day. The first
            // shows date and 9:05, the second hides both, the third hides the date and shows
            // 10:15, and the fourth shows date and 8:00.
            if (position == 0) {
                bindDate(holder, startTime);
                holder.updateTimeTv.setText(DateTime.formatTime(startTime));
            } else {
                ThingItemData preData = this.dataProvider.get(position - 1);
                // If the previous item is missing, the return leaves both date and time visible
                // but without setting their text. They may show whatever a recycled view held
                // before.
                if (preData == null)
                    return;

                // A group or null row before this one starts a new run, so both date and time are
                // shown.
                if (preData.getViewType() != ThingItemData.VIEW_THING) {
                    bindDate(holder, startTime);
                    holder.updateTimeTv.setText(DateTime.formatTime(startTime));
                } else {
                    Thing preThing = preData.getThing();
                    Calendar preTime = preThing.getDtStart();
                    if (preTime == null) {
                        bindDate(holder, startTime);
                        holder.updateTimeTv.setText(DateTime.formatTime(startTime));
                        return;
                    }

                    if (DateTime.isSameDay(startTime, preTime)) {
                        holder.monthTv.setVisibility(View.GONE);

                        // Only the hour is compared. 9:05 and 9:59 count as the same, while 9:59
                        // and 10:00 do not.
                        if (startTime.get(Calendar.HOUR_OF_DAY) == preTime.get(Calendar.HOUR_OF_DAY)) {
                            holder.updateTimeTv.setVisibility(View.GONE);
                        } else {
                            holder.updateTimeTv.setText(DateTime.formatTime(startTime));
                        }
                    } else {
                        bindDate(holder, startTime);
                        holder.updateTimeTv.setText(DateTime.formatTime(startTime));
                    }
                }
            }
        }

        /**
         * Uses the stored thumbnail for the thing when one exists, otherwise the default folder or
         * thing bitmap. The file check runs on every bind.
         */
        private void bindThumbnail(ThingViewHolder holder, Thing thing) {
            holder.scheduleTimeLy.setVisibility(View.GONE);
            holder.thumImg.setVisibility(View.VISIBLE);
            //读取对应的缩略文件，如果存在
            File imgFile = new File(this.thumbnailDir + thing.getThingId() + ".png");
            if (imgFile.exists()) {
                holder.thumImg.setImageURI(Uri.fromFile(imgFile));
            } else {
                holder.thumImg.setImageBitmap(thing.getThingType() == Thing.ThingType.Folder ? ThingHelper.getFolderBitmap(context) : ThingHelper.getThingBitmap(context));
            }
        }

        /**
         * A null date hides the month text. Otherwise the month-day is shown and colored by how
         * many days away it is.
         */
        private void bindDate(ThingViewHolder holder,Calendar date){
            if(date == null){
                holder.monthTv.setVisibility(View.GONE);
                return;
            }
            holder.monthTv.setText(DateTime.formatMonthDay(date));
            Calendar curDate = DateTime.toStartOfDay(Calendar.getInstance());
            // The difference is in whole days between the start of the item's day and the start of
            // today. A clone is used so the item's own Calendar is not changed. Today (0) and
            // tomorrow (1) get the flag color, and everything else gets the dead color. A day with
            // a DST change is 23 or 25 hours long, so the difference is rounded to whole days.
            int delta = (int) Math.round((DateTime.toStartOfDay((Calendar)date.clone()).getTimeInMillis() - curDate.getTimeInMillis()) / 86400000.0);
            // Example: an item tomorrow at 23:00 gives delta 1 and the flag color. Yesterday gives
            // -1 and a date two days ahead gives 2, and both get the dead color.
            if(delta <= 1  && delta >= 0){
                holder.monthTv.setTextColor(flagColor);
            }
            else{
                holder.monthTv.setTextColor(deadColor);
            }
        }

        private void bindGroup(GroupSimpleHolder holder, ThingItemData item){
            // The clear and arrow controls and the background are hidden, so the group renders as
            // a plain header.
            holder.lyItem.setBackgroundColor(Color.TRANSPARENT);
            holder.imgClear.setVisibility(View.GONE);
            holder.imgArrow.setVisibility(View.GONE);
            holder.tvTitle.setTextColor(textColor);

            if(item.getViewType() == ThingItemData.VIEW_FINISH_GROUP){
                holder.tvTitle.setText(context.getString(R.string.finish));
                int count = dataProvider.getFinishSum();
                holder.tvSum.setText(String.valueOf(count));
            } else {
                holder.tvTitle.setText(context.getString(R.string.outTimeTodo));
                holder.tvSum.setText("");
            }
        }
    }

    /**
     * Holds the views of share_list_item that the adapter binds. The field names do not match the
     * layout ids, so thumImg is the imgFolder view.
     */
    class ThingViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumImg;
        public TextView summaryTv;
        public TextView updateDateTv;
        public TextView updateTimeTv;
        public TextView monthTv;
        public LinearLayout scheduleTimeLy;

        public ThingViewHolder(View itemView) {
            super(itemView);

            this.thumImg = (ImageView) itemView.findViewById(R.id.imgFolder);
            this.summaryTv = (TextView) itemView.findViewById(R.id.txtTitle);
            this.updateDateTv = (TextView) itemView.findViewById(R.id.txtTime);
            this.monthTv = (TextView) itemView.findViewById(R.id.tv_sch_date);
            this.updateTimeTv = (TextView)itemView.findViewById(R.id.tv_sch_time);
            this.scheduleTimeLy = (LinearLayout)itemView.findViewById(R.id.ly_sch_time);
        }
    }
}
