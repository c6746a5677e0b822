/*
 * A base activity that applies the saved skin theme and wraps its window content in a
 * SwipeBackLayout, so a rightward drag can close it.
 */
package com.dranozo.android.phone.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone487.R;

/**
 * 启用滑动退出手势
 *
 */
public class SwipeBackActivity extends BaseActivity {

    private SwipeBackLayout mSlideBackLayout;

    public enum SwipeModel {
        leftNotSwipe,   // 左侧不能使用手势
        OnlyLeftSwipe,  // 只有左侧可以使用手势
        AllSwipe        // 全屏可以使用手势
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the chosen theme is set before the window is built.
        SkinUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        View content = LayoutInflater.from(this).inflate(R.layout.swipe_back_layout, null);

        mSlideBackLayout = (SwipeBackLayout) content;
        mSlideBackLayout.attachToActivity(this);
    }

    /**
     * Only valid after onCreate, since the layout is created there.
     */
    public void setSwipeModel(SwipeModel model) {
        mSlideBackLayout.setSwipeMode(model);
    }


}
