/*
 * Full-screen pager of help images with a row of dot indicators, closed by dragging. onCreate
 * builds one ImageView per helpImages entry. The adapter loads each image when its page is created
 * and clears it when the page is destroyed, so only pages the pager keeps hold a bitmap. Swipes
 * and dot taps both go through updateIndicator, which keeps the dot of the current page disabled
 * and shows the help and video buttons only on the first and last page. Those buttons open a help
 * or video URL from ConfigCenter and close the screen.
 */
package com.dranozo.android.phone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.android.phone.utils.DragFrameLayout;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends SwipeBackActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, DragFrameLayout.DragListener {

    public ViewPager viewPager;
    public List<ImageView> imageViews;
    public HelpImageAdapter adapter;
    public int currentPage;
    public ImageView[] indicators;

    /**
     * Order sets the page order; the nine entries mean the layout's indicator row must have at
     * least nine ImageView children.
     */
    public static final int[] helpImages = {
            R.drawable.help0, R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4
            , R.drawable.help5, R.drawable.help6, R.drawable.help9
            , R.drawable.help7};

    public static int[] getHelpImages() {
        return helpImages;
    }

    public View helpBtn;
    public View helpVideoBtn;

    /**
     * Applies the reported color to the window's decor view background.
     */
    @Override
    public void onBackgroundColorChanged(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    public class HelpImageAdapter extends PagerAdapter {
        public List<ImageView> imageViews;

        public HelpImageAdapter(List<ImageView> imageViews) {
            this.imageViews = imageViews;
        }

        @Override
        public int getCount() {
            if (imageViews != null) {
                return imageViews.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the drawable frees the page's bitmap while its ImageView stays in the list
            // for reuse.
            imageViews.get(position).setImageDrawable(null);
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page's ImageView is both the view added and the returned key, which is why
            // isViewFromObject can compare identity.
            imageViews.get(position).setImageResource(HelpActivity.getHelpImages()[position]);
            ((ViewPager) container).addView(imageViews.get(position), 0);
            return imageViews.get(position);
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no pager state across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DragFrameLayout dragFrameLayout = (DragFrameLayout) findViewById(R.id.fly_main);
        dragFrameLayout.setListener(this);
        imageViews = new ArrayList<>();
        // -1 by -1 is MATCH_PARENT in both directions, so each image fills the page, stretched by
        // FIT_XY.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(-1, -1);
        for (int i = 0; i < helpImages.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(mParams);
            imageViews.add(iv);
        }
        helpBtn = findViewById(R.id.btn_help);
        helpBtn.setOnClickListener(this);
        helpVideoBtn = findViewById(R.id.btn_helpVideo);
        helpVideoBtn.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new HelpImageAdapter(imageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        initIndicators();// 初始指示条
    }

    public final void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        // Indicator i is child i of the row; its tag holds i so onClick can tell which page a
        // tapped dot stands for.
        indicators = new ImageView[helpImages.length];
        for (int i = 0; i < helpImages.length; i++) {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        // A disabled dot marks the current page, so page 0 starts marked.
        indicators[currentPage].setEnabled(false);
    }

    public final void updateIndicator(int page) {
        // Out-of-range or unchanged pages are ignored, e.g. tapping the dot of the page already
        // shown.
        if (page < 0 || page > helpImages.length - 1 || currentPage == page) {
            return;
        }
        indicators[page].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = page;
        // With nine images the buttons show only on pages 0 and 8 and are gone in between.
        helpBtn.setVisibility(page == 0 || page == helpImages.length - 1 ? View.VISIBLE : View.GONE);
        helpVideoBtn.setVisibility(page == 0 || page == helpImages.length - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The pager reports the new page through onPageSelected, so the updateIndicator call that
     * follows in onClick returns early because currentPage already matches.
     */
    public final void setPage(int page) {
        if (page < 0 || page >= helpImages.length) {
            return;
        }
        viewPager.setCurrentItem(page);
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onDragClosed() {
        // The drag has already closed the view, so the exit animation is suppressed.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onShadowChanged(boolean showShadow) {
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_help:
                Uri helpUri = Uri.parse(new ConfigCenter().getAndroidPhoneHelpUrl());
                Intent helpIt = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(helpIt);
                finish();
                break;
            case R.id.btn_helpVideo:
                Uri helpVideoUri = Uri.parse(new ConfigCenter().getVideoTutorialUrl());
                Intent helpVideoIt = new Intent(Intent.ACTION_VIEW, helpVideoUri);
                startActivity(helpVideoIt);
                finish();
                break;
            // Any other clicked view is an indicator dot carrying its Integer page index as a tag.
            default:
                int page = (Integer) v.getTag();
                setPage(page);
                updateIndicator(page);
                break;
        }
    }
}
