/*
 * Shows one list of notes, folders and tags in a RecyclerView, loading it for the current
 * ThingListParam through a MainListDataProvider filled on a background AsyncTask. Users select
 * rows with clicks and long clicks and then act on the selection through bottom popups. They can
 * also swipe a row to recycle it or set its time, or drag rows to reorder them or drop one onto
 * another to reparent it. Events from ThingSys, TagSys and Sync trigger reloads, and mIsReBindData
 * skips the one event that follows a change this fragment has already applied to the adapter.
 * Actions on encrypted notes wait for NotePasswordFragment: mOpenNotePwMode and mMargeIds hold the
 * pending action until onEncryPwOk runs it. Listeners are registered in onCreate and removed in
 * onDestroy.
 */
package com.dranozo.android.phone.list;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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

import app.service.AlarmService;
import app.share.ShareHelper;
import app.ui.dialog.NotePasswordFragment;
import ui.folderselect.FolderEditFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.tag.TagEditFragment;
import com.dranozo.android.phone.tag.TagSelectDialog;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.ThingTimeSetFragment;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.DragSortListener;
import com.dranozo.android.phone.utils.RecyclerViewNoBugLinearLayoutManager;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import app.ui.ConfirmDialog;
import app.ui.DensityUtil;
import app.ui.DragSortCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.dranozo.entity.Thing.ThingRecurType.NoRecur;

/**
 * Implements the adapter, drag-sort, data-service, dialog and sync callbacks itself, so every one
 * of those components calls back into this single fragment instance.
 */
