/*
 * Settings screen for the app's skin and font size. A five-step SeekBar maps its positions to font
 * scales 1, 1.05, 1.1, 1.2 and 1.3; applyFontScale stores the value, sets it on BaseActivity and
 * recreates this activity and the app's current activity. Each color swatch or image view calls
 * applySkin with a SkinType; image skins are withheld from free users and a purchase dialog is
 * shown instead. Applying a skin forces light mode, reloads the list resources through ThingHelper
 * and closes the screen.
 */
package com.dranozo.android.phone.account;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SkinUtil.SkinType;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;

/**
 * The Class ThemeFontSetActivity
 */
public class ThemeFontSetActivity extends SwipeBackActivity implements
        View.OnClickListener {

    /**
     * Static entry point that applies a font scale on the given activity, with the same effect as
     * moving the slider.
     */
    public static void changeFontScale(ThemeFontSetActivity activity, float scale) {
        activity.applyFontScale(scale);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_set_activity);

        // Applies the current skin's background to the root layout.
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));

        findViewById(R.id.imgBack).setOnClickListener(this);
        // 根据当前字体缩放设置滑块位置
        SeekBar seekBar = findViewById(R.id.seekBar_font);
        ConfigCenter cc = new ConfigCenter();
        // The stored scale is compared exactly with the same float literals the slider writes; any
        // other value, including the default 1f, puts the slider at 0.
        float currScale = cc.getFontScale();
        if (currScale == 1.05f) {
            seekBar.setProgress(1);
        } else if (currScale == 1.1f) {
            seekBar.setProgress(2);
        } else if (currScale == 1.2f) {
            seekBar.setProgress(3);
        } else if (currScale == 1.3f) {
            seekBar.setProgress(4);
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags apply a scale. A programmatic change, such as the SeekBar
                // restoring its progress after recreate(), would otherwise call applyFontScale and
                // recreate the activity again.
                if (!fromUser)
                    return;
                // Positions 1 to 4 give 1.05, 1.1, 1.2 and 1.3; 0 gives 1. Example: dragging to 3
                // applies 1.2f, which the block above maps back to 3 when the screen reopens.
                if (progress == 1) {
                    applyFontScale(1.05f);
                } else if (progress == 2) {
                    applyFontScale(1.1f);
                } else if (progress == 3) {
                    applyFontScale(1.2f);
                } else if (progress == 4) {
                    applyFontScale(1.3f);
                } else {
                    applyFontScale(1f);
                }
            }
        });
        // The eight color swatches apply unrestricted color skins.
        findViewById(R.id.ly_color_pink).setOnClickListener(this);
        findViewById(R.id.ly_color_white).setOnClickListener(this);
        findViewById(R.id.ly_color_black).setOnClickListener(this);
        findViewById(R.id.ly_color_blue).setOnClickListener(this);
        findViewById(R.id.ly_color_gray).setOnClickListener(this);
        findViewById(R.id.ly_color_yellow).setOnClickListener(this);
        findViewById(R.id.ly_color_purple).setOnClickListener(this);
        findViewById(R.id.ly_color_green).setOnClickListener(this);
        // Title images and full-screen night and light images are premium skins; onClick passes
        // isSup=true for each of them.
        findViewById(R.id.img_title1).setOnClickListener(this);
        findViewById(R.id.img_title2).setOnClickListener(this);
        findViewById(R.id.img_title3).setOnClickListener(this);
        findViewById(R.id.img_title4).setOnClickListener(this);
        findViewById(R.id.img_title5).setOnClickListener(this);
        findViewById(R.id.img_title6).setOnClickListener(this);
        findViewById(R.id.img_full_night1).setOnClickListener(this);
        findViewById(R.id.img_full_night2).setOnClickListener(this);
        findViewById(R.id.img_full_night3).setOnClickListener(this);
        findViewById(R.id.img_full_night4).setOnClickListener(this);
        findViewById(R.id.img_full_night5).setOnClickListener(this);
        findViewById(R.id.img_full_night6).setOnClickListener(this);
        findViewById(R.id.img_full_night7).setOnClickListener(this);
        findViewById(R.id.img_full_night8).setOnClickListener(this);
        findViewById(R.id.img_full_night9).setOnClickListener(this);
        findViewById(R.id.img_full_night10).setOnClickListener(this);
        findViewById(R.id.img_full_night11).setOnClickListener(this);
        findViewById(R.id.img_full_night12).setOnClickListener(this);
        findViewById(R.id.img_full_light1).setOnClickListener(this);
        findViewById(R.id.img_full_light2).setOnClickListener(this);
        findViewById(R.id.img_full_light3).setOnClickListener(this);
        findViewById(R.id.img_full_light4).setOnClickListener(this);
        findViewById(R.id.img_full_light5).setOnClickListener(this);
        findViewById(R.id.img_full_light6).setOnClickListener(this);
        findViewById(R.id.img_full_light7).setOnClickListener(this);
        findViewById(R.id.img_full_light8).setOnClickListener(this);
        findViewById(R.id.img_full_light9).setOnClickListener(this);
        findViewById(R.id.img_full_light10).setOnClickListener(this);
        findViewById(R.id.img_full_light11).setOnClickListener(this);
        findViewById(R.id.img_full_light12).setOnClickListener(this);
        findViewById(R.id.img_full_light16).setOnClickListener(this);
        findViewById(R.id.img_full_light13).setOnClickListener(this);
        findViewById(R.id.img_full_light14).setOnClickListener(this);
        findViewById(R.id.img_full_light15).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Maps each clicked view to its SkinType. Color swatches pass false and every image option
        // passes true. The yellow swatch applies ColorOrange.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.ly_color_pink:
                applySkin(SkinType.ColorPink, false);
                break;
            case R.id.ly_color_blue:
                applySkin(SkinType.ColoBlue, false);
                break;
            case R.id.ly_color_gray:
                applySkin(SkinType.ColorGray, false);
                break;
            case R.id.ly_color_white:
                applySkin(SkinType.ColorWhite, false);
                break;
            case R.id.ly_color_black:
                applySkin(SkinType.ColorBlack, false);
                break;
            case R.id.ly_color_yellow:
                applySkin(SkinType.ColorOrange, false);
                break;
            case R.id.ly_color_purple:
                applySkin(SkinType.ColorPurple, false);
                break;
            case R.id.ly_color_green:
                applySkin(SkinType.ColorGreen, false);
                break;
            // From here on each case is an image skin, so a free user gets the purchase dialog
            // instead of the skin.
            case R.id.img_title1:
                applySkin(SkinType.TitleImage1, true);
                break;
            case R.id.img_title2:
                applySkin(SkinType.TitleImage2, true);
                break;
            case R.id.img_title3:
                applySkin(SkinType.TitleImage3, true);
                break;
            case R.id.img_title4:
                applySkin(SkinType.TitleImage4, true);
                break;
            case R.id.img_title5:
                applySkin(SkinType.TitleImage5, true);
                break;
            case R.id.img_title6:
                applySkin(SkinType.TitleImage6, true);
                break;
            case R.id.img_full_night1:
                applySkin(SkinType.FullImageNight1, true);
                break;
            case R.id.img_full_night2:
                applySkin(SkinType.FullImageNight2, true);
                break;
            case R.id.img_full_night3:
                applySkin(SkinType.FullImageNight3, true);
                break;
            case R.id.img_full_night4:
                applySkin(SkinType.FullImageNight4, true);
                break;
            case R.id.img_full_night5:
                applySkin(SkinType.FullImageNight5, true);
                break;
            case R.id.img_full_night6:
                applySkin(SkinType.FullImageNight6, true);
                break;
            case R.id.img_full_night7:
                applySkin(SkinType.FullImageNight7, true);
                break;
            case R.id.img_full_night8:
                applySkin(SkinType.FullImageNight8, true);
                break;
            case R.id.img_full_night9:
                applySkin(SkinType.FullImageNight9, true);
                break;
            case R.id.img_full_night10:
                applySkin(SkinType.FullImageNight10, true);
                break;
            case R.id.img_full_night11:
                applySkin(SkinType.FullImageNight11, true);
                break;
            case R.id.img_full_night12:
                applySkin(SkinType.FullImageNight12, true);
                break;
            case R.id.img_full_light1:
                applySkin(SkinType.FullImageLight1, true);
                break;
            case R.id.img_full_light2:
                applySkin(SkinType.FullImageLight2, true);
                break;
            case R.id.img_full_light3:
                applySkin(SkinType.FullImageLight3, true);
                break;
            case R.id.img_full_light4:
                applySkin(SkinType.FullImageLight4, true);
                break;
            case R.id.img_full_light5:
                applySkin(SkinType.FullImageLight5, true);
                break;
            case R.id.img_full_light6:
                applySkin(SkinType.FullImageLight6, true);
                break;
            case R.id.img_full_light7:
                applySkin(SkinType.FullImageLight7, true);
                break;
            case R.id.img_full_light8:
                applySkin(SkinType.FullImageLight8, true);
                break;
            case R.id.img_full_light9:
                applySkin(SkinType.FullImageLight9, true);
                break;
            case R.id.img_full_light10:
                applySkin(SkinType.FullImageLight10, true);
                break;
            case R.id.img_full_light11:
                applySkin(SkinType.FullImageLight11, true);
                break;
            case R.id.img_full_light12:
                applySkin(SkinType.FullImageLight12, true);
                break;
            case R.id.img_full_light13:
                applySkin(SkinType.FullImageLight13, true);
                break;
            case R.id.img_full_light14:
                applySkin(SkinType.FullImageLight14, true);
                break;
            case R.id.img_full_light15:
                applySkin(SkinType.FullImageLight15, true);
                break;
            case R.id.img_full_light16:
                applySkin(SkinType.FullImageLight16, true);
                break;
            default:
                break;
        }
    }

    /**
     * isSup marks a premium skin: if the user type's value is at or below UserTypeFree's value,
     * only the buy dialog is shown and nothing changes. Otherwise the skin is saved through
     * SkinUtil and this screen finishes, so the user returns to the previous activity.
     */
    public final void applySkin(SkinType skinType, boolean isSup) {
        if (isSup
                && ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeFree.value()) {
            UserLimitDialogs.showBuyDialog(this.getSupportFragmentManager(), getString(R.string.buyThemeMsg), false);
        } else {
            new SkinUtil().setSkin(this, skinType, true);

            // 强制默认变为浅色系
            if (!ConfigCenter.isLightMode()) {// 变为浅色有背景
                new ConfigCenter().setLightMode(true);
                // 清除图片缓存
                new ThingHelper().setImgCacheNull();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // Runs for every applied skin, whether or not the mode changed, so the list resources
            // match the new skin.
            new ThingHelper().initListResour(this, true);

            // For the black, green, purple and blue color skins, the current activity's system UI
            // visibility is reset to SYSTEM_UI_FLAG_VISIBLE, which clears any UI flags set on it
            // earlier. Other skins leave the flags as they were.
            switch (skinType) {
                case ColorBlack:
                case ColorGreen:
                case ColorPurple:
                case ColoBlue:
                    AThinkThingApp.currentActivity.getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    break;
                default:
                    break;
            }

            this.finish();
        }
    }

    public final void applyFontScale(float scale) {
        // The scale is first saved in ConfigCenter and then set on BaseActivity, so the recreated
        // activities pick it up. Example: 1.1f is saved and set before either recreate() call.
        new ConfigCenter().setFontScale(scale);
        BaseActivity.setFontScale(scale);
        ThemeFontSetActivity.this.recreate();
        // The current activity is tracked separately and may be null; when it is set, it is
        // recreated too so its text size changes now and not on the next launch.
        if (AThinkThingApp.currentActivity != null) {
            AThinkThingApp.currentActivity.recreate();
        }
    }

}
