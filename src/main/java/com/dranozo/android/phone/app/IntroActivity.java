/*
 * First-run intro: a pager of three images with a row of dot indicators, plus sign-in and register
 * buttons. onCreate builds one ImageView per introImages entry. The adapter loads each image when
 * its page is created and clears it when the page is destroyed. Swipes and dot taps both go
 * through updateIndicator, which keeps exactly one disabled dot marking the current page. onCreate
 * also sets up the app shortcuts. Either button starts its account screen and finishes the intro,
 * so back does not return to it.
 */
package com.dranozo.android.phone.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone487.R;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public List<ImageView> imageViews;
    public int currentPage;
    public IntroImageAdapter adapter;
    public ImageView[] indicators;

    /**
     * Three pages, so the layout's indicator row needs at least three ImageView children.
     */
    public static final int[] introImages = {
            R.drawable.help0, R.drawable.help8, R.drawable.help7};

    public static int[] getIntroImages() {
        return introImages;
    }

    public class IntroImageAdapter extends PagerAdapter {
        public List<ImageView> imageViews;

        public IntroImageAdapter(List<ImageView> imageViews) {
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
            // Clearing the drawable frees the bitmap of a page the pager has dropped.
            imageViews.get(position).setImageDrawable(null);
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The ImageView is both the added view and the returned key, matching the identity
            // check in isViewFromObject.
            imageViews.get(position).setImageResource(IntroActivity.getIntroImages()[position]);
            ((ViewPager) container).addView(imageViews.get(position), 0);
            return imageViews.get(position);
        }

        @Override
        public Parcelable saveState() {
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
        setContentView(R.layout.intro_activity);
        imageViews = new ArrayList<>();
        // -1 by -1 means MATCH_PARENT, so each image fills its page, stretched by FIT_XY.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(-1, -1);
        for (int i = 0; i < introImages.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(mParams);
            imageViews.add(iv);
        }
        findViewById(R.id.btn_sign).setOnClickListener(this);
        findViewById(R.id.btn_regist).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new IntroImageAdapter(imageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        initIndicators();// 初始指示条
        AppUtils appUtils = new AppUtils();
        // Shortcuts are set up on first open; the boot broadcast handler sets them up again after
        // restart.
        appUtils.setupAppShortcuts(this);// 设置App的快捷方式
    }

    public final void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        indicators = new ImageView[introImages.length];
        // Dot i is child i of the row and carries i as its tag for the click handler.
        for (int i = 0; i < introImages.length; i++) {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }

    public final void updateIndicator(int page) {
        // Rejects out-of-range or unchanged pages; unlike the help screen, no buttons change
        // visibility here.
        if (page < 0 || page > introImages.length - 1 || currentPage == page) {
            return;
        }
        indicators[page].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = page;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The pager reports the new page through onPageSelected, so the following updateIndicator call
     * in onClick finds currentPage already set and returns.
     */
    public final void setPage(int page) {
        if (page < 0 || page >= introImages.length) {
            return;
        }
        viewPager.setCurrentItem(page);
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign: {
                Intent intent = new Intent(this, LoginActivity.class);
                Bundle extras = new Bundle();
                // Sign-in from the intro always demands web verification, since no default user
                // exists yet.
                extras.putBoolean("mustWebVerify", true);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.btn_regist:
                startActivity(new Intent(this, RegistActivity.class));
                finish();
                break;
            // Any other clicked view is an indicator dot whose tag is its Integer page index.
            default:
                int page = (Integer) v.getTag();
                setPage(page);
                updateIndicator(page);
                break;
        }
    }
}
