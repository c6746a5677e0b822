/*
 * Hosts the main screen: a drawer, a title bar that can turn into a search bar, a bottom menu, and
 * one container in which a list fragment and an optional calendar fragment are swapped by show and
 * hide. Clicks from the bottom menu, the popup add and tool menus, the search buttons and the
 * drawer are routed through onClick or listener callbacks into showListFragment, which re-binds
 * the list fragment with a ThingListParam, or into showCalendarFragment. The list fragment calls
 * back through onListBindData and onMoreSelectChanged to keep the bottom-menu highlight and the
 * logo in step. Sync events from the shared Sync registry drive a spinning icon and an upload
 * indicator. onStart schedules once-a-day delayed jobs, and back presses are consumed step by step
 * before a second press within three seconds leaves.
 */
package com.dranozo.android.phone.list;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.app.Sync.SyncStatus;
import com.dranozo.android.phone.app.TagFolderDrawerFragment;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.list.ThingListOrderParam.OrderField;
import com.dranozo.android.phone.list.ThingListParam.ThingListType;
import com.dranozo.android.phone.tag.TagAdminActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingHelper.MainBottomMenuButton;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;

import app.service.SyncSys;
import app.share.ShareHelper;
import calendar.AppInfoLoader;
import calendar.CalendarFragment;
import app.update.UpdateChecker;
import app.update.UpdateDialogFragment;
import ui.folderselect.FolderEditFragment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import app.ui.DensityUtil;

