/*
 * Shows a dialog that either creates a folder or edits an existing one, collecting a title, a
 * parent folder, an "often" flag and an icon number. The mode comes from the arguments set by
 * newInstance and read in onCreate; onCreateView fills the fields, loading the folder from
 * ThingSys in edit mode. The parent is chosen in a FolderSelectFragment shown under the tag
 * "Key_NoteSelectFrag", which reports back through onFolderSelected. Icons are chosen from a popup
 * whose clicks go through onClick to selectIcon. save checks the title, then writes through
 * ThingFolderSys, closes the dialog and tells the optional listener.
 */
package ui.folderselect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingFolderSys;
import com.dranozo.sys.ThingSys;

import java.io.File;

/**
 * Acts as the click listener for its own buttons and for every icon in the popup, and as the
 * folder-selected listener so the parent picker can hand its choice back to this dialog.
 */
public class FolderEditFragment extends DialogFragment implements View.OnClickListener, FolderSelectFragment.OnFolderSelectedListener {

    /**
     * 0 takes the add path in save and shows the add title; any other value takes the update path,
     * but onCreateView loads the stored folder only when the value is exactly 1.
     */
    public int editType = 0;
    public EditText titleInput;
    public TextView parentText;
    public Switch oftenSwitch;
    /**
     * "0" stands for the root here: onFolderSelected maps a null choice to it and
     * refreshParentLabel shows the root label for it. It is replaced by thingId in add mode, by
     * the folder's parent in edit mode, or by the saved state after recreation.
     */
    public String parentId = "0";
    public ImageView iconView;
    /**
     * Built on the first showIconPopup call and then kept, so its listeners are wired only once.
     */
    public PopupWindow iconPopup;
    /**
     * Starts at 0; the popup can set it to any value from 0 to 74. It picks the preview image
     * through ThingHelper and is written onto the saved folder.
     */
    public int iconNumber = 0;
    /**
     * In edit mode the id of the folder being changed; in add mode onCreate copies it into
     * parentId so the new folder starts under that folder.
     */
    public String thingId;
    /**
     * May stay null; it is called only after a save has gone through.
     */
    public OnFolderAddEditedListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup data
     * travels in the arguments Bundle instead.
     */
    public FolderEditFragment() { }

