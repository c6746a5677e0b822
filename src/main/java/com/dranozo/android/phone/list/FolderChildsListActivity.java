/*
 * Shows the contents of one folder. The folder id comes from the launching intent and becomes the
 * factor of a Folder-type ThingListParam, which is handed to a MainListFragment placed in
 * main_content. The activity is that fragment's listener and hides the bottom add menu while the
 * fragment is in multi-select. The add buttons and the folder button read the folder id back from
 * the fragment's list parameter, so new entries are created inside this folder. Title changes are
 * copied into the layout's own title view.
 */
package com.dranozo.android.phone.list;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dranozo.android.phone.list.ThingListParam.ThingListType;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingHelper.AddMode;
import com.dranozo.android.phone.thing.ThingHelper.DoType;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone.utils.SwipeBackActivity.SwipeModel;
import com.dranozo.android.phone487.R;

import ui.folderselect.FolderEditFragment;

public class FolderChildsListActivity extends SwipeBackActivity implements OnClickListener, ListFragmentListener {
    /**
     * Intent extra that callers fill with the id of the folder to list; onCreate reads it only on
     * first creation.
     */
    public static final String KEY_folderId = "folderId";
    /**
     * Fragment tag used both to add the list fragment and to find it again after the activity is
     * recreated.
     */
    private static final String KEY_LIST_FRAGMENT = "FolderkeyListFragment";
    private MainListFragment mMainListFragment;

    private View mLyBottomMenu;
    private TextView mTvTitle;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgFolder:
                // The new folder dialog receives the id of the folder shown here, taken from the
                // fragment's list parameter rather than the intent, so it stays correct after
                // recreation.
                FolderEditFragment dialog = FolderEditFragment.newInstance(0, mMainListFragment.getListParam().getFactor());
                dialog.show(getSupportFragmentManager(), "FolderAddFragment");
                break;
            case R.id.imgScan:
                openAdd(AddMode.Scan);
                break;
            case R.id.imgPhoto:
                openAdd(AddMode.Photo);
                break;
            case R.id.imgSpeech:
                openAdd(AddMode.Speech);
                break;
            case R.id.imgAdd:
                openAdd(AddMode.Input);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape changes trigger a redraw; other values leave the background
        // alone.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (SkinUtil.getSkinType()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    // Only the title-image skins redraw. Their cached background is dropped first
                    // so that applyBackground builds it again for the new configuration instead of
                    // reusing the old one.
                    SkinUtil.clearBackgroundCache();
                    SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_childs_list_activity);


        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));

        setSwipeModel(SwipeModel.OnlyLeftSwipe);

        mTvTitle = (TextView) findViewById(R.id.txtTitle);
        mLyBottomMenu = findViewById(R.id.lyBottomMenu);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgFolder).setOnClickListener(this);

        findViewById(R.id.imgSpeech).setOnClickListener(this);
        findViewById(R.id.imgAdd).setOnClickListener(this);
        findViewById(R.id.imgPhoto).setOnClickListener(this);
        findViewById(R.id.imgScan).setOnClickListener(this);

        // On first creation the fragment is built from the intent. On recreation the
        // FragmentManager has already restored it under the tag, so building another one would
        // stack a second list.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ThingListParam param = new ThingListParam();
            param.setType(ThingListType.Folder);
            String folderId = getIntent().getStringExtra(KEY_folderId);
            param.setFactor(folderId);
            mMainListFragment = MainListFragment.newInstance(this, param);
            transaction.replace(R.id.main_content, mMainListFragment, KEY_LIST_FRAGMENT);
            transaction.commit();
        } else {
            // The restored fragment does not know this new activity instance, so the listener must
            // be set again or callbacks would not reach this instance.
            mMainListFragment = (MainListFragment) getSupportFragmentManager().findFragmentByTag(KEY_LIST_FRAGMENT);
            mMainListFragment.setListener(this);
        }
    }

    @Override
    public void onListBindData(ThingListParam param) {

    }

    @Override
    public void onMoreSelectChanged(boolean isMoreSelect) {
        // INVISIBLE rather than GONE keeps the menu's space, so the list does not change height
        // when multi-select toggles.
        mLyBottomMenu.setVisibility(isMoreSelect ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTvTitle is found in onCreate after setContentView, so this must not run before that
        // point.
        mTvTitle.setText(title);
    }

    private void openAdd(AddMode addType) {
        String folderId = mMainListFragment.getListParam().getFactor();
        // DoType.AddChild together with the current folder id makes the chosen add mode create the
        // new item as a child of this folder.
        ThingHelper.openAdd(this, getSupportFragmentManager(), folderId, "", "", DoType.AddChild, addType);
    }

    @Override
    public void setBottomMenuVisable(boolean visable) {

    }
}
