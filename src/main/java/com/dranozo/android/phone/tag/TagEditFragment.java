/*
 * A dialog that either adds a tag or edits an existing one, depending on the editType argument (0
 * adds, 1 edits). onCreate reads the arguments, and onCreateView fills the form from TagSys when
 * editing. The parent row opens a TagClassFragment, and its choice comes back through
 * onFolderSelected into parentId. Only parentId is kept across recreation, and a picker that is
 * still open is found again by its fragment tag and reattached. save builds a Tag from the fields,
 * passes it to TagSys.addTag or updateTag, and reports the result code.
 */
package com.dranozo.android.phone.tag;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;

public class TagEditFragment extends DialogFragment implements View.OnClickListener, TagClassFragment.FolderSelectListener {

    /**
     * Holds 0 for add and 1 for edit; onCreateView, save and showFolderPicker all branch on it.
     */
    public int editType = 0;
    public EditText titleEdit;
    public Switch typeSwitch;
    public Switch oftenSwitch;
    public TextView parentText;

    /**
     * In edit mode this is the tag being edited. In add mode it is the tag the new one goes under,
     * and it is copied into parentId.
     */
    public String tagId;
    /**
     * Id of the chosen parent, where "0" is the root, both here and in updateParentLabel.
     */
    public String parentId;

    /**
     * When this is null, a successful save shows a toast instead of calling back.
     */
    public TagAddCallback listener;

    public interface TagAddCallback {
        void onTagSaved(Tag tag);
    }

    /**
     * Type and id go into the arguments so they survive recreation. A listener set through
     * setListener does not.
     */
    public static TagEditFragment newInstance(int type, String tagId) {
        TagEditFragment f = new TagEditFragment();
        Bundle args = new Bundle();
        args.putString("tagId", tagId);
        args.putInt("editType", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onFolderSelected(Tag tag) {
        // A null tag from the picker is taken as the root and stored as "0".
        parentId = tag == null ? "0" : tag.getTagId();
        updateParentLabel();
    }

    @Override
    public void onClick(View v) {
        // Any other view, such as the cancel button, dismisses the dialog.
        switch (v.getId()) {
            default:
                dismiss();
                break;
            case R.id.ly_parent:
                showFolderPicker();
                break;
            case R.id.button_ok:
                save();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getArguments() != null) {
            editType = getArguments().getInt("editType");
            tagId = getArguments().getString("tagId");

            // When adding, the passed id becomes the preselected parent.
            if (editType == 0) parentId = tagId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取编辑视图
        View view = inflater.inflate(R.layout.tag_add_edit_fragment, container, false);
        // 设置标题：添加或编辑标签
        TextView textView = (TextView) view.findViewById(R.id.text_title);
        textView.setText(getString(editType == 0 ? R.string.addTag : R.string.editTag));
        // 获取标题输入框
        titleEdit = view.findViewById(R.id.edit_title);
        // 获取父标签显示框
        parentText = view.findViewById(R.id.text_Parent);

        typeSwitch = view.findViewById(R.id.swithType);
        oftenSwitch = view.findViewById(R.id.swithOften);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.ly_parent).setOnClickListener(this);
        view.findViewById(R.id.button_ok).setOnClickListener(this);

        // The form is filled from TagSys only on a fresh start. After recreation, only parentId is
        // read back from the bundle here.
        if (savedInstanceState == null) {
            if (editType == 1) {
                // 编辑标签，获取标签
                Tag tag = TagSys.getById(this.tagId);
                // If the tag no longer exists, the dialog closes and the empty view is returned.
                if (tag == null) {
                    dismiss();
                    return view;
                }

                // 设置标签内容和父标签
                switch (tag.getTagType()) {
                    // Only General and Dir tags can be edited. Any other type shows a message and
                    // closes the dialog.
                    case General:
                    case Dir:
                        this.titleEdit.setText(tag.getName());
                        this.parentId = tag.getParentId();
                        this.typeSwitch.setChecked(tag.getTagType() == Tag.TagType.Dir);
                        this.oftenSwitch.setChecked(tag.isOften());
                        // A folder tag cannot be marked often, so the often switch is locked.
                        if (this.typeSwitch.isChecked())
                            this.oftenSwitch.setClickable(false);
                        break;
                    default:
                        Toast.makeText(getContext(), R.string.expTagNotEdit, Toast.LENGTH_LONG).show();
                        dismiss();
                        return view;
                }
            }
        } else {
            parentId = savedInstanceState.getString("parentId");

            // The picker receives its listener directly in newInstance rather than through its
            // arguments. A picker restored after recreation therefore has no listener, and it is
            // reattached here.
            Fragment tagClassFragment = getFragmentManager().findFragmentByTag("TagSelectFrag");
            if (tagClassFragment != null) {
                ((TagClassFragment) tagClassFragment).setListener(this);
            }
        }

        // The type of an existing tag cannot be changed.
        if (editType == 1) {
            typeSwitch.setClickable(false);
            typeSwitch.setFocusable(false);
        }

        // Turning on the folder type clears and disables the often switch. Turning it off enables
        // the switch again.
        typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    oftenSwitch.setChecked(false);
                oftenSwitch.setEnabled(!isChecked);
            }
        });

