/*
 * Lets the user pick one item and hands its id back to the caller through setResult under
 * KEY_RESULT_THING_ID. A folder browser and a tree list share the main_content container, and
 * showFolderFragment and showTreeFragment swap which one is visible. Those two methods also toggle
 * the to-folder button. The intent extras choose the starting id and which fragment opens first. A
 * search bar can replace the title; typing feeds Search lists into the folder fragment. A result
 * comes from the OK button, from the fragments' onThingSelectedOne callback, or from a folder just
 * created in openAdd.
 */
package com.dranozo.android.phone.list;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import ui.folderselect.FolderEditFragment;

public class ThingSelectOneActivity extends SwipeBackActivity implements
        View.OnClickListener,
        ThingFolderChildsSelectFragment.ThingFolderChildsSelectOneListener,
        TreeListFragment.TreeListFragmentSelectListener {

    /**
     * Intent extra naming the item to open first; a missing or empty value falls back to "0".
     */
    public final static String KEY_START_THING_ID = "startThingId";
    /**
     * Intent extra choosing the starting fragment: true, the default, opens the folder browser,
     * and false opens the tree list.
     */
    public final static String KEY_IS_START_FOLDER = "isStartFolder";
    /**
     * Result extra holding the chosen id; every path that finishes with RESULT_OK fills it.
     */
    public final static String KEY_RESULT_THING_ID = "thingId";

    private ImageView mImgBack, mImgSearchClear, mImgToFolder;
    private View mLySearch, mLyTitle, mBtnThis;
    private EditText mEdtSearch;
    private TextView mTvTitle;
    private String mStartNoteId = "0";
    private ThingFolderChildsSelectFragment mFolderFragment;
    private TreeListFragment mNoteTreeFragment;
    private boolean mIsStartFolder = true;

    /**
     * Tags used to find the restored fragments again after the activity is recreated.
     */
    private final static String KEY_FOLDER_FRAGMENT = "folderFragment";
    private final static String KEY_NOTE_FRAGMENT = "noteFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thing_select_one_activity);
        SkinUtil.applyBackground(this, this.findViewById(R.id.ly_main));
        new ThingHelper().initListResour(this, false);
        // If reading the extras throws, the trace is printed and the defaults "0" and true stay in
        // place.
        try {
            mStartNoteId = getIntent().getStringExtra(KEY_START_THING_ID);
            if (mStartNoteId == null || mStartNoteId.isEmpty()) {
                mStartNoteId = "0";
            }
            mIsStartFolder = getIntent().getBooleanExtra(KEY_IS_START_FOLDER, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mImgBack = (ImageView) findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);
        findViewById(R.id.imgHome).setOnClickListener(this);
        findViewById(R.id.imgOften).setOnClickListener(this);
        findViewById(R.id.imgLaltely).setOnClickListener(this);
        findViewById(R.id.imgAdd).setOnClickListener(this);
        mBtnThis = findViewById(R.id.btn_ok);
        mBtnThis.setOnClickListener(this);

        mTvTitle = (TextView) findViewById(R.id.tvTitle);

        mEdtSearch = (EditText) findViewById(R.id.editSearch);
        mEdtSearch.addTextChangedListener(searchWatch);
        mLyTitle = findViewById(R.id.lyTitle);
        mLySearch = findViewById(R.id.lySearch);
        mImgSearchClear = (ImageView) findViewById(R.id.imgSearchClear);
        mImgSearchClear.setOnClickListener(this);
        mImgToFolder = (ImageView) findViewById(R.id.imgToFolder);
        mImgToFolder.setOnClickListener(this);


        Fragment fragment;
        // On first creation both fragments are added and one is hidden at once. commitNow attaches
        // them before onCreate returns. Only the fragment that starts visible gets the start id;
        // the other gets null. Example: isStartFolder=false and id "42" give the folder fragment
        // null and the tree fragment "42" with mode 1.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            mFolderFragment = ThingFolderChildsSelectFragment.newInstance(mIsStartFolder ? mStartNoteId : null, this);
            ft.add(R.id.main_content, mFolderFragment, KEY_FOLDER_FRAGMENT);
            mNoteTreeFragment = TreeListFragment.newInstance(this, mIsStartFolder ? null : mStartNoteId, 1);
            ft.add(R.id.main_content, mNoteTreeFragment, KEY_NOTE_FRAGMENT);
            ft.show(mIsStartFolder ? mFolderFragment : mNoteTreeFragment);
            ft.hide(mIsStartFolder ? mNoteTreeFragment : mFolderFragment);
            ft.commitNow();

        } else {
            // After recreation the fragment manager has rebuilt the fragments without newInstance,
            // so the activity reattaches itself as their listener.
            if ((fragment = getSupportFragmentManager().findFragmentByTag(KEY_NOTE_FRAGMENT)) != null) {
                mNoteTreeFragment = (TreeListFragment) fragment;
                mNoteTreeFragment.setListener(this);
            }

            if ((fragment = getSupportFragmentManager().findFragmentByTag(KEY_FOLDER_FRAGMENT)) != null) {
                mFolderFragment = (ThingFolderChildsSelectFragment) fragment;
                mFolderFragment.setListener(this);
            }
        }

        // The to-folder button only makes sense when starting inside a tree below a real item. It
        // is hidden for folder starts, for the root "0", and for the Often list name.
        if (mIsStartFolder ||
                mStartNoteId == null || mStartNoteId.equals("0") || mStartNoteId.equals(ThingListParam.ThingListType.Often.name())) {
            mImgToFolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Either orientation clears the skin's background cache for the title-image skins and
        // applies the background again to fit the new shape.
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
        super.setTitle(title);
        mTvTitle.setText(title);
    }

    @Override
    public void onBackPressed() {
        // While searching, back closes the search and returns to the root folder instead of
        // leaving the screen.
        if (mLySearch.getVisibility() == View.VISIBLE) {

            setSearchVis(false, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgSearchClear:
                // Emptying the text makes the watcher hide the clear button but start no new
                // search; focus and keyboard stay on the field.
                mEdtSearch.setText("");
                mEdtSearch.requestFocus();
                softInputOpenOrHide(true);
                break;
            case R.id.imgAdd:
                openAdd();
                break;
            case R.id.btn_ok:
                selectThis();
                break;
            case R.id.imgSearch:
                setSearchVis(true, false);
                break;
            case R.id.imgHome:
                // Home, Often and Lately close the search without the root reset and then load
                // their own list into the folder fragment.
                setSearchVis(false, false);
                showFolderFragment(new ThingListParam(ThingListParam.ThingListType.Folder, "0"));
                break;
            case R.id.imgOften:
                setSearchVis(false, false);
                showFolderFragment(new ThingListParam(ThingListParam.ThingListType.Often, ""));
                break;
            case R.id.imgLaltely:
                setSearchVis(false, false);
                showFolderFragment(new ThingListParam(ThingListParam.ThingListType.Lately, ""));
                break;
            case R.id.imgBack:
                if (mLySearch.getVisibility() == View.VISIBLE) {
                    setSearchVis(false, true);
                } else {
                    finish();
                }
                break;
            // Walks one level up from the tree's current item. A missing item or a missing parent
            // falls back to the root folder, and a folder parent switches to the folder view at
            // that folder. A parent that is an ordinary item rebinds the tree and stays there.
            // Example: tree at B, whose parent A is an item, now shows A; a further press whose
            // parent is a folder switches views.
            case R.id.imgToFolder:
                if (mNoteTreeFragment.isVisible()) {
                    Thing thing = ThingSys.loadThing(mNoteTreeFragment.getThingId(), "");
                    if (thing == null) {
                        showFolderFragment(null);
                        return;
                    }
                    Thing pThing = ThingSys.loadThing(thing.getParentId(), "");
                    if (pThing == null || pThing.getThingType() == Thing.ThingType.Folder) {
                        showFolderFragment(pThing == null ? null : new ThingListParam(ThingListParam.ThingListType.Folder, pThing.getThingId()));
                        return;
                    } else {
                        mNoteTreeFragment.bindData(thing.getParentId());
                    }
                } else {
                    showFolderFragment(null);
                }

                break;
        }
    }

    private void openAdd() {
        // In the folder view, a folder editor opens for the current list's factor, and a folder it
        // creates is returned at once as the result. In the tree view, ThingHelper adds a child
        // under the tree's current id and the screen stays open.
        if (mFolderFragment != null && mFolderFragment.isVisible()) {
            FolderEditFragment folderEditFragment = FolderEditFragment
                    .newInstance(0, mFolderFragment.getCurrListParam().getFactor());
            folderEditFragment.setListener(new FolderEditFragment.OnFolderAddEditedListener() {
                @Override
                public void onFolderAddEdited(Thing thing) {
                    if (thing == null) return;
                    Intent intent = new Intent();
                    intent.putExtra(KEY_RESULT_THING_ID, thing.getThingId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            folderEditFragment.show(getSupportFragmentManager(), "FolderAddFragment");
        } else if (mNoteTreeFragment != null && mNoteTreeFragment.isVisible()) {
            String pId = mNoteTreeFragment.getThingId();
            ThingHelper.openAdd(this, getSupportFragmentManager(), pId, "", "", ThingHelper.DoType.AddChild, ThingHelper.AddMode.Input);
        }
    }

    private void selectThis() {
        // Stays "0" when neither fragment is visible. In the folder view only a Folder list
        // counts, its factor being the folder id. Often, Lately and Search lists show a toast and
        // keep the screen open.
        String thingId = "0";
        if (mFolderFragment != null && mFolderFragment.isVisible()) {
            ThingListParam thingListParam = mFolderFragment.getCurrListParam();
            switch (thingListParam.getType()) {
                case Folder:
                    thingId = thingListParam.getFactor();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.notFolder), Toast.LENGTH_SHORT).show();
                    return;
            }
        } else if (mNoteTreeFragment != null && mNoteTreeFragment.isVisible()) {
            thingId = mNoteTreeFragment.getThingId();
        }
        Intent intent = new Intent();
        intent.putExtra(KEY_RESULT_THING_ID, thingId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 1 显示/隐藏搜索，2 清空文本
     *
     * @param show      显示/隐藏搜索
     * @param notClose 隐藏搜索时是否回到根目录
     */
    private void setSearchVis(boolean show, boolean notClose) {
        // The search bar and the title bar swap visibility, and the back icon changes with them.
        // Hiding also empties the text, which the watcher ignores because it is empty.
        mLySearch.setVisibility(show ? View.VISIBLE : View.GONE);
        mLyTitle.setVisibility(show ? View.GONE : View.VISIBLE);
        mImgBack.setImageResource(show ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_left);
        if (show) {
            mEdtSearch.requestFocus();
            softInputOpenOrHide(true);
        } else {
            mEdtSearch.setText("");
            softInputOpenOrHide(false);
            if (notClose) {
                showFolderFragment(new ThingListParam(ThingListParam.ThingListType.Folder, "0"));
            }
        }

    }

    private void showFolderFragment(ThingListParam param) {
        // A null param means the root folder "0". The list is bound before the fragment is shown.
        // commitAllowingStateLoss lets this run after state was saved, at the risk of the change
        // being dropped on restore.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ThingListParam thingListParam = param == null ? new ThingListParam(ThingListParam.ThingListType.Folder, "0") : param;
        mFolderFragment.bindData(thingListParam);
        ft.show(mFolderFragment);
        ft.hide(mNoteTreeFragment);
        ft.commitAllowingStateLoss();
        mImgToFolder.setVisibility(View.GONE);
    }

    /**
     * Binds the tree to the given id, shows it, and shows the to-folder button so the user can
     * climb back out.
     */
    private void showTreeFragment(String param) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mNoteTreeFragment.bindData(param);
        ft.show(mNoteTreeFragment);
        ft.hide(mFolderFragment);
        ft.commitAllowingStateLoss();
        mImgToFolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onThingSelectedOne(Thing thing) {
        Intent intent = new Intent();
        // A null selection is returned as "0".
        intent.putExtra(KEY_RESULT_THING_ID, thing == null ? "0" : thing.getThingId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onToTreeList(Thing thing) {
        // The folder fragment asks to open an item as a tree; the tree view takes over from here.
        showTreeFragment(thing.getThingId());
    }

    @Override
    public void onMoreSelectChanged(boolean isSelecting) {

    }

    private void softInputOpenOrHide(boolean isVis) {
        // Does nothing when the input method service is unavailable; otherwise shows the keyboard
        // for the search field or hides it.
        Object object = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (object == null) return;
        InputMethodManager imm = (InputMethodManager) object;
        if (isVis) {
            imm.showSoftInput(mEdtSearch, 0);
        } else {
            imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
        }
    }

    public TextWatcher searchWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each non-empty change reruns the search in the folder fragment. Emptying the text
            // leaves the current list as it is and only hides the clear button.
            if (s.length() > 0) {
                ThingListParam thingListParam = new ThingListParam(ThingListParam.ThingListType.Search, s.toString());
                showFolderFragment(thingListParam);
            }
            mImgSearchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
