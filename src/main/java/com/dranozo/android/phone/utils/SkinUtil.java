/*
 * Holds the app-wide skin choice in static state and turns it into activity themes, view
 * backgrounds, system-bar styling and per-key colors. setSkin stores the chosen SkinType and, when
 * asked, persists it through ConfigCenter and recreates the current activity. After that,
 * applyTheme runs from an activity's onCreate, and applyBackground, getColor and isLightTheme
 * read the same static skinType on demand. Title-image skins share one cached BitmapDrawable sized
 * to the status bar plus a 50dp bar. When ConfigCenter reports night mode, every skin is treated
 * as dark and the theme and background calls do nothing; initColors must run before getColor,
 * since both color maps start out null.
 */
package com.dranozo.android.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.ui.DensityUtil;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

import java.util.HashMap;
import java.util.Map;

import androidx.core.content.ContextCompat;

public class SkinUtil {
    /**
     * 皮肤类型
     */
    public enum SkinType {
        /**
         * The dark group used by getColor, isLightTheme and applyTheme is ColorGreen, ColorBlack,
         * ColorPurple, ColoBlue and FullImageNight1 to 12; every other constant, including all
         * TitleImage and FullImageLight values, counts as light.
         */
        ColorWhite,  // 白色背景，默认
        ColorGreen,  // 绿色背景
        ColorPink,   // 粉色背景
        ColorBlack,  // 黑色背景
        ColorGray,    // 灰色背景
        ColorOrange,   // 橙色背景
        ColorPurple,   // 紫色背景
        ColoBlue,   // 蓝色背景
        TitleImage1, // 顶部图片
        TitleImage2,
        TitleImage3,
        TitleImage4,
        TitleImage5,
        TitleImage6,
        FullImageNight1,   // 全屏暗背景
        FullImageNight2,
        FullImageNight3,
        FullImageNight4,
        FullImageNight5,
        FullImageNight6,
        FullImageNight7,
        FullImageNight8,
        FullImageNight9,
        FullImageNight10,
        FullImageNight11,
        FullImageNight12,

        FullImageLight1,   // 全屏亮背景
        FullImageLight2,
        FullImageLight3,
        FullImageLight4,
        FullImageLight5,
        FullImageLight6,
        FullImageLight7,
        FullImageLight8,
        FullImageLight9,
        FullImageLight10,

        FullImageLight11,
        FullImageLight12,
        FullImageLight13,
        FullImageLight14,
        FullImageLight15,
        FullImageLight16,
    }

    /**
     * Zero means not yet measured; getStatusBarHeight fills it once and keeps it for the life of
     * the process, so it is not re-read after rotation.
     */
    public static int statusBarHeight = 0;   // 状态栏高度
    /**
     * Same caching rule as statusBarHeight, filled by getNavBarHeight.
     */
    public static int navBarHeight = 0;  // 虚拟键盘高度
    /**
     * Shared by every title-image skin; getBackgroundDrawable returns whatever is cached here
     * regardless of the requested id, so switching title images needs setSkin or
     * clearBackgroundCache to replace it.
     */
    public static BitmapDrawable backgroundDrawable; // 顶部背景图缓存
    /**
     * Only the in-memory choice; persisting it goes through ConfigCenter in setSkin.
     */
    public static SkinType skinType = SkinType.ColorWhite; // 设定的皮肤
    /**
     * Both stay null until initColors runs, and getColor reads them without a null check.
     */
    public static Map<String, Integer> dayColors = null, nightColors = null;

    /**
     * 获取色彩Color
     *
     * @param key 不带r.color前缀
     * @return 颜色值
     */
    public static int getColor(String key) {
        // Night mode overrides the skin and every key comes from the night map. Otherwise dark
        // skins read the night map too, so ColorGreen in light mode with key textColor returns the
        // textColorNight value. A key missing from the chosen map yields null, which throws when
        // unboxed to int.
        if (ConfigCenter.isLightMode() == false) {
            return nightColors.get(key);
        }

        // Uses the same dark grouping as isLightTheme; the two case lists have to stay in step.
        switch (SkinUtil.getSkinType()) {
            case ColorGreen:
            case ColorBlack:
            case ColorPurple:
            case ColoBlue:
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:

                return nightColors.get(key);

            default:
                return dayColors.get(key);

        }
    }