        this.titleEdit.requestFocus();

        // 显示父节点名称
        updateParentLabel();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The soft keyboard is toggled 100 ms after resume, so it opens for the title field that
        // requested focus. Any exception, such as a missing context after detach, is only printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager == null)
                        return;

                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 100);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without this, a picked parent would be lost on recreation. onCreate resets it only in
        // add mode, and edit mode reads the stored parent only on a fresh start.
        outState.putString("parentId", parentId);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // A transparent window background lets the layout's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * A name that is empty after trimming shows a toast and returns without saving.
     */
    public final void save() {
        // 获取输入的值
        String name = titleEdit.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.name), Toast.LENGTH_SHORT).show();
            return;
        }

        // 设置标签实体
        Tag newtag;
        Tag oldTag = null;
        if (editType == 0) {
            newtag = new Tag();
        } else {
            // In edit mode the stored tag is cloned twice. newtag receives the form values, and
            // oldTag keeps the previous values and is passed to updateTag alongside it.
            newtag = (Tag) TagSys.getById(tagId).clone();
            oldTag = (Tag) newtag.clone();
        }
        newtag.setName(name, true);
        newtag.setTagType(typeSwitch.isChecked() ? Tag.TagType.Dir : Tag.TagType.General);
        newtag.setParentId(parentId);
        newtag.setIsOften(oftenSwitch.isChecked());

        // 保存标签
        int res;
        // Result 1 means success and -2 means the name is already used, which refocuses the title
        // for correction. Any other value is a general failure.
        if (editType == 0)
            res = (new TagSys()).addTag(newtag);
        else
            res = (new TagSys()).updateTag(newtag, oldTag);

        // 保存错误处理
        if (res == 1) {
            // The dialog closes before the callback or toast runs.
            dismiss();

            if (listener == null) {
                Toast.makeText(getContext(), getString(R.string.saveSucceed), Toast.LENGTH_SHORT).show();
            } else {
                listener.onTagSaved(newtag);
            }
        } else if (res == -2) {
            Toast.makeText(getContext(), getString(R.string.hasThisNameTag), Toast.LENGTH_SHORT).show();
            titleEdit.requestFocus();
        } else {
            Toast.makeText(getContext(), getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showFolderPicker() {
        FragmentManager fm = getFragmentManager();
        // When editing, the tag's own id is excluded, so neither it nor its subfolders can be
        // picked as its parent. In add mode the empty id becomes ",,", which matches no tag.
        TagClassFragment fragment = TagClassFragment.newInstance(this,
                editType == 1 ? tagId: "");
        // onCreateView uses this fragment tag to find the picker again after recreation.
        fragment.show(fm, "TagSelectFrag");
    }

    public void setListener(TagAddCallback listener) {
        this.listener = listener;
    }

    /**
     * If parentId matches no tag, or is "0", the root label is shown. Otherwise the parent's name
     * is shown, after the parent label and a colon.
     */
    public final void updateParentLabel() {
        Tag parent = TagSys.getById(parentId);
        parentText.setText(this.getString(R.string.parent) + ":" +
                (parent == null || parent.getTagId().equals("0") ?
                        this.getString(R.string.root) :
                        parent.getName()));
    }
}