// 主列表 Activity （多页面主页）
public class MainListActivity extends BaseActivity implements View.OnClickListener, ListFragmentListener
        , EasyPermissions.PermissionCallbacks, TagFolderDrawerFragment.OnTagFolderDrawerListener,
        UpdateChecker.UpdateListener, Sync.SyncListener {

    // 类变量
    private static final String KEY_LIST_FRAGMENT = "keyListFragment";
    private static final String KEY_CALENDAR_FRAGMENT = "calendarFragment";
    /**
     * Intent extra key; when present its string is parsed by the ThingListParam string constructor
     * to choose the first list instead of the configured start list.
     */
    public static final String KEY_LIST_PARAM = "listParam";
    // 成员变量
    private TextView mTvTitle;
    /**
     * Time of the last back press that showed the exit toast; onBackPressed lets the activity
     * close only when the next press comes within 3000 ms of it.
     */
    private long mExitTime = 0;// 退出时间
    private ImageView mImgLogo;
    /**
     * Both popups are built lazily on first open and then reused, so their listeners are attached
     * once.
     */
    private PopupWindow mToolMenuWindow = null;
    private PopupWindow mBottomAddMenuWindow = null;

    // 主列表相关
    private MainListFragment mMainListFragment;
    // 日历相关
    private CalendarFragment mCalendarFragment;

    // 更新信息
    private UpdateChecker.UpdateInfo mUpdateInfo;

    // 搜索菜单
    private View mLySearch, mTySearch;
    private View mLyTitle;
    private EditText mETxtSearch;
    private ImageView mImgSearchClear;
    private View mFabSpeech, mFabInput;
    private DrawerLayout mDrawer;
    // 同步相关
    private RotateAnimation rotateAnim;

    // 底部菜单
    private View mLyBottomMenu;
    private View mImgUpload;// 未上传图标
    private ImageView imgOften, imgHome, imgSchedule, imgOther;
    private TextView tvOften, tvHome, tvSchedule, tvOther;

    /**
     * Bottom-menu tint colours read from the current skin: mAbleColor marks the active list's
     * button and mGanColor greys out the rest.
     */
    private int mAbleColor, mGanColor;


    /**
     * True only when the list fragment exists and is not hidden; when false the calendar fragment,
     * if any, is the visible page, and this choice decides which fragment receives clicks and back
     * presses.
     */
    private boolean IsListMainShow() {
        return mMainListFragment != null && !mMainListFragment.isHidden();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance as the app's current activity before any view work.
        AThinkThingApp.currentActivity = this;
        this.setContentView(R.layout.main_activity);

        //region 侧边菜单Drawer
        mDrawer = this.findViewById(R.id.drawer_layout);
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Opening the drawer drops any multi-selection in whichever fragment is visible,
                // so a selection made on the list does not stay active while the drawer is used.
                if (IsListMainShow())
                    mMainListFragment.clearSelected();
                else if (mCalendarFragment != null)
                    mCalendarFragment.clearSelected();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // The skin background goes on the drawer root; onConfigurationChanged reapplies it for the
        // image skins.
        SkinUtil.applyBackground(this, mDrawer);
        mDrawer.setStatusBarBackgroundColor(Color.TRANSPARENT);
        //endregion
        //加大侧边菜单的边缘拖动区域
        setDrawerEdgeSize();

        mTvTitle = this.findViewById(R.id.txtTitle);
        mFabInput = this.findViewById(R.id.fab_input);
        mFabSpeech = this.findViewById(R.id.fab_speech);
        mFabSpeech.setOnClickListener(this);
        mFabInput.setOnClickListener(this);
        mLySearch = this.findViewById(R.id.lySearch);
        mLyTitle = this.findViewById(R.id.lyTitle);
        mLyBottomMenu = findViewById(R.id.lyBottomMenu);
        mETxtSearch = this.findViewById(R.id.editSearch);
        mImgSearchClear = this.findViewById(R.id.imgSearchClear);
        mImgLogo = this.findViewById(R.id.imgLogo);
        mTvTitle = this.findViewById(R.id.txtTitle);
        mTvTitle.setOnClickListener(this);
        mImgSearchClear.setOnClickListener(this);
        mImgLogo.setOnClickListener(this);
        // Each keystroke in the search box goes through searchWatch, which re-binds the list to a
        // Search param.
        mETxtSearch.addTextChangedListener(searchWatch);
        mImgUpload = findViewById(R.id.imgHasNoUpload);
        mTySearch = this.findViewById(R.id.ty_search);
        // The mTySearch panel starts hidden and is shown only while search mode is open with empty
        // text.
        mTySearch.setVisibility(View.GONE);

        //region 底部菜单按钮初始化
        this.findViewById(R.id.bottom_menu_add).setOnClickListener(this);
        this.findViewById(R.id.bottom_menu_schedule).setOnClickListener(this);
        this.findViewById(R.id.bottom_menu_home).setOnClickListener(this);
        this.findViewById(R.id.bottom_menu_often).setOnClickListener(this);
        this.findViewById(R.id.bottom_menu_other).setOnClickListener(this);
        this.findViewById(R.id.imgSearch).setOnClickListener(this);
        this.findViewById(R.id.imgToolMore).setOnClickListener(this);
        // Twelve preset search buttons all share one click branch; each carries its search
        // expression in its view tag, which searchExp receives.
        this.findViewById(R.id.btnSearch1).setOnClickListener(this);
        this.findViewById(R.id.btnSearch2).setOnClickListener(this);
        this.findViewById(R.id.btnSearch3).setOnClickListener(this);
        this.findViewById(R.id.btnSearch4).setOnClickListener(this);
        this.findViewById(R.id.btnSearch5).setOnClickListener(this);
        this.findViewById(R.id.btnSearch6).setOnClickListener(this);
        this.findViewById(R.id.btnSearch7).setOnClickListener(this);
        this.findViewById(R.id.btnSearch8).setOnClickListener(this);
        this.findViewById(R.id.btnSearch9).setOnClickListener(this);
        this.findViewById(R.id.btnSearch10).setOnClickListener(this);
        this.findViewById(R.id.btnSearch11).setOnClickListener(this);
        this.findViewById(R.id.btnSearch12).setOnClickListener(this);

        // Colours are looked up by skin key, so the bottom-menu tint follows the active skin.
        mAbleColor = SkinUtil.getColor("toolImgColor");
        mGanColor = SkinUtil.getColor("toolColorGray");
        imgHome = findViewById(R.id.img_dir);
        imgOften = findViewById(R.id.img_often);
        imgSchedule = findViewById(R.id.img_schedule);
        imgOther = findViewById(R.id.img_menu_other);
        tvHome = findViewById(R.id.txt_dir);
        tvOften = findViewById(R.id.txt_often);
        tvSchedule = findViewById(R.id.txt_schedule);
        tvOther = findViewById(R.id.tv_menu_other);

        //endregion

        new ThingHelper().initListResour(this, false);

        //注册同步事件
        Sync.addListener(this);

        //显示主页面
        if (savedInstanceState == null) {
            // Fresh start only: a list param passed in the intent resets Sync before the list is
            // built; a null extra falls back to the configured start list inside setListFragment.
            String listParamStr = this.getIntent().getStringExtra(KEY_LIST_PARAM);
            if (listParamStr != null)
                Sync.reset();
            setListFragment(listParamStr);

            //启动后同步
            setStarSync();
        } else {
            // After recreation the framework has already restored the fragments, so they are found
            // by tag and only get their listener set again instead of being added twice.
            Fragment fListFragment = this.getSupportFragmentManager().findFragmentByTag(KEY_LIST_FRAGMENT);
            if (fListFragment != null) {
                mMainListFragment = (MainListFragment) fListFragment;
                mMainListFragment.setListener(this);
            }
            Fragment fCalendar = this.getSupportFragmentManager().findFragmentByTag(KEY_CALENDAR_FRAGMENT);
            if (fCalendar != null) {
                mCalendarFragment = (CalendarFragment) fCalendar;
                mCalendarFragment.setListener(this);
            }
        }
        // Both calls need the views above: setMinAddLocation positions the two floating buttons
        // and setBottomMenu needs mMainListFragment to pick the padding of the configurable
        // button.
        setMinAddLocation();
        //底部菜单自定义
        setBottomMenu();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Sync.removeListener(this);
        // Lets AppUtils release whatever it holds for this activity after the sync listener is
        // removed.
        new AppUtils().release(this);
    }

    //region 上传图标切换
    private void setHasNoUpload(boolean isSyncEnd) {
        // The indicator shows while SyncSys still reports pending uploads; the toast is added only
        // after a sync has ended (isSyncEnd), so opening the screen never toasts.
        boolean hasNoAnnex = SyncSys.getInstance().needsSync();
        mImgUpload.setVisibility(hasNoAnnex ? View.VISIBLE : View.GONE);
        if (hasNoAnnex && isSyncEnd)
            Toast.makeText(this, this.getString(R.string.hasNoUpload), Toast.LENGTH_SHORT).show();
    }
    //endregion

    //region 底部菜单按钮是否可用
    @Override
    public void setBottomMenuVisable(boolean flag) {
        // Shows or hides the two floating add buttons together with the bottom bar, using GONE so
        // the layout gives back their space.
        mFabSpeech.setVisibility(flag ? View.VISIBLE : View.GONE);
        mFabInput.setVisibility(flag ? View.VISIBLE : View.GONE);
        mLyBottomMenu.setVisibility(flag ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region 底部菜单显示设置
    public void setBottomMenu() {
        // Configures the fourth bottom button from the saved choice: My, Calendar, or the fallback
        // icon and the "lately" label.
        MainBottomMenuButton menuSet = ConfigCenter.getMainBottomMenuButton();
        boolean isMy = menuSet == MainBottomMenuButton.My;
        boolean isCalendar = menuSet == MainBottomMenuButton.Calendar;
        int resId = isMy ? R.drawable.ic_my : (isCalendar ? R.drawable.ic_calendar : R.drawable.ic_edit_f);
        imgOther.setImageResource(resId);
        int padding = DensityUtil.dp2px(this, 1);
        // Padding in dp is one dp times a factor: My gives 1 dp; Calendar gives 3 dp while the
        // list page shows and 1 dp otherwise; the fallback gives 2 dp. On a density-3 screen the
        // Calendar case on the list page is 3 px times 3 = 9 px.
        padding *= (isMy ? 1 : (isCalendar ? (IsListMainShow() ? 3 : 1) : 2));
        imgOther.setPadding(padding, padding, padding, padding);
        tvOther.setText(isMy ? R.string.my : (isCalendar ? R.string.calendar : R.string.lately));
    }
    //endregion

    //region 触发器状态切换
    @Override
    public void onListBindData(ThingListParam param) {
        // All four buttons are first reset to their plain icon and grey tint, so only the list
        // type matched below ends up highlighted.
        imgHome.setColorFilter(mGanColor);
        imgOften.setColorFilter(mGanColor);
        imgSchedule.setColorFilter(mGanColor);
        imgOther.setColorFilter(mGanColor);
        imgOften.setImageResource(R.drawable.ic_favorite_border);
        imgHome.setImageResource(R.drawable.ic_home);
        imgSchedule.setImageResource(R.drawable.ic_lately);
        imgOther.setImageResource(R.drawable.ic_calendar);
        tvSchedule.setTextColor(mGanColor);
        tvHome.setTextColor(mGanColor);
        tvOften.setTextColor(mGanColor);
        tvOther.setTextColor(mGanColor);
        // Restores the icon, padding and label of the configurable button, since the reset above
        // forced its icon to the calendar image.
        setBottomMenu();
        switch (param.getType()) {
            case Schedule:
                imgSchedule.setImageResource(R.drawable.ic_lately_s);
                imgSchedule.setColorFilter(mAbleColor);
                tvSchedule.setTextColor(mAbleColor);
                break;
            case Folder:
                imgHome.setImageResource(R.drawable.ic_home_s);
                imgHome.setColorFilter(mAbleColor);
                tvHome.setTextColor(mAbleColor);
                break;
            case Often:
                imgOften.setImageResource(R.drawable.ic_favorite);
                imgOften.setColorFilter(mAbleColor);
                tvOften.setTextColor(mAbleColor);
                break;
            case Lately:
                // Lately and Calendar have no button of their own, so they highlight the
                // configurable button only when it is set to that same list.
                if (ConfigCenter.getMainBottomMenuButton() == MainBottomMenuButton.Lately) {
                    imgOther.setImageResource(R.drawable.ic_lately_s);
                    imgOther.setColorFilter(mAbleColor);
                    tvOther.setTextColor(mAbleColor);
                }
                break;
            case Calendar:
                if (ConfigCenter.getMainBottomMenuButton() == MainBottomMenuButton.Calendar) {
                    imgOther.setImageResource(R.drawable.ic_calendar_h);
                    imgOther.setColorFilter(mAbleColor);
                    tvOther.setTextColor(mAbleColor);
                }
                break;
            default:
                break;
        }
    }
    //endregion

    //region 打开/切换到 目标列表
    private void toMainList(ThingListParam listParam) {
        // Any open add menu is closed before switching lists, since most entries of that menu lead
        // here.
        closeBottomAddMenu();
        showListFragment(listParam);
    }
    //endregion

    //region 打开添加菜单
    private void openAddFolder() {
        closeBottomAddMenu();
        // The new folder is created under the current folder when a folder list is shown,
        // otherwise under "0" (see getListParamId).
        FolderEditFragment dialog = FolderEditFragment.newInstance(0, getListParamId(mMainListFragment.getListParam()));
        dialog.show(this.getSupportFragmentManager(), "FolderAddFragment");
    }

    /**
     * Builds the defaults for a new item from the visible list and hands them to
     * ThingHelper.openAdd, using the given add mode (input, speech, photo, scan).
     */
    private void openAdd(ThingHelper.AddMode addModel) {
        closeBottomAddMenu();
        // Uses the param of whichever page is visible, so adding from the calendar takes its date
        // from the calendar's param.
        ThingListParam param = getCurrListParam();
        String folderId = ConfigCenter.getDefaultFolderId();
        // Both strings stay empty unless the list type below sets them, so by default no schedule
        // time and no tag are prefilled.
        String strNewSchedule = "", tag = "";
        switch (param.getType()) {
            case Schedule:
            case Date: {
                strNewSchedule = ThingHelper.getScheduleTimeStr(param.getFactor());
                break;
            }
            case Calendar: {
                strNewSchedule = ThingHelper.getCalendarTimeStrForAdd(param.getFactor());
                break;
            }
            case Folder: {
                // Folder id "0" is the root list; adding there uses the configured default folder,
                // and any other id is used as the target folder itself.
                folderId = (param.getFactor().equals("0") ? folderId : param.getFactor());
                break;
            }
            case Tag: {
                // The tag name is passed with a trailing comma, so a factor of "work" becomes
                // "work,".
                tag = param.getFactor() + ",";
                break;
            }
            default:
                break;
        }
        ThingHelper.openAdd(this, this.getSupportFragmentManager(), folderId, strNewSchedule, tag, ThingHelper.DoType.AddChild, addModel);
    }

    private void openBottomAddMenu() {
        if (mBottomAddMenuWindow == null) {
            mBottomAddMenuWindow = AppUtils.createPopupWindow(this, R.layout.main_tool_menu_layout);
            // The add menu is stretched to the full screen width before being anchored to the
            // bottom centre of the root layout.
            mBottomAddMenuWindow.setWidth(DensityUtil.getScreenWidth(this));
            int tag; //菜单项id
            View contentView = mBottomAddMenuWindow.getContentView();
            tag = R.id.addMenuFolder;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuThing;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuScan;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuPhoto;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuSpeech;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuCalendar;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuClose;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuMy;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuRecycle;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.addMenuLately;
            contentView.findViewById(tag).setOnClickListener(this);
        }
        View viewRoot = findViewById(R.id.ly_main);
        mBottomAddMenuWindow.showAtLocation(viewRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    //endregion

    //region 搜索相关
    private void openSearch() {
        mTySearch.setVisibility(View.VISIBLE);
        mLySearch.setVisibility(View.VISIBLE);
        mLyTitle.setVisibility(View.GONE);
        mLyBottomMenu.setVisibility(View.GONE);
        mFabInput.setVisibility(View.GONE);
        mFabSpeech.setVisibility(View.GONE);
        mImgLogo.setImageResource(R.drawable.ic_arrow_back);
        int padding = DensityUtil.dp2px(this, 12);
        mImgLogo.setPadding(padding, padding, padding, padding);
        mETxtSearch.requestFocus();
        softInputOpenOrHide(true);
    }

    private void closeSearch() {
        // Returns at once when search mode is not open, so back handling and preset searches can
        // call it without checking first.
        if (mLySearch.getVisibility() == View.GONE) return;
        mLySearch.setVisibility(View.GONE);
        mLyTitle.setVisibility(View.VISIBLE);
        mLyBottomMenu.setVisibility(View.VISIBLE);
        mFabInput.setVisibility(View.VISIBLE);
        mFabSpeech.setVisibility(View.VISIBLE);
        //非更多模式下
        if (mMainListFragment != null && !mMainListFragment.isSelectMore()) {
            int padding = DensityUtil.dp2px(this, 5);
            mImgLogo.setPadding(padding, padding, padding, padding);
            mImgLogo.setImageResource(R.drawable.logo_bar);
        }
        // Clearing the text fires searchWatch with empty text, which does not re-bind the list, so
        // the last search results stay shown after closing.
        mETxtSearch.setText("");
        mETxtSearch.clearFocus();
        mTySearch.setVisibility(View.GONE);
        softInputOpenOrHide(false);
    }

    /**
     * Clears the query but keeps focus in the box so typing can continue.
     */
    private void clearSearch() {
        mETxtSearch.setText("");
        mETxtSearch.requestFocus();
    }

    public TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every non-empty change re-binds the list with a Search param holding the whole text,
            // so each keystroke runs a new search; empty text leaves the current list as it is.
            if (s.length() > 0)
                showListFragment(new ThingListParam(ThingListType.Search, s.toString()));
            mImgSearchClear.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
            // The mTySearch panel is shown only when the text is empty and the search bar is
            // visible, otherwise it is hidden.
            mTySearch.setVisibility((s.length() > 0 || mLySearch.getVisibility() != View.VISIBLE) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs a preset expression search: search mode is closed first, then the list is bound to an
     * Express param whose factor is the expression.
     */
    private void searchExp(String exp) {
        closeSearch();
        ThingListParam param = new ThingListParam();
        param.setType(ThingListType.Express);
        param.setFactor(exp);
        showListFragment(param);
    }
    //endregion

    //region 共享列表的显示
    private void setListFragment(String listParamStr) {

        // A non-empty intent string is parsed into the list param; a null or empty one falls back
        // to the stored start list, which showCalendarFragment sets to Calendar.
        ThingListParam listParam = null;
        if (listParamStr != null && !listParamStr.isEmpty())
            listParam = new ThingListParam(listParamStr);
        else {
            listParam = ConfigCenter.getMainListStartParam();
        }
        // When the stored start is the calendar, both fragments are created so the list one can be
        // shown later without being rebuilt.
        boolean isCalendarView = listParam.getType() == ThingListType.Calendar;
        //  创建主列表
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //添加主内容
        mMainListFragment = MainListFragment.newInstance(this, listParam);
        // Both fragments share the main_content container and are switched only with show and
        // hide, so each keeps its state while hidden.
        transaction.add(R.id.main_content, mMainListFragment, KEY_LIST_FRAGMENT);

        // 有日历
        if (isCalendarView) {
            mCalendarFragment = CalendarFragment.newInstance(this);
            transaction.add(R.id.main_content, mCalendarFragment, KEY_CALENDAR_FRAGMENT);
            // Inside this branch isCalendarView is always true, so the calendar is shown and the
            // list hidden.
            transaction.show(isCalendarView ? mCalendarFragment : mMainListFragment);
            transaction.hide(isCalendarView ? mMainListFragment : mCalendarFragment);
        } else {
            transaction.show(mMainListFragment);
        }

        // commitNow makes the fragments attached before onCreate continues, so later calls such as
        // setBottomMenu see them in place.
        transaction.commitNow();
    }

    private void showListFragment(ThingListParam listParam) {

        // A null param falls back to the root folder list, factor "0".
        if (listParam == null)
            listParam = new ThingListParam(ThingListType.Folder, "0");

        // When the calendar is in front, the list is brought back first; commitAllowingStateLoss
        // lets this run from callbacks that may come after the state is saved.
        if (mMainListFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(mMainListFragment);
            transaction.hide(mCalendarFragment);
            transaction.commitAllowingStateLoss();
        }
        // The list fragment is re-bound in place rather than replaced, for every list type
        // including search.
        mMainListFragment.bindDataToTop(listParam);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so every title change also reaches the custom title view in the bar.
        super.setTitle(title);
        mTvTitle.setText(title);
    }

    private void setMinAddLocation() {
        // The gap from the centre for both floating buttons is a tenth of the screen width plus 5
        // dp: a 1080 px wide screen at density 3 gives 108 + 15 = 123 px, used as the speech
        // button's right margin and the input button's left margin.
        int distance = (DensityUtil.getScreenWidth(this) / 10) + DensityUtil.dp2px(this, 5);
        FrameLayout.LayoutParams lpSpeech = (FrameLayout.LayoutParams) mFabSpeech.getLayoutParams();
        lpSpeech.rightMargin = distance;
        mFabSpeech.setLayoutParams(lpSpeech);
        FrameLayout.LayoutParams lpInput = (FrameLayout.LayoutParams) mFabInput.getLayoutParams();
        lpInput.leftMargin = distance;
        mFabInput.setLayoutParams(lpInput);
    }
    //endregion

    //region 关闭boolean 关闭相关事项
    private boolean closeDrawer() {
        // Returns true only when the start drawer was open and has been closed, so onBackPressed
        // can stop there.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    private void closeBottomAddMenu() {
        if (mBottomAddMenuWindow != null)
            mBottomAddMenuWindow.dismiss();
    }

    private void closeToolMenu() {
        if (mToolMenuWindow != null)
            mToolMenuWindow.dismiss();
    }
    //endregion

    //region 打开工具菜单
    private void openToolMenu() {
        if (mToolMenuWindow == null) {
            mToolMenuWindow = AppUtils.createPopupWindow(this, R.layout.main_activity_tool_menu_layout);
            View contentView = mToolMenuWindow.getContentView();
            int tag;
            tag = R.id.chkMenuSortModify;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.chkMenuSortTitle;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.chkMenuSortLev;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.txtShortcut;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.lySync;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.ly_recycle;
            contentView.findViewById(tag).setOnClickListener(this);
            tag = R.id.ly_share;
            contentView.findViewById(tag).setOnClickListener(this);
        }//重新整理菜单 文件夹和日程下不允许排序

        ThingListParam param = getCurrListParam();
        ThingListType listType = param.getType();

        View contentView = mToolMenuWindow.getContentView();
        int tag;
        tag = R.id.txtShortcut;
        // Only folder lists can get a home-screen shortcut, matching the check in addShortcut.
        contentView.findViewById(tag).setVisibility(listType == ThingListType.Folder ? View.VISIBLE : View.GONE);
        CheckedTextView chkOrderLastEdit, chkOrderTitle, chkOrderLev;
        tag = R.id.chkMenuSortModify;
        chkOrderLastEdit = contentView.findViewById(tag);
        chkOrderLastEdit.setCheckMarkDrawable(R.drawable.check_statu);
        tag = R.id.chkMenuSortTitle;
        chkOrderTitle = contentView.findViewById(tag);
        chkOrderTitle.setCheckMarkDrawable(R.drawable.check_statu);
        tag = R.id.chkMenuSortLev;
        chkOrderLev = contentView.findViewById(tag);
        chkOrderLev.setCheckMarkDrawable(R.drawable.check_statu);
        // Schedule and Calendar are treated alike here; folder, schedule and express lists have a
        // fixed order, so only their date or position entry is shown and forced checked.
        boolean isFolder = listType == ThingListType.Folder;
        boolean isLately = listType == ThingListType.Lately;
        boolean isSchedule = listType == ThingListType.Schedule || listType == ThingListType.Calendar;
        boolean isExp = listType == ThingListType.Express;
        ThingListOrderParam orderParam = ConfigCenter.getMainListOrderParam();
        chkOrderLev.setChecked(orderParam.getOrderField().equals(OrderField.Level));
        // Sort by level is offered only for list types outside schedule, calendar, folder, lately
        // and express.
        chkOrderLev.setVisibility((isSchedule || isFolder || isLately || isExp) ? View.GONE : View.VISIBLE);
        // Lately always shows last-edit as checked whatever order is stored.
        chkOrderLastEdit.setChecked(isLately || orderParam.getOrderField().equals(OrderField.LastEdit));
        chkOrderLastEdit.setVisibility((isSchedule || isFolder || isExp) ? View.GONE : View.VISIBLE);
        // The same checkbox is relabelled: left-draw order for folders, start date for schedule,
        // calendar and express lists, and title otherwise.
        chkOrderTitle.setText(isFolder ? R.string.sortDrawLeft : ((isSchedule || isExp) ? R.string.sortDtStart : R.string.sortTitle));
        chkOrderTitle.setVisibility(isLately ? View.GONE : View.VISIBLE);
        chkOrderTitle.setChecked(orderParam.getOrderField().equals(OrderField.Title));
        if (isFolder || isSchedule || isExp)
            chkOrderTitle.setChecked(true);
        Calendar lastSyncTime = ConfigCenter.getLastSyncTime();
        // Stored sync time is turned into local time before formatting; with no sync yet the label
        // is empty.
        if (lastSyncTime != null) lastSyncTime = DateTime.toLocalTime(lastSyncTime);
        TextView mTxtSyncTime = contentView.findViewById(R.id.txtMenuSync);
        mTxtSyncTime.setText(lastSyncTime == null ? "" : DateTime.formatDateMinute(lastSyncTime));
        boolean hasNoUpload = SyncSys.getInstance().needsSync();
        contentView.findViewById(R.id.txtHasNoUpload).setVisibility(hasNoUpload ? View.VISIBLE : View.GONE);
        // Drops the menu from the more-icon, lifted by 6 dp so it overlaps the bar.
        mToolMenuWindow.showAsDropDown(this.findViewById(R.id.imgToolMore), 0, -DensityUtil.dp2px(this, 6));
    }

    //endregion

    //region 分享
    private void share() {
        closeToolMenu();
        // Sharing uses the visible page's list param, which may be the calendar's.
        if (mMainListFragment == null) return;
        ShareHelper shareHelper = new ShareHelper();
        shareHelper.startShareList(this, getCurrListParam());
    }
    //endregion

    //region 排序模式
    private void setSortMode(ThingListOrderParam.OrderField mode) {
        closeToolMenu();
        ThingListType listType = getCurrListParam().getType();
        // Lately, Calendar, Folder and Schedule keep their own order, so sort clicks on them only
        // close the menu.
        switch (listType) {
            case Lately:
            case Calendar:
            case Folder:
            case Schedule:
                return;
        }
        // Choosing the order already stored does nothing, which avoids a needless re-sort.
        if (ConfigCenter.getMainListOrderParam().getOrderField().equals(mode))
            return;
        ThingListOrderParam param = new ThingListOrderParam();
        param.setOrderField(mode);
        // The new order is saved in ConfigCenter before reOrder, so the list fragment and the next
        // tool-menu opening both read it from there.
        new ConfigCenter().setMainListOrderParam(param);
        mMainListFragment.reOrder();
    }
    //endregion

    public void setStatuBar() {
        //浅色模式下使用深色状态栏图标
        View decor = getWindow().getDecorView();
        // Light mode sets the flag for dark status-bar icons; otherwise 0 is written, which clears
        // all system UI flags on the decor view.
        int ui = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        int light = ConfigCenter.isLightMode() ? ui : 0;
        decor.setSystemUiVisibility(light);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Storage permission is asked only below Android Q; from Q on this screen does not request
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            requestStoragePermiss();
        onStartDo();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only title-image skins rebuild their background on rotation, by clearing the cached
        // image and applying it again to the drawer.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkinType()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.clearBackgroundCache();
                    SkinUtil.applyBackground(this, mDrawer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Daily jobs: once the stored day is at least one day from today, the reminder, rating, update
     * and holiday jobs are scheduled with their delays and the stored day is moved to now, so they
     * run at most once per day across starts.
     */
    private void onStartDo() {
        //region 服务启动后
        ConfigCenter configCenterV = new ConfigCenter();
        setHasNoUpload(false);
        Calendar doDate = configCenterV.getEverydayDoDate();
        long days = DateTime.daysBetween(Calendar.getInstance(), doDate);
        if (days >= 1) {
            checkBuyAlarm(8000); // 8秒后购买提醒
            //5秒后显示应用评价
            showGrade(5000);
            checkAppUpdate(configCenterV, 1000 * 10);//10秒后检查更新
            downNationalHolidayDate(configCenterV, 3000);//3秒后更新节假日
            //存入当前获取日期
            new ConfigCenter().setGetEverydayDoDate(Calendar.getInstance());
        }
        //endregion
    }

    //region 应用升级
    private void checkAppUpdate(ConfigCenter configCenterV, int millSecond) {
        //region 应用升级
        if (DateTime.daysBetween(Calendar.getInstance(), configCenterV.getSysUpLastDate()) >= 10) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each one-shot timer is cancelled from inside its task, which ends its thread
                    // after the single run; this task runs on the timer thread, not the UI thread.
                    timer.cancel();
                    UpdateChecker mUpChecker = new UpdateChecker(MainListActivity.this, MainListActivity.this);
                    mUpChecker.checkUpdate(true);
                }
            }, millSecond);
        }
        //endregion
    }
    //region 节假日处理
    private void downNationalHolidayDate(ConfigCenter configCenterV, int millSecond) {
        //region 节假日处理
        if (DateTime.daysBetween(Calendar.getInstance(), configCenterV.getDownNationalHolidayDate()) >= 20) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    new AppInfoLoader().loadHolidays(MainListActivity.this);
                }
            }, millSecond);
        }
        //endregion
    }
    //endregion

    private void checkBuyAlarm(int millSecond) {
        // Finishing or destruction is checked before scheduling, again on the timer thread, and
        // once more on the UI thread, since the activity can close during the delay or during the
        // hop to the UI thread.
        if (this.isFinishOrDestroyed()) return;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MainListActivity.this.isFinishOrDestroyed()) return;
                MainListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MainListActivity.this.isFinishOrDestroyed()) return;
                        UserLimitDialogs userLimitDialogs = new UserLimitDialogs();
                        userLimitDialogs.showBuyAlarm(MainListActivity.this, MainListActivity.this.getSupportFragmentManager());
                    }
                });
            }
        }, millSecond);
    }

    @Override
    public void onGotUpdateInfo(UpdateChecker.UpdateInfo info) {
        if (this.isFinishOrDestroyed()) return;
        if (info == null) {
            return;
        }
        try {
            if (new ConfigCenter().isHasNewVer()) {
                mUpdateInfo = info;
                UpdateDialogFragment updateAppDialog = UpdateDialogFragment.newInstance(mUpdateInfo.note, mUpdateInfo.url);
                updateAppDialog.show(this.getSupportFragmentManager(), "updateAppFrag");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region // 评价提醒

    /**
     * 安装满一周后显示 评价提示
     */
    private void showGrade(int millSecond) {
        // Users who have already rated are never prompted again.
        if (new ConfigCenter().isGraded()) return; //评语过了直接退出 取消提醒

        try {
            //安装未满一周不提醒
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;//获取应用第一次安装的时间
            // 604800000 ms is 7 days; installs younger than that get no prompt. If the package
            // lookup throws, it is only logged and the checks go on.
            if (System.currentTimeMillis() - firstInstallTime < 604800000) return;

        } catch (Exception e) {
            e.printStackTrace();
        }


        Calendar dateLastGradeRemind = new ConfigCenter().getGradedDate();

        // Without a stored reminder date the prompt is allowed; otherwise it needs 30 days or more
        // since the last one.
        if (dateLastGradeRemind != null) {
            long days = DateTime.daysBetween(Calendar.getInstance(), dateLastGradeRemind);
            if (days < 30) return; //未满30天 无视
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MainListActivity.this.isFinishOrDestroyed()) return;
                MainListActivity.this.runOnUiThread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        if (MainListActivity.this.isFinishOrDestroyed()) return;
                        try {
                            ConfigCenter.UserType userType = ConfigCenter.getUserType();
                            // Trial users get a registration prompt instead of a rating dialog;
                            // confirming opens RegistActivity and finishes this activity.
                            if (userType == ConfigCenter.UserType.UserTypeTry) {
                                new AlertDialog.Builder(MainListActivity.this)
                                        .setMessage(MainListActivity.this.getString(R.string.tryUserMsg))
                                        .setPositiveButton(MainListActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startActivity(new Intent(MainListActivity.this, RegistActivity.class));
                                                finish();
                                            }
                                        }).setNegativeButton(MainListActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();

                            } else {
                                ShareHelper shareHelper = new ShareHelper();
                                shareHelper.showGradeDialog(MainListActivity.this);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }, millSecond);
    }
    //endregion

    //region 矫正 drawer 的edge区域（贴边侧面区域）
    private void setDrawerEdgeSize() {
        // Reads DrawerLayout's private left ViewDragHelper by reflection; if the field names do
        // not exist, the exception is logged and the drawer keeps its default edge and peek.
        try {   //反射获取左侧拖动的ViewDragHelper
            Field leftDraggerField = mDrawer.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(mDrawer);
            //获取ViewDragHelper的mEdgeSize成员变量
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);
            Log.d("AAA", "mEdgeSize: " + edgeSize);
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            Log.d("AAA", "point: " + point.x);
            //设置新的边缘大小
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, 150));

            Field leftCallbackField = mDrawer.getClass().getDeclaredField("mLeftCallback");
            leftCallbackField.setAccessible(true);
            ViewDragHelper.Callback leftCallback = (ViewDragHelper.Callback) leftCallbackField.get(mDrawer);
            //获取mPeekRunnable的字段，替换为空操作
            Field peekRunnableField = leftCallback.getClass().getDeclaredField("mPeekRunnable");
            peekRunnableField.setAccessible(true);
            // The left callback's peek runnable is replaced with one that does nothing, so
            // touching the widened edge does not slide the drawer partly open.
            peekRunnableField.set(leftCallback, new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    //endregion

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bottom_menu_schedule:
                // Schedule opens on today's view (factor "ScheToday"), the same factor back
                // handling returns to; home opens the root folder "0".
                toMainList(new ThingListParam(ThingListParam.ThingListType.Schedule, "ScheToday"));
                break;
            case R.id.bottom_menu_home:
                toMainList(new ThingListParam(ThingListParam.ThingListType.Folder, "0"));
                break;
            case R.id.bottom_menu_add:
                openBottomAddMenu();
                break;
            case R.id.bottom_menu_often:
                toMainList(new ThingListParam(ThingListParam.ThingListType.Often, ""));
                break;
            case R.id.bottom_menu_other:
                clickMenuOther();
                break;
            case R.id.lySync:
                sync();
                break;
            case R.id.addMenuPhoto:
                openAdd(ThingHelper.AddMode.Photo);
                break;
            case R.id.addMenuScan:
                openAdd(ThingHelper.AddMode.Scan);
                break;
            case R.id.addMenuFolder:
                openAddFolder();
                break;
            case R.id.addMenuSpeech:
                openAdd(ThingHelper.AddMode.Speech);
                break;
            case R.id.addMenuThing:
            // The add-menu entry and the floating input button share one branch and open the plain
            // input editor.
            case R.id.fab_input:
                openAdd(ThingHelper.AddMode.Input);
                break;
            case R.id.addMenuCalendar: //跳转到日历
            {
                closeBottomAddMenu();
                showCalendarFragment();

                break;
            }
            case R.id.addMenuMy: //跳转到我的
                closeBottomAddMenu();
                startActivity(new Intent(this, MyActivity.class));
                break;
            case R.id.addMenuLately: //跳转到最新
                toMainList(new ThingListParam(ThingListParam.ThingListType.Lately, ""));
                break;
            // Recycle can be reached from both the add menu and the tool menu, so both popups are
            // closed before opening it.
            case R.id.addMenuRecycle://跳转回收站
                closeToolMenu();
                closeBottomAddMenu();
                startActivity(new Intent(this, RecycleActivity.class));
                break;
            case R.id.ly_recycle:
                closeToolMenu();
                closeBottomAddMenu();
                startActivity(new Intent(this, RecycleActivity.class));
                break;
            case R.id.ly_share://分享
                share();
                break;
            case R.id.fab_speech:
                openAdd(ThingHelper.AddMode.Speech);
                break;
            case R.id.addMenuClose:
                closeBottomAddMenu();
                break;
            case R.id.imgSearch:
                openSearch();
                break;
            case R.id.imgSearchClear:
                clearSearch();
                break;
            case R.id.imgToolMore:
                openToolMenu();//打开更多菜单
                break;
            case R.id.txtTitle:
                // The title opens the drawer on the list page; on the calendar page it switches
                // the calendar's year view.
                if (IsListMainShow()) {
                    openDrawMenu();
                } else {
                    if (mCalendarFragment != null)
                        mCalendarFragment.toggleYearView();
                }
                break;
            case R.id.imgLogo://返回箭头点击
            {
                // The logo works as a back button: it closes search first, then lets the visible
                // fragment close its own windows (a true result from closeAllWin means something
                // was closed), and only then opens the drawer.
                if (mLySearch.getVisibility() == View.VISIBLE)
                    closeSearch();
                else {
                    if (IsListMainShow()) {
                        if (mMainListFragment.closeAllWin(false))
                            return;//连续返回

                    }

                    {   //日历相关
                        if (mCalendarFragment != null) {
                            if (mCalendarFragment.closeAllWin(false))
                                return;
                        }
                    }
                    openDrawMenu();
                }
                break;
            }
            case R.id.chkMenuSortModify:
                setSortMode(ThingListOrderParam.OrderField.LastEdit);
                break;
            case R.id.chkMenuSortTitle:
                setSortMode(ThingListOrderParam.OrderField.Title);
                break;
            case R.id.chkMenuSortLev:
                setSortMode(ThingListOrderParam.OrderField.Level);
                break;
            case R.id.btnSearch1:
            case R.id.btnSearch2:
            case R.id.btnSearch3:
            case R.id.btnSearch4:
            case R.id.btnSearch5:
            case R.id.btnSearch6:
            case R.id.btnSearch7:
            case R.id.btnSearch8:
            case R.id.btnSearch9:
            case R.id.btnSearch10:
            case R.id.btnSearch11:
            case R.id.btnSearch12:
                // The search expression comes from the clicked button's tag, so each of the twelve
                // buttons must carry a tag.
                searchExp(v.getTag().toString());
                break;
            case R.id.txtShortcut:
                addShortcut();
                break;
        }
    }

    private void clickMenuOther() {
        // The fourth button's action follows the saved setting: My opens the account screen,
        // Lately shows that list, anything else shows the calendar.
        if (ConfigCenter.getMainBottomMenuButton().equals(MainBottomMenuButton.My))
            startActivity(new Intent(this, MyActivity.class));
        else if (ConfigCenter.getMainBottomMenuButton().equals(MainBottomMenuButton.Lately))
            toMainList(new ThingListParam(ThingListParam.ThingListType.Lately, ""));
        else
            showCalendarFragment();
    }

    //region 添加快捷方式
    private void addShortcut() {
        closeToolMenu();
        ThingListParam listParam = mMainListFragment.getListParam();
        // Shortcuts are made only for folder lists; the shortcut stores the param's string form
        // and its display name.
        if (listParam.getType() != ThingListType.Folder) return;
        AppUtils helper = new AppUtils();
        helper.addListShortcut(this,listParam.toString(),listParam.getName(this,false).toString());
    }

    //endregion

    //region 切换回目标日历
    private void showCalendarFragment() {
        // The calendar fragment is created on first use and committed at once; later calls only
        // bring it forward and jump it back to today.
        if (mCalendarFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mCalendarFragment = CalendarFragment.newInstance(this);
            transaction.add(R.id.main_content, mCalendarFragment, KEY_CALENDAR_FRAGMENT);
            transaction.show(mCalendarFragment);
            transaction.hide(mMainListFragment);
            transaction.commitNow();
            ThingListParam listParam = new ThingListParam(ThingListParam.ThingListType.Calendar, "");
            // Storing Calendar as the start param makes setListFragment open the calendar on the
            // next fresh launch.
            ConfigCenter.setMainListStartParam(listParam);
        } else {
            if (mCalendarFragment.isHidden()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(mCalendarFragment);
                transaction.hide(mMainListFragment);
                transaction.commitAllowingStateLoss();
            }
            mCalendarFragment.returnToToday();
            ThingListParam listParam = new ThingListParam(ThingListParam.ThingListType.Calendar, "");
            ConfigCenter.setMainListStartParam(listParam);
        }
    }
    //endregion

    //region 启动后延时同步
    private void setStarSync() {
        // Start-up sync is skipped for user types whose value is below the free type.
        if (ConfigCenter.getUserType().value() < ConfigCenter.UserType.UserTypeFree.value()) return;

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // The timer fires on its own thread after 3000 ms, so the sync is started on the
                // UI thread.
                MainListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Sync.getInstance().startSync(MainListActivity.this, true, true, true);
                    }
                });

            }
        }, 3000);
    }
    //endregion

    //region 同步

    private void sync() {
        // Nothing is synced when ConfigCenter.checkUserAllowed returns true; the tool menu stays
        // open in that case.
        if (ConfigCenter.checkUserAllowed(this)) return;
        closeToolMenu();
        // Manual sync passes false as the first flag, where the start-up sync passes true.
        Sync.getInstance().startSync(this, false, true, true);
    }

    private void setSyncRotateAnim(boolean show) {
        View imgView = findViewById(R.id.imgSync);
        if (show) {
            // The animation is built once and reused: a full turn around the view centre every 800
            // ms, repeated without end.
            if (rotateAnim == null) {
                rotateAnim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//
                rotateAnim.setDuration(800);//设置动画持续周期
                rotateAnim.setRepeatMode(Animation.RESTART);//设置重复模式
                rotateAnim.setRepeatCount(-1);//Animation.INFINITE
                rotateAnim.setInterpolator(new LinearInterpolator());//不停顿
            }
            imgView.setVisibility(View.VISIBLE);
            imgView.startAnimation(rotateAnim);
        } else {
            try {
                imgView.setVisibility(View.GONE);
                imgView.clearAnimation();
            } catch (Exception ignored) {
                // If hiding the icon throws, the hide is tried again 500 ms later, and again after
                // each further failure.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainListActivity.this.setSyncRotateAnim(false);
                    }
                }, 500);
            }
        }
    }
    //endregion //region 返回

    @Override
    public void onBackPressed() {
        // Back presses are consumed in order: open drawer, search mode, then, only when this is
        // the task root, fragment windows and list navigation, and finally the exit confirmation.
        if (this.closeDrawer()) return;
        if (mLySearch.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        } else if (this.isTaskRoot()) //仅仅首顶界面退出 activity多层不执行
        {
            //主列表相关
            if (IsListMainShow()) {
                if (mMainListFragment.closeAllWin(false))
                    return;//连续返回

                ThingListParam listParam = mMainListFragment.getListParam();
                switch (listParam.getType()) {
                    case Schedule:
                        // A schedule list on any other day returns to today first.
                        if (!listParam.getFactor().equals("ScheToday")) {
                            listParam.setFactor("ScheToday");
                            showListFragment(listParam);
                            return;
                        }
                        break;
                    case Folder:
                        if (!listParam.getFactor().equals("0")) {
                            // A non-root folder moves up one level instead of leaving.
                            mMainListFragment.toParent(); //普通文件列表 父级切换
                            return;
                        }
                        break;
                    case Search:
                    case Express:
                        // Search and expression results return to the often list, and the lately
                        // list returns to today's schedule.
                        ThingListParam listParam1 = new ThingListParam(ThingListType.Often, "");
                        showListFragment(listParam1);
                        return;
                    case Lately:
                        ThingListParam thingListParam = new ThingListParam(ThingListType.Schedule, "ScheToday");
                        showListFragment(thingListParam);
                        return;
                }
            } else {   //日历相关
                if (mCalendarFragment != null) {
                    if (mCalendarFragment.closeAllWin(false)) return;
                }
            }

            // The first press, or one more than 3000 ms after the last, only shows the exit toast
            // and records the time; a second press within 3 s falls through to super, which closes
            // the activity.
            if (System.currentTimeMillis() - mExitTime > 3000) {
                Toast.makeText(this, this.getString(R.string.exitMsg), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
                return;
            }
        }
        super.onBackPressed();
    }

    //endregion

    //region 当前列表参数获取
    private ThingListParam getCurrListParam() {
        // Returns the param of the visible page, or null when the list is hidden and no calendar
        // fragment exists.
        if (IsListMainShow())
            return mMainListFragment.getListParam();
        if (mCalendarFragment == null)
            return null;
        return mCalendarFragment.getListParam();
    }
    //endregion

    // 文件夹列表返回文件夹id，其他列表返回"0"
    private String getListParamId(ThingListParam param) {
        // Null gives "", a folder list gives its folder id, and any other list gives the root id
        // "0".
        if (param == null)
            return "";
        return param.getType() == ThingListType.Folder ? param.getFactor() : "0";
    }

    private boolean isFinishOrDestroyed() {
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (this.isDestroyed())
                return true;
        }

        if (this.isFinishing())
            return true;
        return false;
    }

    //侧边菜单栏选中了文件夹或者标签后调用刷新列表
    @Override
    public void OnTagFolderSelected(ThingListParam listParam) {
        // The drawer is closed before the list switches to the chosen folder or tag.
        closeDrawer();
        showListFragment(listParam);
    }

    //region 请求读取文件夹写入文件夹权限回调

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the system settings dialog; a plain denial leaves the
        // request to be made again on the next onStart.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The rationale is the storage message for this screen's request code, and the app
            // name for any other code, followed by the shared settings hint.
            int resId = (requestCode == STORAGE_PERM) ? R.string.readFileLimitMsg : R.string.app_name;
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(this.getString(resId) + this.getString(R.string.toLimitSet))
                    .build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Request code passed with the storage request and compared in onPermissionsDenied.
     */
    private final int STORAGE_PERM = 323;
    private final String[] READ_WRITE_EXTERNAL_STORAGE_CONTACTS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void requestStoragePermiss() {
        // Check that we have permission to read and write external storage.
        if (!EasyPermissions.hasPermissions(this, READ_WRITE_EXTERNAL_STORAGE_CONTACTS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg),
                    STORAGE_PERM, READ_WRITE_EXTERNAL_STORAGE_CONTACTS);
        }
    }
    //endregion

    @Override
    public void handleSyncEvent(SyncStatus syncStatus, boolean isConnect) {
        // Maps sync states onto the spinner; any exception while updating the views is ignored so
        // a late event cannot break the caller.
        try {
            switch (syncStatus) {
                case begin:
                    setSyncRotateAnim(true);
                    break;
                case succeedNoDataChange:
                case fail:
                    setSyncRotateAnim(false);
                    break;
                case succeed: {
                    // A successful sync stops the spinner only when isConnect is true; otherwise
                    // it keeps turning.
                    if (isConnect) setSyncRotateAnim(false);
                    break;
                }
                case annexSyncBegin: {
                    setSyncRotateAnim(true);
                    break;
                }
                case annexSyncSucceed:
                case annexSyncFail: {
                    setSyncRotateAnim(false);
                    // When attachment sync ends, the upload indicator is refreshed and, if uploads
                    // are still pending, the toast is shown.
                    setHasNoUpload(true);
                    break;
                }
                default: {
                    setSyncRotateAnim(false);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void softInputOpenOrHide(boolean show) {
        // When the input service is missing, the keyboard is left as it is.
        Object service = getSystemService(INPUT_METHOD_SERVICE);
        if (service == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) service;
        if (show)
            inputMethodManager.showSoftInput(mETxtSearch, 0);
        else
            inputMethodManager.hideSoftInputFromWindow(mETxtSearch.getWindowToken(), 0);
    }

    //region 多选模式切换

    @Override
    public void onMoreSelectChanged(boolean isSelected) {
        // The logo shows a back arrow while multi-select or search is active, and the floating
        // buttons are hidden in either case.
        boolean isBack = isSelected || mLySearch.getVisibility() == View.VISIBLE;
        mImgLogo.setImageResource(isBack ? R.drawable.ic_arrow_back : R.drawable.logo_bar);
        int padding = DensityUtil.dp2px(this, isBack ? 12 : 5);
        mImgLogo.setPadding(padding, padding, padding, padding);
        mFabSpeech.setVisibility(isBack ? View.GONE : View.VISIBLE);
        mFabInput.setVisibility(isBack ? View.GONE : View.VISIBLE);
        // During multi-select the bottom bar is INVISIBLE rather than GONE, so it keeps its space
        // and the list below does not resize.
        mLyBottomMenu.setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
    }
    //endregion


    @Override
    public void toMy() {
        closeDrawer();
        startActivity(new Intent(MainListActivity.this, MyActivity.class));
    }

    @Override
    public void toTagAdmin() {
        closeDrawer();
        startActivity(new Intent(MainListActivity.this, TagAdminActivity.class));
    }

    private void openDrawMenu() {
        // Guarded against a null drawer, since the title and logo clicks can call it.
        if (mDrawer != null) {
            mDrawer.openDrawer(Gravity.START);
        }
    }
}
