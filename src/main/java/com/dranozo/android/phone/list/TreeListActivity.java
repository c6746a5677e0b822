/*
 * Shows one item's children in a TreeListFragment and acts on that current node. The user can add
 * children by input, speech, photo or scan, and can move up to a parent that is itself an item. A
 * popup menu holds display options, sharing and a home-screen shortcut. mThingId and mThing track
 * the current node, survive recreation through onSaveInstanceState, and key most ConfigCenter
 * settings. After any node change the parent button and the finished-items indicator are
 * refreshed. An item that cannot be loaded ends the screen with a toast.
 */
package com.dranozo.android.phone.list;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import app.share.ShareHelper;
import app.ui.DensityUtil;

public class TreeListActivity extends SwipeBackActivity implements
        View.OnClickListener,
        TreeListFragment.TreeListFragmentSelectListener {

    /**
     * Serves as both the intent extra and the saved-state key for the current node id.
     */
    public final static String KEY_THING_ID = "thingId";

    private View mBootMenuView;
    private ImageView mImgDisFinish;
    private TextView mTvDisFinish;
    private TextView mTextTitle;
    private TreeListFragment mTreeListFragment;
    private String mThingId;
    private Thing mThing;
    /**
     * Created on the first openToolMenu call and reused after that.
     */
    private PopupWindow mToolMenuWindow = null;

    private static final String KEY_treeFragment = "treeFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tree_list_activity);
        SkinUtil.applyBackground(this, this.findViewById(R.id.ly_main));
        new ThingHelper().initListResour(this, false);

        // The first start reads the id from the intent; a recreation reads the id saved for the
        // last node shown, which may differ from the intent.
        if (savedInstanceState == null) {
            mThingId = getIntent().getStringExtra(KEY_THING_ID);
        } else {
            mThingId = savedInstanceState.getString(KEY_THING_ID);
        }

        mThing = ThingSys.loadThing(mThingId, "");
        // Returns right after finish so no views or fragments are set up for a missing item.
        if (mThing == null) {
            Toast.makeText(this, getString(R.string.noHasData), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setSwipeModel(SwipeModel.OnlyLeftSwipe);

        setParentVis();

        findViewById(R.id.imgSpeech).setOnClickListener(this);
        findViewById(R.id.imgAdd).setOnClickListener(this);
        findViewById(R.id.imgPhoto).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgTool).setOnClickListener(this);
        findViewById(R.id.imgScan).setOnClickListener(this);
        mBootMenuView = findViewById(R.id.lyBottomMenu);

        mImgDisFinish = (ImageView) findViewById(R.id.imgDisFinish);
        mImgDisFinish.setOnClickListener(this);

        mTvDisFinish = (TextView) findViewById(R.id.tv_disFinish);
        mTextTitle = (TextView) findViewById(R.id.txtTitle);

        // First creation adds the tree fragment. After recreation the restored one is looked up
        // and the activity reattached as its listener.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mTreeListFragment = TreeListFragment.newInstance(this, mThingId, 0);
            ft.replace(R.id.main_content, mTreeListFragment, KEY_treeFragment);
            ft.commit();
        } else {
            mTreeListFragment = (TreeListFragment) getSupportFragmentManager().findFragmentByTag(KEY_treeFragment);
            mTreeListFragment.setListener(this);
        }

        setDisFinish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {

            switch (SkinUtil.getSkinType()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.clearBackgroundCache();
                    SkinUtil.applyBackground(this, this.findViewById(R.id.ly_main));
                    break;
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mTextTitle.setText(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_THING_ID, mThingId);
    }

    public void toThing(Thing pThing) {
        // Moves to another node in place; null is ignored. The bottom menu is shown again in case
        // multi-select had hidden it.
        if (pThing == null) return;
        mThingId = pThing.getThingId();
        mThing = pThing;
        mTreeListFragment.bindData(mThingId);
        mBootMenuView.setVisibility(View.VISIBLE);

        setParentVis();
        setDisFinish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.imgAdd:
                openAdd(ThingHelper.AddMode.Input);
                break;
            case R.id.imgSpeech:
                openAdd(ThingHelper.AddMode.Speech);
                break;
            case R.id.imgDisFinish:
                toggleDisFinish();
                break;
            case R.id.imgParent:
                toParent();
                break;
            case R.id.txtMenuShare:
                share();
                break;
            case R.id.txtMenuShortcut:
                addShortcut();
                break;
            case R.id.lyMenuCheck:
                toggleDisFinishCheck();
                break;
            case R.id.lyMenuTag:
                // Unlike the other menu options, the tag display setting takes no node id, and the
                // tree is rebound to show it.
                closeToolMenu();
                ConfigCenter configCenter = new ConfigCenter();
                configCenter.setDisTagOfTree(!configCenter.isDisTagOfTree());
                mTreeListFragment.bindData(mThingId);
                break;
            case R.id.lyMenuDelFinish:
                closeToolMenu();
                mTreeListFragment.oneLevelFinishToRecycle();
                break;
            case R.id.imgPhoto:
                openAdd(ThingHelper.AddMode.Photo);
                break;
            case R.id.txtMenuShareAll:
                shareAll();
                break;
            case R.id.imgScan:
                openAdd(ThingHelper.AddMode.Scan);
                break;
            case R.id.imgTool:
                openToolMenu();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to close its open windows; true means back was
        // consumed.
        if (close()) return;
        super.onBackPressed();
    }

    private boolean close() {
        return mTreeListFragment.closeAllWin();
    }

    private void setDisFinish() {
        // When finished items are shown, the label is hidden and the icon is unrotated; otherwise
        // the label shows and the icon turns 135 degrees.
        boolean isDisFinish = ConfigCenter.isThingTreeDisFinish(mThingId);
        mTvDisFinish.setVisibility(isDisFinish ? View.GONE : View.VISIBLE);
        mImgDisFinish.setRotation(isDisFinish ? 0 : 135);
    }

    private void toggleDisFinish() {
        // The per-node flag is flipped first so the rebind and the indicator both read the new
        // value.
        boolean isDisFinish = ConfigCenter.isThingTreeDisFinish(mThingId);
        ConfigCenter.setThingTreeDisFinish(mThingId, !isDisFinish);
        mTreeListFragment.bindData();
        setDisFinish();
    }

    private void setParentVis() {
        // The parent button only appears when the parent id is not "0" and the parent loads as an
        // ordinary item, not a folder. A folder parent therefore ends upward navigation here.
        boolean isParent = false;
        if (!mThing.getParentId().equals("0")) {
            Thing pThing = ThingSys.loadThing(mThing.getParentId(), "");
            if (pThing != null && pThing.getThingType() == Thing.ThingType.Thing) {
                isParent = true;
            }
        }
        findViewById(R.id.imgParent).setOnClickListener(this);
        findViewById(R.id.imgParent).setVisibility(isParent ? View.VISIBLE : View.GONE);
    }

    private void toParent() {
        // If the parent can no longer be loaded, the screen closes with a toast.
        mThingId = mThing.getParentId();
        mThing = ThingSys.loadThing(mThingId, "");
        if (mThing == null) {
            Toast.makeText(this, getString(R.string.noHasData), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mTreeListFragment.bindData(mThingId);
        setParentVis();
        setDisFinish();
    }

    private void openAdd(ThingHelper.AddMode addMode) {
        ThingHelper.openAdd(this, getSupportFragmentManager(), mThingId, "", "", ThingHelper.DoType.AddChild, addMode);
    }

    @Override
    public void onThingSelectedOne(Thing thing) {
        // Only MODE_SELECT reports a chosen item; this screen opens the tree in MODE_ALL.
    }

    @Override
    public void onMoreSelectChanged(boolean isSelecting) {
        mBootMenuView.setVisibility(isSelecting ? View.INVISIBLE : View.VISIBLE);
    }

    private void share() {
        closeToolMenu();
        new ShareHelper().startShareTree(this, mThingId);
    }

    private void shareAll() {
        // Passes the current id with a trailing comma and the item's title to the many-item share.
        closeToolMenu();
        new ShareHelper().startShareManyBody(this, mThingId + ",", mThing.getTitle());
    }

    private void addShortcut() {
        closeToolMenu();
        new AppUtils().addTreeShortcut(this, mThingId, mThing.getTitle());
    }

    private void toggleDisFinishCheck() {
        // The check display is a per-node setting; the fragment resets its display from it.
        closeToolMenu();
        boolean isDisCheck = ConfigCenter.isThingTreeDisCheck(mThingId);
        ConfigCenter.setThingTreeDisCheck(mThingId, !isDisCheck);
        mTreeListFragment.reSetDisFinishCheck();
    }

    private void openToolMenu() {
        // Click listeners are wired once when the window is built. The check marks and the
        // delete-finished row are refreshed on every open because the settings may have changed.
        // The delete row appears only when finished items are shown. The window drops 6dp up from
        // the tool button.
        if (mToolMenuWindow == null) {
            mToolMenuWindow = AppUtils.createPopupWindow(this, R.layout.tree_activity_menu_layout);
            View contentView = mToolMenuWindow.getContentView();
            contentView.findViewById(R.id.txtMenuShare).setOnClickListener(this);
            contentView.findViewById(R.id.txtMenuShortcut).setOnClickListener(this);
            contentView.findViewById(R.id.lyMenuTag).setOnClickListener(this);
            contentView.findViewById(R.id.lyMenuDelFinish).setOnClickListener(this);
            contentView.findViewById(R.id.lyMenuCheck).setOnClickListener(this);
            contentView.findViewById(R.id.lyMenuDelFinish).setOnClickListener(this);
            contentView.findViewById(R.id.txtMenuShareAll).setOnClickListener(this);
        }

        View contentView = mToolMenuWindow.getContentView();
        CheckedTextView chkTag = (CheckedTextView) contentView.findViewById(R.id.chkMenuTag);
        chkTag.setCheckMarkDrawable(R.drawable.check_statu);
        chkTag.setChecked(ConfigCenter.isDisTagOfTree());
        CheckedTextView chkCheck = (CheckedTextView) contentView.findViewById(R.id.chkMenuCheck);
        chkCheck.setCheckMarkDrawable(R.drawable.check_statu);
        chkCheck.setChecked(ConfigCenter.isThingTreeDisCheck(mThingId));
        contentView.findViewById(R.id.lyMenuDelFinish).setVisibility(ConfigCenter.isThingTreeDisFinish(mThingId) ? View.VISIBLE : View.GONE);
        mToolMenuWindow.showAsDropDown(findViewById(R.id.imgTool), 0, -DensityUtil.dp2px(this, 6.0F));
    }

    private void closeToolMenu() {
        // Safe to call before the menu was ever opened; it only dismisses an existing window.
        if (mToolMenuWindow != null) {
            mToolMenuWindow.dismiss();
        }
    }
}
