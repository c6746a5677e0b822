/*
 * Base activity that forces one font scale onto its resources and applies the skin theme before
 * creation, except for swipe-back activities.
 */
package com.dranozo.android.phone.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;

/**
 * 基类
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one value applies to every activity; setFontScale affects all later getResources
     * calls.
     */
    private static float mFontScale = 1.05f;

    public static void setFontScale(float fontScale) {
        BaseActivity.mFontScale = fontScale;
    }

    /**
     * 返回App字体，若需修改字体比例则修改mFontScale
     */
    @Override
    public Resources getResources() {
        // The system font-size setting is overwritten on every call, so text always uses
        // mFontScale, 1.05 by default.
        Resources resources = super.getResources();
        Configuration config = resources.getConfiguration();
        config.fontScale = mFontScale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so views are inflated with it;
        // SwipeBackActivity subclasses are skipped.
        if (!(this instanceof SwipeBackActivity)) SkinUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

}
