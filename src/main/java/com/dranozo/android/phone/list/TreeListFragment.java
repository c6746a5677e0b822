/*
 * Shows one item and its descendants as an indented, collapsible list, and handles selecting,
 * editing, finishing, recycling, moving, tagging, timing, encrypting and drag reordering of its
 * rows. MyDataProvider builds a tree of Thing children from ThingSys, then flattens the expanded
 * branches into mData, where each row carries a depth level. MyAdapter draws those rows, and its
 * row listeners call back into the fragment's click, long-press and toggle handlers. Most edits go
 * to ThingSys, which fires handleThingsEvent; that handler reloads the whole list through bindData
 * and GetDataTask. The selection lives in the row objects, and showBottomMenu keeps the bottom
 * popup and the activity title in step with the selected count.
 */
package com.dranozo.android.phone.list;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.ui.dialog.NotePasswordFragment;
import app.service.AlarmService;
import app.share.ShareHelper;
import app.ui.ConfirmDialog;
import app.ui.DensityUtil;
import app.ui.DragSortCallback;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.tag.TagSelectDialog;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingSort;
import com.dranozo.android.phone.thing.ThingTimeSetFragment;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.DragSortListener;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own click handler for every popup button, its own drag and swipe callback
 * for ItemTouchHelper, and its own listener for tag, time and password dialogs. The results of all
 * of these come back through the interface methods below.
 */