    /**
     * 获取虚拟键盘高度
     *
     * @param activity
     * @return
     */
    public static int getNavBarHeight(Context activity) {
        // A zero result from DensityUtil looks the same as unmeasured, so it is queried again on
        // the next call.
        if (navBarHeight == 0) {
            navBarHeight = DensityUtil.getNavigationBarHeight(activity);
        }

        return navBarHeight;
    }

    /**
     * 加载背景图资源到bitmap
     *
     * @param context
     * @param drawableId 背景图id
     */
    public final void loadBackgroundBitmap(Context context, int drawableId) {
        // Decodes the full resource and scales it to exactly the header box, ignoring its aspect
        // ratio; the result replaces the shared static cache instead of being returned.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                drawableId);// 资源id
        // Header height is the status bar plus a 50dp bar, e.g. a 72px status bar at density 3
        // gives 72 + 150 = 222px.
        int height = getStatusBarHeight(context)
                + DensityUtil.dp2px(context, 50f);

        // Landscape is detected by width exceeding height, and then the nav bar height is added,
        // e.g. 2340 wide with a 126px nav bar becomes 2466, so the image spans the extra width.
        DisplayMetrics dm2 = context.getResources().getDisplayMetrics();
        // 横屏时宽度加上虚拟键盘高度
        int width = dm2.widthPixels > dm2.heightPixels ? dm2.widthPixels + getNavBarHeight(context) : dm2.widthPixels;

        Bitmap bitmap = Bitmap.createScaledBitmap(icon, width, height, true);

        backgroundDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // TOP gravity draws the bitmap at its own size pinned to the view's top edge instead of
        // stretching it over the whole view.
        backgroundDrawable.setGravity(Gravity.TOP);
        backgroundDrawable.setDither(true);

    }

    /**
     * 获取BitmapDrawable
     *
     * @param context
     * @return
     */
    public static BitmapDrawable getBackgroundDrawable(Context context, int drawableId) {
        // Loads lazily through a throwaway instance because loadBackgroundBitmap is an instance
        // method; drawableId only matters when nothing is cached yet.
        if (backgroundDrawable == null) {
            SkinUtil s = new SkinUtil();
            s.loadBackgroundBitmap(context, drawableId);
        }

        return backgroundDrawable;

    }

    /**
     * 清除背景缓存
     */
    public static void clearBackgroundCache() {
        // The next title-image request will decode and scale the bitmap again.
        backgroundDrawable = null;
    }

    /**
     * 获取系统状态栏高度
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Context activity) {
        if (statusBarHeight == 0) {
            statusBarHeight = DensityUtil.getStatusBarHeight(activity);
        }
        return statusBarHeight;
    }

    /**
     * 获取当前选中的皮肤
     *
     * @return
     */
    public static SkinType getSkinType() {
        return skinType;
    }

    /**
     * 当前是否浅色皮肤
     * <br/>
     * 绿、黑、紫、蓝及全屏暗背景皮肤为暗色，其余为浅色
     *
     * @return
     */
    public static boolean isLightTheme() {
        // Night mode always reports dark; otherwise the answer follows the same grouping as
        // getColor, so any TitleImage skin counts as light.
        if (ConfigCenter.isLightMode() == false) {
            return false;
        }

        switch (getSkinType()) {
            case ColorGreen:
            case ColorBlack:
            case ColorPurple:
            case ColoBlue:
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:

                return false;

            default:
                return true;
        }

    }