public class MainListFragment extends Fragment implements View.OnClickListener,
        DragSortListener, MainListAdapter.MainListAdapterListener,
        ThingSys.ThingListener, ThingTimeSetFragment.OnTimesSetListener,
        TagSelectDialog.OnTagsSelectedListener,
        TagSys.TagListener, Sync.SyncListener, NotePasswordFragment.NotePasswordListener {
    /**
     * Bundle key for the list parameter in string form: written by newInstance and
     * onSaveInstanceState, and parsed back into a ThingListParam in onCreate and onCreateView.
     */
    private static final String KEY_ListParam = "KEY_ListParam";
    /**
     * Fragment-manager tags let onCreateView find these dialogs again after the fragment is
     * recreated.
     */
    private static final String KEY_TIME_SET_FRAG = "timeSetFragment";
    private static final String KEY_tagSelectFrag = "KEY_tagSelectFrag";
    private static final String KEY_NOTE_PW_FRAG = "notePwFrag";

    /**
     * Request code for the ThingSelectOneActivity move picker; onActivityResult only handles this
     * code.
     */
    private static final int REQU_CODE_MOVE_MORE = 21;

    private MainListDataProvider mData;
    private PopupWindow mBottomLevelPopwin;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private PopupWindow mBottomMenuPopwin;
    private PopupWindow mBottomMorePopwin;
    private MainListAdapter myAdapter;
    /**
     * Snapshot of the selection taken when the move picker opens; moveMore falls back to it if the
     * selection is empty by the time the picker result arrives.
     */
    private List<Thing> moveLs = null;
    private ListFragmentListener mMyListener;
    /**
     * List currently shown; GetDataTask loads whatever this holds at the moment it runs.
     */
    private ThingListParam mCurrListParam;
    private View mUndoView;
    /**
     * Placeholder pixel values; onCreate replaces them with 60dp and 4dp converted for the screen
     * density.
     */
    private int mDragCoverLeftPadding = 100;
    private int mDragElevation = 10;
    private Thing mEditThing;
    private Timer mUndoTimer;
    private View mTvLoading;
    private int mDragColor;
    private int mSwipeColorResId;
    private View mImgBtnToParent;
    private HorizontalScrollView mLySchedule;
    /**
     * Id string built before the password dialog opens, kept so merge, share or copy-to-one can
     * run after onEncryPwOk.
     */
    private String mMargeIds= "";
    /**
     * Which deferred action onEncryPwOk performs; set by openNotePwFragment just before the dialog
     * is shown.
     */
    private ThingHelper.ToForOpenEncryPw mOpenNotePwMode = ThingHelper.ToForOpenEncryPw.edit;
    /**
     * Recurrence range chosen for an edit, kept so an encrypted note can still be edited with it
     * after the password check.
     */
    private Thing.DoRange mEditDoRange = Thing.DoRange.One;
    /**
     * Last drag gesture type: Cover means drop onto a row to reparent, Move means reorder;
     * onDragEnd branches on it and resets it to Null.
     */
    private DragSortListener.DoType mLastDoType = DragSortListener.DoType.Null;

    /**
     * Action behind the bottom "add" button, whose label showBottomMenu sets from the selection.
     * With one selected row, a folder opens its edit dialog, a tag opens the tag editor, and a
     * plain thing opens an add-child form. Any other selection count is passed to mergeMore.
     */
    private void addClickMore() {
        if (mData.getSelectedSum() == 1) {
            ThingItemData itemData = mData.getSelectedList().get(0);
            if (itemData.getViewType() == ThingItemData.VIEW_THING) {
                Thing thing = itemData.getThing();
                if (thing.getThingType() == Thing.ThingType.Folder) {
                    FolderEditFragment.newInstance(1, thing.getThingId())
                            .show(getFragmentManager(), "folderEditFragment");
                } else {
                    // Recurring things cannot take children, so only a toast is shown.
                    if (thing.getRecurType() != NoRecur)
                        Toast.makeText(getContext(),R.string.recyNotAddChild,Toast.LENGTH_SHORT).show();
                    else
                        openAdd(thing);
                }
            } else {
                TagEditFragment.newInstance(1, itemData.getTag().getTagId())
                        .show(getFragmentManager(), "tagEdit");
            }
        } else {
            mergeMore();
        }
    }

    /**
     * Closing windows with isJustCloseWin true also clears any selection, so every reload starts
     * with no rows selected. The title is set without the to-do count here; showBottomMenu adds
     * the count once GetDataTask has finished.
     */
    private void bindDataSync() {
        closeAllWin(true);
        if (mCurrListParam == null)
            return;

        setActivityTitle(false);
        // The horizontal strip of schedule buttons only makes sense for Schedule lists.
        mLySchedule.setVisibility(mCurrListParam.getType() == ThingListParam.ThingListType.Schedule ? View.VISIBLE : View.GONE);
        myAdapter.setListParam(mCurrListParam);
        // 开始异步运行.
        new GetDataTask().execute("");
    }

    private void closeLevelWin() {
        if (mBottomLevelPopwin != null)
            mBottomLevelPopwin.dismiss();
    }

    private void closeMoreWin(){
        if (mBottomMorePopwin != null)
            mBottomMorePopwin.dismiss();
    }

    /**
     * Opens the copy form for exactly one selected thing; a selection of zero or several shows the
     * no-selection toast, and encrypted notes cannot be copied.
     */
    private void copy() {
        closeMoreWin();
        List<Thing> result = mData.getSelectedThings();
        if (result.size() != 1) {
            disNoSelectNoteMsg();
            return;
        }

        if(result.get(0).isEncrypt()){
            Toast.makeText(getContext(),R.string.encrtyCopyMsg,Toast.LENGTH_SHORT).show();
            return;
        }

        new ThingHelper().openCopy(getContext(),result.get(0));
    }

    /**
     * Joins the titles of all selected things, each followed by a newline, so titles "A" and "B"
     * become "A\nB\n". The text goes on the clipboard, the selection is cleared, and
     * showBottomMenu then hides the menu because nothing is selected.
     */
    private void copyTitle(){
        closeMoreWin();
        List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Thing thing: result){
            sb.append(thing.getTitle());
            sb.append("\n");
        }
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's user-visible label; the copied text is the second
        // argument.
        ClipData cd = ClipData.newPlainText("dranoZo list",sb.toString());
        cm.setPrimaryClip(cd);
        Toast.makeText(getContext(),getString(R.string.copyToClipboard),Toast.LENGTH_SHORT).show();
        mData.clearSelect();
        myAdapter.notifyDataSetChanged();
        showBottomMenu();
    }

    /**
     * Builds "thingId,recurId" pairs joined by '&', so two things give "t1,r1&t2,r2" after the
     * trailing '&' is cut off. If any selected thing is encrypted, the string is parked in
     * mMargeIds and the password dialog runs first.
     */
    private void copyToOne(){
        closeMoreWin();
        List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        StringBuilder sb = new StringBuilder();
        boolean hasEncry=false;
        for (Thing thing: result){
            sb.append(thing.getThingId());
            sb.append(",");
            sb.append(thing.getRecurId());
            sb.append("&");
            if (thing.isEncrypt())
                hasEncry = true;
        }
        if(hasEncry){
            // Drops the trailing '&'; the size check above guarantees the builder is not empty.
            mMargeIds = sb.substring(0,sb.length()-1);
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.copyToOne);
        }
        else
            new ThingHelper().openCopyToOne(getContext(),sb.substring(0,sb.length()-1));
    }

    /**
     * Runs after a correct password; an empty mMargeIds means nothing was parked, so nothing
     * opens.
     */
    private void copyToOneOfDescry() {
        if (!mMargeIds.isEmpty())
            new ThingHelper().openCopyToOne(getContext(),mMargeIds);
    }

    private void disErrMsg(String errMsg) {

        Toast.makeText(getContext(), getString(R.string.error) + ":" + errMsg, Toast.LENGTH_LONG).show();
    }

    private void disNoSelectNoteMsg() {
        Toast.makeText(getContext(), R.string.noSelectThing, Toast.LENGTH_SHORT).show();
    }

    /**
     * Non-encrypted things open straight in the editor; encrypted ones go through the password
     * dialog, which reads mEditThing and mEditDoRange back in onEncryPwOk.
     */
    private void edit(Thing.DoRange doRange) {
        mEditDoRange = doRange;
        if (mEditThing.isEncrypt())
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.edit);
        else
            ThingHelper.openEdit(getContext(), mEditThing,doRange);

    }

    /**
     * Summarises a selection as {row count, category}. The categories are: 1 = exactly one folder,
     * 2 = exactly one thing, 3 = several things and no folder, 4 = several folders and no thing, 6
     * = a single tag row, 0 = anything else, including an empty list. Tags add to the count but
     * not to the folder or thing totals, so one tag plus one thing gives {2, 2}.
     */
    private int[] getSelectState(List<ThingItemData> listData) {
        int allSum = 0;
        int folderSum = 0;
        int thingSum = 0;
        int tagSum = 0;
        int[] result = new int[]{0, 0};
        for (ThingItemData itemData : listData) {
            allSum++;
            if (itemData.getViewType() == ThingItemData.VIEW_THING) {
                Thing thing = itemData.getThing();
                if (thing.getThingType() == Thing.ThingType.Folder)
                    folderSum++;
                else
                    thingSum++;
            } else {
                tagSum++;
            }
        }

        result[0] = allSum;

        if (folderSum == 1 && thingSum == 0)
            result[1] = 1;
        else if (folderSum == 0 && thingSum == 1)
            result[1] = 2;
        else if (folderSum == 0 && thingSum > 1)
            result[1] = 3;
        else if (folderSum > 1 && thingSum == 0)
            result[1] = 4;

        // A lone tag overrides the folder and thing checks above, whose totals are both zero in
        // that case.
        if (allSum == 1 && tagSum == 1)
            result[1] = 6;

        return result;
    }

    /**
     * True when the target is the note itself or one of its descendants; moving a note there would
     * put it inside its own subtree.
     */
    private boolean getToNoteIsOwnChilds(Thing note, String targetId) {
        if (note.getThingId().equals(targetId))
            return true;

        return ThingSys.isDescendant(note.getThingId(),targetId);
    }

    /**
     * Collects only items of type Thing, as ids with a trailing comma ("a,b,"); folders in the
     * selection are skipped. If any collected item is encrypted, the ids are parked and merging
     * waits for the password.
     */
    private void mergeMore() {
        List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        StringBuilder sb = new StringBuilder();
        boolean hasEncry=false;
        for (Thing thing: result){
            if (thing.getThingType() != Thing.ThingType.Thing)
                continue;

            sb.append(thing.getThingId());
            sb.append(",");
            if (thing.isEncrypt())
                hasEncry = true;
        }

        if(hasEncry){
            mMargeIds = sb.toString();
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.merge);
        }
        else {
            ThingHelper.openMerge(getContext(), sb.toString());
        }
    }

    private void mergeOfDescry() {
        if (!mMargeIds.isEmpty())
            ThingHelper.openMerge(getContext(), mMargeIds);

    }

    /**
     * Target of the move picker. "0" stands for the root, which has no Thing record, so thing
     * stays null in that case. If the live selection is empty, the snapshot taken by openMoveMore
     * is used.
     */
    private void moveMore(String parentId) {
        List<Thing> list = mData.getSelectedThings();
        if (list.size() < 1) {
            if (moveLs == null || moveLs.size() < 1)
                return;
            else
                list = moveLs;
        }

        Thing thing = null;
        boolean isRoot = parentId.equals("0");
        if (!isRoot)
            thing = ThingSys.getThing(parentId,"");

        // 判断下移动源是否含文件夹.
        if (!isRoot) {
            // Categories 0, 1 and 4 cover selections that contain folders, which may only be moved
            // into another folder or to the root.
            int[] selectState = getSelectState(mData.getSelectedList());
            if ((selectState[1] == 1 || selectState[1] == 0 || selectState[1] == 4)
                    && thing !=null && thing.getThingType() != Thing.ThingType.Folder) {
                Toast.makeText(getContext(), getString(R.string.folderNotToThing), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // 判断下要移到的文件夹是子项.
        List<Thing> moveList = new ArrayList<>();
        // Each note that would land inside itself or its own subtree is skipped with a toast
        // naming it; the others are still moved.
        for (Thing note : list) {
            if (getToNoteIsOwnChilds(note, parentId)) {
                Toast.makeText(getContext(), getString(R.string.parentNotIsChilds) + ":" + note.getTitle(), Toast.LENGTH_SHORT).show();
                continue;
            }
            moveList.add(note);
        }
        if (moveList.size() < 1)
            return;

        // 开始保存.
        ThingSys thingSys = new ThingSys();
        // Moves the whole filtered list in one call; success or failure is reported for the batch
        // as a whole.
        boolean isSucceed = thingSys.setParentBatch(moveList, parentId);
        if (isSucceed) {
            // Items moved into an encrypted parent are encrypted too, so their content matches the
            // parent.
            if (thing != null && thing.isEncrypt())
                new ThingHelper().dataAndAnnexEncryDecry(getContext(),moveList,true,false);

            Toast.makeText(getContext(), getString(R.string.moveTo) + ":" + (isRoot ? getString(R.string.root) : thing.getTitle()),
                    Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    /**
     * The list parameter travels in the arguments as a string so it survives recreation. The
     * listener is set only as a field, so a fragment the framework recreates has no listener until
     * setListener is called.
     */
    public static MainListFragment newInstance(ListFragmentListener listener, ThingListParam listParam) {
        MainListFragment fragment = new MainListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ListParam, listParam.toString());
        fragment.setArguments(args);
        fragment.mMyListener = listener;
        return fragment;
    }

    /**
     * Toggles completion for a thing row that the user checked. A to-do item with unfinished
     * children asks first; after confirmation it is finished without an undo button. Items without
     * such children, or already finished ones, toggle straight away with an undo button.
     */
    private void onItemFinish(int position) {
        final ThingItemData itemData = mData.get(position);
        if (itemData == null || itemData.getViewType() != ThingItemData.VIEW_THING)
            return;

        final Thing thing = itemData.getThing();
        if (thing.getStatus() == Thing.ThingStatus.Todo) {
            int subSum = ThingSys.countByParent(thing.getThingId(), Thing.ThingStatus.Todo);
            if (subSum > 0) {
                final AlertDialog dlg = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.hasChildsComplete,thing.getTitle(),String.valueOf(subSum)))
                        .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                                setFinish(thing,false);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).create();
                dlg.show();
                return;
            }
        }

        setFinish(thing,true);
    }

    /**
     * Seeds the new child from the list context. In Schedule and Calendar lists the factor becomes
     * a preset time string, and in Tag lists it becomes "tagId," so the child gets that tag. Other
     * list types leave both empty.
     */
    private void openAdd(Thing parentThing) {
        String theTime = "";
        String theTag = "";
        String parentId = parentThing.getThingId();
        switch (mCurrListParam.getType()) {
            case Schedule:
                theTime = ThingHelper.getScheduleTimeStr(mCurrListParam.getFactor());
                break;
            case Tag:
                theTag = mCurrListParam.getFactor() + ",";
                break;
            case Calendar:
                theTime = ThingHelper.getCalendarTimeStrForAdd(mCurrListParam.getFactor());
                break;
        }

        ThingHelper.openAdd(getActivity(),getFragmentManager(),
                parentId,
                theTime,
                theTag,
                ThingHelper.DoType.AddChild,
                ThingHelper.AddMode.Input);
    }

    /**
     * A recurring thing first asks which occurrences the edit covers. A null answer cancels, and
     * LookAll opens the occurrence viewer instead of the editor. A non-recurring thing is always
     * edited as a single item.
     */
    private void openEdit(Thing thing) {
        if (thing == null)
            return;

        mEditThing = thing;

        if (mEditThing.getRecurType() != NoRecur) {
            Thing.DoRange doRange = RangeSelectDialog.showDialog(getActivity(), mEditThing.getTitle(), true);
            if (doRange == null)
                return;

            if (doRange == Thing.DoRange.LookAll)
                openRecuWin(thing);
            else
                edit(doRange);
        } else {
            edit(Thing.DoRange.One);
        }
    }

    /**
     * The level popup is built once and reused; its five icons reach setLevel(1) through
     * setLevel(5) through onClick.
     */
    private void openLevelMore() {
        if (mData.getSelectedThings().size() < 1) {
            disNoSelectNoteMsg();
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

        // The negative y offset places the popup 200 pixels lower than the bottom gravity alone
        // would.
        mBottomLevelPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -200);
    }

    /**
     * Opens the tree view for one selected non-folder thing; folders, tags and multi-selections do
     * nothing.
     */
    private void openList(){
        closeMoreWin();

        if (mData.getSelectedSum() != 1)
            return;

        ThingItemData itemData = mData.getSelectedList().get(0);
        if (itemData.getViewType() == ThingItemData.VIEW_THING) {
            Thing thing = itemData.getThing();
            if (thing.getThingType() == Thing.ThingType.Folder)
                return;
            ThingHelper.openTreeList(getContext(),thing.getThingId());
        }
    }

    /**
     * The popup is inflated and wired once, but the visibility of two entries is recomputed on
     * every open. Copy-note needs a single row that is neither a folder (1) nor a tag (6), and
     * open-list needs exactly one thing (2).
     */
    private void openMoreWin() {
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

        int[] selectState = getSelectState(mData.getSelectedList());
        View contentView = mBottomMorePopwin.getContentView();
        contentView.findViewById(R.id.bottom_menu_copy_note).setVisibility(
                selectState[0] == 1 && selectState[1] != 1 && selectState[1] != 6 ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.bottom_open_list).setVisibility(
                selectState[0] == 1 && selectState[1]==2 ? View.VISIBLE : View.GONE);
        mBottomMorePopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM | Gravity.LEFT, 0, -200);
    }

    /**
     * Chooses where the folder picker starts. In a Folder list it starts in the current folder,
     * and a single selection elsewhere starts at that item's parent. Otherwise it starts from the
     * Often type name. The selection is snapshotted into moveLs for moveMore.
     */
    private void openMoveMore() {
        moveLs = mData.getSelectedThings();
        if (moveLs.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }
        String startThingId = ThingListParam.ThingListType.Often.name();
        if (mCurrListParam.getType() == ThingListParam.ThingListType.Folder)
            startThingId = mCurrListParam.getFactor();
        else {
            if (moveLs.size() == 1)
                startThingId = moveLs.get(0).getParentId();
        }
        Intent intent = new Intent(getContext(), ThingSelectOneActivity.class);
        intent.putExtra("startThingId", startThingId);
        intent.putExtra("isStartFolder", true);
        // The chosen folder id returns as the "thingId" extra in onActivityResult.
        startActivityForResult(intent, REQU_CODE_MOVE_MORE);
    }

    /**
     * The mode must be stored before the dialog is shown, because onEncryPwOk dispatches on it.
     * The fixed tag lets onCreateView reattach this fragment as the dialog's listener after
     * recreation.
     */
    private void openNotePwFragment(ThingHelper.ToForOpenEncryPw type){
        mOpenNotePwMode = type;
        NotePasswordFragment d = new NotePasswordFragment();
        d.setListener(this);
        d.show(getFragmentManager(),KEY_NOTE_PW_FRAG);
    }

    private void openRecuWin(Thing thing) {
        ThingRecuLookFragment fragment = ThingRecuLookFragment.newInstance(thing.getThingId());
        fragment.show(getFragmentManager(), "recuFragment");
    }

    /**
     * For a single selected thing the dialog starts with its current tags as ",id1,id2,", with
     * leading and trailing commas. With several selected rows it starts empty. A single selected
     * tag row has no Thing, so nothing opens.
     */
    private void openTagSelect() {
        closeMoreWin();

        if (mData.getSelectedThings().size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        String tags = "";
        if (mData.getSelectedSum() == 1) {
            Thing thing = mData.getSelectedList().get(0).getThing();
            if (thing == null)
                return;

            List<Tag> known = new TagSys().getThingTags(thing.getThingId());
            if (known != null && known.size() > 0) {
                tags = ",";
                for (Tag tag : known) {
                    tags += tag.getTagId() + ",";
                }
            }
        }

        TagSelectDialog dialog = TagSelectDialog.newInstance(tags, this);
        dialog.show(getFragmentManager(), KEY_tagSelectFrag);
    }

    /**
     * Data events can arrive off the main thread, and binding touches views, so the reload is
     * posted to the UI thread unless this is already the main looper.
     */
    private void reBindData() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindDataSync();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindDataSync();
                }
            });
        }
    }

    /**
     * Does nothing while hidden or detached. With isTipLeftCount set, Folder, Schedule, Date and
     * Tag lists append their to-do count in a 15sp span. A title "Work" with 3 open items becomes
     * "Work  3", with the span covering "  3". Other list types, or a count below 1, show the
     * plain name.
     */
    private void setActivityTitle(boolean isTipLeftCount) {
        if (isHidden() || getActivity() == null)
            return;

        CharSequence title = mCurrListParam.getName(getContext(), false);
        if (!isTipLeftCount) {
            getActivity().setTitle(title);
            return;
        }

        switch (mCurrListParam.getType()) {
            case Folder:
            case Schedule:
            case Date:
            case Tag:
                break;
            default:
                getActivity().setTitle(title);
                return;
        }

        SpannableStringBuilder spanTitle = new SpannableStringBuilder();
        spanTitle.append(title);
        int totalSum = mData.getTodoThingSum();
        if (totalSum < 1) {
            getActivity().setTitle(spanTitle);
            return;
        }

        String sumTips = "  " + totalSum;
        // The span starts at the old title length, so it covers only the two spaces and the
        // number.
        int startPos = spanTitle.length();
        spanTitle.append(sumTips);
        try {
            // A failure while sizing the span is only logged; the title is still set below,
            // unsized.
            spanTitle.setSpan(new AbsoluteSizeSpan(DensityUtil.spToPx(getContext(), 15)),
                    startPos, spanTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getActivity().setTitle(spanTitle);
    }

    /**
     * Opens the time dialog for one thing, prefilled with its range as "start~end" to the minute
     * and its first alarm as "action#trigger". Setting mEditThing makes onTimesSet apply the
     * result to this item alone, alarm included.
     */
    private void setDateTime(Thing thing){
        if (thing.getThingType()!= Thing.ThingType.Thing) {
            Toast.makeText(getContext(),getString(R.string.folderNotTime),Toast.LENGTH_SHORT).show();
            return;
        }

        mEditThing = thing;

        List<Alarm> list = new AlarmService().getAlarmsOf(mEditThing.getThingId(),mEditThing.getRecurId());
        Alarm alarm = null;
        if (list!= null && list.size() > 0)
            alarm = list.get(0);

        String sAlarm = "";
        if (alarm!= null)
            sAlarm = alarm.getAction().value() + "#" + alarm.getTrigger();
        ThingTimeSetFragment.newInstance(this,
                mEditThing.getDtStart() != null ? DateTime.formatDateMinute(mEditThing.getDtStart()) + "~" + DateTime.formatDateMinute(mEditThing.getDtEnd()) : "",
                sAlarm, "", true, false)
                .show(getFragmentManager(), KEY_TIME_SET_FRAG);
    }

    /**
     * Parses "start~end" from the dialog. An empty range also clears the alarm string, and a range
     * whose end parses but whose start does not is ignored. Otherwise the parsed values, possibly
     * null, are saved together with the alarm.
     */
    private void setDateTimeAlarm(Thing thing,String sTime,String sAlarm){
        Calendar dtStart = null;
        Calendar dtEnd = null;
        if (!sTime.isEmpty()) {
            String[] sTimeArr = sTime.split("~");
            dtStart = DateTime.parseDateTime(sTimeArr[0]);
            dtEnd = DateTime.parseDateTime(sTimeArr[1]);
            // Saving an end without a start is refused by returning without any change.
            if(dtEnd!=null && dtStart==null)
                return;
        }
        else
            sAlarm = "";

        new ThingSys().setTimeAndAlarms(thing,dtStart,dtEnd,sAlarm);
    }

    /**
     * A single selection reuses the per-item dialog with its current values. For several items
     * mEditThing is cleared, so onTimesSet takes the batch path over the selection, and the dialog
     * opens empty.
     */
    private void setDateTimeMore() {
        List<Thing> list = mData.getSelectedThings();
        if (list.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        if (list.size() == 1) {
            setDateTime(mData.getSelectedThings().get(0));
            return;
        }

        mEditThing = null;
        ThingTimeSetFragment.newInstance(this, "", "", "", false, false)
                .show(getFragmentManager(), KEY_TIME_SET_FRAG);
    }

    /**
     * Stops early if no encryption password has been set. Encrypting runs at once, but decrypting
     * first asks for the password, and onEncryPwOk's setEncry case does the actual decryption.
     */
    private void setEncryMore(boolean isEncry){
        closeMoreWin();
        if (ThingHelper.isNoSetEncryPw(getFragmentManager()))
            return;
        List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        if (isEncry) {
            new ThingHelper().dataAndAnnexEncryDecry(getContext(),result,true,true);
            Toast.makeText(getContext(),getString(R.string.encrypt),Toast.LENGTH_SHORT).show();
        }
        else
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.setEncry);
    }

    private void setFinish(Thing thing,boolean showUndo){
        Voice.playSound(getContext(), Voice.VoiceType.voiceFinish);
        List<Thing> list = new ArrayList<>();
        list.add(thing);

        ThingSys thingSys = new ThingSys();
        thingSys.setCompletedBatch(list,thing.getStatus() == Thing.ThingStatus.Todo);
        if (showUndo)
            undoFinish(thing);
    }

    /**
     * Finishing asks once for each selected item that has unfinished children, and declined items
     * are dropped from the batch. Reopening asks nothing. The remaining items are saved in a
     * single call.
     */
    private void setFinishMore(boolean isFinish) {
        closeMoreWin();
        List<Thing> list = mData.getSelectedThings();
        if (list == null || list.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        if (isFinish) {
            List<Thing> ignoreList = new ArrayList<>();
            for (Thing thing : list) {
                // ConfirmDialog.confirm returns the user's answer directly, so the loop handles
                // one prompt at a time.
                int sum = ThingSys.countByParent(thing.getThingId(), Thing.ThingStatus.Todo);
                if (sum > 0) {
                    boolean isOk = ConfirmDialog.confirm(getActivity(), "",
                            getString(R.string.hasChildsComplete,thing.getTitle(),String.valueOf(sum)));
                    if (!isOk)
                        ignoreList.add(thing);
                }
            }

            // 删除忽略的数据列表.
            list.removeAll(ignoreList);
        }

        if (list.size() < 1)
            return;

        ThingSys thingSys = new ThingSys();
        thingSys.setCompletedBatch(list, isFinish);
    }

    /**
     * Applies a level of 1 to 5 from the level popup; only a failure is reported.
     */
    private void setLevel(int level) {
        closeLevelWin();
        List<Thing> list = mData.getSelectedThings();
        if (list.size() < 1)
            return;

        ThingSys thingSys = new ThingSys();
        if (!thingSys.setLevelBatch(list, level))
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds the selected things to, or removes them from, the Often list, and reports success or
     * failure for the whole batch.
     */
    private void setOften(boolean isSet) {
        closeMoreWin();
        List<Thing> list = mData.getSelectedThings();
        if (list.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        ThingSys thingSys = new ThingSys();
        boolean isSucceed = thingSys.setOftenBatch(list, isSet);
        String tip = isSucceed ? getString(R.string.saveSucceed) : getString(R.string.saveFail);
        Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * The to-parent button is shown only inside a folder other than the root "0".
     */
    private void setToParentBtnDis() {
        if (mCurrListParam.getType() == ThingListParam.ThingListType.Folder)
            mImgBtnToParent.setVisibility(!mCurrListParam.getFactor().equals("0") ? View.VISIBLE : View.GONE);
        else
            mImgBtnToParent.setVisibility(View.GONE);
    }

    /**
     * Hides the undo button 3 seconds after it was shown. Any pending timer is cancelled first, so
     * each new undo starts a fresh 3-second window. The task runs on the timer's thread, so it
     * posts the view change to the UI thread and skips it once the activity is gone.
     */
    private void setUndoVisGone(){
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isDestroyed())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUndoView.setVisibility(View.GONE);
                    }
                });
            }
        };

        if (mUndoTimer != null) {
            mUndoTimer.cancel();
            mUndoTimer = null;
        }
        mUndoTimer = new Timer();
        mUndoTimer.schedule(task, 3 * 1000);
    }

    /**
     * Uses the same "thingId,recurId&..." id format as copyToOne, with the list name as the share
     * title. Encrypted items make it wait for the password, with shareOfDescry as the
     * continuation.
     */
    private void share(){
        closeMoreWin();
        List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        StringBuilder sb = new StringBuilder();
        boolean hasEncry=false;
        for (Thing thing: result){
            sb.append(thing.getThingId());
            sb.append(",");
            sb.append(thing.getRecurId());
            sb.append("&");
            if (thing.isEncrypt())
                hasEncry = true;
        }

        if(hasEncry){
            mMargeIds = sb.substring(0,sb.length()-1);
            openNotePwFragment(ThingHelper.ToForOpenEncryPw.share);
        }
        else {
            ShareHelper shareHelper = new ShareHelper();
            shareHelper.startShareManyBody(getContext(), sb.substring(0, sb.length() - 1),
                    mCurrListParam.getName(getContext(), false).toString());
        }
    }

    private void shareOfDescry() {
        if (mMargeIds.isEmpty())
            return;

        ShareHelper shareHelper = new ShareHelper();
        shareHelper.startShareManyBody(getContext(), mMargeIds,
                mCurrListParam.getName(getContext(), false).toString());
    }

    /**
     * Central refresh after any selection change. The bottom menu is built lazily, then shown or
     * hidden by the number of selected rows. The add button's icon and label follow the selection
     * category, the title switches between "Selected:n" and the list name with its to-do count,
     * and the listener is told whether selection mode is on.
     */
    private void showBottomMenu() {
        if (mBottomMenuPopwin == null) {
            // Without a context the layout cannot be inflated, so the whole refresh is skipped
            // until a later call.
            if (getContext()==null)
                return;
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = layoutInflater.inflate(R.layout.thing_tool_menu, null);
            mBottomMenuPopwin = new PopupWindow(
                    customView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            customView.findViewById(R.id.bottom_menu_more).setOnClickListener(this);
            customView.findViewById(R.id.bottom_menu_add).setOnClickListener(this);
            customView.findViewById(R.id.bottom_menu_move).setOnClickListener(this);
            customView.findViewById(R.id.bottom_menu_del).setOnClickListener(this);
            customView.findViewById(R.id.bottom_menu_level).setOnClickListener(this);
            customView.findViewById(R.id.bottom_menu_time).setOnClickListener(this);
        }

        int[] selectState = getSelectState(mData.getSelectedList());
        if (selectState[0] > 0) {
            // 处理添加显示项.
            View contentView = mBottomMenuPopwin.getContentView();
            ImageView imgAdd = (ImageView) contentView.findViewById(R.id.imgAdd);
            TextView txtAdd = (TextView) contentView.findViewById(R.id.txtAdd);
            View viewAdd = contentView.findViewById(R.id.bottom_menu_add);
            // With one row: a folder (1) or a tag (6) gets Edit, a thing (2) gets Add child, and
            // anything else hides the button.
            if (selectState[0] == 1) {
                switch (selectState[1]) {
                    case 1: // 1:1 文件夹项编辑.
                        viewAdd.setVisibility(View.VISIBLE);
                        imgAdd.setImageResource(R.drawable.ic_edit);
                        txtAdd.setText(getString(R.string.edit));
                        break;
                    case 2: // 1:1 便签项添加.
                        viewAdd.setVisibility(View.VISIBLE);
                        imgAdd.setImageResource(R.drawable.ic_add_big);
                        txtAdd.setText(getString(R.string.addChild));
                        break;
                    case 6: // 1:1 标签项编辑.
                        viewAdd.setVisibility(View.VISIBLE);
                        imgAdd.setImageResource(R.drawable.ic_edit);
                        txtAdd.setText(getString(R.string.edit));
                        break;
                    default:
                        viewAdd.setVisibility(View.GONE);
                        break;
                }
            } else {
                // With several rows, only a thing-only selection (category 3) offers Merge;
                // addClickMore then routes to mergeMore.
                if (selectState[1] == 3) {  // 多便签合并.
                    viewAdd.setVisibility(View.VISIBLE);
                    imgAdd.setImageResource(R.drawable.ic_merge);
                    txtAdd.setText(getString(R.string.merge));
                } else
                    viewAdd.setVisibility(View.GONE);
            }
            // The menu is shown before the hidden check, so it appears even when the title cannot
            // be updated.
            mBottomMenuPopwin.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);

            // 标题上标注选中数量.
            if (isHidden())
                return;
            getActivity().setTitle(getString(R.string.selected) + ":" + selectState[0]);
            if (mMyListener != null)
                mMyListener.onMoreSelectChanged(true);
        } else {
            mBottomMenuPopwin.dismiss();
            if (isHidden())
                return;
            // 标题上显示待办事项数量.
            setActivityTitle(true);
            if (mMyListener != null)
                mMyListener.onMoreSelectChanged(false);
        }
    }

    /**
     * Left-swipe recycle of one row. A thing with children asks first: if confirmed it is recycled
     * without undo, and if declined the row is rebound so it slides back. A thing without children
     * is removed locally and offered an undo.
     */
    private void toRecycle(int position) {
        ThingItemData itemData = mData.get(position);
        if (itemData == null || itemData.getViewType() != ThingItemData.VIEW_THING)
            return;

        // 询问是否要删除所有子项。
        Thing thing = itemData.getThing();
        // Counts children of every status, finished ones included.
        int sum = ThingSys.countByParent(thing.getThingId(), Thing.ThingStatus.All);
        if (sum > 0) {
            boolean isOk = ConfirmDialog.confirm(getActivity(),"",getString(R.string.hasChildsToRecy,thing.getTitle(),String.valueOf(sum)));
            if (isOk)
                toRecycle(thing, false, position);
            else
                myAdapter.notifyItemChanged(position);
        } else
            toRecycle(thing, true, position);

        new ThingHelper().checkRecycle(getContext());
    }

    /**
     * Recurring items are handled one by one: each asks which occurrences to delete, and a cancel
     * or LookAll skips that item. Each deletion clears mIsReBindData just before the call, so its
     * own event does not trigger a second reload.
     */
    private void toRecycleForRepeat(List<Thing> recurList){
        if (recurList == null ||recurList.size()<1)
            return;

        for (Thing note :recurList) {
            if (note.getRecurType()==NoRecur)
                continue;

            Thing.DoRange doRange = RangeSelectDialog.showDialog(getActivity(), note.getTitle(), false);
            if (doRange == null)
                continue;

            if (doRange== Thing.DoRange.LookAll)
                continue;

            List<Thing> list = new ArrayList<>();
            list.add(note);
            mIsReBindData = false;
            new ThingSys().deleteThingsInRange(list, doRange);
        }
    }

    /**
     * Asks once for the whole selection, showing its size in the message, before running the batch
     * recycle.
     */
    private void toRecycleMore() {
        final List<Thing> result = mData.getSelectedThings();
        if (result.size() < 1) {
            disNoSelectNoteMsg();
            return;
        }

        new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
                .setMessage(String.format(getString(R.string.moreToRecycle), String.valueOf(result.size())))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                        toRecycleMore(result);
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

    /**
     * Splits the list in place. Recurring items go to toRecycleForRepeat so each can pick a range.
     * Non-recurring items with children need their own confirmation, and declined ones are
     * dropped. The rest are recycled as single occurrences in one call.
     */
    private void toRecycleMore(List<Thing> result){
        List<Thing> ignores = new ArrayList<>();
        for (Thing thing: result) {
            if (thing.getRecurType()!= NoRecur)
                ignores.add(thing);
        }
        result.removeAll(ignores);

        List<Thing> confirmDels = new ArrayList<>();
        for(Thing thing:result){
            int sum =ThingSys.countByParent(thing.getThingId(),Thing.ThingStatus.All);
            if (sum > 0){
                boolean isOk = ConfirmDialog.confirm(getActivity(),"",getString(R.string.hasChildsToRecy,thing.getTitle(),String.valueOf(sum)));
                if (!isOk)
                    confirmDels.add(thing);
            }
        }
        result.removeAll(confirmDels);

        // Suppresses the reload from the batch delete event; the list is reloaded explicitly at
        // the end instead.
        mIsReBindData = false;
        if (result.size()> 0)
            new ThingSys().deleteThingsInRange(result, Thing.DoRange.One);
        toRecycleForRepeat(ignores);

        // 有回收项时刷新列表.
        if (result.size() >0 || ignores.size() >0){
            // One reload covers the batch and any recurring deletions, and the recycle bin is
            // checked afterwards.
            reBindData();
            new ThingHelper().checkRecycle(getContext());
        }

    }

    /**
     * Switches to a Schedule list for a factor key such as "ScheToday" and scrolls to the top. The
     * choice is saved as the start list only when the host is MainListActivity.
     */
    private void toSchedule(String factor) {
        mCurrListParam = new ThingListParam(ThingListParam.ThingListType.Schedule, factor);
        bindDataSync();
        mRecyclerView.scrollToPosition(0);
        if (getActivity() instanceof MainListActivity)
            ConfigCenter.setMainListStartParam(mCurrListParam);
    }

    private void undoFinish(final Thing thing){
        mUndoView.setVisibility(View.VISIBLE);
        mUndoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Voice.playSound(getContext(), Voice.VoiceType.voiceBe);
                v.setVisibility(View.GONE);

                Thing undoThing = (Thing)thing.clone();
                undoThing.setStatus(undoThing.getStatus() == Thing.ThingStatus.Todo? Thing.ThingStatus.Finish : Thing.ThingStatus.Todo);
                List<Thing> list = new ArrayList<>();
                list.add(undoThing);
                new ThingSys().setCompletedBatch(list,undoThing.getStatus()==Thing.ThingStatus.Todo);
            }
        });
        setUndoVisGone();
    }

    /**
     * Undo restores a clone of the recycled thing from the recycle bin; the button hides itself on
     * click and after the timer runs out.
     */
    private void undoToRecycle(final Thing thing) {
        mUndoView.setVisibility(View.VISIBLE);
        mUndoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Voice.playSound(getContext(), Voice.VoiceType.voiceBe);
                v.setVisibility(View.GONE);
                Thing undoThing = (Thing)thing.clone();
                List<Thing> list = new ArrayList<>();
                list.add(undoThing);
                new ThingSys().restoreFromRecycle(list);
            }
        });

        setUndoVisGone();
    }

    /**
     * Navigates to a new list and scrolls back to the top, including the schedule strip for
     * Schedule lists. Like toSchedule, it saves the list as the start parameter only under
     * MainListActivity.
     */
    public void bindDataToTop(ThingListParam listParam){
        mCurrListParam = listParam;
        bindDataSync();
        mRecyclerView.scrollToPosition(0);
        if (mCurrListParam.getType() == ThingListParam.ThingListType.Schedule)
            mLySchedule.scrollTo(0,0);
        if (getActivity() instanceof MainListActivity) {
            ConfigCenter.setMainListStartParam(mCurrListParam);
        }
    }

    /**
     * Dropping onto a row (reparenting) is allowed only in Folder lists. The target must be a
     * thing row that is not recurring, and a folder may not be dropped onto a plain thing.
     */
    @Override
    public boolean canDropCover(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder overHolder) {
        if (mCurrListParam == null) {
            return false;
        }
        switch (mCurrListParam.getType()) {
            case Folder:
                ThingItemData itemData = mData.get(overHolder.getLayoutPosition());
                if (itemData == null || itemData.getViewType() != ThingItemData.VIEW_THING)
                    return false;
                ThingItemData dragItem = mData.get(dragHolder.getLayoutPosition());
                if (dragItem == null)
                    return false;
                // 拖动的是文件夹，目标是任务，取消覆盖拖动.
                if (itemData.getThing().getThingType() == Thing.ThingType.Thing &&
                        dragItem.getThing().getThingType() == Thing.ThingType.Folder) {
                    return false;
                }

                return itemData.getThing().getRecurType() == NoRecur;
        }
        return false;
    }

    /**
     * Reordering is allowed only between rows of the same thing type and the same status, so a
     * to-do item cannot be dragged among finished ones and a folder cannot swap places with a
     * thing.
     */
    @Override
    public boolean canDropMove(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder overHolder) {
        ThingItemData dragItem = mData.get(dragHolder.getLayoutPosition());
        ThingItemData overItem = mData.get(overHolder.getLayoutPosition());
        if (dragItem == null || overItem == null)
            return false;
        // 目标不是便签项，取消移动拖动.
        if (overItem.getViewType() != ThingItemData.VIEW_THING)
            return false;

        if (overItem.getThing().getThingType() != dragItem.getThing().getThingType())
            return false;

        return overItem.getThing().getStatus() == dragItem.getThing().getStatus();
    }

    /**
     * Public reset used by the host: it closes windows, clears the selection, and tells the
     * listener the list is bound again.
     */
    public void clearSelected() {
        closeAllWin(true);
        mData.clearSelect();
        myAdapter.notifyDataSetChanged();
        if (mMyListener != null)
            mMyListener.onListBindData(mCurrListParam);
    }

    // 优先关闭相关弹出菜单，其次取消选择。
    public boolean closeAllWin(boolean isJustCloseWin) {
        if (mBottomLevelPopwin != null && mBottomLevelPopwin.isShowing()) {
            mBottomLevelPopwin.dismiss();
            if (!isJustCloseWin)
                return true;
        }
        if (mBottomMorePopwin != null && mBottomMorePopwin.isShowing()){
            mBottomMorePopwin.dismiss();
            if (!isJustCloseWin)
                return true;
        }
        if (mData != null && mData.getSelectedSum() > 0) {
            mData.clearSelect();
            myAdapter.notifyDataSetChanged();
            showBottomMenu();
            return true;
        }
        return false;
    }

    public ThingListParam getListParam() {
        return mCurrListParam;
    }

    /**
     * Only a successful sync reloads; other statuses leave the list unchanged.
     */
    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean isCompleted) {
        switch (status) {
            case succeed:
                reBindData();
                break;
        }
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent event) {
        switch(event.type){
            default:
                break;
        }

        // 显示的是常用标签界面，更新列表以实时显示.
        if (mCurrListParam.getType() == ThingListParam.ThingListType.Often)
            reBindData();
    }

    /**
     * Content changes always reload. Structural changes (sort, reparent, recycle) reload only
     * while mIsReBindData is true, because local code clears the flag just before calling ThingSys
     * when the adapter already shows the result. The flag is set back to true after every event,
     * so only the next event is skipped.
     */
    @Override
    public void handleThingsEvent(ThingSys.ThingEvent event) {
        switch (event.type) {
            case add:
            case folderAdd:
            case edit:
            case folderEdit:
            case setCompleted:
            case restoreRecycle:
            case setTag:
            case setLev:
            case setAlarm:
            case setOften:
            case setTime:
            case setEncrypt:
                reBindData();
                break;
        }

        // 排序、移动、回收时，若列表已在本地更新则不刷新.
        switch (event.type) {
            case sortChild:
            case folderSort:
            case setParent:
            case folderSetParent:
            case toRecycle:
            case folderToRecycle:
            if (!mIsReBindData)
                break;

                reBindData();
        }

        mIsReBindData = true;
    }

    public boolean isSelectMore() {
        return mData.getSelectedSum() > 0;
    }

    /**
     * Set to false just before a local change whose event should not reload the list; reset in
     * handleThingsEvent.
     */
    private boolean mIsReBindData = true;

    /**
     * Only the move picker is expected; its "thingId" extra is the target parent, "0" meaning the
     * root.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQU_CODE_MOVE_MORE:
                moveMore(data.getStringExtra("thingId"));
                break;
        }
    }

    /**
     * Restores the normal row look when the drag leaves a cover target; the gesture type is reset
     * only if it was still Cover, so a Move recorded meanwhile survives.
     */
    @Override
    public void onCancleCover(RecyclerView.ViewHolder holder) {
        holder.itemView.setBackgroundColor(mDragColor);
        holder.itemView.setPadding(0, 0, 0, 0);
        if (mLastDoType == DoType.Cover)
            mLastDoType = DoType.Null;
    }

    /**
     * Single dispatcher for all views wired to this fragment: schedule buttons map to their factor
     * keys, and the bottom menu, more menu and level popup map to their actions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_today:
                toSchedule("ScheToday");
                break;
            case R.id.btn_tomorrow:
                toSchedule("ScheTomorrow");
                break;
            case R.id.btn_afterTomorrow:
                toSchedule("ScheAfterTomorrow");
                break;
            case R.id.btn_7day:
                toSchedule("Sche7day");
                break;
            case R.id.btn_nextWeek:
                toSchedule("ScheNextWeek");
                break;
            case R.id.btn_thisWeek:
                toSchedule("ScheThisWeek");
                break;
            case R.id.btn_nextMonth:
                toSchedule("ScheNextMonth");
                break;
            case R.id.btn_thisMonth:
                toSchedule("ScheThisMonth");
                break;
            case R.id.imgToParent:
                toParent();
                break;
            case R.id.bottom_menu_add:
                addClickMore();
                break;
            case R.id.bottom_menu_move:
                openMoveMore();
                break;
            case R.id.bottom_menu_del:
                toRecycleMore();
                break;
            case R.id.bottom_menu_level:
                openLevelMore();
                break;
            case R.id.bottom_menu_time:
                setDateTimeMore();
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
            case R.id.bottom_menu_more:
                openMoreWin();
                break;
            case R.id.bottom_menu_tag:
                openTagSelect();
                break;
            case R.id.bottom_menu_addOften:
                setOften(true);
                break;
            case R.id.bottom_menu_delOften:
                setOften(false);
                break;
            case R.id.bottom_menu_delFinish:
                setFinishMore(false);
                break;
            case R.id.bottom_menu_finish:
                setFinishMore(true);
                break;
            case R.id.bottom_menu_encry:
                setEncryMore(true);
                break;
            case R.id.bottom_menu_decry:
                setEncryMore(false);
                break;
            case R.id.bottom_menu_copy:
                copyTitle();
                break;
            case R.id.bottom_menu_copy_note:
                copy();
                break;
            case R.id.bottom_open_list:
                openList();
                break;
            case R.id.bottom_menu_share:
                share();
                break;
            case R.id.bottom_menu_copyToOne:
                copyToOne();
                break;
        }
    }

    /**
     * Registers with the three event sources, balanced by removeListener calls in onDestroy. Drag
     * padding and elevation are converted from dp to pixels, and the list parameter comes from the
     * arguments when present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThingSys.addListener(this);
        TagSys.addListener(this);
        Sync.addListener(this);
        mDragCoverLeftPadding = DensityUtil.dpToPx(getContext(), 60);
        mDragElevation = DensityUtil.dpToPx(getContext(), 4);
        mDragColor = SkinUtil.getColor("colorPrimaryDark");
        mSwipeColorResId = SkinUtil.getColor("swipeColor");
        if (getArguments() != null)
            mCurrListParam = new ThingListParam(getArguments().getString(KEY_ListParam));
    }

    /**
     * Builds the views, adapter and drag helper. On a fresh start, Calendar lists and a missing
     * parameter are not loaded here. After recreation, the time and tag dialogs are dismissed, an
     * open password dialog is rewired to this instance, and the saved list parameter is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_list_fragment, container, false);
        mLySchedule = (HorizontalScrollView) view.findViewById(R.id.ly_schedule);
        mUndoView = view.findViewById(R.id.fab_undo);
        mTvLoading = view.findViewById(R.id.tv_loading);
        mImgBtnToParent = view.findViewById(R.id.imgToParent);
        mImgBtnToParent.setOnClickListener(this);
        view.findViewById(R.id.btn_today).setOnClickListener(this);
        view.findViewById(R.id.btn_tomorrow).setOnClickListener(this);
        view.findViewById(R.id.btn_afterTomorrow).setOnClickListener(this);
        view.findViewById(R.id.btn_7day).setOnClickListener(this);
        view.findViewById(R.id.btn_thisWeek).setOnClickListener(this);
        view.findViewById(R.id.btn_nextWeek).setOnClickListener(this);
        view.findViewById(R.id.btn_thisMonth).setOnClickListener(this);
        view.findViewById(R.id.btn_nextMonth).setOnClickListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        // An empty provider lets the adapter start before GetDataTask swaps in the loaded one.
        mData = new MainListDataProvider();
        myAdapter = new MainListAdapter(getContext(), mData, this);
        mRecyclerView.setAdapter(myAdapter);
        DragSortCallback dragSortCallback = new DragSortCallback(getContext(), this);
        mItemTouchHelper = new ItemTouchHelper(dragSortCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        if (savedInstanceState == null) {
            // A Calendar list, or no parameter at all, is not loaded here; it waits until
            // bindDataToTop is called.
            if (mCurrListParam == null || mCurrListParam.getType() == ThingListParam.ThingListType.Calendar)
                return view;

            bindDataSync();
        }
        else {
            Fragment timeFrag = getActivity().getSupportFragmentManager().findFragmentByTag(KEY_TIME_SET_FRAG);
            if (timeFrag != null)
                ((DialogFragment)timeFrag).dismiss();
            timeFrag = getActivity().getSupportFragmentManager().findFragmentByTag(KEY_tagSelectFrag);
            if (timeFrag != null)
                ((DialogFragment)timeFrag).dismiss();
            // The password dialog is kept open, but its listener must point at this new fragment
            // instance or onEncryPwOk would never reach it.
            timeFrag = getFragmentManager().findFragmentByTag(KEY_NOTE_PW_FRAG);
            if (timeFrag != null)
            ((NotePasswordFragment)timeFrag).setListener(this);

            mCurrListParam = new ThingListParam(savedInstanceState.getString(KEY_ListParam));
            bindDataSync();
        }

        return view;
    }

    /**
     * Dismisses all three popups so none outlives the fragment, and unregisters from the event
     * sources registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeMoreWin();
        closeLevelWin();
        if (mBottomMenuPopwin != null) {
            mBottomMenuPopwin.dismiss();
        }
        ThingSys.removeListener(this);
        TagSys.removeListener(this);
        Sync.removeListener(this);
    }

    /**
     * Layout position of the row under a cover drag, or -1 when there is none; onDragEnd compares
     * it with the dragged row.
     */
    private int mDragCoverTargetPosition = -1;

    /**
     * Records the hovered row. A folder over a plain thing keeps the normal look and resets the
     * gesture to Null, so releasing it does not reparent. Otherwise the dragged row is indented by
     * mDragCoverLeftPadding, its background is set to alpha 200 of 255, and the gesture is marked
     * Cover.
     */
    @Override
    public void onDragCover(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder overHolder) {
        mDragCoverTargetPosition = overHolder.getLayoutPosition();
        ThingItemData overItem = mData.get(mDragCoverTargetPosition);
        ThingItemData dragItem = mData.get(dragHolder.getLayoutPosition());

        if (dragItem == null || overItem == null) {
            return;
        }
        // 拖动的是文件夹，但目标项是任务，取消覆盖拖动.
        else if (dragItem.getThing().getThingType() == Thing.ThingType.Folder &&
                overItem.getThing().getThingType() == Thing.ThingType.Thing) {
            dragHolder.itemView.setBackgroundColor(mDragColor);
            dragHolder.itemView.setPadding(0, 0, 0, 0);
            mLastDoType = DoType.Null;
        } else {
            dragHolder.itemView.setPadding(mDragCoverLeftPadding, 0, 0, 0);
            dragHolder.itemView.getBackground().setAlpha(200);
            mLastDoType = DoType.Cover;
        }
    }

    /**
     * Resets the dragged row's look, then saves the gesture. For Cover, the dragged item is
     * reparented under the target, the target row is refreshed and the dragged row is removed
     * locally. For any other gesture, the new order is saved if the row actually moved.
     * mIsReBindData is cleared so the resulting event does not reload.
     */
    @Override
    public void onDragEnd(RecyclerView.ViewHolder dragHolder) {
        dragHolder.itemView.setBackgroundColor(mDragColor);
        dragHolder.itemView.setBackgroundResource(R.drawable.list_item_background);
        dragHolder.itemView.setElevation(0);
        dragHolder.itemView.setTranslationZ(0);
        dragHolder.itemView.setPadding(0, 0, 0, 0);
        int currThingIndex = dragHolder.getLayoutPosition();
        switch (mLastDoType) {
            case Cover:
                // 拖动位置相同时不操作.
                if (mDragCoverTargetPosition == currThingIndex)
                    break;

                mIsReBindData = false;
                // Dropping a row onto itself was filtered out above; the dragged row is removed
                // only after a successful save.
                boolean isOk = mData.setParent(getContext(), currThingIndex, mDragCoverTargetPosition);
                if (isOk) {
                    myAdapter.notifyItemChanged(mDragCoverTargetPosition);
                    if (mData.remove(currThingIndex))
                        myAdapter.notifyItemRemoved(currThingIndex);
                } else {
                    Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // 拖动位置相同时不操作.
                if (mDragStartPosition == currThingIndex)
                    break;

                mIsReBindData = false;
                switch (mCurrListParam.getType()) {
                    case Schedule:
                    case Calendar:
                    case Date:
                        // Date-based lists need both the old and the new position to save the
                        // order; other lists need only the new position.
                        mData.dragSortInSchDate(currThingIndex, mDragStartPosition);
                        break;
                    default:
                        mData.dragSortInFolder(currThingIndex);
                        break;
                }
                break;
        }

        // Clears all drag state so the next drag starts without stale positions.
        mDragStartPosition = -1;
        mDragCoverTargetPosition = -1;
        mLastDoType = DoType.Null;
    }

    /**
     * Swaps the items in the provider first so the adapter's move animation matches the data.
     * Marking Move means a later hover over a row can still turn the gesture into Cover.
     */
    @Override
    public void onDragMove(RecyclerView.ViewHolder dragHolder, RecyclerView.ViewHolder overHolder) {
        dragHolder.itemView.setBackgroundColor(mDragColor);
        dragHolder.itemView.setPadding(0, 0, 0, 0);
        mData.move(dragHolder.getLayoutPosition(), overHolder.getLayoutPosition());
        myAdapter.notifyItemMoved(dragHolder.getLayoutPosition(), overHolder.getLayoutPosition());
        mLastDoType = DoType.Move;
    }

    /**
     * Runs the action parked before the password dialog. The setEncry mode decrypts the current
     * selection, as chosen in setEncryMore(false). Merge, share and copy-to-one use the ids in
     * mMargeIds, and edit uses mEditThing with mEditDoRange.
     */
    @Override
    public void onEncryPwOk() {
        switch (mOpenNotePwMode){
            case setEncry:
                List<Thing> result = mData.getSelectedThings();
                if (result.size() < 1) {
                    disNoSelectNoteMsg();
                    return;
                }

                new ThingHelper().dataAndAnnexEncryDecry(getContext(),result,false,true);
                Toast.makeText(getContext(),getString(R.string.decrypt),Toast.LENGTH_SHORT).show();
                break;
            case merge:
                mergeOfDescry();
                break;
            case share:
                shareOfDescry();
                break;
            case edit:
                if (mEditThing != null)
                    ThingHelper.openEdit(getContext(), mEditThing,mEditDoRange);
                break;
            case copyToOne:
                copyToOneOfDescry();
                break;
        }
    }

    /**
     * Clearing the finished-items group asks once, then sends every finished item to
     * toRecycle(List), which may still ask per item with children.
     */
    @Override
    public void onGroupClearClick(int groupIndex) {
        ThingItemData itemData = mData.get(groupIndex);
        if (itemData == null)
            return;

        if (itemData.getViewType() != ThingItemData.VIEW_FINISH_GROUP)
            return;

        AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.finishToRecycle))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toRecycle(mData.getFinishList());
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dlg.show();
    }

    /**
     * Expanding or collapsing the finished group runs in the background, and the header is then
     * scrolled to the top.
     */
    @Override
    public void onGroupClick(int groupIndex) {
        final ThingItemData itemData = mData.get(groupIndex);
        if (itemData == null)
            return;

        if (itemData.getViewType() != ThingItemData.VIEW_FINISH_GROUP)
            return;

        new GroupClickTask(groupIndex).execute("");
    }

    /**
     * Closes popups and clears the selection whenever the fragment is hidden, so no stale menu
     * stays over another screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            closeAllWin(true);
        }
    }

    /**
     * Saves the list parameter that onCreateView reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ListParam,mCurrListParam.toString());
    }

    @Override
    public void onStatusCheckClick(int position) {
        onItemFinish(position);
    }

    /**
     * The values 4 and 8 equal ItemTouchHelper.LEFT and RIGHT. A left swipe recycles the row. A
     * right swipe rebinds the row so it slides back, then opens the time dialog; folders ignore
     * right swipes.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int swipeDirection) {
        int currThingIndex = holder.getLayoutPosition();
        ThingItemData itemData = mData.get(currThingIndex);
        if (itemData == null || itemData.getViewType() != ThingItemData.VIEW_THING)
            return;

        // 文件夹只能删除左滑动，不能设置时间。
        if (swipeDirection == 8 && itemData.getThing().getThingType() == Thing.ThingType.Folder)
            return;

        if (swipeDirection == 4) {
            toRecycle(currThingIndex);
        } else {
            myAdapter.notifyItemChanged(currThingIndex);
            itemData = mData.get(currThingIndex);
            if (itemData.getViewType()== ThingItemData.VIEW_THING) {
                Thing thing =itemData.getThing();
                setDateTime(thing);
            }

        }
    }

    /**
     * Draws the swipe in progress. While active, the row background shows the recycle look for
     * leftward dX and the time look for rightward dX. The content is scrolled opposite to dX so it
     * follows the finger: dX = -120 gives scrollTo(120), shifting it 120 px left.
     */
    @Override
    public void onSwipeing(RecyclerView.ViewHolder holder, float dX, boolean isActive) {
        ThingItemData itemData = mData.get(holder.getLayoutPosition());
        if (itemData == null)
            return;

        if (itemData.getViewType() != ThingItemData.VIEW_THING)
            return;

        // 文件夹只能删除左滑动，不能设置时间。
        if (dX > 0 && itemData.getThing().getThingType() == Thing.ThingType.Folder)
            return;

        if (isActive)// 滑动状态时才修改背景色。
        {
            holder.itemView.setBackgroundResource(dX < 0 ? R.drawable.swipe_item_bg_recycle : R.drawable.swipe_item_bg_time);
            ((ViewGroup)holder.itemView).getChildAt(0).setBackgroundResource(mSwipeColorResId);
        }

        holder.itemView.scrollTo(-(int) dX, 0);
    }

    /**
     * Parses the dialog result as comma-separated tag ids; ",a,b," splits into "", "a" and "b",
     * since split drops trailing empty parts. Empty ids and ids with no Tag are skipped, and the
     * remaining tags are saved for all selected things in one call.
     */
    @Override
    public void onTagsSelected(String result) {
        List<Thing> result2 = mData.getSelectedThings();
        if (result2.size() < 1)
            return;

        List<Tag> ls = new ArrayList<>();
        for (String id : result.split(",")) {
            if (id.isEmpty())
                continue;
            Tag tag = TagSys.getById(id);
            if (tag != null)
                ls.add(tag);
        }

        ThingSys thingSys = new ThingSys();
        thingSys.setTagsBatch(result2, ls);
    }

    /**
     * While a selection exists, a click toggles the row. Otherwise a folder opens in its own
     * activity from Search and Express lists, or becomes the current list elsewhere. A thing with
     * children opens its tree, one without children opens for editing, and a tag row becomes a Tag
     * list.
     */
    @Override
    public void onThingItemClick(int position) {
        final ThingItemData itemData = mData.get(position);
        if (itemData == null)
            return;

        if (mData.getSelectedSum() > 0) {
            itemData.setSelected(!itemData.isSelected());// 状态置反
            myAdapter.notifyItemChanged(position);
            showBottomMenu();
        } else {
            if (itemData.getViewType() == ThingItemData.VIEW_THING) {
                final Thing thing = itemData.getThing();
                if (thing.getThingType() == Thing.ThingType.Folder) {
                    if (mCurrListParam.getType() == ThingListParam.ThingListType.Search ||
                            mCurrListParam.getType() == ThingListParam.ThingListType.Express)
                        ThingHelper.openFolderChildsActivity(getContext(), thing.getThingId());
                    else
                        bindDataToTop(new ThingListParam(ThingListParam.ThingListType.Folder, thing.getThingId()));
                } else {
                    // 有子项时打开树状列表，否则打开编辑.
                    if (thing.getChildSum() > 0)
                        ThingHelper.openTreeList(getContext(),thing.getThingId());
                    else
                        openEdit(thing);
                }
            } else {
                bindDataToTop(new ThingListParam(ThingListParam.ThingListType.Tag, itemData.getTag().getTagId()));
            }
        }
    }

    /**
     * A long click toggles the row's selection, which starts selection mode when it is the first
     * row selected.
     */
    @Override
    public void onThingItemLongClick(int position) {
        ThingItemData itemData = mData.get(position);
        if (itemData == null)
            return;

        final ThingItemData mThingItemData = itemData;
        mThingItemData.setSelected(!mThingItemData.isSelected());// 状态置反
        myAdapter.notifyItemChanged(position);
        showBottomMenu();
    }

    /**
     * With mEditThing set, the dialog was opened for one item and its alarm is saved too.
     * Otherwise only plain things in the selection get the time range, and the batch path passes
     * no alarm.
     */
    @Override
    public void onTimesSet(String timeRange,String recur,String alarm){
        // 编辑模式下，单个项设置时间.
        if (mEditThing!= null){
            setDateTimeAlarm(mEditThing,timeRange,alarm);
            return;
        }

        List<Thing> result = new ArrayList<>();
        for (Thing thing : mData.getSelectedThings()) {
            if (thing.getThingType() == Thing.ThingType.Thing)
                result.add(thing);
        }
        if (result.size() < 1)
            return;

        setDateTime(result, timeRange);
    }

    /**
     * Re-sorts the loaded data; on failure the error message is shown and the adapter is not
     * refreshed.
     */
    public void reOrder() {
        try {
            mData.reOrder();
        } catch (Exception ex) {
            disErrMsg(ex.getMessage());
            return;
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Only stores the parameter; the list is loaded on the next bindDataSync.
     */
    public void setListParam(ThingListParam listParam) {
        mCurrListParam = listParam;
    }

    public void setListener(ListFragmentListener listener) {
        mMyListener = listener;
    }

    public void setUndoView(View view) {
        mUndoView = view;
    }

    /**
     * Layout position where the current drag began, or -1; onDragEnd compares it with the drop
     * position.
     */
    private int mDragStartPosition = -1;

    /**
     * Dragging works only in Schedule, Date, Folder and Calendar lists. The dragged row is
     * deselected and the menu refreshed before the row is raised by mDragElevation and handed to
     * ItemTouchHelper.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
        switch (mCurrListParam.getType()) {
            case Schedule:
            case Date:
            case Folder:
            case Calendar:
                break;
            default:
                return;
        }

        mDragCoverTargetPosition = -1;
        mDragStartPosition = holder.getLayoutPosition();
        ThingItemData itemData = mData.get(mDragStartPosition);
        itemData.setSelected(false);
        showBottomMenu();
        holder.itemView.setBackgroundColor(mDragColor);
        holder.itemView.setElevation(mDragElevation);
        holder.itemView.setTranslationZ(mDragElevation);
        mItemTouchHelper.startDrag(holder);
    }

    public void toParent() {
        // Reads the parameter from the provider of the list actually loaded, through a local
        // variable that shadows the field of the same name.
        ThingListParam mCurrListParam = mData.getCurrListParam();
        String folderId = mCurrListParam.getFactor();
        // Moves up one level by loading the parent folder's list. If the folder record is gone, or
        // this is not a non-root folder list, the button is hidden instead.
        if (mCurrListParam.getType() == ThingListParam.ThingListType.Folder && !folderId.equals("0")) {
            Thing thing = ThingSys.getThing(folderId,"");
            if (thing == null) {
                mImgBtnToParent.setVisibility(View.GONE);
                return;
            }

            ThingListParam listParam1 = new ThingListParam(ThingListParam.ThingListType.Folder, thing.getParentId());
            bindDataToTop(listParam1);
            return;
        }
        mImgBtnToParent.setVisibility(View.GONE);
    }

    /**
     * Batch form of setDateTimeAlarm without alarms: it parses "start~end", refuses an end without
     * a start, and passes null for both when the range is empty.
     */
    private void setDateTime(List<Thing> noteList, String sTime) {
        Calendar dtStart = null;
        Calendar dtEnd = null;
        if (!sTime.isEmpty()) {
            String[] sTimeArr = sTime.split("~");
            dtStart = DateTime.parseDateTime(sTimeArr[0]);
            dtEnd = DateTime.parseDateTime(sTimeArr[1]);
            if(dtEnd!=null && dtStart==null)
                return;
        }
        new ThingSys().setTimeBatch(noteList,dtStart,dtEnd);
    }

    /**
     * With showUndo and a non-recurring thing, the row is removed from the adapter before deletion
     * so it animates out. The finished-group header is refreshed and mIsReBindData is cleared so
     * the delete event does not rebind. The thing is then recycled as a single occurrence and,
     * with showUndo, the undo button appears.
     */
    private void toRecycle(Thing thing, boolean showUndo, int position) {
        Voice.playSound(getContext(), Voice.VoiceType.voiceToRecy);
        if (showUndo) {
            if (thing.getRecurType()==NoRecur) {
                boolean isRemove = mData.remove(position);
                if (isRemove) {
                    myAdapter.notifyItemRemoved(position);
                    mIsReBindData = false;  // 避免刷新，影响Item动画.
                    // A negative position means no finished-group header is present to refresh.
                    int finishPos = mData.getFinishGroupPosition();
                    if (finishPos >= 0)
                        myAdapter.notifyItemChanged(finishPos);
                    showBottomMenu();
                }
            }
        }

        List<Thing> list = new ArrayList<>();
        list.add(thing);
        // 放回收站.
        new ThingSys().deleteThingsInRange(list, Thing.DoRange.One);
        if (showUndo)
            undoToRecycle(thing);

    }

    /**
     * Non-recurring items with children are recycled only after confirmation, while childless and
     * recurring items are always included. All accepted items go to the recycle bin as single
     * occurrences in one call.
     */
    private void toRecycle(List<Thing> thingList){
        if (thingList == null ||thingList.size()<1)
            return;

        List<Thing> confirmDels = new ArrayList<>();
        for(Thing note: thingList){
            if (note.getRecurType()== NoRecur) {
                int sum = ThingSys.countByParent(note.getThingId(), Thing.ThingStatus.All);
                if (sum > 0) {
                    boolean isOk = ConfirmDialog.confirm(getActivity(),"",getString(R.string.hasChildsToRecy,note.getTitle(),String.valueOf(sum)));
                    if (isOk)
                        confirmDels.add(note);
                }
                else
                    confirmDels.add(note);
            }
            else
                confirmDels.add(note);
        }
        if (confirmDels.size()>0)
            new ThingSys().deleteThingsInRange(confirmDels, Thing.DoRange.One);
    }

    /**
     * Loads a fresh provider in the background and swaps it in on the UI thread, so the adapter
     * never sees a half-filled provider. If the adapter is gone by the time loading ends, the
     * result is discarded.
     */
    public class GetDataTask extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read only in onPostExecute, after the load has finished.
         */
        private MainListDataProvider mNewData;

        @Override
        public void onCancelled() {
            super.onCancelled();
            // The loading indicator is also hidden on cancel, so it does not stay visible.
            mTvLoading.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            mTvLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            try {
                // The data is loaded off the UI thread into a new provider, which onPostExecute
                // hands to the adapter. Any exception becomes the message string, and anything
                // other than "ok" is shown as an error.
                mNewData = new MainListDataProvider();
                mNewData.bindData(mCurrListParam);
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            if (result.equals("ok")) {
                if (myAdapter == null)
                    return;
                // Replacing the provider drops any selection held by the old one; the calls after
                // it rebuild the to-parent button, the menu and the title from the new data.
                mData = mNewData;
                myAdapter.setDataProvider(mData);
                myAdapter.notifyDataSetChanged();
                setToParentBtnDis();
                showBottomMenu();
                if (mMyListener != null)
                    mMyListener.onListBindData(mCurrListParam);
            } else {
                disErrMsg(result);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Expands or collapses the finished group on the current provider in the background, then
     * refreshes the list and scrolls so the group header sits at the top.
     */
    public class GroupClickTask extends AsyncTask<String, Integer, String> {
        private int mPosition;
        public GroupClickTask(int position) {
            mPosition = position;
        }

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
                // Changes the rows of the provider the adapter is showing; the adapter is only
                // notified in onPostExecute.
                mData.toggleFinishExplan();
                return "ok";
            } catch (Exception ex) {
                return ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }

        @Override
        public void onPostExecute(String result) {
            mTvLoading.setVisibility(View.GONE);
            if (result.equals("ok")) {
                if (myAdapter == null)
                    return;
                myAdapter.notifyDataSetChanged();
                // The offset of 0 lines the header up with the top edge of the list.
                mRecyclerView.scrollToPosition(mPosition);
                ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mPosition,0);
            } else {
                disErrMsg(result);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }

}