public class TreeListFragment extends Fragment implements View.OnClickListener, DragSortListener,
        ThingSys.ThingListener, TagSelectDialog.OnTagsSelectedListener, ThingTimeSetFragment.OnTimesSetListener,
        NotePasswordFragment.NotePasswordListener {
    /**
     * Used both as a creation argument and as the saved-state key, so a recreated fragment reopens
     * the same root item.
     */
    private static final String KEY_THING_ID = "thingId";
    private static final String KEY_MODE = "modeDo";
    /**
     * Tags for the dialog fragments, so onCreateView can find them again after the fragment is
     * recreated.
     */
    private static final String KEY_tagSelectFrag = "KEY_tagSelectFrag";
    private static final String KEY_TIME_SET_FRAG = "timeSetFragment";
    private static final String KEY_NOTE_PW_FRAG = "notePwFrag";

    /**
     * Only MODE_ALL enables the bottom menus, long-press selection, drag and swipe. MODE_SELECT
     * instead shows a per-row select button that reports one item to the listener. Other modes get
     * neither.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_DIS = 2;

    private RecyclerView mRecyclerView;
    private View mUndoView;
    private PopupWindow mBottomMenuPopwin;
    private PopupWindow mBottomLevelPopwin;
    private PopupWindow mBottomMorePopwin;
    private PopupWindow mAddChildMenPopwin;

    /**
     * Created in onCreateView from a DragSortCallback. startDrag calls it directly because drags
     * begin only from a long press on a row's level icon.
     */
    private ItemTouchHelper mItemTouchHelper;
    private MyDataProvider mProvider;
    private MyAdapter mAdapter;
    private int mMode = MODE_ALL;
    private View mTvLoading;

    /**
     * Placeholder values; onCreate replaces both with values derived from screen density.
     */
    private int mDragCoverLeftPadding = 100;
    private int mDragColor;
    private int mSwipeColorResId;
    private int mDragElevation = 10;

    /**
     * Id of the item shown as row 0; every child query and saved tree setting is keyed by it.
     */
    private String mThingId;
    /**
     * Read per tree from ConfigCenter; when false, rows hide their finish check icon and get a
     * small right padding instead.
     */
    private boolean mIsDisFinishCheck = true;

    /**
     * Replaced on every undo offer, so only the latest undo button gets its delayed hide.
     */
    private Timer mUndoTimer;
    /**
     * Id list held while the password dialog is open; the merge, copy-to-one and share paths read
     * it back after onEncryPwOk.
     */
    private String mMargeIds = "";
    /**
     * Rows captured when the move picker opens, used by move if the live selection is empty by the
     * time the result arrives.
     */
    private List<ThingItemData> moveLs = null;
    /**
     * The thing being edited or timed. A null value tells onTimesSet that the time applies to the
     * whole multi-selection.
     */
    private Thing mEditThing;
    private ThingHelper.ToForOpenEncryPw mOpenNotePwMode = ThingHelper.ToForOpenEncryPw.edit;
    private Thing.DoRange mEditRange = Thing.DoRange.One;

    /**
     * Drag state: what the last drag callback did (move or cover), the row being covered, and
     * where the drag began. onDragEnd reads all three and resets them.
     */
    private DragSortListener.DoType mLastDoType = DragSortListener.DoType.Null;
    private int mDragCoverTargetPosition = -1;
    private int mDragStartPosition = -1;
    /**
     * Cleared just before a local single-row recycle, so the ThingSys event that follows does not
     * rebuild the list; handleThingsEvent sets it back to true after any event.
     */
    private boolean mIsReBindData = true;//是否绑定数据


    /**
     * Kept in a field, not in the arguments bundle, so after recreation it stays null until
     * setListener is called.
     */
    private TreeListFragmentSelectListener myListener;

    public RecyclerView getRecycleView() {
        return mRecyclerView;
    }

    /**
     * Callbacks to the host: one picked item in MODE_SELECT, and whether the selection bottom menu
     * is showing.
     */
    public interface TreeListFragmentSelectListener {
        //选中单个事项
        void onThingSelectedOne(Thing thing);

        //操作更多栏
        void onMoreSelectChanged(boolean isShow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drag elevation is 4dp in pixels, and the cover indent is five times that; at a density
        // of 2 that is 8px and 40px.
        mDragCoverLeftPadding = (mDragElevation = DensityUtil.dpToPx(getContext(), 4f)) * 5;

        mDragColor = SkinUtil.getColor("colorPrimaryDark");
        mSwipeColorResId = SkinUtil.getColor("swipeColor");

        // Registration is paired with removeListener in onDestroy; between the two, every ThingSys
        // change reaches handleThingsEvent.
        ThingSys.addListener(TreeListFragment.this);

        if (getArguments() != null) {
            mThingId = getArguments().getString(KEY_THING_ID);
            mMode = getArguments().getInt(KEY_MODE);
        }
    }

    /**
     * Puts the root id and mode into the arguments that onCreate reads; the listener is set
     * directly on the new instance.
     */
    public static TreeListFragment newInstance(TreeListFragmentSelectListener myListener, String thingId, int mode) {
        TreeListFragment frag = new TreeListFragment();
        frag.myListener = myListener;
        Bundle args = new Bundle();
        args.putString(KEY_THING_ID, thingId);
        args.putInt(KEY_MODE, mode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tree_list_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mUndoView = view.findViewById(R.id.fab_undo);
        mTvLoading = view.findViewById(R.id.tv_loading);

        // The provider starts empty, so the adapter shows no rows until a bindData load replaces
        // it.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mProvider = new MyDataProvider();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The callback reports move, cover, swipe and drag-end events back to this fragment's
        // DragSortListener methods.
        DragSortCallback dragSortCallback = new DragSortCallback(getContext(), this);
        mItemTouchHelper = new ItemTouchHelper(dragSortCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // On a fresh start the list loads only when a root id was given; without one the list
        // stays empty.
        if (savedInstanceState == null) {
            if (mThingId != null && !mThingId.isEmpty()) {
                bindData(mThingId);
            }
        } else {
            // After recreation, the tag and time dialogs are dismissed rather than reattached,
            // while the password dialog gets this fragment set back as its listener.
            Fragment fragment = getFragmentManager().findFragmentByTag(KEY_tagSelectFrag);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }

            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(KEY_TIME_SET_FRAG);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }

            fragment = getFragmentManager().findFragmentByTag(KEY_NOTE_PW_FRAG);
            if (fragment != null) {
                ((NotePasswordFragment) fragment).setListener(this);
            }

            // Reloads with the id saved in onSaveInstanceState.
            bindData(savedInstanceState.getString(KEY_THING_ID));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_THING_ID, mThingId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes every popup this fragment owns before it drops the listener and detaches the
        // adapter.
        closeMoreWin();
        closeLevelWin();
        if (mBottomMenuPopwin != null) {
            mBottomMenuPopwin.dismiss();
        }
        if (mAddChildMenPopwin != null) {
            mAddChildMenPopwin.dismiss();
        }

        myListener = null;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mAdapter = null;

        // Stops ThingSys events from reaching a destroyed fragment.
        ThingSys.removeListener(TreeListFragment.this);
    }

    //region 生命周期相关

    public void bindData(String thingId) {
        // Switching roots rereads this root's check-icon flag and saved expanded ids before
        // loading, then closes the popups that belonged to the previous view.
        mThingId = thingId;
        mIsDisFinishCheck = ConfigCenter.isThingTreeDisCheck(thingId);
        mProvider.initExplnIds();
        bindData();

        closeMoreWin();
        closeLevelWin();
        if (mBottomMenuPopwin != null) {
            mBottomMenuPopwin.dismiss();
        }
    }

    /**
     * Sets the title and starts an asynchronous reload; if the root item no longer exists, the
     * activity is finished instead.
     */
    public void bindData() {
        Thing thing = ThingSys.getThing(mThingId, "");
        if (thing != null) {
            getActivity().setTitle(thing.getTitle());
            new GetDataTask().execute("");
        } else {
            closeActivity();
        }
    }

    /**
     * Finishes the host only if it is still attached and not already destroyed.
     */
    private void closeActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed()) {
            getActivity().finish();
        }
    }

    /**
     * Undoes one layer per call in this order: more popup, level popup, add popup, then the
     * selection. Returns false only when there was nothing to close.
     */
    public boolean closeAllWin() {
        if (mBottomMorePopwin != null && mBottomMorePopwin.isShowing()) {
            mBottomMorePopwin.dismiss();
            return true;
        }

        if (mBottomLevelPopwin != null && mBottomLevelPopwin.isShowing()) {
            mBottomLevelPopwin.dismiss();
            return true;
        }

        if (mAddChildMenPopwin != null && mAddChildMenPopwin.isShowing()) {
            mAddChildMenPopwin.dismiss();
            return true;
        }

        // Clearing the selection also hides the bottom menu through showBottomMenu, because the
        // selected count is now zero.
        if (mProvider.getSelectedSum() > 0) {
            mProvider.clearSelect();
            mAdapter.notifyDataSetChanged();
            showBottomMenu();
            return true;
        }

        return false;
    }

    /**
     * Builds a fresh provider off the main thread and swaps it in when done, so the visible list
     * never shows a half-built mData.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        private MyDataProvider mLoaded;

        @Override
        public void onCancelled() {
            super.onCancelled();

            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            try {
                MyDataProvider provider = new MyDataProvider();
                // Carries the current expanded-ids string into the new provider so that open
                // branches stay open after the reload.
                provider.mExplandIds = mProvider.mExplandIds;
                // Passing null selects nothing, so every reload clears the multi-selection.
                provider.bindData(null);
                mLoaded = provider;
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            // A message other than "ok" is the caught exception's text, shown in a long toast.
            if ("ok".equals(result)) {
                // A null adapter means onDestroy already ran; the loaded data is then discarded.
                if (mAdapter != null) {
                    mProvider = mLoaded;
                    mAdapter.notifyDataSetChanged();
                    showBottomMenu();
                }
            } else {
                Toast.makeText(getContext(), "bind data err:" + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exposes the live row list of the current provider, which is replaced on every reload.
     */
    public List<ThingItemData> getDataList() {
        return mProvider.mData;
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openMove uses when it starts the picker; the extra holds the
        // chosen new parent id.
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1://移动
                    move(data.getStringExtra("thingId"));
                    break;
            }
        }
    }

    //region 打开相关的窗口或操作

    private void openEdit(Thing thing) {
        // Recurring items first ask how much to edit. LookAll opens the list of occurrences
        // instead, and a cancelled choice edits a single occurrence.
        mEditThing = thing;

        if (mEditThing.getRecurType() != Thing.ThingRecurType.NoRecur) {
            Thing.DoRange doRange = RangeSelectDialog.showDialog(getActivity(), mEditThing.getTitle(), true);
            if (doRange == Thing.DoRange.LookAll) {
                openRecuWin(thing);
            } else {
                edit(doRange == null ? Thing.DoRange.One : doRange);
            }
        } else {
            edit(Thing.DoRange.One);
        }
    }

    /**
     * Encrypted items go through the password dialog; the chosen range is kept in mEditRange so
     * onEncryPwOk can open the editor with it.
     */
    private void edit(Thing.DoRange range) {
        if (mEditThing.isEncrypt()) {
            mEditRange = range;
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.edit);
        } else {
            ThingHelper.openEdit(getContext(), mEditThing, range);
        }
    }

    private void openRecuWin(Thing thing) {
        ThingRecuLookFragment.newInstance(thing.getThingId()).show(getFragmentManager(), "recuFragment");
    }

    /**
     * Opens a selected item as the new root in the host activity. It only acts with exactly one
     * selected, non-recurring item and a TreeListActivity host.
     */
    private void openList() {
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() != 1) {
            return;
        }

        Thing child = selects.get(0);
        if (child.getRecurType() != Thing.ThingRecurType.NoRecur) {
            return;
        }

        Activity act = getActivity();
        if (act instanceof TreeListActivity) {
            ((TreeListActivity) act).toThing(child);
        }
    }

    /**
     * For one selection the dialog gets that item's current tags as ",id1,id2,". For several
     * selections it gets an empty string, so nothing is preselected.
     */
    private void openTagSelect() {
        closeMoreWin();
        if (mProvider.getSelectedSum() < 1) {
            return;
        }

        String tagIds = "";
        if (mProvider.getSelectedSum() == 1) {//单个选择，则获取标签(使用逗号将标签id括起来)
            Thing thing = mProvider.getSelectedList().get(0).getThing();
            if (thing == null) {
                return;
            }

            List<Tag> tags = new TagSys().getThingTags(thing.getThingId());
            if (tags != null && tags.size() > 0) {
                tagIds = ",";
                for (Tag tag : tags) {
                    tagIds += tag.getTagId() + ",";
                }
            }
        }

        TagSelectDialog.newInstance(tagIds, this).show(getFragmentManager(), KEY_tagSelectFrag);
    }

    /**
     * Remembers the selection before leaving, then starts the picker with request code 1;
     * onActivityResult passes the chosen id to move.
     */
    private void openMove() {
        moveLs = mProvider.getSelectedList();
        Intent intent = new Intent(getContext(), ThingSelectOneActivity.class);
        intent.putExtra("startThingId", mThingId);
        intent.putExtra("isStartFolder", false);
        startActivityForResult(intent, 1);
    }

    /**
     * Records which action to resume, so onEncryPwOk knows what to do after the password is
     * accepted.
     */
    private void openNotePwFragment(ThingHelper.ToForOpenEncryPw to) {
        mOpenNotePwMode = to;
        NotePasswordFragment pwFrag = new NotePasswordFragment();
        pwFrag.setListener(this);
        pwFrag.show(getFragmentManager(), KEY_NOTE_PW_FRAG);
    }

    @Override
    public void onEncryPwOk() {
        // Resumes the action that asked for a password, using the state saved when the dialog
        // opened (mEditThing with mEditRange, or mMargeIds).
        switch (mOpenNotePwMode) {
            case edit:
                if (mEditThing != null) {
                    ThingHelper.openEdit(getContext(), mEditThing, mEditRange);
                }
                break;
            case merge:
                mergeOfDescry();
                break;
            case copyToOne:
                copyToOneOfDescry();
                break;
            case share:
                shareOfDescry();
                break;
            // Decryption runs on the current selection at the time the password is accepted.
            case setEncry:
                List<Thing> selects = getSelects();
                if (selects.size() < 1) {
                    disNoSelectNoteMsg();
                    return;
                }

                new ThingHelper().dataAndAnnexEncryDecry(getContext(), selects, false, true);
                Toast.makeText(getContext(), getString(R.string.decrypt), Toast.LENGTH_SHORT).show();
                break;
        }
    }
    //endregion

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_menu_more:
                openMoreWin();
                break;
            case R.id.bottom_menu_add:
                onAddClick();
                break;
            case R.id.bottom_menu_level:
                openLevel();
                break;
            case R.id.bottom_menu_time:
                setDateTimeMore();
                break;
            case R.id.bottom_menu_del:
                toRecycleMore();
                break;
            case R.id.bottom_menu_move:
                openMove();
                break;

            case R.id.bottom_menu_tag://标签设置
                openTagSelect();
                break;
            case R.id.bottom_menu_delOften://去常用
                setOften(false);
                break;
            case R.id.bottom_menu_addOften://加常用
                setOften(true);
                break;
            case R.id.bottom_menu_copy://复制标题
                copyTitle();
                break;
            case R.id.bottom_menu_copy_note://复制（单个）
                copy();
                break;
            case R.id.bottom_menu_copyToOne:
                copyToOne();
                break;
            case R.id.bottom_open_list://打开（操作单个）
                openList();
                break;
            case R.id.bottom_menu_delFinish://取消完成
                setFinishMore(false);
                break;
            case R.id.bottom_menu_finish://完成
                setFinishMore(true);
                break;
            case R.id.bottom_menu_decry://解密
                setEncryMore(false);
                break;
            case R.id.bottom_menu_encry://加密
                setEncryMore(true);
                break;
            case R.id.bottom_menu_share:
                share();
                break;

            case R.id.imgLevel1:
                setLevel(1);
                break;
            case R.id.imgLevel2:
                setLevel(2);
                break;
            case R.id.imgLevel3:
                setLevel(3);
                break;
            case R.id.imgLevel4:
                setLevel(4);
                break;
            case R.id.imgLevel5:
                setLevel(5);
                break;

            case R.id.img_addAboveText:
                addChildOrBrother(ThingHelper.DoType.AddAbove, ThingHelper.AddMode.Input);
                break;
            case R.id.img_addAboveSpeech:
                addChildOrBrother(ThingHelper.DoType.AddAbove, ThingHelper.AddMode.Speech);
                break;
            case R.id.img_addAbovePhoto:
                addChildOrBrother(ThingHelper.DoType.AddAbove, ThingHelper.AddMode.Photo);
                break;
            case R.id.img_addAboveScan:
                addChildOrBrother(ThingHelper.DoType.AddAbove, ThingHelper.AddMode.Scan);
                break;

            case R.id.img_addBelowText:
                addChildOrBrother(ThingHelper.DoType.AddBelow, ThingHelper.AddMode.Input);
                break;
            case R.id.img_addBelowSpeech:
                addChildOrBrother(ThingHelper.DoType.AddBelow, ThingHelper.AddMode.Speech);
                break;
            case R.id.img_addBelowPhoto:
                addChildOrBrother(ThingHelper.DoType.AddBelow, ThingHelper.AddMode.Photo);
                break;
            case R.id.img_addBelowScan:
                addChildOrBrother(ThingHelper.DoType.AddBelow, ThingHelper.AddMode.Scan);
                break;

            case R.id.img_addChildText:
                addChildOrBrother(ThingHelper.DoType.AddChild, ThingHelper.AddMode.Input);
                break;
            case R.id.img_addChildSpeech:
                addChildOrBrother(ThingHelper.DoType.AddChild, ThingHelper.AddMode.Speech);
                break;
            case R.id.img_addChildPhoto:
                addChildOrBrother(ThingHelper.DoType.AddChild, ThingHelper.AddMode.Photo);
                break;
            case R.id.img_addChildScan:
                addChildOrBrother(ThingHelper.DoType.AddChild, ThingHelper.AddMode.Scan);
                break;
        }
    }

    /**
     * Adds a sibling above or below, or a child, next to the single selected item, using text,
     * speech, photo or scan input. Recurring items refuse with a toast.
     */
    private void addChildOrBrother(ThingHelper.DoType type, ThingHelper.AddMode mode) {

        if (mAddChildMenPopwin != null) {
            mAddChildMenPopwin.dismiss();
        }

        List<Thing> selects = getSelects();
        if (selects == null || selects.size() != 1) {
            return;
        }

        if (selects.get(0).getRecurType() != Thing.ThingRecurType.NoRecur) {
            Toast.makeText(getContext(), R.string.recyNotAddChild, Toast.LENGTH_SHORT).show();
            return;
        }

        ThingHelper.openAdd(getActivity(), getFragmentManager(), selects.get(0).getThingId(),
                "", "", type, mode);
    }

    //region 操作相关(完成，移动，加密等）

    //region 回收站

    private void toRecycle(int position) {
        // Handles a left swipe. Only thing rows (VIEW_THING) are recycled; other row types are
        // ignored.
        ThingItemData itemData = mProvider.get(position);
        if (itemData == null || itemData.getViewType() != ThingItemData.VIEW_THING) {
            return;
        }

        Thing thing = itemData.getThing();

        int childSum = ThingSys.getChildSum(thing.getThingId(), Thing.ThingStatus.All);
        if (childSum > 0) {
            // An item with children needs confirmation. If confirmed, it is recycled without
            // removing the row locally and without undo, so the ThingSys event rebuilds the list.
            if (ConfirmDialog.confirm(getActivity(), "",
                    getString(R.string.hasChildsToRecy, thing.getTitle(), String.valueOf(childSum)))
            ) {
                toRecycle(thing, false, position);
            } else {
                // If declined, the row is redrawn, which clears the swipe offset left by
                // onSwipeing.
                mAdapter.notifyItemChanged(position);
            }
        } else {
            toRecycle(thing, true, position);
        }

        // Runs after either branch, including a declined confirmation.
        new ThingHelper().checkRecycle(getContext());
    }

    private void toRecycle(Thing thing, boolean isNeedDelView, int position) {
        Voice.playSound(getContext(), Voice.VoiceType.voiceToRecy);

        // This path is reached only for items without children, so removing just this one row
        // keeps the flattened list consistent.
        if (isNeedDelView) {//此处100%没有子节点，所以可以删除
            mIsReBindData = false;//此时不用重绑

            // The row is removed before ThingSys is called, and mIsReBindData was cleared first,
            // so the recycle event does not redraw the list a second time.
            if (mProvider.remove(position)) {
                mAdapter.notifyItemRemoved(position);
                showBottomMenu();
            }
        }

        List<Thing> list = new ArrayList<>();
        list.add(thing);
        new ThingSys().toRecycle(list, Thing.DoRange.One);

        // Only the childless path offers undo.
        if (isNeedDelView) {
            undoToRecycle(thing);
        }
    }

    /**
     * Shows the undo button for about three seconds. Pressing it restores a clone of the recycled
     * item through ThingSys, whose event then reloads the list.
     */
    private void undoToRecycle(final Thing thing) {
        mUndoView.setVisibility(View.VISIBLE);
        mUndoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Voice.playSound(getContext(), Voice.VoiceType.voiceBe);

                view.setVisibility(View.GONE);

                //将其恢复
                Thing thing2 = (Thing) thing.clone();
                List<Thing> list = new ArrayList<>();
                list.add(thing2);
                new ThingSys().restoreRecycle(list);
            }
        });
        setUndoVisGone();
    }

    /**
     * Splits the selection into three groups: recurring items, which need a range chosen one by
     * one; items with children, which each need confirmation; and the rest, which are recycled as
     * single occurrences.
     */
    private void toRecycleMore(final List<Thing> selects) {
        //排除重发的项
        List<Thing> recurs = new ArrayList<>();
        for (Thing item : selects) {
            if (item.getRecurType() != Thing.ThingRecurType.NoRecur) {//删除重发前，需要让其选择范围
                recurs.add(item);
            }
        }
        // Recurring items leave selects here and are handled separately by toRecycleForRepeat
        // after the normal items.
        selects.removeAll(recurs);

        //排除有子项的，排除后进行回收
        List<Thing> notRemoves = new ArrayList<>();
        for (Thing item : selects) {
            int childSum = ThingSys.getChildSum(item.getThingId(), Thing.ThingStatus.All);
            if (childSum > 0) {
                if (!ConfirmDialog.confirm(getActivity(), "",
                        getString(R.string.hasChildsToRecy, item.getTitle(), String.valueOf(childSum)))
                ) {
                    notRemoves.add(item);
                }
            }
        }
        // Items whose confirmation was declined are dropped; items without children never reach
        // the confirmation.
        selects.removeAll(notRemoves);

        if (selects.size() > 0) {
            new ThingSys().toRecycle(selects, Thing.DoRange.One);
        }
        //重发回收（单个)
        toRecycleForRepeat(recurs);

        // Reloads only if something was sent to recycling. Recurring items count even when their
        // range dialog was cancelled.
        if (selects.size() > 0 || recurs.size() > 0) {
            reBindData();
            new ThingHelper().checkRecycle(getContext());
        }
    }

    private void toRecycleForRepeat(List<Thing> recurs) {
        if (recurs == null || recurs.size() < 1) {
            return;
        }

        // Each recurring item gets its own range dialog. A cancelled dialog or LookAll skips that
        // item.
        for (Thing re : recurs) {
            if (re.getRecurType() != Thing.ThingRecurType.NoRecur) {
                Thing.DoRange range = RangeSelectDialog.showDialog(getActivity(), re.getTitle(), false);
                if (range == null || range == Thing.DoRange.LookAll) {
                    continue;
                }

                List<Thing> one = new ArrayList<>();
                one.add(re);
                new ThingSys().toRecycle(one, range);
            }
        }
    }


    private void toRecycleMore() {
        final List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        // Multi-recycle needs one confirmation of the count before the per-item checks in
        // toRecycleMore run.
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
                .setMessage(String.format(getString(R.string.moreToRecycle), String.valueOf(selects.size())))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        toRecycleMore(selects);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    //endregion

    //region 完成

    private void onFinishClick(int position) {
        setFinish(position);
    }

    private void setFinish(int position) {
        ThingItemData item = mProvider.get(position);
        if (item == null) {
            return;
        }

        final Thing thing = item.getThing();
        Thing.ThingStatus status = thing.getStatus();
        if (status == Thing.ThingStatus.Todo) {
            int childSum = ThingSys.getChildSum(thing.getThingId(), Thing.ThingStatus.Todo);
            if (childSum > 0) {//有未完成的子事项
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsComplete, thing.getTitle(), String.valueOf(childSum)))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                setFinish(thing, false);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                setFinish(thing, true);
            }
        } else {
            setFinish(thing, true);
        }
    }

    //复选 单个多个
    public void setFinishMore(boolean isSet) {
        // Closes one popup layer first. Because closeAllWin can also clear the selection when no
        // popup is open, getSelects can then come back empty and nothing is changed.
        closeAllWin();

        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            return;
        }

        // Only finishing asks about unfinished children. Declined items are removed, and
        // un-finishing applies to all selected items.
        if (isSet) {
            List<Thing> moreChild = new ArrayList<>();
            for (Thing item : selects) {
                int childSum = ThingSys.getChildSum(item.getThingId(), Thing.ThingStatus.Todo);
                if (childSum > 0) {//有未完成的子事项
                    if (!ConfirmDialog.confirm(getActivity(), "",
                            getString(R.string.hasChildsComplete, item.getTitle(), String.valueOf(childSum)))

                            ) {
                        moreChild.add(item);
                    }
                }
            }
            selects.removeAll(moreChild);
        }

        if (selects.size() < 1) {
            return;
        }

        new ThingSys().setFinish(selects, isSet);
    }

    private void setFinish(Thing thing, boolean hasUndo) {
        Voice.playSound(getContext(), Voice.VoiceType.voiceFinish);

        List<Thing> list = new ArrayList<>();
        list.add(thing);
        // The flag is read from the thing's status before the change is applied.
        new ThingSys().setFinish(list, thing.getStatus() == Thing.ThingStatus.Todo);

        if (hasUndo) {
            undoFinish(thing);
        }
    }

    private void undoFinish(final Thing thing) {
        mUndoView.setVisibility(View.VISIBLE);
        mUndoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Voice.playSound(getContext(), Voice.VoiceType.voiceBe);
                view.setVisibility(View.GONE);

                Thing newThing = (Thing) thing.clone();
                newThing.setStatus(newThing.getStatus() == Thing.ThingStatus.Todo ? Thing.ThingStatus.Finish
                        : Thing.ThingStatus.Todo);

                List<Thing> list = new ArrayList<>();
                list.add(newThing);
                new ThingSys().setFinish(list, newThing.getStatus() == Thing.ThingStatus.Todo);
            }
        });
        setUndoVisGone();
    }

    //endregion

    //region 标签

    @Override
    public void onTagsSelected(String tagIds) {
        // Applies the same tag list to every selected item; an empty result list is still passed
        // on.
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            return;
        }

        List<Tag> tags = new ArrayList<>();
        // Empty pieces, such as those from leading or trailing commas in ",a,b,", and ids with no
        // matching tag are skipped.
        for (String tagId : tagIds.split(",")) {
            if (!tagId.isEmpty()) {
                Tag tag = TagSys.getById(tagId);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }

        new ThingSys().setTags(selects, tags);
    }

    //endregion

    //region 更多操作

    //复选 多个
    private void setOften(boolean isEnable) {
        // Reports success or failure with a toast and keeps the selection.
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        boolean flag = new ThingSys().setOften(selects, isEnable);
        Toast.makeText(getContext(), getString(flag ? R.string.saveSucceed : R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    private void copyTitle() {
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        // Joins the selected titles, one per line with a trailing newline, as plain text for the
        // clipboard, then clears the selection.
        StringBuilder sb = new StringBuilder();
        for (Thing item : selects) {
            sb.append(item.getTitle());
            sb.append("\n");

        }

        ClipboardManager myClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("TaskTree list", sb.toString());
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(getContext(), getString(R.string.copyToClipboard), Toast.LENGTH_SHORT).show();

        mProvider.clearSelect();
        mAdapter.notifyDataSetChanged();
        showBottomMenu();
    }

    //复制到(只能单个)
    private void copy() {
        // Copy needs exactly one selection; any other count shows the no-selection message.
        // Encrypted items are refused.
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() != 1) {
            disNoSelectNoteMsg();
            return;
        }

        if (selects.get(0).isEncrypt()) {
            Toast.makeText(getContext(), R.string.encrtyCopyMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        new ThingHelper().openCopy(getContext(), selects.get(0));
    }

    //复制到一项
    private void copyToOne() {
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        boolean isHasEncry = false;
        StringBuilder sb = new StringBuilder();
        // Builds "thingId,recurId" pairs joined by "&"; two items give "a,r1&b,r2" once the last
        // "&" is cut off.
        for (Thing item : selects) {
            sb.append(item.getThingId());
            sb.append(",");
            sb.append(item.getRecurId());
            sb.append("&");

            if (item.isEncrypt()) {
                isHasEncry = true;
            }
        }

        // One encrypted item is enough to require the password. The id string waits in mMargeIds
        // for copyToOneOfDescry.
        if (isHasEncry) {//发现有加密项，则要求密码
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.copyToOne);
        } else {
            new ThingHelper().openCopyToOne(getContext(), sb.substring(0, sb.length() - 1));
        }
    }

    /**
     * Does nothing if no id string was stored.
     */
    private void copyToOneOfDescry() {
        if (!mMargeIds.isEmpty()) {
            new ThingHelper().openCopyToOne(getContext(), mMargeIds);
        }
    }


    //分享(选多项时)
    private void share() {
        closeMoreWin();
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        boolean isHasEncry = false;
        StringBuilder sb = new StringBuilder();
        for (Thing item : selects) {
            sb.append(item.getThingId());
            sb.append(",");
            sb.append(item.getRecurId());
            sb.append("&");

            if (item.isEncrypt()) {
                isHasEncry = true;
            }
        }

        // Uses the same "id,recurId&..." format as copyToOne. The share title is the root item's
        // title, or empty if the root is gone.
        if (isHasEncry) {//发现有加密项，则要求密码
            mMargeIds = sb.substring(0, sb.length() - 1);
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.share);
        } else {
            Thing thing = ThingSys.getThing(mThingId, "");
            new ShareHelper().startShareManyBody(getContext(), sb.substring(0, sb.length() - 1), thing != null ? thing.getTitle() : "");
        }
    }

    private void shareOfDescry() {
        if (!mMargeIds.isEmpty()) {
            Thing thing = ThingSys.getThing(mThingId, "");
            new ShareHelper().startShareManyBody(getContext(), mMargeIds, thing != null ? thing.getTitle() : "");
        }
    }


    //合并
    private void merge() {
        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        boolean isHasEncry = false;
        StringBuilder sb = new StringBuilder();
        for (Thing item : selects) {
            // Only items of type Thing are merged. The ids are joined with a trailing comma kept,
            // so two items give "a,b,".
            if (item.getThingType() != Thing.ThingType.Thing) {//不能合并文件夹
                continue;
            }

            sb.append(item.getThingId());
            sb.append(",");

            if (item.isEncrypt()) {//发现有加密项，则要求密码
                isHasEncry = true;
            }
        }

        // The password is asked for if any merged item is encrypted; mergeOfDescry then opens the
        // merge with the stored ids.
        if (isHasEncry) {
            mMargeIds = sb.toString();
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.merge);
        } else {
            //打开合并窗口
            ThingHelper.openMerge(getContext(), sb.toString());
        }
    }

    private void mergeOfDescry() {
        if (!mMargeIds.isEmpty()) {//打开合并窗口
            ThingHelper.openMerge(getContext(), mMargeIds);
        }
    }

    //加密
    private void setEncryMore(boolean isEncry) {
        closeMoreWin();
        // Stops here if the helper reports that no encryption password is set.
        if (ThingHelper.isNoSetEncryPw(getFragmentManager())) {
            return;
        }

        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        // Encrypting runs immediately, while decrypting waits for the password and then runs from
        // onEncryPwOk's setEncry branch.
        if (isEncry) {
            new ThingHelper().dataAndAnnexEncryDecry(getContext(), selects, true, true);
            Toast.makeText(getContext(), getString(R.string.encrypt), Toast.LENGTH_SHORT).show();
        } else {
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.setEncry);
        }
    }

    //将当前层级的完成项移到回收站（需确认）
    public void oneLevelFinishToRecycle() {
        // Collects finished direct children of the root from the built tree, then recycles them as
        // single occurrences after confirmation.
        final List<Thing> finishsList = mProvider.getOneLevelFinishList();
        if (finishsList.size() < 1) {
            return;
        }

        new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
                .setMessage(getString(R.string.finishToRecycleMsg))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        new ThingSys().toRecycle(finishsList, Thing.DoRange.One);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Rereads the per-tree check-icon flag and redraws every row.
     */
    public void reSetDisFinishCheck() {
        mIsDisFinishCheck = ConfigCenter.isThingTreeDisCheck(mThingId);
        mAdapter.notifyDataSetChanged();
    }

    public void setListener(TreeListFragmentSelectListener myListener) {
        this.myListener = myListener;
    }
    //endregion

    //region 更多操作
    private void openMoreWin() {
        // The more popup is created once and reused. The open and single-copy entries are hidden
        // when more than one item is selected.
        if (mMode != MODE_ALL) {
            return;
        }

        if (mBottomMorePopwin == null) {
            mBottomMorePopwin = AppUtils.createPopupWindow(getActivity(), R.layout.thing_more_menu);
            View contentView = mBottomMorePopwin.getContentView();
            contentView.findViewById(R.id.bottom_menu_tag).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_delOften).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_addOften).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copy).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_open_list).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_delFinish).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_finish).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_decry).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_encry).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copy_note).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_share).setOnClickListener(this);
            contentView.findViewById(R.id.bottom_menu_copyToOne).setOnClickListener(this);
        }

        View contentView = mBottomMorePopwin.getContentView();
        int sum = mProvider.getSelectedSum();
        contentView.findViewById(R.id.bottom_open_list).setVisibility(sum > 1 ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.bottom_menu_copy_note).setVisibility(sum > 1 ? View.GONE : View.VISIBLE);

        // The y offset is in pixels, not dp.
        mBottomMorePopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.LEFT, 0, -200);
    }

    private void closeMoreWin() {
        if (mBottomMorePopwin != null) {
            mBottomMorePopwin.dismiss();
        }
    }
    //endregion

    private void disNoSelectNoteMsg() {
        Toast.makeText(getContext(), R.string.noSelectThing, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the selected rows to their things in list order. Returns an empty list, never null,
     * when nothing is selected.
     */
    private List<Thing> getSelects() {
        List<Thing> things = new ArrayList<>();
        List<ThingItemData> selectedList = mProvider.getSelectedList();
        if (selectedList.size() > 0) {
            for (ThingItemData item : selectedList) {
                things.add(item.getThing());
            }
        }
        return things;
    }

    /**
     * One selection edits that item's time and alarm. Several selections open an empty time dialog
     * whose result goes to all of them.
     */
    private void setDateTimeMore() {
        int sum = mProvider.getSelectedSum();
        if (sum < 1) {
            return;
        }

        if (sum == 1) {
            setDateTime(mProvider.getSelectedList().get(0));
        } else {
            // Clearing mEditThing sends onTimesSet down the multi-item path.
            mEditThing = null;

            ThingTimeSetFragment timeFragment = ThingTimeSetFragment.newInstance(TreeListFragment.this, "", "", "", false, false);
            timeFragment.show(getFragmentManager(), KEY_TIME_SET_FRAG);
        }
    }


    //endregion

    private void onAddClick() {
        // The add button does double duty: with one selection it opens the add menu, and with zero
        // or several it tries to merge.
        if (mProvider.getSelectedSum() == 1) {
            ThingItemData item = mProvider.getSelectedList().get(0);
            if (item.getThing().getRecurType() != Thing.ThingRecurType.NoRecur) {//重发项，不能添加子项或者同层级项
                Toast.makeText(getContext(), getString(R.string.recyNotAddChild), Toast.LENGTH_SHORT).show();
            } else {
                showAddChildOrBrotherMenu();
            }
        } else {
            merge();
        }
    }

    private void showAddChildOrBrotherMenu() {
        if (mAddChildMenPopwin == null) {
            mAddChildMenPopwin = AppUtils.createPopupWindow(getActivity(), R.layout.add_child_menu);
            View contentView = mAddChildMenPopwin.getContentView();
            contentView.findViewById(R.id.img_addAboveText).setOnClickListener(this);
            contentView.findViewById(R.id.img_addAboveSpeech).setOnClickListener(this);
            contentView.findViewById(R.id.img_addAbovePhoto).setOnClickListener(this);
            contentView.findViewById(R.id.img_addAboveScan).setOnClickListener(this);

            contentView.findViewById(R.id.img_addBelowText).setOnClickListener(this);
            contentView.findViewById(R.id.img_addBelowSpeech).setOnClickListener(this);
            contentView.findViewById(R.id.img_addBelowPhoto).setOnClickListener(this);
            contentView.findViewById(R.id.img_addBelowScan).setOnClickListener(this);

            contentView.findViewById(R.id.img_addChildText).setOnClickListener(this);
            contentView.findViewById(R.id.img_addChildSpeech).setOnClickListener(this);
            contentView.findViewById(R.id.img_addChildPhoto).setOnClickListener(this);
            contentView.findViewById(R.id.img_addChildScan).setOnClickListener(this);
        }

        // Shown 50dp above the bottom so it sits over the bottom menu.
        mAddChildMenPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, DensityUtil.dpToPx(getContext(), 50f));
    }

    private void closeLevelWin() {
        if (mBottomLevelPopwin != null) {
            mBottomLevelPopwin.dismiss();
        }
    }

    private void openLevel() {
        if (mMode != MODE_ALL) {
            return;
        }

        if (mBottomLevelPopwin == null) {
            mBottomLevelPopwin = AppUtils.createPopupWindow(getActivity(), R.layout.level_menu_layout);
            View contentView = mBottomLevelPopwin.getContentView();
            contentView.findViewById(R.id.imgLevel1).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel2).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel3).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel4).setOnClickListener(this);
            contentView.findViewById(R.id.imgLevel5).setOnClickListener(this);
        }

        // Picking a level in this popup calls setLevel with 1 to 5.
        mBottomLevelPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -200);
    }


    //region RecyclerView相关事项

    @Override
    public boolean canDropMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //排除根
        return source.getLayoutPosition() > 0 && target.getLayoutPosition() > 0;
    }

    /**
     * Covering a row makes the dragged item its child. The root row, expanded rows and recurring
     * items cannot be cover targets.
     */
    @Override
    public boolean canDropCover(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //排除根节点
        int position = target.getLayoutPosition();
        if (position < 1) {
            return false;
        }

        ThingItemData item = mProvider.get(position);
        if (item.isExpland()) {//已展开的项不可作为目标
            return false;
        }

        //只有非重发项可以作为父项
        return item.getThing().getRecurType() == Thing.ThingRecurType.NoRecur;
    }

    /**
     * Only the horizontal scroll of the row content moves. The background shows the recycle look
     * for leftward movement (moveX of zero or less) and the time look for rightward movement.
     */
    @Override
    public void onSwipeing(RecyclerView.ViewHolder viewHolder, float moveX, boolean isCurrentlyActive) {
        if (mMode != MODE_ALL) {
            return;
        }

        if (isCurrentlyActive) {
            if (moveX <= 0f) {//到回收站
                viewHolder.itemView.setBackgroundResource(R.drawable.swipe_item_bg_recycle);
                ((ViewGroup) viewHolder.itemView).getChildAt(0).setBackgroundResource(mSwipeColorResId);
            } else {//时间设置
                viewHolder.itemView.setBackgroundResource(R.drawable.swipe_item_bg_time);
                ((ViewGroup) viewHolder.itemView).getChildAt(0).setBackgroundResource(R.color.windowBackground);
            }
        }

        // scrollTo uses the opposite sign, so a moveX of 120 shifts the content 120px to the
        // right.
        viewHolder.itemView.scrollTo(-((int) moveX), 0);
    }

    /**
     * A left swipe recycles. Any other direction redraws the row to undo the offset and opens the
     * time dialog for it.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (mMode != MODE_ALL) {
            return;
        }

        int position = viewHolder.getLayoutPosition();
        if (direction == ItemTouchHelper.LEFT) {
            toRecycle(position);
        } else {//时间设置
            mAdapter.notifyItemChanged(position);

            setDateTime(mProvider.get(position));
        }
    }

    /**
     * Records the target and indents the dragged row so the user sees it will become a child;
     * onDragEnd applies it.
     */
    @Override
    public void onDragCover(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        mDragCoverTargetPosition = target.getLayoutPosition();

        source.itemView.setPadding(mDragCoverLeftPadding, 0, 0, 0);
        Drawable background = source.itemView.getBackground();
        background.setAlpha(200);
        mLastDoType = DragSortListener.DoType.Cover;
    }

    /**
     * Undoes the indent when the drag leaves the cover target.
     */
    @Override
    public void onCancleCover(RecyclerView.ViewHolder source) {
        source.itemView.setBackgroundColor(mDragColor);
        source.itemView.setPadding(0, 0, 0, 0);

        mLastDoType = DragSortListener.DoType.Null;
    }

    /**
     * Restores the row's look, then saves the result. A cover sets a new parent; a plain move
     * saves the new order relative to the neighbouring row. On failure the list is reloaded so it
     * matches storage again.
     */
    @Override
    public void onDragEnd(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setBackgroundColor(mDragColor);
        viewHolder.itemView.setBackground(getContext().getDrawable(R.drawable.list_item_background));
        viewHolder.itemView.setElevation(0);
        viewHolder.itemView.setTranslationZ(0);
        viewHolder.itemView.setPadding(0, 0, 0, 0);

        int position = viewHolder.getLayoutPosition();
        // If the last event before release was a cover, the drop counts as reparenting even if
        // moves happened before it.
        switch (mLastDoType) {
            case Cover:
                if (position != mDragCoverTargetPosition) {
                    if (!mProvider.setParent(getContext(), position, mDragCoverTargetPosition)) {
                        bindData();
                        Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                if (mDragStartPosition != position) {
                    if (!mProvider.dragSort(getContext(), position)) {
                        bindData();
                    }
                }
                break;
        }

        // Resets the drag state so the next drag starts clean.
        mDragStartPosition = -1;
        mDragCoverTargetPosition = -1;
        mLastDoType = DragSortListener.DoType.Null;
    }

    /**
     * Each step swaps the dragged row with the row it passes, so mData stays in the visible order
     * until onDragEnd saves it.
     */
    @Override
    public void onDragMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        source.itemView.setBackgroundColor(mDragColor);
        source.itemView.setPadding(0, 0, 0, 0);

        mProvider.move(source.getLayoutPosition(), target.getLayoutPosition());
        mAdapter.notifyItemMoved(source.getLayoutPosition(), target.getLayoutPosition());
        mLastDoType = DragSortListener.DoType.Move;
    }

    /**
     * Holds the loaded tree and its flattened visible rows. Row 0 is always the root at level 0,
     * and each deeper row's level is its depth below the root.
     */
    public class MyDataProvider {
        private Thing mTreeThing;//当前主树

        /**
         * Ids of expanded items, stored as ",a,b,"; checks test for ",id," so that one id cannot
         * match part of another.
         */
        private String mExplandIds = "";
        public int mId;
        /**
         * Depth counter for bindThing: raised on entering a parent's children and lowered on
         * leaving, so it returns to 0 after a full pass.
         */
        private int mLevel = 0;//层级
        private List<ThingItemData> mData = new ArrayList<>();

        /**
         * Rebuilds the flattened rows from the tree already in memory without querying children
         * again, keeping the given selection.
         */
        private void reBindThing(List<String> ids) {
            mData.clear();
            mId = 0;

            mId++;
            ThingItemData itemData = new ThingItemData(0, mTreeThing);
            itemData.setLevel(0);
            itemData.setExpland(mExplandIds.contains("," + mThingId + ","));
            if (ids != null) {
                itemData.setSelected(ids.contains(mThingId));
            }
            mData.add(itemData);

            bindThing(mTreeThing, ids);
        }

        //获取当前选择的id 集合
        private List<String> getSelectIds() {
            List<String> list = new ArrayList<>();
            for (ThingItemData item : mData) {
                if (item.isSelected()) {
                    list.add(item.getThing().getThingId());
                }
            }

            // Returns null rather than an empty list when nothing is selected; bindThing treats
            // null as no selection.
            return list.size() <= 0 ? null : list;
        }

        /**
         * Loads the saved expanded-ids string for the current root.
         */
        public void initExplnIds() {
            mExplandIds = ConfigCenter.getThingTreeStatu(mThingId);
        }

        /**
         * Full load: fetches the root, builds the whole child tree from ThingSys, then flattens
         * the expanded parts. It runs on GetDataTask's background thread.
         */
        public void bindData(List<String> selects) {
            mData.clear();
            mId = 0;

            //绑定根事项
            mTreeThing = ThingSys.getThing(mThingId, "");
            if (mTreeThing == null) {
                closeActivity();
                return;
            }
            ThingItemData itemData = new ThingItemData(mId++, mTreeThing);
            itemData.setLevel(0);
            itemData.setExpland(mExplandIds.contains("," + mThingId + ","));
            if (selects != null) {
                itemData.setSelected(selects.contains(mThingId));
            }
            mData.add(itemData);

            // The config flag decides whether finished children are kept in the tree at all.
            buildDescendantsTree(mTreeThing, ConfigCenter.isThingTreeDisFinish(mThingId));

            bindThing(mTreeThing, selects);
        }

        /**
         * Recursively fills each item's child list: finished items are dropped when hidden, each
         * recurring series is cut to one row, and the rest is sorted. Recurring items are never
         * descended into.
         */
        private void buildDescendantsTree(Thing parentRec, boolean isShowAll) {
            if (parentRec == null) {
                return;
            }

            List<Thing> list = ThingSys.getChildList(parentRec.getThingId(), Thing.ThingStatus.All);
            if (list.size() < 1) {
                return;
            }

            // Finished items are removed before recurring duplicates are removed, so a recurring
            // series whose occurrences are all finished disappears here.
            if (!isShowAll) {//不显示完成项时，去除完成项
                List<Thing> removeLs = new ArrayList<>();
                for (Thing thi : list) {
                    if (thi.getStatus() == Thing.ThingStatus.Finish) {
                        removeLs.add(thi);
                    }
                }
                list.removeAll(removeLs);
            }

            //去除重发项的多余项
            List<Thing> recurs = removeRecur(list);
            //排序
            ThingSort.sortListTree(recurs);
            //绑定
            parentRec.setChilds(recurs);

            // Only non-recurring children get their own children loaded.
            for (Thing recur : recurs) {
                if (recur.getRecurType() == Thing.ThingRecurType.NoRecur) {
                    buildDescendantsTree(recur, isShowAll);
                }
            }
        }

        //去除重发的重复项，每个重发事项只保留一项
        synchronized private List<Thing> removeRecur(List<Thing> list) {
            //排序
            ThingSort.sortListByIdStartDate(list, true);

            List<Thing> result = new ArrayList<Thing>();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Thing item = list.get(i);
                if (item.getRecurType() == Thing.ThingRecurType.NoRecur) {//普通项
                    result.add(item);
                } else {//重发项
                    // Once an occurrence of this id has been kept, later ones are skipped.
                    if (hasId(result, item.getThingId())) {
                        continue;
                    }

                    if (item.getStatus() == Thing.ThingStatus.Todo) {
                        result.add(item);
                        continue;
                    }

                    // The last element has no next entry to compare with, so it is kept.
                    if (i == size - 1) {
                        result.add(item);
                        continue;
                    }

                    // A finished occurrence is kept only when it is the last of its id in the
                    // sorted list.
                    Thing next = list.get(i + 1);
                    if (!next.getThingId().equals(item.getThingId())) {
                        result.add(item);
                    }
                }
            }

            return result;
        }

        /**
         * Linear scan by thing id; the result list is small per parent, so each check walks at
         * most the rows already kept.
         */
        private boolean hasId(List<Thing> list, String id) {
            for (Thing item : list) {
                if (item.getThingId().equals(id)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Depth-first search of parent's descendants using equals; returns null if no match is
         * found.
         */
        private Thing getThingForThisTree(Thing thing, Thing parent) {
            for (Thing child : parent.getChilds()) {
                if (child.equals(thing)) {
                    return child;
                }

                Thing found = getThingForThisTree(thing, child);
                if (found != null) {
                    return found;
                }
            }

            return null;
        }

        /**
         * Appends thing's children in order. Each child's subtree is added right after it only
         * when its id is in the expanded set, which gives the indented pre-order that the adapter
         * draws.
         */
        private void bindThing(Thing thing, List<String> selects) {
            if (thing == null) {
                return;
            }
            mLevel++;

            Thing childItem;
            ThingItemData itemData;
            for (Thing item : thing.getChilds()) {
                childItem = item;

                itemData = new ThingItemData(mId++, childItem);
                itemData.setLevel(mLevel);

                boolean isExpand = mExplandIds.contains("," + childItem.getThingId() + ",");
                // A row counts as expanded only if it is in the expanded set and has children, so
                // the adapter never shows an open arrow on an empty item.
                itemData.setExpland(isExpand && childItem.getChilds() != null && childItem.getChilds().size() > 0);
                if (selects != null) {
                    itemData.setSelected(selects.contains(childItem.getThingId()));
                }
                mData.add(itemData);

                // Recursion follows the saved expanded state even when the child list is empty;
                // such a child adds no rows.
                if (isExpand) {
                    bindThing(childItem, selects);
                }
            }

            mLevel--;
        }

        /**
         * Returns null for an index outside the list instead of throwing; several callers check
         * for that null.
         */
        public ThingItemData get(int index) {
            if (mData != null && index >= 0 && index < mData.size()) {
                return mData.get(index);
            }
            return null;
        }

        public List<ThingItemData> getAll() {
            return mData;
        }

        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Returns a new list each time, so callers may change it without touching mData.
         */
        public List<ThingItemData> getSelectedList() {
            List<ThingItemData> list = new ArrayList<>();
            for (ThingItemData item : mData) {
                if (item.isSelected()) {
                    list.add(item);
                }
            }
            return list;
        }

        public int getSelectedSum() {
            if (mData == null) {
                return 0;
            }

            int sum = 0;
            for (ThingItemData itemData : mData) {
                if (itemData.isSelected()) {
                    sum++;
                }
            }
            return sum;
        }

        public void clearSelect() {
            for (ThingItemData item : mData) {
                item.setSelected(false);
            }
        }

        /**
         * Changes only the flattened view, not the tree or storage.
         */
        public boolean remove(int position) {
            if (position < 0 || position >= mData.size()) {
                return false;
            }

            mData.remove(position);
            return true;
        }

        /**
         * Returns true when there is nothing to do (negative source, same row or missing target).
         * After a successful reparent under an encrypted item, the moved item's data is encrypted
         * as well.
         */
        public boolean setParent(Context con, int from, int to) {
            if (from < 0 || from == to) {
                return true;
            }

            List<Thing> list = new ArrayList<>();
            list.add(get(from).getThing());

            ThingItemData toItem = get(to);
            if (toItem == null) {
                return true;
            }

            Thing parent = toItem.getThing();
            boolean flag = new ThingSys().setParent(list, parent.getThingId());
            if (flag && parent.isEncrypt()) {//移到加密项中
                new ThingHelper().dataAndAnnexEncryDecry(con, list, true, false);
            }

            return flag;
        }

        /**
         * Saves a dropped row's new position. The row below is used as the reference, or the row
         * above when the dropped row is last; only a result of 1 from ThingSys counts as success.
         */
        public boolean dragSort(Context con, int position) {
            if (position < 1 || position >= getCount()) {
                return false;
            }

            ThingItemData current = get(position);
            ThingItemData border;
            boolean isPrev = false;

            // With 5 rows, a drop at position 4 uses row 3 with isPrev true, and a drop at 2 uses
            // row 3 with isPrev false.
            if (position == getCount() - 1) {//最后一项，则参考上一项
                isPrev = true;
                border = get(position - 1);
            } else {//下一项
                isPrev = false;
                border = get(position + 1);
            }

            boolean flag;
            String oldParentId = current.getThing().getParentId();
            String id = current.getThing().getThingId();
            // The old parent id is read before the call, so the check below can tell whether the
            // drop changed the parent.
            if (new ThingSys().dragSort(current.getThing(), border.getThing(), isPrev, Thing.ThingStatus.All) == 1) {
                flag = true;
            } else {
                flag = false;
            }

            if (flag) {
                Thing thing = ThingSys.getThing(id, "");
                // Reloads the item after the sort, because dropping it next to a row at another
                // depth can give it a new parent.
                if (!oldParentId.equals(thing.getParentId())) {//父项改变且新父项已加密，则内容要加密
                    Thing parentThing = ThingSys.getThing(thing.getParentId(), "");
                    if (parentThing != null && parentThing.isEncrypt()) {
                        List<Thing> dragThings = new ArrayList<>();
                        dragThings.add(thing);
                        new ThingHelper().dataAndAnnexEncryDecry(con, dragThings, true, false);
                    }
                }
            }
            return flag;
        }

        /**
         * Swaps only the two given entries, which matches the one-step moves from onDragMove.
         */
        public void move(int oldPosition, int newPosition) {
            Collections.swap(mData, oldPosition, newPosition);
        }

        /**
         * Reads only the root's direct children in the built tree, so finished items are found
         * only when the tree keeps them.
         */
        public List<Thing> getOneLevelFinishList() {
            List<Thing> finishLs = new ArrayList<>();
            for (Thing thing : mTreeThing.getChilds()) {
                if (thing.getStatus().equals(Thing.ThingStatus.Finish)) {
                    finishLs.add(thing);
                }
            }

            return finishLs;
        }

        /**
         * The root's state decides the direction: if it is collapsed, every item that has children
         * is expanded; if it is open, the set is reset to "," and everything collapses. The result
         * is saved per root.
         */
        public void toogleAll() {
            mExplandIds = ",";

            ThingItemData itemData = get(0);
            if (!itemData.isExpland()) {//未展开，则添加
                mExplandIds += mThingId + ",";

                getExplandAllId(mTreeThing);
            }

            reBindThing(getSelectIds());

            //保存
            ConfigCenter.setThingTreeStatu(mThingId, mExplandIds);
        }

        /**
         * Removes or appends one id, then reflattens and saves. Removing replaces ",id," with ","
         * so ",a,b," becomes ",b," when a is collapsed.
         */
        public void toggleItem(ThingItemData data) {
            if (data.isExpland()) {
                mExplandIds = mExplandIds.replace("," + data.getThing().getThingId() + ",", ",");
            } else {
                mExplandIds += data.getThing().getThingId() + ",";
            }

            reBindThing(getSelectIds());

            //保存
            ConfigCenter.setThingTreeStatu(mThingId, mExplandIds);
        }

        //收缩该项,并返回影响的项数
        public int collapse(int position) {
            // Returns -1 if the row is not expanded, otherwise how many rows were removed so the
            // adapter can be told the exact range.
            ThingItemData itemData = get(position);
            if (!itemData.isExpland()) {//未展开状态，则直接返回
                return -1;
            }

            Thing thing = itemData.getThing();

            int itemCount = getCount();
            ThingItemData item;
            List<ThingItemData> removeLs = new ArrayList<ThingItemData>();
            // Descendants are the rows right after this one with a higher level. With a row at
            // level 1 followed by levels 2, 3, 2, 1, three rows are removed.
            for (int i = position + 1; i < itemCount; i++) {
                item = get(i);
                if (item.getLevel() <= itemData.getLevel()) {
                    break;
                }

                removeLs.add(item);
            }

            if (removeLs.size() > 0) {
                for (ThingItemData rem : removeLs) {
                    mData.remove(rem);
                }

                // Only this item's id leaves the expanded set; ids of expanded descendants stay,
                // so reopening it restores their state.
                mExplandIds = mExplandIds.replace("," + thing.getThingId() + ",", ",");
            }

            return removeLs.size();
        }

        /**
         * Recursively appends the ids of all descendants that have children; leaves are not added
         * because they have nothing to expand.
         */
        private void getExplandAllId(Thing thing) {
            for (Thing chl : thing.getChilds()) {
                if (chl.getChilds().size() > 0) {
                    mExplandIds += chl.getThingId() + ",";
                }

                getExplandAllId(chl);
            }
        }

    }

    //endregion

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * Adapter-wide drawing values; the constructor fills them once.
         */
        private Context mContext = getContext();
        private int mLevLeftDp;
        private int mSp3 = 0;
        private int[] mLevelColorArray;
        private String noteImgDir;
        private int mFinishColor;

        private int mBgItemSelectColor;

        public MyAdapter() {
            super();

            Context context = getContext();
            mLevLeftDp = DensityUtil.dpToPx(context, 1f);
            // Indent per level is 18dp in pixels; at a density of 3 a level-2 row is padded 108px.
            mLevLeftDp = mLevLeftDp * 18;
            mSp3 = DensityUtil.dpToPx(context, 1f) * 3;

            // Five colors indexed by priority minus one, so a priority from 1 to 5 maps to level1
            // to level5.
            mLevelColorArray = new int[5];
            mLevelColorArray[0] = ContextCompat.getColor(context, R.color.level1);
            mLevelColorArray[1] = ContextCompat.getColor(context, R.color.level2);
            mLevelColorArray[2] = ContextCompat.getColor(context, R.color.level3);
            mLevelColorArray[3] = ContextCompat.getColor(context, R.color.level4);
            mLevelColorArray[4] = ContextCompat.getColor(context, R.color.level5);

            mFinishColor = SkinUtil.getColor("textFinishTitleColor");
            mFinishColor = ContextCompat.getColor(context, R.color.finishTitle);

            // Thumbnail files are looked up as this directory plus the thing id plus ".png".
            noteImgDir = ThingHelper.getThingThumbnailDir(mContext) + File.separator;

            mBgItemSelectColor = SkinUtil.getColor("bgItemSelected");
        }

        @Override
        public long getItemId(int position) {
            // Uses the thing's hash code as the row id.
            return mProvider.get(position).getThing().hashCode();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tree_list_item, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return mProvider.getCount();
        }

        /**
         * Draws one row from its ThingItemData: selection background, title, indent, check icon,
         * expand arrow and thumbnail. It attaches listeners that read the holder's layout position
         * at click time, so they act on the row's current position after moves.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            ThingItemData itemData = mProvider.get(position);
            if (itemData.isSelected()) {
                holder.mLyMain.setBackgroundColor(mBgItemSelectColor);
            } else {
                holder.mLyMain.setBackgroundResource(R.drawable.list_item_background);
            }
            holder.mLyMain.setPadding(0, 0, 0, 0);

            Thing thing = itemData.getThing();

            //普通处理
            String tt = thing.getTitle();

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(tt);
            if (thing.getStatus() == Thing.ThingStatus.Finish) {
                // Finished titles are colored and underlined. The spans are exclusive at both
                // ends, so the time and tag text appended next keeps the normal style.
                sb.setSpan(new ForegroundColorSpan(mFinishColor), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Time and tag text follows the title on the same line; the config flag decides
            // whether tags are included.
            sb.append(ThingHelper.getTimeTagStrForTree(mContext, itemData.getThing(), ConfigCenter.isDisTagOfTree()));

            holder.mTxtTitle.setText(sb);

            // Indentation comes only from left padding on the level area; level 0, the root, gets
            // none.
            holder.mFlyLevel.setPadding(itemData.getLevel() * mLevLeftDp, 0, 0, 0);

            if (mIsDisFinishCheck) {
                holder.imgCheck.setVisibility(View.VISIBLE);
                holder.imgCheck.setImageResource(thing.getStatus() == Thing.ThingStatus.Todo ? R.drawable.ic_check_round_no : R.drawable.ic_check_round);
                // The check icon is tinted by priority, like the arrow icon in setLevelImg.
                holder.imgCheck.setColorFilter(mLevelColorArray[thing.getPriority() - 1]);
            } else {
                holder.imgCheck.setVisibility(View.GONE);
                // Without the check icon, a 3dp right padding is added to the row.
                holder.mLyMain.setPadding(0, 0, mSp3, 0);
            }

            setLevelImg(holder, itemData);

            //region 缩略图显示
            File file = new File(noteImgDir + itemData.getThing().getThingId() + ".png");
            // A thumbnail is shown only when a file exists for this id.
            if (file.exists()) {
                holder.mImgThing.setVisibility(View.VISIBLE);
                holder.mImgThing.setImageURI(Uri.fromFile(file));
            } else {
                holder.mImgThing.setVisibility(View.GONE);
            }
            //endregion

            holder.mLyMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tap on the row body toggles selection or opens the editor; see onItemClick.
                    onItemClick(holder.getLayoutPosition());
                }
            });

            holder.imgCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFinishClick(holder.getLayoutPosition());
                }
            });

            holder.mLyMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(holder.getLayoutPosition());
                    return true;
                }
            });

            holder.mFlyLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemLevelClick(holder.getLayoutPosition());
                }
            });

            holder.mFlyLevel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLevelLongClick(holder);
                    return true;
                }
            });

            // In select mode the check icon is replaced by a select button that reports the item
            // to the host.
            if (mMode == MODE_SELECT) {
                holder.imgCheck.setVisibility(View.GONE);
                holder.mTvSelect.setVisibility(View.VISIBLE);
                holder.mTvSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemSelected(holder.getLayoutPosition());
                    }
                });
            }
        }

        /**
         * Items with children show a down arrow when expanded or a right arrow when collapsed;
         * items without children show a dot icon.
         */
        private void setLevelImg(MyViewHolder holder, ThingItemData thing) {
            if (hasChild(thing.getThing())) {
                holder.mImgLevel.setImageResource(thing.isExpland() ? R.drawable.ic_arrow_s_down : R.drawable.ic_arrow_s_right);
            } else {
                holder.mImgLevel.setImageResource(R.drawable.ic_brightness);
            }
            holder.mImgLevel.setColorFilter(mLevelColorArray[thing.getThing().getPriority() - 1]);
        }

        private boolean hasChild(Thing thing) {
            return thing.getChilds() != null && thing.getChilds().size() > 0;
        }


        /**
         * Caches a row's child views once, so binding does not look them up again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout mLyMain;
            public FrameLayout mFlyLevel;
            public TextView mTxtTitle;
            public ImageView imgCheck;
            public ImageView mImgLevel;
            public ImageView mImgThing;
            public TextView mTvSelect;

            public MyViewHolder(View view) {
                super(view);
                mLyMain = (FrameLayout) view.findViewById(R.id.lyItem);
                mFlyLevel = (FrameLayout) view.findViewById(R.id.flyLevel);
                mTxtTitle = (TextView) view.findViewById(R.id.txtTitle);
                mImgLevel = (ImageView) view.findViewById(R.id.imgLevel);
                mImgThing = (ImageView) view.findViewById(R.id.imgThing);
                mTvSelect = (TextView) view.findViewById(R.id.tvSelect);
                imgCheck = (ImageView) itemView.findViewById(R.id.img_check);
            }
        }
    }

    //region 选择相关

    private void onItemClick(int position) {
        // While anything is selected, a tap toggles the row's selection (only in MODE_ALL); with
        // no selection it opens the editor.
        ThingItemData itemData = mProvider.get(position);

        if (mProvider.getSelectedSum() > 0) {
            if (mMode == MODE_ALL) {
                itemData.setSelected(!itemData.isSelected());
                mAdapter.notifyItemChanged(position);

                showBottomMenu();
            }
        } else {
            openEdit(itemData.getThing());
        }
    }

    /**
     * A long press starts or extends the selection, and the bottom menu updates to match.
     */
    private void onItemLongClick(int position) {
        if (mMode != MODE_ALL) {
            return;
        }

        ThingItemData itemData = mProvider.get(position);
        itemData.setSelected(!itemData.isSelected());
        mAdapter.notifyItemChanged(position);

        showBottomMenu();
    }

    private void onItemLevelClick(int position) {
        toggleItem(position);
    }

    //展开或收缩项（根项则全部展开或收缩），无子项则打开编辑
    private void toggleItem(int position) {
        // A row without children opens its editor instead of toggling. The root row toggles the
        // whole tree; other rows toggle one branch.
        ThingItemData itemData = mProvider.get(position);
        if (itemData == null) {
            return;
        }

        if (itemData.getThing().getChildSum() < 1) {
            openEdit(itemData.getThing());
            return;
        }

        if (position == 0) {
            mProvider.toogleAll();
        } else {
            mProvider.toggleItem(itemData);
        }

        // The whole list is redrawn because toggling rebuilds mData, which can change many rows.
        mAdapter.notifyDataSetChanged();
        showBottomMenu();
    }

    /**
     * Drag starts only from a long press on the level area, and only in MODE_ALL.
     */
    private void onItemLevelLongClick(MyAdapter.MyViewHolder holder) {
        if (mMode != MODE_ALL) {
            return;
        }

        startDrag(holder);
    }

    /**
     * Used in MODE_SELECT to report one item to the host.
     */
    private void onItemSelected(int position) {
        if (myListener != null) {
            ThingItemData itemData = mProvider.get(position);
            myListener.onThingSelectedOne(itemData.getThing());
        }
    }

    /**
     * Keeps the bottom menu, title and listener in step with the selected count. With any
     * selection it shows the menu and "selected:count" as the title; with none it hides the menu
     * and restores the root title.
     */
    private void showBottomMenu() {
        if (mMode != MODE_ALL) {
            return;
        }

        if (mBottomMenuPopwin == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.tree_bottom_menu, null);
            mBottomMenuPopwin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.findViewById(R.id.bottom_menu_more).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_add).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_move).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_del).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_level).setOnClickListener(this);
            view.findViewById(R.id.bottom_menu_time).setOnClickListener(this);
        }

        int sum = mProvider.getSelectedSum();
        // The add button shows add for one selection and merge for several, matching onAddClick.
        if (sum > 0) {
            View contentView = mBottomMenuPopwin.getContentView();
            ImageView imgAdd = (ImageView) contentView.findViewById(R.id.imgAdd);
            TextView txtAdd = (TextView) contentView.findViewById(R.id.txtAdd);

            if (sum == 1) {
                imgAdd.setImageResource(R.drawable.ic_add_big);
                txtAdd.setText(getString(R.string.add));
            } else {
                imgAdd.setImageResource(R.drawable.ic_merge);
                txtAdd.setText(getString(R.string.merge));
            }

            mBottomMenuPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);

            getActivity().setTitle(getString(R.string.selected) + ":" + sum);

            if (myListener != null) {
                myListener.onMoreSelectChanged(true);
            }
        } else {
            mBottomMenuPopwin.dismiss();

            Thing thing = ThingSys.getThing(mThingId, "");
            if (thing != null) {
                getActivity().setTitle(thing.getTitle());
            }

            if (myListener != null) {
                myListener.onMoreSelectChanged(false);
            }

        }

    }

    /**
     * The root row cannot be dragged. An expanded row is collapsed first, so only that single row
     * moves and its children follow it through the saved parent link.
     */
    private void startDrag(MyAdapter.MyViewHolder holder) {//如果发现点击了根项，则可以禁用拖动
        if (mMode != MODE_ALL) {
            return;
        }

        if (holder.getLayoutPosition() < 1) {
            return;
        }

        mDragCoverTargetPosition = -1;
        mDragStartPosition = holder.getLayoutPosition();

        ThingItemData item = mProvider.get(mDragStartPosition);
        if (item.isExpland()) {//有子项要先闭合
            int currCount = mProvider.collapse(mDragStartPosition);

            if (currCount > 0) {
                // The removed children start right after the dragged row, so the range is that
                // position plus one for the returned count.
                mAdapter.notifyItemRangeRemoved(mDragStartPosition + 1, currCount);

                mProvider.get(mDragStartPosition).setExpland(false);

                holder.mImgLevel.setImageResource(R.drawable.ic_arrow_s_right);
            }
        }

        // The dragged row leaves the selection, and the bottom menu updates to the new count.
        item.setSelected(false);
        showBottomMenu();

        // Start dragging the item touched
        holder.itemView.setBackgroundColor(mDragColor);
        holder.itemView.setElevation(mDragElevation);
        holder.itemView.setTranslationZ(mDragElevation);
        mItemTouchHelper.startDrag(holder);
    }

    //endregion

    //将撤销框的效果消失
    private void setUndoVisGone() {
        // Hides the undo button after 3000 ms. The timer thread hands the hide to the UI thread,
        // and only while the activity is alive.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act != null && !act.isDestroyed()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUndoView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // Cancelling the old timer means a second undo offer gets the full 3000 ms instead of
        // being hidden by the first offer's timer.
        if (mUndoTimer != null) {
            mUndoTimer.cancel();
            mUndoTimer = null;
        }

        mUndoTimer = new Timer();
        mUndoTimer.schedule(task, 3000);
    }

    //region 接收更新数据
    @Override
    public void handleThingsEvent(ThingSys.ThingEvent event) {
        // Reloads the list for every listed change type. Other event types are ignored but still
        // reset the skip flag below.
        switch (event.type) {
            case add://添加
            case edit://修改
            case sortChild://自定义排序
            case setParent://设置父项
            case toRecycle://移到回收站
            case restoreRecycle://还原

            case setCompleted://设置为完成
            case setTime://时间设置
            case setLev://设置级别

            case setAlarm://设置闹钟
            case setEncrypt://设置加密
            case setTag://设置标签
                // False only right after a local single-row recycle, so that one event does not
                // redraw rows already removed.
                if (mIsReBindData) {
                    reBindData();
                }
                break;
        }
        // The skip covers just one event; the next event reloads as usual.
        mIsReBindData = true;
    }

    /**
     * ThingSys events may arrive off the main thread; bindData touches views, so it is posted to
     * the UI thread when needed.
     */
    private void reBindData() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindData();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData();
                }
            });
        }
    }


    /**
     * Reparents the current selection under newParentId, or the rows saved in openMove if the
     * selection was cleared meanwhile. Items that are the target itself or have the target among
     * their descendants are skipped with a toast.
     */
    private void move(String newParentId) {
        List<ThingItemData> selects = mProvider.getSelectedList();
        if (selects.size() < 1) {
            if (moveLs == null || moveLs.size() < 1) {
                return;
            }
            selects = moveLs;
        }

        List<Thing> moreThing = new ArrayList<>();
        for (ThingItemData select : selects) {
            // Skipped items are reported by title; if every item is skipped, the no-selection
            // message is shown instead.
            if (getToNoteIsOwnChilds(select.getThing(), newParentId)) {
                Toast.makeText(getContext(), getString(R.string.parentNotIsChilds) + ":" + select.getThing().getTitle(), Toast.LENGTH_SHORT).show();
                continue;
            }

            moreThing.add(select.getThing());
        }

        if (moreThing.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        // Moving under an encrypted parent encrypts the moved items' data as well.
        boolean flag = new ThingSys().setParent(moreThing, newParentId);
        if (flag) {//判断是否要加密
            StringBuilder sb = new StringBuilder();
            Thing thing = ThingSys.getThing(newParentId, "");
            if (thing != null && thing.isEncrypt()) {
                new ThingHelper().dataAndAnnexEncryDecry(getContext(), moreThing, true, false);
            }

            sb.append(getString(R.string.moveTo));
            sb.append(":");
            // A target id of "0" is named with the root string instead of a looked-up title.
            if (newParentId.equals("0")) {
                sb.append(getString(R.string.root));
            } else {
                sb.append(thing.getTitle());
            }

            Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * True when toNoteId is the item itself or, as isDescendant reports, lies below it; moving an
     * item there would put it inside its own subtree.
     */
    private boolean getToNoteIsOwnChilds(Thing selNote, String toNoteId) {
        if (selNote.getThingId().equals(toNoteId)) {
            return true;
        }

        return ThingSys.isDescendant(selNote.getThingId(), toNoteId);
    }

    /**
     * Applies level 1 to 5 from the level popup to every selected item; only failure is reported.
     */
    private void setLevel(int level) {
        closeLevelWin();

        List<Thing> selects = getSelects();
        if (selects.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        boolean flag = new ThingSys().setLevel(selects, level);
        if (!flag) {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the time dialog for one item, prefilled with "start~end" in minute format (empty when
     * there is no start) and with the first alarm as "action#trigger".
     */
    private void setDateTime(final ThingItemData itemData) {
        //取最前面的闹钟提示
        mEditThing = itemData.getThing();
        AlarmService alarmService = new AlarmService();
        List<Alarm> alarms = alarmService.getAlarmsOf(mEditThing.getThingId(), mEditThing.getRecurId());
        String ts = "";
        if (alarms != null && alarms.size() > 0) {
            Alarm alarm = (Alarm) alarms.get(0);
            ts = alarm.getAction().value() + "#" + alarm.getTrigger();
        }

        // Passes the fragment as listener, so the result returns through onTimesSet.
        ThingTimeSetFragment timeFragment = ThingTimeSetFragment.newInstance(
                TreeListFragment.this,
                itemData.getThing().getDtStart() == null ? ""
                        : DateTime.formatDateMinute(itemData.getThing().getDtStart()) + "~" + DateTime.formatDateMinute(itemData.getThing().getDtEnd()),
                ts,
                "", true, false);
        timeFragment.show(getFragmentManager(), KEY_TIME_SET_FRAG);
    }

    /**
     * mEditThing decides the path: null came from a multi-selection and sets only times; a set
     * thing also gets its alarm.
     */
    @Override
    public void onTimesSet(String timeString, String recur, String alarm) {
        if (mEditThing == null) {
            setDateTime(getSelects(), timeString);
        } else {
            setDateTimeAlarm(mEditThing, timeString, alarm);
        }
    }

    /**
     * timeString is "start~end" and each side is parsed separately. An empty string clears both
     * times.
     */
    private void setDateTime(List<Thing> selItems, String timeString) {
        if (!timeString.isEmpty()) {
            String[] rs = timeString.split("~");
            Calendar start = DateTime.parseDateTime(rs[0]);
            Calendar end = DateTime.parseDateTime(rs[1]);

            // A parsed end with no parsed start is rejected without saving; a start with no end is
            // allowed.
            if (end != null && start == null) {
                return;
            }

            new ThingSys().setTime(selItems, start, end);
        } else {//清除
            new ThingSys().setTime(selItems, null, null);
        }
    }

    /**
     * Same parsing as the multi-item path, but the alarm is saved together with the times for this
     * one item.
     */
    private void setDateTimeAlarm(Thing selItem, String timeString, String alarm) {
        Calendar dtStart = null;
        Calendar dtEnd = null;

        if (!timeString.isEmpty()) {
            String[] rs = timeString.split("~");
            dtStart = DateTime.parseDateTime(rs[0]);
            dtEnd = DateTime.parseDateTime(rs[1]);

            // The same start-before-end rule applies; an end alone cancels the whole change,
            // including the alarm.
            if (dtEnd != null && dtStart == null) {
                return;
            }
        } else {
            // Clearing the times also clears the alarm value passed on.
            alarm = "";
        }

        new ThingSys().setTimeAndAlarm(selItem, dtStart, dtEnd, alarm);
    }

    /**
     * The root id currently shown, which may differ from the creation argument after bindData
     * switches roots.
     */
    public String getThingId() {
        return mThingId;
    }
    //endregion
}