    /**
     * Puts the mode and id into the arguments so they survive recreation and are read back in
     * onCreate.
     */
    public static FolderEditFragment newInstance(int editType, String thingId) {
        FolderEditFragment fragment = new FolderEditFragment();
        Bundle args = new Bundle();
        args.putString("thingId", thingId);
        args.putInt("editType", editType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A null folder means the root, so parentId becomes "0"; the label is refreshed at once so the
     * dialog shows the new choice.
     */
    @Override
    public void onFolderSelected(Thing folder) {
        parentId = (folder == null) ? "0" : folder.getThingId();
        refreshParentLabel();
    }

    /**
     * Without arguments the defaults stay in place: add mode with parent "0". With arguments,
     * getInt yields 0 when the key is absent, which also means add mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            editType = getArguments().getInt("editType");
            thingId = getArguments().getString("thingId");
            if (editType == 0) {
                parentId = thingId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.folder_add_edit_fragment, container, false);

        TextView titleView = (TextView) rootView.findViewById(R.id.text_title);
        titleView.setText( getString(editType == 0 ? R.string.addFolder : R.string.editFolder));
        titleInput = (EditText) rootView.findViewById(R.id.edit_title);
        parentText = (TextView) rootView.findViewById(R.id.text_Parent);
        oftenSwitch = (Switch) rootView.findViewById(R.id.swithOften);

        rootView.findViewById(R.id.button_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.ly_parent).setOnClickListener(this);
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        iconView = (ImageView) rootView.findViewById(R.id.img_select);
        iconView.setOnClickListener(this);

        // Stored values are loaded only on a fresh start; after recreation only parentId and
        // iconNumber are taken from the saved state here.
        if (savedInstanceState == null) {
            if (editType == 1) {
                Thing folder = ThingSys.loadThing(thingId, "");
                // If the folder cannot be loaded the dialog closes itself; the view is still
                // returned because onCreateView must hand one back.
                if (folder == null) {
                    dismiss();
                    return rootView;
                }
                titleInput.setText(folder.getTitle());
                parentId = folder.getParentId();
                oftenSwitch.setChecked(folder.isOften());
                iconNumber = folder.getIconNumber();
                iconView.setImageResource(ThingHelper.getFolderImageResId(getContext(), iconNumber));
            }
        } else {
            parentId = savedInstanceState.getString("parentId");
            iconNumber = savedInstanceState.getInt("iconNumber");
            iconView.setImageResource(ThingHelper.getFolderImageResId(getContext(), iconNumber));

            // A parent picker still open across recreation keeps a listener pointing at the old
            // dialog, so it is pointed at this instance; the tag must match the one used in
            // selectParent.
            Fragment frag = getFragmentManager().findFragmentByTag("Key_NoteSelectFrag");
            if (frag != null) {
                FolderSelectFragment folderSelectFragment = (FolderSelectFragment) frag;
                folderSelectFragment.setListener(this);
            }
        }

        // Gives the title field focus so the keyboard opened in onResume types into it.
        titleInput.requestFocus();

        refreshParentLabel();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 延时调出输入法
        Handler handler = new Handler();
        // Waits 100 ms before toggling the soft keyboard; any exception, such as getContext
        // returning null once the fragment is detached, is caught and only printed.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null)
                        return;

                    // 调出输入法
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Only parentId and iconNumber are written here, and onCreateView reads them back when
     * savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("parentId", parentId);
        outState.putInt("iconNumber", iconNumber);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null when the fragment is not shown as a dialog, so the window is
        // touched only when there is one.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clears the window background so only the inflated layout's own background is
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View view) {
        // Each popup icon id maps to its number, for example imgIco12 gives selectIcon(12); the
        // last three cases handle the dialog's own cancel, OK and parent row.
        switch (view.getId()) {
            case R.id.img_select:
                showIconPopup();
                break;
            case R.id.imgIco0: selectIcon(0); break;
            case R.id.imgIco1: selectIcon(1); break;
            case R.id.imgIco2: selectIcon(2); break;
            case R.id.imgIco3: selectIcon(3); break;
            case R.id.imgIco4: selectIcon(4); break;
            case R.id.imgIco5: selectIcon(5); break;
            case R.id.imgIco6: selectIcon(6); break;
            case R.id.imgIco7: selectIcon(7); break;
            case R.id.imgIco8: selectIcon(8); break;
            case R.id.imgIco9: selectIcon(9); break;
            case R.id.imgIco10: selectIcon(10); break;
            case R.id.imgIco11: selectIcon(11); break;
            case R.id.imgIco12: selectIcon(12); break;
            case R.id.imgIco13: selectIcon(13); break;
            case R.id.imgIco14: selectIcon(14); break;
            case R.id.imgIco15: selectIcon(15); break;
            case R.id.imgIco16: selectIcon(16); break;
            case R.id.imgIco17: selectIcon(17); break;
            case R.id.imgIco18: selectIcon(18); break;
            case R.id.imgIco19: selectIcon(19); break;
            case R.id.imgIco20: selectIcon(20); break;
            case R.id.imgIco21: selectIcon(21); break;
            case R.id.imgIco22: selectIcon(22); break;
            case R.id.imgIco23: selectIcon(23); break;
            case R.id.imgIco24: selectIcon(24); break;
            case R.id.imgIco25: selectIcon(25); break;
            case R.id.imgIco26: selectIcon(26); break;
            case R.id.imgIco27: selectIcon(27); break;
            case R.id.imgIco28: selectIcon(28); break;
            case R.id.imgIco29: selectIcon(29); break;
            case R.id.imgIco30: selectIcon(30); break;
            case R.id.imgIco31: selectIcon(31); break;
            case R.id.imgIco32: selectIcon(32); break;
            case R.id.imgIco33: selectIcon(33); break;
            case R.id.imgIco34: selectIcon(34); break;
            case R.id.imgIco35: selectIcon(35); break;
            case R.id.imgIco36: selectIcon(36); break;
            case R.id.imgIco37: selectIcon(37); break;
            case R.id.imgIco38: selectIcon(38); break;
            case R.id.imgIco39: selectIcon(39); break;
            case R.id.imgIco40: selectIcon(40); break;
            case R.id.imgIco41: selectIcon(41); break;
            case R.id.imgIco42: selectIcon(42); break;
            case R.id.imgIco43: selectIcon(43); break;
            case R.id.imgIco44: selectIcon(44); break;
            case R.id.imgIco45: selectIcon(45); break;
            case R.id.imgIco46: selectIcon(46); break;
            case R.id.imgIco47: selectIcon(47); break;
            case R.id.imgIco48: selectIcon(48); break;
            case R.id.imgIco49: selectIcon(49); break;
            case R.id.imgIco50: selectIcon(50); break;
            case R.id.imgIco51: selectIcon(51); break;
            case R.id.imgIco52: selectIcon(52); break;
            case R.id.imgIco53: selectIcon(53); break;
            case R.id.imgIco54: selectIcon(54); break;
            case R.id.imgIco55: selectIcon(55); break;
            case R.id.imgIco56: selectIcon(56); break;
            case R.id.imgIco57: selectIcon(57); break;
            case R.id.imgIco58: selectIcon(58); break;
            case R.id.imgIco59: selectIcon(59); break;
            case R.id.imgIco60: selectIcon(60); break;
            case R.id.imgIco61: selectIcon(61); break;
            case R.id.imgIco62: selectIcon(62); break;
            case R.id.imgIco63: selectIcon(63); break;
            case R.id.imgIco64: selectIcon(64); break;
            case R.id.imgIco65: selectIcon(65); break;
            case R.id.imgIco66: selectIcon(66); break;
            case R.id.imgIco67: selectIcon(67); break;
            case R.id.imgIco68: selectIcon(68); break;
            case R.id.imgIco69: selectIcon(69); break;
            case R.id.imgIco70: selectIcon(70); break;
            case R.id.imgIco71: selectIcon(71); break;
            case R.id.imgIco72: selectIcon(72); break;
            case R.id.imgIco73: selectIcon(73); break;
            case R.id.imgIco74: selectIcon(74); break;

            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_ok:
                save();
                break;
            case R.id.ly_parent:
                selectParent();
                break;
        }
    }

    public void setListener(OnFolderAddEditedListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the parent by id; if nothing loads or its id is "0" the root string is shown,
     * otherwise the parent's title.
     */
    public final void refreshParentLabel() {
        Thing parent = ThingSys.loadThing(parentId, "");
        parentText.setText(parent == null || parent.getThingId().equals("0") ? getString(R.string.root) : parent.getTitle());
    }

    /**
     * Does nothing if the popup was never opened.
     */
    public final void dismissIconPopup() {
        if (iconPopup != null)
            iconPopup.dismiss();
    }

    // 选择图标
    public final void selectIcon(int number) {
        dismissIconPopup();
        iconNumber = number;
        iconView.setImageResource(ThingHelper.getFolderImageResId(getContext(), iconNumber));
    }

    /**
     * 更新文件夹
     */
    public final void updateFolder(String title) {
        // Reloads the folder from ThingSys rather than reusing the copy read in onCreateView, then
        // copies the current title, parent, flag and icon onto it.
        Thing folder = ThingSys.loadThing(thingId, "");
        folder.setTitle(title);
        folder.setParentId(parentId);
        folder.setOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);
        // 删除此文件夹的缩略图
        if (iconNumber > 0)
            deleteThumbnail(thingId);
        // After editFolder the dialog closes and the toast and listener follow regardless of the
        // outcome; editFolder's result, if any, is not read.
        new ThingFolderSys().editFolder(folder);
        dismiss();

        Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
        // 调用事件
        if (listener != null)
            listener.onFolderAddEdited(folder);
    }

    // 显示选择图标窗口
    public final void showIconPopup() {
        // The popup and its 75 click listeners are set up only the first time; later calls just
        // show the same popup again at the bottom of the window holding iconView.
        if (iconPopup == null) {
            iconPopup = AppUtils.createPopupWindow(getActivity(), R.layout.ico_select_layout);
            View view = iconPopup.getContentView();
            view.findViewById(R.id.imgIco1).setOnClickListener(this);
            view.findViewById(R.id.imgIco2).setOnClickListener(this);
            view.findViewById(R.id.imgIco3).setOnClickListener(this);
            view.findViewById(R.id.imgIco4).setOnClickListener(this);
            view.findViewById(R.id.imgIco5).setOnClickListener(this);
            view.findViewById(R.id.imgIco6).setOnClickListener(this);
            view.findViewById(R.id.imgIco7).setOnClickListener(this);
            view.findViewById(R.id.imgIco8).setOnClickListener(this);
            view.findViewById(R.id.imgIco9).setOnClickListener(this);
            view.findViewById(R.id.imgIco0).setOnClickListener(this);
            view.findViewById(R.id.imgIco10).setOnClickListener(this);
            view.findViewById(R.id.imgIco11).setOnClickListener(this);
            view.findViewById(R.id.imgIco12).setOnClickListener(this);
            view.findViewById(R.id.imgIco13).setOnClickListener(this);
            view.findViewById(R.id.imgIco14).setOnClickListener(this);
            view.findViewById(R.id.imgIco15).setOnClickListener(this);
            view.findViewById(R.id.imgIco16).setOnClickListener(this);
            view.findViewById(R.id.imgIco17).setOnClickListener(this);
            view.findViewById(R.id.imgIco18).setOnClickListener(this);
            view.findViewById(R.id.imgIco19).setOnClickListener(this);
            view.findViewById(R.id.imgIco20).setOnClickListener(this);
            view.findViewById(R.id.imgIco21).setOnClickListener(this);
            view.findViewById(R.id.imgIco22).setOnClickListener(this);
            view.findViewById(R.id.imgIco23).setOnClickListener(this);
            view.findViewById(R.id.imgIco24).setOnClickListener(this);
            view.findViewById(R.id.imgIco25).setOnClickListener(this);
            view.findViewById(R.id.imgIco26).setOnClickListener(this);
            view.findViewById(R.id.imgIco27).setOnClickListener(this);
            view.findViewById(R.id.imgIco28).setOnClickListener(this);
            view.findViewById(R.id.imgIco29).setOnClickListener(this);
            view.findViewById(R.id.imgIco29).setOnClickListener(this);
            view.findViewById(R.id.imgIco30).setOnClickListener(this);
            view.findViewById(R.id.imgIco31).setOnClickListener(this);
            view.findViewById(R.id.imgIco32).setOnClickListener(this);
            view.findViewById(R.id.imgIco33).setOnClickListener(this);
            view.findViewById(R.id.imgIco34).setOnClickListener(this);
            view.findViewById(R.id.imgIco35).setOnClickListener(this);
            view.findViewById(R.id.imgIco36).setOnClickListener(this);
            view.findViewById(R.id.imgIco37).setOnClickListener(this);
            view.findViewById(R.id.imgIco38).setOnClickListener(this);
            view.findViewById(R.id.imgIco39).setOnClickListener(this);
            view.findViewById(R.id.imgIco40).setOnClickListener(this);
            view.findViewById(R.id.imgIco41).setOnClickListener(this);
            view.findViewById(R.id.imgIco42).setOnClickListener(this);
            view.findViewById(R.id.imgIco43).setOnClickListener(this);
            view.findViewById(R.id.imgIco44).setOnClickListener(this);
            view.findViewById(R.id.imgIco45).setOnClickListener(this);
            view.findViewById(R.id.imgIco46).setOnClickListener(this);
            view.findViewById(R.id.imgIco47).setOnClickListener(this);
            view.findViewById(R.id.imgIco48).setOnClickListener(this);
            view.findViewById(R.id.imgIco49).setOnClickListener(this);
            view.findViewById(R.id.imgIco50).setOnClickListener(this);
            view.findViewById(R.id.imgIco51).setOnClickListener(this);
            view.findViewById(R.id.imgIco52).setOnClickListener(this);
            view.findViewById(R.id.imgIco53).setOnClickListener(this);
            view.findViewById(R.id.imgIco54).setOnClickListener(this);
            view.findViewById(R.id.imgIco55).setOnClickListener(this);
            view.findViewById(R.id.imgIco56).setOnClickListener(this);
            view.findViewById(R.id.imgIco57).setOnClickListener(this);
            view.findViewById(R.id.imgIco58).setOnClickListener(this);
            view.findViewById(R.id.imgIco59).setOnClickListener(this);
            view.findViewById(R.id.imgIco60).setOnClickListener(this);
            view.findViewById(R.id.imgIco61).setOnClickListener(this);
            view.findViewById(R.id.imgIco62).setOnClickListener(this);
            view.findViewById(R.id.imgIco63).setOnClickListener(this);
            view.findViewById(R.id.imgIco64).setOnClickListener(this);
            view.findViewById(R.id.imgIco65).setOnClickListener(this);
            view.findViewById(R.id.imgIco66).setOnClickListener(this);
            view.findViewById(R.id.imgIco67).setOnClickListener(this);
            view.findViewById(R.id.imgIco68).setOnClickListener(this);
            view.findViewById(R.id.imgIco69).setOnClickListener(this);
            view.findViewById(R.id.imgIco70).setOnClickListener(this);
            view.findViewById(R.id.imgIco71).setOnClickListener(this);
            view.findViewById(R.id.imgIco72).setOnClickListener(this);
            view.findViewById(R.id.imgIco73).setOnClickListener(this);
            view.findViewById(R.id.imgIco74).setOnClickListener(this);
        }

        iconPopup.showAtLocation(iconView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Builds the path as the thumbnail directory, a separator, the id and ".png", so id "abc"
     * becomes <dir>/abc.png; a missing file is skipped and the result of delete is ignored.
     */
    public final void deleteThumbnail(String thingId) {
        String rootPath = ThingHelper.getThingThumbnailDir(getContext());
        String iconFile = rootPath + File.separator + thingId + ".png";
        File icofile = new File(iconFile);
        if (icofile.exists())
            icofile.delete();
    }

    public final void saveNewFolder(String title) {
        // A fresh Thing is built from the form fields and marked as a Folder; no id is set here
        // before addFolder is called.
        Thing folder = new Thing();
        folder.setTitle(title);
        folder.setThingType(Thing.ThingType.Folder);
        folder.setOften(oftenSwitch.isChecked());
        folder.setIconNumber(iconNumber);
        // 若是根目录，放在Root下
        folder.setParentId((parentId == null ? "0" : parentId));

        // On success the dialog closes, a toast confirms and the listener gets the same Thing
        // passed to addFolder; on failure the dialog stays open with a failure toast so the user
        // can try again.
        if (new ThingFolderSys().addFolder(folder)) {
            dismiss();
            Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
            // 调用事件
            if (listener != null)
                listener.onFolderAddEdited(folder);
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    // 保存文件夹
    public final void save() {
        // The title is trimmed first, so input such as "   " counts as empty: the toast shows the
        // folderName string and nothing is saved.
        String title = titleInput.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.folderName), Toast.LENGTH_SHORT).show();
            return;
        }

        // Mode 0 creates a folder; every other mode updates the folder named by thingId.
        if (editType == 0) {
            saveNewFolder(title);
        } else {    // 更新文件夹
            updateFolder(title);
        }
    }

    // 选择移动文件夹
    public final void selectParent() {
        // In edit mode the picker gets this folder's own id, in add mode an empty string, along
        // with the selectParent title; this fragment is passed in as the listener for the result.
        FolderSelectFragment folderSelectFragment =
                FolderSelectFragment.newInstance(this, (editType == 1) ? thingId : "", getString(R.string.selectParent));

        // The tag is the one onCreateView looks up after recreation to reattach the listener.
        folderSelectFragment.show(getFragmentManager(), "Key_NoteSelectFrag");
    }

    /**
     *  文件夹编辑事件
     */
    public interface OnFolderAddEditedListener {
        /**
         * Called once per successful save with the folder that was written; the dialog has already
         * been dismissed by then.
         */
        void onFolderAddEdited(Thing folder);
    }

}
