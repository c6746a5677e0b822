/*
 * Shows the recycle bin of deleted things in a RecyclerView in one of three modes: all topmost
 * deleted items, search results, or the deleted children of one item. bindData sets the title,
 * closes the bottom menu, shows the loading label and starts a GetDataTask, which fills a fresh
 * MyDataProvider off the UI thread from mListType and mListParam and swaps it in on the UI thread.
 * A long press selects rows and opens a bottom popup for delete, restore, select all and cancel.
 * Those actions and emptying the bin run on plain threads and report back through handler
 * messages. The activity listens to ThingSys from onCreate to onDestroy, reloads on every event,
 * and saves its mode and parameter across recreation.
 */
package com.dranozo.android.phone.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingSort;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import androidx.core.content.ContextCompat;
import app.ui.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 回收站
 */
public class RecycleActivity extends SwipeBackActivity implements
        View.OnClickListener, ThingSys.ThingListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the list mode
     * survives recreation.
     */
    private static final String KEY_ListParam = "listParam";
    private static final String KEY_ListType = "listType";
    /**
     * 删除
     */
    private static final int DEL = 1;
    /**
     * 还原
     */
    private static final int RECOVERY = 2;
    /**
     * 清除成功
     */
    private static final int CLEAR_OK = 3;
    /**
     * 清除失败
     */
    private static final int CLEAR_FAIL = 4;

    /**
     * Shown instead of the RecyclerView when the provider swapped in by GetDataTask has no rows.
     */
    private View mLyNull;
    /**
     * Up button, made visible only while the list is in parent mode.
     */
    private View mImgBtnToParent;
    /**
     * Progress label used for loading and also for the delete, restore and clear progress text.
     */
    private TextView mTvLoading;
    private TextView mTitle;

    private RecyclerView mRecycleView;
    /**
     * Provider the adapter currently reads; GetDataTask replaces the whole object rather than
     * refilling it, so the adapter never sees a half-built list.
     */
    private MyDataProvider mProvider;
    /**
     * Created lazily on the first showBottomMenu call and reused afterwards.
     */
    private PopupWindow mBottomMenuPopwin;

    private View mLySearch;
    private View mLyTitle;
    private EditText mETxtSearch;
    private ImageView mImgSearchClear;
    private ImageView mImgBack;

    /**
     * In search mode mListParam holds the trimmed query; in parent mode it holds the thingId of
     * the item whose deleted children are listed; all mode ignores it.
     */
    private ListType mListType = ListType.all;
    private String mListParam = "";

    /**
     * The adapter and an empty provider exist before the first load, so the list shows zero rows
     * until the first GetDataTask finishes; bindData runs last so that it uses the restored mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thing_recycle_activity);

        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
        mImgBtnToParent = findViewById(R.id.imgToParent);
        mTvLoading = findViewById(R.id.tv_loading);

        mImgBtnToParent.setOnClickListener(this);
        mLyNull = findViewById(R.id.lyNull);

        mTitle = findViewById(R.id.tv_title);
        mTitle.setOnClickListener(this);

        // 数据显示
        mRecycleView = findViewById(R.id.recycler_view);
        // The initial provider is empty, so getItemCount returns 0 until onPostExecute installs
        // the loaded one.
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mProvider = new MyDataProvider();
        mAdapter = new MyAdapter();
        mRecycleView.setAdapter((MyAdapter) mAdapter);

        // 搜索方式
        mLySearch = findViewById(R.id.lySearch);
        mLyTitle = findViewById(R.id.lyTitle);
        mETxtSearch = findViewById(R.id.editSearch);
        mImgSearchClear = findViewById(R.id.imgSearchClear);
        mImgSearchClear.setOnClickListener(this);
        mImgBack = findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(this);
        mETxtSearch.addTextChangedListener(searchWatch);

        findViewById(R.id.imgClear).setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);

        // Paired with removeListener in onDestroy; every ThingSys event triggers a full reload
        // through handleThingsEvent.
        ThingSys.addListener((ThingSys.ThingListener) this);

        // Restores both values saved in onSaveInstanceState; the type was stored by enum name, so
        // valueOf maps it back.
        if (savedInstanceState != null) {
            mListParam = savedInstanceState.getString(KEY_ListParam);
            mListType = ListType.valueOf(savedInstanceState
                    .getString(KEY_ListType));
        }

        bindData();
    }

    /**
     * After the adapter is nulled, a GetDataTask that finishes late sees mAdapter == null in
     * onPostExecute and skips the provider swap and the view updates.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ThingSys.removeListener((ThingSys.ThingListener) this);
        if (this.mRecycleView != null) {
            this.mRecycleView.setAdapter(null);
        }
        mAdapter = null;
        mProvider = null;
        mRecycleView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ListParam, mListParam);
        // Stored by name so that ListType.valueOf in onCreate can rebuild it.
        outState.putString(KEY_ListType, mListType.name());
    }

    /**
     * Only portrait and landscape changes are handled; for the TitleImage skins the cached
     * background is dropped and applied again for the new configuration, while other skins keep
     * their current background.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != newConfig.ORIENTATION_PORTRAIT
                && newConfig.orientation != newConfig.ORIENTATION_LANDSCAPE) {
            return;
        }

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
        }
    }

    /**
     * Events can arrive on any thread, so reBindData moves the reload onto the UI thread before
     * views are touched.
     */
    @Override
    public void handleThingsEvent(ThingSys.ThingEvent thingEvent) {
        reBindData();
    }

    /**
     * 重新绑定数据
     */
    private void reBindData() {
        // Comparing loopers tells whether the call is already on the main thread; otherwise the
        // reload is posted with runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
        }
    }

    /**
     * 上级
     */
    private void toParent() {
        // mListParam is the item being viewed. Example: viewing B whose parent A is also deleted
        // switches to parent mode with param A; if B cannot be loaded, its parent is "0", or A is
        // missing or not deleted, the list returns to all mode.
        Thing t = ThingSys.loadThing(mListParam, "");
        if (t == null || t.getParentId().equals("0")) {
            // 根去
            mListType = ListType.all;
            bindData();
        } else {
            Thing parent = ThingSys.loadThing(t.getParentId(), "");
            if (parent != null && parent.isDel()) {
                // 父为回收
                mListType = ListType.parent;
                mListParam = t.getParentId();
                bindData();
                if (!mProvider.hasData()) {
                    //空自上级的根
                    mListType = ListType.all;
                    bindData();
                }
            } else {
                // 父异常，回根
                mListType = ListType.all;
                bindData();
            }

        }
    }

    /**
     * 清除回收站
     */
    private void clear() {
        // After confirmation, the thread clears the bin, removes annex files no longer in use and
        // trims old recordings, then posts CLEAR_OK or CLEAR_FAIL depending on clearRecycle's
        // result; the dialog is dismissed right after the thread starts.
        new AlertDialog.Builder(this, R.style.MyAlertDialog).setMessage(getString(R.string.clear) + " ?")
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                closeBottomMenu();
                                setToastMsg(getString(R.string.clear), true);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ThingSys ts = new ThingSys();
                                        boolean ok = ts.clearRecycle();
                                        AnnexUtil au = new AnnexUtil();
                                        au.cleanUnusedAnnexFiles(RecycleActivity.this);
                                        AppUtils appUtils = new AppUtils();
                                        appUtils.deleteOldRecordings(RecycleActivity.this, 100);
                                        if (handler != null) {
                                            Message msg = new Message();
                                            msg.what = ok ? CLEAR_OK : CLEAR_FAIL;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 清除搜索字
     */
    private void clearSearch() {
        // Setting empty text fires searchWatch with blank input, which hides the clear icon but
        // keeps the last search results on screen; focus stays in the field so typing can
        // continue.
        mETxtSearch.setText("");
        mETxtSearch.requestFocus();
    }

    /**
     * 关闭搜索
     */
    private void closeSearch() {
        // The early return makes this safe to call repeatedly; onPostExecute calls it after every
        // load that is not a search.
        if (mLySearch.getVisibility() == View.GONE) {
            return;
        }
        mLySearch.setVisibility(View.GONE);
        mLyTitle.setVisibility(View.VISIBLE);
        mImgBack.setImageResource(R.drawable.ic_arrow_left_s);
        // Clearing the text fires searchWatch with blank input, which only hides the clear icon
        // and starts no reload.
        mETxtSearch.setText("");
        mETxtSearch.clearFocus();
        softInputOpenOrHide(false);
    }

    /**
     * 打开搜索
     */
    private void openSearch() {
        // The list mode is not changed here; it switches to search on the first non-blank
        // character typed.
        mLySearch.setVisibility(View.VISIBLE);
        mLyTitle.setVisibility(View.GONE);
        mImgBack.setImageResource(R.drawable.ic_arrow_back);
        mETxtSearch.requestFocus();
        softInputOpenOrHide(true);
    }

    /**
     * 软键盘开关
     */
    private void softInputOpenOrHide(boolean open) {
        // If the input method service is unavailable, the keyboard is left as it is.
        Object o = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (o == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) o;
        if (open) {
            imm.showSoftInput(mETxtSearch, 0);
        } else {
            imm.hideSoftInputFromWindow(mETxtSearch.getWindowToken(), 0);
        }
    }

    /**
     * 搜索监听类
     */
    public TextWatcher searchWatch = new TextWatcher() {
        // 输入前
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count
                , int after) {

        }

        // 输入时
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Input is trimmed, so text made only of spaces never searches; for example "  ab "
            // searches "ab". Each change with non-blank text starts a new GetDataTask.
            String text = s.toString().trim();
            if (text.length() > 0) {
                mListType = ListType.search;
                mListParam = text;
                bindData();
            }
            // INVISIBLE rather than GONE keeps the icon's space in the layout when the field is
            // blank.
            mImgSearchClear.setVisibility(text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        // 输入后
        @Override
        public void afterTextChanged(Editable edit) {
        }

    };

    /**
     * 数据绑定
     */
    private void bindData() {
        // The title is set right away from the current mode, before data arrives; the bottom menu
        // is closed because the selection lives in the provider that the load replaces.
        setTitle();
        closeBottomMenu();
        setToastMsg(getString(R.string.loading), true);
        // The execute argument is not read by doInBackground.
        new GetDataTask().execute("");
    }

    private void setToastMsg(String msg, boolean isShow) {
        if (isShow) {
            // For example the loading string becomes that string followed by "...".
            mTvLoading.setText(msg + "...");
            mTvLoading.setVisibility(View.VISIBLE);
        } else {
            mTvLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "<recycle> <suffix>", where the suffix is the long-press hint, the search text, or
     * the title of the item in mListParam. len is taken after the space, so the 14dp size span
     * covers only the suffix, and covers nothing when the item cannot be loaded.
     */
    private void setTitle() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.recycle));
        ssb.append(" ");
        int len = ssb.length();
        if (mListType == ListType.all) {
            ssb.append(getString(R.string.longPress));
        } else if (mListType == ListType.search) {
            ssb.append(mListParam);
        } else {
            Thing t = ThingSys.loadThing(mListParam, "");
            if (t != null) {
                ssb.append(t.getTitle());
            }
        }
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dpToPx(this, 14)), len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitle.setText(ssb);
    }

    /**
     * 获取数据线程。
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        /**
         * Holds the new provider from doInBackground until onPostExecute installs it.
         */
        private MyDataProvider mNewProvider;

        /**
         * 后台运行的方法。后台执行。
         *
         */
        @Override
        public String doInBackground(String... params) {
            // MyDataProvider.bindData reads the activity's mListType and mListParam at the moment
            // it runs on the background thread.
            try {
                // A new provider is filled on the background thread, while the adapter still reads
                // the old one; onPostExecute puts it in place and tells the adapter.
                mNewProvider = new MyDataProvider();
                mNewProvider.bindData();
            } catch (Exception e) {
                // Any failure becomes the result string; onPostExecute treats every value other
                // than "ok" as error text for a toast, falling back to toString when the message
                // is null.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "ok";
        }

        /**
         * 运行在ui线程中，在调用doInBackground()之前执行。
         */
        @Override
        public void onPreExecute() {

        }

        /**
         * 运行在ui线程中，进度更新。
         */
        @Override
        public void onProgressUpdate(Integer... values) {
        }

        /**
         * 后台执行完毕之后调用，并在前台显示结果。
         */
        @Override
        public void onPostExecute(String result) {
            // The loading label is hidden first, whatever the outcome.
            mTvLoading.setVisibility(View.GONE);
            if (result.equals("ok")) {
                // mAdapter is null only after onDestroy, when no views should be updated.
                if (mAdapter == null) {
                    mTvLoading.setVisibility(View.GONE);
                } else {
                    // The swap and notifyDataSetChanged happen together on the UI thread, so the
                    // adapter switches to the new rows in one step.
                    mProvider = mNewProvider;
                    mAdapter.notifyDataSetChanged();
                    mRecycleView.setVisibility(mProvider.hasData()
                            ? View.VISIBLE : View.GONE);
                    mLyNull.setVisibility(mProvider.hasData()
                            ? View.GONE : View.VISIBLE);
                    // The up button only makes sense when browsing the children of an item.
                    mImgBtnToParent.setVisibility(mListType == ListType.parent
                            ? View.VISIBLE : View.GONE);
                    // 非搜索关闭
                    if (mListType != ListType.search) {
                        closeSearch();
                    }
                }
            } else {
                Toast
                        .makeText(RecycleActivity.this, getString(R.string.error) + ":" + result, Toast.LENGTH_LONG)
                        .show();
            }
        }

        /**
         * 取消
         */
        @Override
        public void onCancelled() {
            // A cancelled load leaves the current provider in place and only hides the label.
            super.onCancelled();
            mTvLoading.setVisibility(View.GONE);
        }
    }

    /**
     * adapter
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Reads the activity's mProvider on every call rather than keeping its own copy, so installing
     * a new provider and calling notifyDataSetChanged is enough to refresh it. Skin colours are
     * resolved once, in the constructor.
     */
    public class MyAdapter extends
            RecyclerView.Adapter<ThingItemHolder> {
        private Context mContext = RecycleActivity.this;
        private String mThingImgDir;
        private int[] mLevelColorArray;
        private int mTextColorFinish;
        private int mBgItemSelectColor;

        public MyAdapter() {
            mTextColorFinish = SkinUtil
                    .getColor("textFinishTitleColor");
            mLevelColorArray = new int[5];
            mLevelColorArray[0] = SkinUtil
                    .getColor("toolImgColor");
            mLevelColorArray[1] = ContextCompat.getColor(
                    mContext, R.color.level2);
            mLevelColorArray[2] = ContextCompat.getColor(
                    mContext, R.color.level3);
            mLevelColorArray[3] = ContextCompat.getColor(
                    mContext, R.color.level4);
            mLevelColorArray[4] = ContextCompat.getColor(
                    mContext, R.color.level5);
            // Ends with a separator so that a thumbnail path is simply the directory followed by
            // thingId and ".png".
            mThingImgDir = ThingHelper.getThingThumbnailDir(mContext) + File.separator;
            mBgItemSelectColor = SkinUtil
                    .getColor("bgItemSelected");
        }

        @Override
        public int getItemCount() {
            // Returns 0 once onDestroy has nulled the provider.
            return mProvider == null ? 0 : mProvider.getCount();
        }

        @Override
        public void onBindViewHolder(ThingItemHolder holder, final int position) {
            // position indexes the current provider's list, which matches what getItemCount
            // reported.
            final ThingItemData itemData = mProvider.get(position);
            Thing t = itemData.getThing();

            // 背景
            if (itemData.isSelected()) {
                holder.lyItem.setBackgroundColor(mBgItemSelectColor);
            } else {
                holder.lyItem
                        .setBackgroundResource(R.drawable.list_item_background);
            }

            // Reset on every bind because holders are recycled between rows.
            holder.lyItem.getChildAt(0).setBackgroundResource(R.color.transparent);

            //Title
            if (t.getStatus() == Thing.ThingStatus.Todo) {
                holder.tvTitle.setText(t.getTitle());
            } else {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(t.getTitle());
                ssb.setSpan(new ForegroundColorSpan(mTextColorFinish), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvTitle.setText(ssb);
            }

            // Time
            holder.tvTime.setText(ThingHelper.getTimeTagStr(mContext, t));

            // Image
            File imgFile = new File(mThingImgDir + t.getThingId() + ".png");
            if (imgFile.exists()) {
                holder.imgFolder.setImageURI(Uri.fromFile(imgFile));
            } else {
                if (t.getThingType() == Thing.ThingType.Folder) {
                    holder.imgFolder.setImageResource(ThingHelper
                            .getFolderImageResId(mContext,
                                    t.getIconNumber()));
                } else {
                    holder.imgFolder.setImageBitmap(ThingHelper
                            .getThingBitmap(mContext));
                }
            }

            // Star
            holder.imgStar
                    .setVisibility(t.isOften() ? View.VISIBLE : View.GONE);

            // Check
            holder.imgCheck.setVisibility(View.GONE);

            // event
            holder.lyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClick(position);
                }
            });
            holder.lyItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLongClick(position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public ThingItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.main_list_item, parent,
                    false);
            return new ThingItemHolder(v);
        }

    }

    /**
     * Toggles one row and redraws only that row; showBottomMenu then shows the menu or dismisses
     * it, so deselecting the last selected row closes the menu.
     */
    private void onItemLongClick(int position) {
        ThingItemData ti = mProvider.get(position);
        if (ti == null) {
            return;
        }
        ti.setSelected(!ti.isSelected());
        mAdapter.notifyItemChanged(position);
        showBottomMenu();
    }

    /**
     * cell click
     *
     * @param position
     */
    private void OnItemClick(int position) {
        // data
        ThingItemData itemData = mProvider.get(position);
        // A stale position gives null from the provider, and the click is ignored.
        if (itemData == null || itemData.getThing() == null) {
            return;
        }
        // bottom display
        if (mProvider.getSelectSum() > 0) {
            itemData.setSelected(!itemData.isSelected());
            mAdapter.notifyItemChanged(position);
            showBottomMenu();
            return;
        }
        // cell click
        Thing t = itemData.getThing();
        // Recurring items are not opened; any other item switches to parent mode and lists its
        // deleted children.
        if (t.getRecurType() != Thing.ThingRecurType.NoRecur) {
            return;
        }
        mListType = ListType.parent;
        mListParam = itemData.getThing().getThingId();
        bindData();
    }

    @Override
    public void onClick(View v) {
        // Handles both the title bar views and the popup buttons registered in showBottomMenu.
        switch (v.getId()) {
            case R.id.tv_title:
                // 显示全部
                mListType = ListType.all;
                bindData();
                break;
            case R.id.imgBack:
                // Back during a search closes the bar and resets to all mode with an empty param;
                // otherwise the activity finishes.
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    closeSearch();
                    mListType = ListType.all;
                    mListParam = "";
                    bindData();
                } else {
                    finish();
                }
                break;
            case R.id.imgSearchClear:
                clearSearch();
                break;
            case R.id.imgClear:
                clear();
                break;
            case R.id.imgSearch:
                openSearch();
                break;
            case R.id.imgToParent:
                toParent();
                break;
            case R.id.bottom_menu_del:
                delSelect();
                break;
            case R.id.bottom_menu_restore:
                restoreSelect();
                break;
            case R.id.bottom_menu_selectAll:
                setSelectAll(true);
                break;
            case R.id.bottom_menu_cancel:
                setSelectAll(false);
                break;
        }
    }

    /**
     * 关闭底部菜单
     */
    private void closeBottomMenu() {
        // Null check needed because the popup exists only after the first showBottomMenu.
        if (mBottomMenuPopwin != null && mBottomMenuPopwin.isShowing()) {
            mBottomMenuPopwin.dismiss();
        }
    }

    /**
     * 全选
     */
    private void setSelectAll(boolean isAll) {
        // Cancel (false) clears every row, so showBottomMenu then finds no selection and dismisses
        // the menu.
        mProvider.setSelectAll(isAll);
        mAdapter.notifyDataSetChanged();
        showBottomMenu();
    }

    /**
     * Inflates the menu once and sends its buttons to this activity's onClick. It is shown at the
     * bottom centre, anchored to the RecyclerView, while at least one row is selected, and
     * dismissed otherwise.
     */
    private void showBottomMenu() {
        if (mBottomMenuPopwin == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = mLayoutInflater
                    .inflate(R.layout.recycle_menu, null);
            mBottomMenuPopwin = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupView.findViewById(R.id.bottom_menu_del).setOnClickListener(this);
            popupView.findViewById(R.id.bottom_menu_restore).setOnClickListener(this);
            popupView.findViewById(R.id.bottom_menu_selectAll).setOnClickListener(this);
            popupView.findViewById(R.id.bottom_menu_cancel).setOnClickListener(this);
        }
        if (mProvider.getSelectSum() > 0) {
            mBottomMenuPopwin.showAtLocation(mRecycleView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mBottomMenuPopwin.dismiss();
        }
    }

    private void delSelect() {
        // The selection is snapshotted before the dialog opens, and the confirm listener works on
        // that snapshot.
        final List<ThingItemData> selects = mProvider.getSelects();
        if (selects.size() < 1) {
            return;
        }
        // The confirmation text is formatted with the number of selected rows.
        new AlertDialog.Builder(this, R.style.MyAlertDialog)
                .setMessage(String.format(getString(R.string.moreToDel), String.valueOf(selects.size())))
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                delMore(selects);
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Collects the Thing of each selected row on the worker thread, deletes them in one
     * deleteThings call, then posts DEL so that the toast is shown on the UI thread.
     */
    private void delMore(final List<ThingItemData> selects) {
        closeBottomMenu();
        setToastMsg(getString(R.string.del), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Thing> things = new ArrayList<>();
                for (ThingItemData ti : selects) {
                    things.add(ti.getThing());
                }
                (new ThingSys()).deleteThings(things);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = DEL;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 还原已选择的数据
     */
    private void restoreSelect() {
        // Same flow as delSelect, but the confirmed rows go to restoreFromRecycle and the thread
        // posts RECOVERY.
        final List<ThingItemData> selects = mProvider.getSelects();
        if (selects.size() < 1) {
            return;
        }
        new AlertDialog.Builder(this, R.style.MyAlertDialog)
                .setMessage(String.format(getString(R.string.moreToRestore), String.valueOf(selects.size())))
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                closeBottomMenu();
                                setToastMsg(getString(R.string.restore), true);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Thing> things = new ArrayList<>();
                                        for (ThingItemData ti : selects) {
                                            things.add(ti.getThing());
                                        }
                                        ThingSys ts = new ThingSys();
                                        ts.restoreFromRecycle(things);
                                        if (handler != null) {
                                            Message msg = new Message();
                                            msg.what = RECOVERY;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Handler so the message will be processed in the ui-Thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEL:
                    Toast.makeText(RecycleActivity.this,
                            R.string.deleted, Toast.LENGTH_SHORT).show();
                    break;
                case RECOVERY:
                    Toast.makeText(RecycleActivity.this,
                            R.string.restored, Toast.LENGTH_SHORT).show();
                    break;
                case CLEAR_OK:
                    Toast.makeText(RecycleActivity.this,
                            getString(R.string.clear), Toast.LENGTH_SHORT).show();
                    break;
            }
            // Only a successful clear closes the screen, after its toast.
            if (msg.what == CLEAR_OK) {
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Back closes the search bar first, then clears a selection (which also dismisses the menu),
     * and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mLySearch.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        }
        if (mBottomMenuPopwin != null && mBottomMenuPopwin.isShowing()) {
            setSelectAll(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Holds the rows for one load. Selection flags live in each ThingItemData, so every reload
     * starts with nothing selected.
     */
    public class MyDataProvider {
        private List<ThingItemData> mData;

        private MyDataProvider() {
            mData = new ArrayList<>();
        }

        /**
         * Bind data
         */
        public void bindData() {
            // Clearing first means a repeated call does not duplicate rows.
            mData.clear();
            List<Thing> things = null;
            // all mode, and any other value, falls to the default branch.
            switch (mListType) {
                case search:
                    things = new ThingSys().searchDeleted(mListParam);
                    break;
                case parent:
                    things = new ThingSys().getDeletedChildren(mListParam);
                    break;
                default:
                    things = getAll();
                    break;
            }
            // Child sums are filled and the list is sorted before rows are built, so the row index
            // i follows the sorted order, starting at 0.
            ThingSys.fillChildSums(things, true);
            ThingSort.sortRecycle(things);
            int i = 0;
            for (Thing t : things) {
                mData.add(new ThingItemData(i++, t, ThingItemData.VIEW_THING));
            }
        }

        /**
         * 获取回收站的所有数据
         */
        private List<Thing> getAll() {
            // Drops any deleted item whose parent is also in the list, so only the topmost deleted
            // items show. Example: A (parent "0"), B (parent A) and C (parent X, not in the list)
            // leave A and C. Removals are collected first so the list is not changed while it is
            // being iterated.
            List<Thing> all = (new ThingSys()).getDeletedRoots();
            //remove child
            List<Thing> removeData = new ArrayList<>();
            for (Thing t : all) {
                if (t.getParentId().equals("0")) {
                    continue;
                }
                if (isInTheList(t.getParentId(), all)) {
                    removeData.add(t);
                }
            }
            for (Thing t : removeData) {
                all.remove(t);
            }
            return all;
        }

        /**
         * Linear scan by thingId; getAll calls it once per item.
         */
        private boolean isInTheList(String pid, List<Thing> all) {
            for (Thing t : all) {
                if (t.getThingId().equals(pid)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns a new list on each call, so callers can keep it after later selection changes.
         */
        public List<ThingItemData> getSelects() {
            List<ThingItemData> trs = new ArrayList<>();

            for (ThingItemData ti : mData) {
                if (ti.isSelected()) {
                    trs.add(ti);
                }
            }
            return trs;
        }

        public boolean hasData() {
            return mData != null && mData.size() > 0;
        }

        public ThingItemData get(int position) {
            // Out-of-range positions return null instead of throwing, and callers check for null.
            if (mData == null || position < 0 || position >= mData.size()) {
                return null;
            }
            return mData.get(position);
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Counted by scanning every row on each call.
         */
        public int getSelectSum() {
            int sum = 0;
            for (ThingItemData ti : mData) {
                if (ti.isSelected()) {
                    sum += 1;
                }
            }
            return sum;
        }

        public void setSelectAll(boolean isSelect) {
            for (ThingItemData ti : mData) {
                ti.setSelected(isSelect);
            }
        }
    }

    /**
     * 列表的类别
     */
    public enum ListType {
        /**
         * 所有项
         */
        all,
        /**
         * 搜索项
         */
        search,
        /**
         * 按分类
         */
        parent
    }
}