    /**
     * 应用背景
     *
     * @param view
     */
    public static void applyBackground(Context context, View view) {
        // In night mode the view's existing background is left untouched. Solid skins get a color
        // resource, full-screen skins a full-size drawable resource, and title-image skins the
        // shared cached header drawable, loaded on first use.
        if (ConfigCenter.isLightMode() == false) {
            return;
        }
        switch (SkinUtil.getSkinType()) {
            case ColorGreen:
                view.setBackgroundResource(R.color.greenTheme);
                break;
            case ColorBlack:
                view.setBackgroundResource(R.color.blackTheme);
                break;
            case ColorPurple:
                view.setBackgroundResource(R.color.purpleTheme);
                break;
            case ColoBlue:
                view.setBackgroundResource(R.color.blueTheme);
                break;

            // region 全屏暗色背景图
            case FullImageNight1:
                view.setBackgroundResource(R.drawable.main_bg_full_night1);
                break;
            case FullImageNight2:
                view.setBackgroundResource(R.drawable.main_bg_full_night2);
                break;
            case FullImageNight3:
                view.setBackgroundResource(R.drawable.main_bg_full_night3);
                break;
            case FullImageNight4:
                view.setBackgroundResource(R.drawable.main_bg_full_night4);
                break;
            case FullImageNight5:
                view.setBackgroundResource(R.drawable.main_bg_full_night5);
                break;
            case FullImageNight6:
                view.setBackgroundResource(R.drawable.main_bg_full_night6);
                break;
            case FullImageNight7:
                view.setBackgroundResource(R.drawable.main_bg_full_night7);
                break;
            case FullImageNight8:
                view.setBackgroundResource(R.drawable.main_bg_full_night8);
                break;
            case FullImageNight9:
                view.setBackgroundResource(R.drawable.main_bg_full_night9);
                break;
            case FullImageNight10:
                view.setBackgroundResource(R.drawable.main_bg_full_night10);
                break;
            case FullImageNight11:
                view.setBackgroundResource(R.drawable.main_bg_full_night11);
                break;
            case FullImageNight12:
                view.setBackgroundResource(R.drawable.main_bg_full_night12);
                break;
            // endregion

            case ColorWhite:
                view.setBackgroundResource(R.color.windowBackground);
                break;


            case ColorPink:
                view.setBackgroundResource(R.color.pinkTheme);
                break;

            case ColorGray:
                view.setBackgroundResource(R.color.grayTheme);
                break;
            case ColorOrange:
                view.setBackgroundResource(R.color.orangeTheme);
                break;
            case FullImageLight1:
                view.setBackgroundResource(R.drawable.main_bg_full_light1);
                break;
            case FullImageLight2:
                view.setBackgroundResource(R.drawable.main_bg_full_light2);
                break;
            case FullImageLight3:
                view.setBackgroundResource(R.drawable.main_bg_full_light3);
                break;
            case FullImageLight4:
                view.setBackgroundResource(R.drawable.main_bg_full_light4);
                break;
            case FullImageLight5:
                view.setBackgroundResource(R.drawable.main_bg_full_light5);
                break;
            case FullImageLight6:
                view.setBackgroundResource(R.drawable.main_bg_full_light6);
                break;
            case FullImageLight7:
                view.setBackgroundResource(R.drawable.main_bg_full_light7);
                break;
            case FullImageLight8:
                view.setBackgroundResource(R.drawable.main_bg_full_light8);
                break;
            case FullImageLight9:
                view.setBackgroundResource(R.drawable.main_bg_full_light9);
                break;
            case FullImageLight10:
                view.setBackgroundResource(R.drawable.main_bg_full_light10);
                break;
            case FullImageLight11:
                view.setBackgroundResource(R.drawable.main_bg_full_light11);
                break;
            case FullImageLight12:
                view.setBackgroundResource(R.drawable.main_bg_full_light12);
                break;
            case FullImageLight13:
                view.setBackgroundResource(R.drawable.main_bg_full_light13);
                break;
            case FullImageLight14:
                view.setBackgroundResource(R.drawable.main_bg_full_light14);
                break;
            case FullImageLight15:
                view.setBackgroundResource(R.drawable.main_bg_full_light15);
                break;
            case FullImageLight16:
                view.setBackgroundResource(R.drawable.main_bg_full_light16);
                break;

            // region 顶部大图
            case TitleImage1:
                // Goes through the cache, so if a different title image was cached earlier, that
                // one is shown until the cache is cleared or setSkin reloads it.
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title1));
                break;
            case TitleImage2:
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title2));
                break;
            case TitleImage3:
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title3));
                break;
            case TitleImage4:
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title4));
                break;
            case TitleImage5:
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title5));
                break;
            case TitleImage6:
                view.setBackground(SkinUtil.getBackgroundDrawable(context, R.drawable.main_bg_title6));
                break;
            // endregion

            default:
                // Every current SkinType has its own case, so this branch is not reached.
                break;
        }
    }

    /**
     * 设置状态栏及导航栏样式
     *
     * @param context    Activity实例
     * @param navBar     导航栏是否透明
     * @param lightTheme 是否浅色界面，图标变深色
     */
    public static void setSystemBarStyle(Activity context, boolean navBar, boolean lightTheme) {

        // The translucent-navigation flag is cleared first because it would override an explicit
        // navigation bar color. A navBar value of true gives color 0, a fully transparent bar,
        // while false uses the windowBackground color; drawing bar backgrounds must be enabled for
        // that color to apply.
        Window window = context.getWindow();
        // 取消透明导航栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION only let content lay out behind the bars
        // without hiding them; when lightTheme is false, LAYOUT_STABLE takes the place of the
        // light-status-bar flag, so the status icons stay light.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | (lightTheme ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_STABLE); // 修改状态栏图标颜色
        // 设置系统UI元素的可见性
        window.getDecorView().setSystemUiVisibility(flag);

        // 需要设置这个 flag 才能设置系统栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置导航栏颜色
        window.setNavigationBarColor(navBar ? 0 : context.getResources().getColor(R.color.windowBackground));

    }

    // region theme
    public static void applyTheme(Activity activity) {
        // Must run before the activity creates its views, which is why SwipeBackActivity calls it
        // before super.onCreate. In night mode it returns without setting a theme, so the activity
        // keeps its manifest theme. Each skin picks the Swipe variant style when the activity is a
        // SwipeBackActivity.
        if (ConfigCenter.isLightMode() == false) {
            return;
        }
        switch (SkinUtil.getSkinType()) {

            case ColorGreen:  // 绿色背景
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.GreenSwipeTheme);
                } else {
                    activity.setTheme(R.style.GreenTheme);
                }
                break;

            case ColorBlack:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.BlackSwipeTheme);
                } else {
                    activity.setTheme(R.style.BlackTheme);
                }
                break;

            case ColorPurple:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.PurpleSwipeTheme);
                } else {
                    activity.setTheme(R.style.PurpleTheme);
                }
                break;
            case ColoBlue:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.BlueSwipeTheme);
                } else {
                    activity.setTheme(R.style.BlueTheme);
                }
                break;
            // region 全屏暗色背景
            case FullImageNight1:
            case FullImageNight2:
            case FullImageNight3:
            case FullImageNight4:
            case FullImageNight5:
            case FullImageNight6:
            case FullImageNight7:
            case FullImageNight8:
            case FullImageNight9:
            case FullImageNight10:
            case FullImageNight11:
            case FullImageNight12:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.FullImageBackgroundDarkSwipeTheme);
                } else {
                    activity.setTheme(R.style.FullImageBackgroundDarkTheme);
                }

                // Dark full-image skin: transparent nav bar and light status icons over the image.
                setSystemBarStyle(activity, true, false);

                break;
            // endregion

            case ColorWhite: // 白色背景
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.SwipeTheme);
                } else {
                    activity.setTheme(R.style.AppTheme);
                }
                break;

            case ColorPink:// 粉色背景
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.PinkSwipeTheme);
                } else {
                    activity.setTheme(R.style.PinkTheme);
                }
                break;

            case ColorGray:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.GraySwipeTheme);
                } else {
                    activity.setTheme(R.style.GrayTheme);
                }
                break;
            case ColorOrange:
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.OrangeSwipeTheme);
                } else {
                    activity.setTheme(R.style.OragneTheme);
                }
                break;
            case FullImageLight1:
            case FullImageLight2:
            case FullImageLight3:
            case FullImageLight4:
            case FullImageLight5:
            case FullImageLight6:
            case FullImageLight7:
            case FullImageLight8:
            case FullImageLight9:
            case FullImageLight10:

            case FullImageLight11:
            case FullImageLight12:
            case FullImageLight13:
            case FullImageLight14:
            case FullImageLight15:
            case FullImageLight16:

                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.FullImageBackgroundLightSwipeTheme);
                } else {
                    activity.setTheme(R.style.FullImageBackgroundLightTheme);
                }

                // Light full-image skin: transparent nav bar with dark status icons.
                setSystemBarStyle(activity, true, true);

                break;

            // region 顶部图片背景
            case TitleImage1:
            case TitleImage2:
            case TitleImage3:
            case TitleImage4:
            case TitleImage5:
            case TitleImage6:
                // Only swipe activities get the bar restyle here, with an opaque windowBackground
                // nav bar and dark status icons; other activities keep what their theme sets.
                if (activity instanceof SwipeBackActivity) {
                    activity.setTheme(R.style.TitleImageBackgroundSwipeTheme);
                    setSystemBarStyle(activity, false, true);
                } else {
                    activity.setTheme(R.style.TitleImageBackgroundTheme);
                }
                break;
            // endregion

            default:
                break;
        }
    }
    // endregion

    /**
     * 设置皮肤
     *
     * @param type            皮肤类型
     * @param restartActivity 是否保存设置并重建当前Activity
     */
    public void setSkin(Context context, SkinType type, boolean restartActivity) {

        // 当前动态设置
        skinType = type;
        // 设置背景图片
        switch (skinType) {

            // region 设置背景图片
            case TitleImage1:
                // Title-image skins rebuild the shared header drawable right away, replacing any
                // cached one, so the next applyBackground shows the new image; other skins leave
                // the cache as it is.
                loadBackgroundBitmap(context, R.drawable.main_bg_title1);
                break;
            case TitleImage2:
                loadBackgroundBitmap(context, R.drawable.main_bg_title2);
                break;
            case TitleImage3:
                loadBackgroundBitmap(context, R.drawable.main_bg_title3);
                break;
            case TitleImage4:
                loadBackgroundBitmap(context, R.drawable.main_bg_title4);
                break;
            case TitleImage5:
                loadBackgroundBitmap(context, R.drawable.main_bg_title5);
                break;
            case TitleImage6:
                loadBackgroundBitmap(context, R.drawable.main_bg_title6);
                break;

            // endregion

            default:
                break;
        }

        // Without restartActivity the choice lives only in the static field and is not written
        // through ConfigCenter. With it, the current activity is recreated so its onCreate runs
        // applyTheme again with the new skin; if no activity is recorded, only the setting is
        // saved.
        if (restartActivity) {
            new ConfigCenter().setSkinType(type);
            if (AThinkThingApp.currentActivity != null) {
                AThinkThingApp.currentActivity.recreate();
            }
        }
    }

    /**
     * 初始化日间与夜间颜色表
     *
     * @param context
     */
    public void initColors(Context context) {
        // Rebuilds both maps on each call, so colors resolved from the given context replace any
        // earlier ones. Both maps must hold the same keys, since getColor picks a map by skin and
        // reads the key directly.
        dayColors = new HashMap<>();
        nightColors = new HashMap<>();

        // 日间色
        dayColors.put("colorPrimaryDark", ContextCompat.getColor(context, R.color.colorPrimaryDark));
        dayColors.put("textColor", ContextCompat.getColor(context, R.color.textColor));
        dayColors.put("textColorGray", ContextCompat.getColor(context, R.color.textColorGray));
        dayColors.put("toolImgColor", ContextCompat.getColor(context, R.color.toolImgColor));
        dayColors.put("toolColorGray", ContextCompat.getColor(context, R.color.toolColorGray));
        dayColors.put("bgItemSelected", ContextCompat.getColor(context, R.color.bgItemSelected));
        dayColors.put("textFinishTitleColor", ContextCompat.getColor(context, R.color.finishTitle));
        dayColors.put("flagColor", ContextCompat.getColor(context, R.color.flagColor));
        dayColors.put("nearColor", ContextCompat.getColor(context, R.color.nearTime));
        dayColors.put("undoAtcivity", ContextCompat.getColor(context, R.color.textColor));
        // swipeColor holds the color resource id itself, not a resolved color value like the other
        // entries, so callers must resolve it.
        dayColors.put("swipeColor", R.color.windowBackground);

        // 夜间色
        nightColors.put("colorPrimaryDark", ContextCompat.getColor(context, R.color.colorPrimaryDarkNight));
        nightColors.put("textColor", ContextCompat.getColor(context, R.color.textColorNight));
        nightColors.put("textColorGray", ContextCompat.getColor(context, R.color.textColorGrayNight));
        nightColors.put("toolImgColor", ContextCompat.getColor(context, R.color.toolImgColorNight));
        nightColors.put("toolColorGray", ContextCompat.getColor(context, R.color.toolColorGrayNight));
        nightColors.put("bgItemSelected", ContextCompat.getColor(context, R.color.bgItemSelectedNight));
        // Several night keys share textColorNight, so they render alike in night mode.
        nightColors.put("textFinishTitleColor", ContextCompat.getColor(context, R.color.textColorNight));
        nightColors.put("flagColor", ContextCompat.getColor(context, R.color.textColorNight));
        nightColors.put("nearColor", ContextCompat.getColor(context, R.color.textColorNight));
        nightColors.put("undoAtcivity", ContextCompat.getColor(context, R.color.colorAccent));
        // As with the day entry, this is a resource id, not a color value.
        nightColors.put("swipeColor", R.color.windowBackgroundNight);
    }
}
