/*
 * Runs the screen that adds, edits, copies, merges or receives shared content as a Thing, with a
 * plain title field, a rich-text WebEditView body and side settings for time, alarm, recurrence,
 * tags, parent, priority and flags. onCreate first decides the mode: a share intent fills the
 * fields directly, and otherwise initForDoType loads them from intent extras. It then builds the
 * views from the m* fields, which all later handlers read and write. Speech results, camera
 * photos, drawings, picked images and OCR scans all end up as text appended to the title or as
 * HTML and images in the body. save() turns the fields into a new Thing, hands it to ThingSys
 * according to mDoType, and lets doSaveAfter close, switch to edit mode or reset for another
 * entry. Instance state is written in onSaveInstanceState, with the body going to a temp file, and
 * is read back in onCreate; autoSave persists unsaved changes when the activity is torn down.
 */
package com.dranozo.android.phone.thing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.baidu.ScanResultFragment;
import com.dranozo.android.phone.baidu.ScanService;
import com.dranozo.android.phone.list.RangeSelectDialog;
import com.dranozo.android.phone.list.ThingListParam.ThingListType;
import com.dranozo.android.phone.list.ThingSelectOneActivity;
import com.dranozo.android.phone.paint.PaintFragment;
import com.dranozo.android.phone.semantic.SemanticParse;
import com.dranozo.android.phone.semantic.SemanticParse.SemanticParseType;
import com.dranozo.android.phone.semantic.SemanticResult;
import com.dranozo.android.phone.semantic.SpeechRecognizerXf;
import com.dranozo.android.phone.tag.TagSelectDialog;
import com.dranozo.android.phone.thing.ThingHelper.AddMode;
import com.dranozo.android.phone.thing.ThingHelper.DoType;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.FlowLayout;
import com.dranozo.android.phone.utils.MyScrollView;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Alarm.AlarmAction;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.entity.Thing.DoRange;
import com.dranozo.entity.Thing.ThingRecurType;
import com.dranozo.entity.Thing.ThingStatus;
import com.dranozo.entity.Thing.ThingType;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import alarm.ui.AlarmHelper;
import annex.AnnexEntry;
import app.http.AnnexFileCrypto;
import app.net.CloudClient;
import androidx.core.content.ContextCompat;
import app.image.ImageViewerFragment;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import app.share.ShareHelper;
import app.service.ItemService;
import app.annex.SyncNotifier;
import app.ui.ConfirmDialog;
import app.ui.DensityUtil;
import ui.SpeechPlayDialog;

import static com.dranozo.android.phone.utils.SwipeBackActivity.SwipeModel;
import static com.dranozo.android.phone.utils.Voice.VoiceType;

/**
 * 事务编辑界面
 */
public class ThingActivity extends SwipeBackActivity implements View.OnClickListener, ThingTimeSetFragment.OnTimesSetListener,
        EasyPermissions.PermissionCallbacks,
        PaintFragment.PaintListener, SpeechPlayDialog.OnSpeechFileDelListener,
        TagSelectDialog.OnTagsSelectedListener,
        ScanResultFragment.ScanResultListener {
    /**
     * 请求编辑事务的关键字(事务id)
     */
    public static final String KEY_ID = "Id";
    /**
     * 请求编辑事务的关键字(事务RId)
     */
    public static final String KEY_RID = "RId";
    /**
     * 重复事务编辑范围
     */
    public static final String KEY_EDIT_RANGE = "editRange";
    /**
     * 添加项为母项的关键字
     */
    public static final String KEY_PAREND_ID = "ParendId";
    /**
     * 设置默认标签的关键字
     */
    public static final String KEY_DEF_TAG_ID = "defTagIds";
    /**
     * 设置默认时间的关键字
     */
    public static final String KEY_DEF_TIME = "defTime";
    /**
     * 编辑界面类型的关键字
     */
    public static final String KEY_DO_TYPE = "doType";
    /**
     * 添加模式的关键字
     */
    public static final String KEY_ADD_MODE = "addMode";
    /**
     * Fragment tag for the image viewer dialog, so the fragment manager keeps that dialog under a
     * fixed name.
     */
    private static final String KEY_IMG_VIEW_FRAG = "imgViewFrag";
    /**
     * 保存标签选择框
     */
    private static final String KEY_tagSelectFragment = "tagSelectFragment";
    /**
     * 手绘fragment
     */
    private static final String KEY_PAINT_FRAGMENT = "paintFragment";
    /**
     * 时间设置fragment
     */
    private static final String KEY_TIME_SET_FRAG = "timeSetFragment";
    /**
     * Fragment tag for the scan result dialog; onCreate looks it up by this tag after recreation
     * to attach this activity as its listener again.
     */
    private static final String KEY_SCAN_FRAG = "scanSetFrag";
    /**
     * Bundle keys from here to KEY_REMARK_IMGURL are written in onSaveInstanceState and read back
     * in onCreate when savedInstanceState is not null.
     */
    private static final String KEY_TIMES = "times";
    private static final String KEY_RECUR = "recurStr";
    private static final String KEY_ALARM = "alarm";
    /**
     * Under this key the Bundle holds the path of a temp file that contains the body HTML, not the
     * HTML itself; see saveRemarkTemp and getRemarkTemp.
     */
    private static final String KEY_REMARK = "remark";
    private static final String KEY_OFTEN = "isOften";
    private static final String KEY_ENCRY = "isEncrypt";
    private static final String KEY_SCHEDULE = "isSchedule";
    private static final String KEY_ADD_AGAIN = "addAgain";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_REMARK_IMGURL = "remarkImgUrl";
    /**
     * Permissions checked before taking a photo; the scan flow checks the same pair, because it
     * also opens the camera.
     */
    private static final String[] CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Permissions that must be granted before speech recording starts.
     */
    private static final String[] RECORD_AUDIO_WRITE_EXTERNAL_STORAGE = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int SCAN_REQUEST_CODE = 52;// 调用百度文字识别的requestCode
    private final static String TAG = "ThingActivity";
    private final static int ANNEX_MAX_SIZE = 51200;
    /**
     * Request codes PHOTO_CODE, FILE_SELECT_CODE, SCAN_REQUEST_CODE and SELECT_PARENT_REQUEST_CODE
     * are routed in onActivityResult, so each value must stay distinct from the others.
     */
    private static final int PHOTO_CODE = 1;
    private static final int RECORD_AUDIO_PERM = 223;
    private static final int CAMERA_WRITE_EXTERNAL_STORAGE_PERM = 224;
    private static final int SCAN_WRITE_EXTERNAL_STORAGE_PERM = 225;
    private static final int SELECT_PARENT_REQUEST_CODE = 15;
    private static final int FILE_SELECT_CODE = 0;
    /**
     * Touch-down position inside the web view; on touch-up it is compared with the release point
     * to tell a tap from a drag.
     */
    public float x1 = 0, y1 = 0;
    /**
     * Title limit used when the title contains Chinese; any other title may be twice as long (400
     * characters), see save.
     */
    private final static int TITLE_LENGHT = 200;// 编辑标题长度
    /**
     * Upper bound on the length of the body HTML string; save refuses to store a longer body.
     */
    private final static int BODY_LENGHT = 500000;// 编辑body长度
    /**
     * Starts as AddChild, is replaced from the intent or saved state, and turns into Edit once a
     * save keeps the screen open.
     */
    private DoType mDoType = DoType.AddChild;
    private AddMode mAddMode = AddMode.Input;
    private DoRange mEditRange = DoRange.One;
    /**
     * Id and recur id of the item being edited, or of the neighbour for AddAbove/AddBelow; in
     * Merge and CopyToOne mThingId holds the whole list of ids instead.
     */
    private String mThingId = "";
    private String mThingRId = "";
    /**
     * Time span as "start~end", each side formatted by DateTime.formatDateMinute; an empty string
     * means no time is set.
     */
    private String mTimes = "";
    /**
     * Recurrence rule string that RecurRule can parse; empty means the item does not recur.
     */
    private String mRecur = "";
    /**
     * Alarm as "action#trigger"; setTimeAlarmParentForSave also accepts several such pairs joined
     * by "&", while initEdit only ever fills in the first alarm.
     */
    private String mAlarmStr = "";
    /**
     * Comma-separated tag ids, often with a leading and a trailing comma such as ",a,b,"; empty
     * pieces are skipped wherever the string is split.
     */
    private String mTagIds = "";
    /**
     * Body HTML as last taken from the web view or from the launch data; save and isNoteChange
     * refresh it from the editor before using it.
     */
    private String mRemark = "";
    private boolean mIsOften = false;
    private boolean mIsSchedule = true;
    private boolean mIsAddAgain = false;
    private boolean mIsEncrypt = false;
    /**
     * Priority; levels 2 to 5 get their own tint in setToolImageLevelOftenColor, and any other
     * value, including the default 1, gets the theme tool color.
     */
    private int mLevel = 1;
    /**
     * Item loaded in Edit mode and the baseline that isNoteChange compares against; it is null for
     * adds, and initCopy sets it back to null after reading from it.
     */
    private Thing mEditThing = null;
    /**
     * Parent item; null stands for the root, and save writes parent id "0" in that case.
     */
    private Thing mParentThing = null;
    /**
     * Pixel size of one dp, set in onCreate and used to scale the padding of the color swatches.
     */
    private int mPx1 = 1;
    private MyScrollView mScroolMain;
    private View mRyBottom;
    private FlowLayout mLyTag;
    private FloatingActionButton mFBtnSpeecn;
    private View mCharSetNote;
    private View mTypeSetNote;
    /**
     * When true, autoSave does nothing; onResume sets it back to false, so it only holds for the
     * current teardown.
     */
    private boolean mIsSaved = false; //界面是否已保存
    /**
     * -1 tells margeThings to compute a fresh sort number instead of reusing the one taken from
     * the first merged item.
     */
    private double mMergeSortNumber = -1; //合并事务时用于排序的值
    private PopupWindow mToolMenuWindow = null;
    private EditText mEditTitle;
    private WebEditView mWebView;
    /**
     * Placeholder HTML shown while the body is empty, built in initWebView; getRemark and setPhoto
     * compare against this exact string, so both must see the same value.
     */
    private String NULL_REMARK_STR = "";
    private ImageView mImgRemarkCharSet;
    private ImageView mImgRemarkUndo;
    private ImageView mImgRemarkRedo;
    private TextView mTextAddAgain;
    private boolean isRemarkEtTouch = false;// 是否正在初始化备注界面键盘高度
    private LinearLayout mLyRemarkTool;
    private LinearLayout mLyBody;
    private RelativeLayout mRyRemarkOtherTool;
    private LinearLayout mLyRemarkCharSet;
    private LinearLayout mLyRemarkImgSet;
    private LinearLayout mLyRemarkTypesetting;
    /**
     * Height of the body area measured on its first layout; isFullScreen compares the live height
     * against it.
     */
    private int mRemarkMaxHeight;
    /**
     * Makes setInputHeight record mRemarkMaxHeight only on the first global layout.
     */
    private boolean isRemarkFristOpen = true;
    private ImageView mImgRemarkTypeSet;
    private Toast mToast;
    /**
     * Output uri for the camera capture; it is kept across recreation through KEY_REMARK_IMGURL so
     * setPhoto can still find the photo.
     */
    private Uri mRemarkImageUri;
    private boolean isRemarkEtTouchForFull; //web是否键盘全屏了
    private String mAnnexPath; //正在替换的图片路径
    private int mWebBtnColor; //web编辑正常图标颜色
    private int mWebBtnSelectedColor; //web编辑选中图标颜色
    private int mBtnDoActivityColor; //撤回按钮可用时颜色
    private TextView mTextTime;
    // 语音识别
    private Drawable[] mMicImages; // 话筒图片
    private SpeechRecognizerXf mySpeechRecognizer; //语音识别
    private boolean mHasSpeech = false; //是否有语音文件
    private boolean mInSpeech = false; //是否正在录制中
    /**
     * Recognizer callbacks may arrive off the main thread, so every callback except
     * onBeginOfSpeech moves its view work onto the UI thread with runOnUiThread.
     */
    private SpeechRecognizerXf.SpeechListener mSpeechListener = new SpeechRecognizerXf.SpeechListener() {

        @Override
        public void onInitOfSpeech(final boolean isSucceed) {
            // Only a failed init has an effect: the tip is shown and recording stops; on success
            // nothing is done, since startSpeech has already set the recording state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isSucceed) {
                        Log.e(TAG, "onInitOfSpeech fail");
                        showTip(getString(R.string.speechInitFail));
                        stopSpeech();
                    }
                }
            });
        }

        @Override
        public void onBeginOfSpeech() {
            // Shows the same level-3 icon that startSpeech sets, so the button looks active as
            // soon as recording begins.
            mFBtnSpeecn.setImageDrawable(mMicImages[3]);
        }

        @Override
        public void onEndOfSpeech() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSpeech();
                }
            });
        }

        @Override
        public void onErrorOfSpeech(final SpeechRecognizerXf.ErrorInfo errorMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopSpeech();
                    // No network and no speech or usage limit get their own messages; any other
                    // error shows the recognizer's message after the generic failure text.
                    switch (errorMsg.errorType) {
                        case NotNetworking:
                            showTip(getString(R.string.speechInitFail) + ":" + getString(R.string.not_connect));
                            break;
                        case NotSpeakOrLimit:
                            showTip(getString(R.string.speechNoteSpeakOrLimit));
                            break;
                        default:
                            showTip(getString(R.string.speechInitFail) + ":" + errorMsg.message);
                            break;
                    }
                }
            });
        }

        @Override
        public void onResultOfSpeech(final SpeechRecognizerXf.ResultInfo speechResult) {
            // A null result is dropped before any hop to the UI thread.
            if (speechResult == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The recognized text goes to onSpeechEnd, which hands it to the semantic
                    // parser.
                    onSpeechEnd(speechResult.text);
                }
            });
        }

        @Override
        public void onVolumeChanged(final int volume) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A volume event that arrives after stopSpeech shows the idle icon instead of
                    // a level, so a late callback cannot make the button look active again.
                    if (!mInSpeech) { // 已停止录音
                        mFBtnSpeecn.setImageDrawable(mMicImages[5]);
                        return;
                    }
                    // The volume value is used directly as an index, so it must be 0 to 4 for a
                    // level icon; 5 would show the idle icon.
                    mFBtnSpeecn.setImageDrawable(mMicImages[volume]);
                }
            });
        }
    };

    /**
     * 划词、WebView状态变化监听事件
     */
    private WebEditView.TextStateListener webTextStateListener = new WebEditView.TextStateListener() {
        // Called whenever the selection or caret style changes: each format button is tinted with
        // the accent color when its style is active and black otherwise, then the font size, text
        // color and background color panels are refreshed.
        @Override
        public void onStateChangeListener(String selectedText, List<WebEditView.TextType> types) {
            // 改变按钮状态
            ImageView imgBtn = (ImageView) findViewById(R.id.btn_b);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.BOLD) ? mWebBtnSelectedColor : Color.BLACK);
            imgBtn = (ImageView) findViewById(R.id.btn_i);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.ITALIC) ? mWebBtnSelectedColor : Color.BLACK);
            imgBtn = (ImageView) findViewById(R.id.btn_u);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.UNDERLINE) ? mWebBtnSelectedColor : Color.BLACK);
            imgBtn = (ImageView) findViewById(R.id.btn_s);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.STRIKETHROUGH) ? mWebBtnSelectedColor : Color.BLACK);
            imgBtn = (ImageView) findViewById(R.id.btn_sub);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.SUBSCRIPT) ? mWebBtnSelectedColor : Color.BLACK);
            imgBtn = (ImageView) findViewById(R.id.btn_sup);
            imgBtn.setColorFilter(types.contains(WebEditView.TextType.SUPERSCRIPT) ? mWebBtnSelectedColor : Color.BLACK);
            setFontSizeStatu();
            setForeColorStatu();
            setBackColorStatu();
        }
    };
    /**
     * Created lazily by initBaiduTokenLicenseFile and released in onDestroy.
     */
    private OCR mOCR = null; //百度OCR
    /**
     * Created on the first call to semantic and reused by semanticAlarm and semanticRepeat.
     */
    private SemanticParse mSemantic = null;//语义分析
    /**
     * Cache for getBodyText; code that changes mRemark sets it back to null, otherwise hasRemark
     * and getSaveTitle would read stale text.
     */
    private String mBodyText = null; //无html标签的内容

    /**
     * Called after the body has been rewritten with setRemark, so typing continues at the end of
     * the title rather than in the body.
     */
    private void afterRemarkSubmit() {
        // 强制焦点到标题
        mEditTitle.requestFocus();
        mEditTitle.setSelection(mEditTitle.length());
    }

    /**
     * Appends recognized or parsed text to the title, separated by one space, and leaves the caret
     * at the end.
     */
    private void appendSemanticText(String content) {
        if (content == null) {
            return;
        }
        content = content.trim();
        if (content.isEmpty()) {
            return;
        }
        // A two-character result in which at least one character is punctuation is dropped, e.g.
        // "好。" is ignored while "你好" is kept.
        if (content.length() == 2) {
            if (content.matches("[，,。.?？！!]?.[，,。.?？！!]?")) {//避免语音传过来只有2个字
                return;
            }
        }
        String orgText = mEditTitle.getText().toString().trim();
        // A leading punctuation mark is removed when the title is empty or already ends in
        // punctuation, e.g. title "买菜。" plus ",明天" gives "买菜。 明天".
        if (content.matches("[，,。.?？！!].*")) {
            if (orgText.isEmpty() || orgText.matches(".*[，,。.?？！!]")) {
                //若前面为空或者本来就以标点结尾，则去除内容开头的标点
                content = content.substring(1);
            }
        }
        mEditTitle.setText(orgText + (orgText.isEmpty() ? "" : " ") + content);
        mEditTitle.setSelection(mEditTitle.length());
    }

    /**
     * Runs from onDestroy and onSaveInstanceState; unless a deliberate exit set mIsSaved, any
     * change is saved without sound and without closing, which needs the web view to still exist.
     */
    private void autoSave() {
        if (!mIsSaved) {//非正常保存退出的，都要默认为保存
            if (isNoteChange() && mWebView != null) {
                save(true, false, false);
            }
        }
    }

    /**
     * Dismisses the tool popup if it was ever created; calling it when nothing is showing does
     * nothing.
     */
    private void closeToolMenu() {
        if (mToolMenuWindow != null) {
            mToolMenuWindow.dismiss();
        }
    }

    /**
     * 打开地址时，链接提示框
     */
    private void disLinkWin(final String url, String localPath) {

        // Shows the link's local path and opens the url with ACTION_VIEW only after the user
        // confirms; any failure, such as a bad uri or no app to handle it, is caught and only
        // logged.
        new AlertDialog.Builder(ThingActivity.this, R.style.MyAlertDialog).setMessage(getString(R.string.openLink) + "\n\n" + localPath).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Returns true when the back press was consumed: an open bottom tool panel is closed first,
     * otherwise unsaved changes bring up the save prompt; setViewFull runs first so the layout is
     * restored in every case.
     */
    private boolean doBackPressed() {
        setViewFull();
        if (mRyRemarkOtherTool.getVisibility() == View.VISIBLE) {
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            return true;
        }
        if (isNoteChange()) {
            showChangeSaveWin();
            return true;
        }
        return false;
    }

    /**
     * Interprets the result code of the save: -8 and -7 (recurrence or alarm needs a time) and -6
     * (start after end) reopen the time dialog, -1 reports failure, and 0 is success; any other
     * code returns false without a message.
     */
    private boolean doSaveAfter(int saveState, Thing thing, boolean showMsg, boolean hasSpeech, boolean isSaveAndClose, boolean saveAgain, boolean isSync) {
        boolean result = true;
        switch (saveState) {
            case -8:
                openTimeWindow();
                if (showMsg) {
                    showTip(getString(R.string.recurAlarmNeedTime));
                }
                result = false;
                break;
            case -7:
                openTimeWindow();
                if (showMsg) {
                    showTip(getString(R.string.recurAlarmNeedTime));
                }
                result = false;
                break;
            case -6:
                openTimeWindow();
                if (showMsg) {
                    showTip(getString(R.string.startAfterEnd));
                }
                result = false;
                break;
            case -1:
                if (showMsg) {
                    showTip(getString(R.string.saveFail));
                }
                result = false;
                break;
            case 0: //保存成功
                // On success the speech recording is renamed after the new item's id so it stays
                // attached to the saved item.
                if (hasSpeech) {
                    mySpeechRecognizer.renameRecordFile(this, thing.getThingId());
                }
                if (showMsg) {
                    showTip(getString(R.string.saveSucceed));
                }
                // Starts the annex database update for the saved body; it also passes whether this
                // was an edit.
                if (isSync) {
                    UpdateAnnexDbIntentService.startUpdateAnnexDb(this, thing.getThingId(), thing.getRecurId(), mDoType == DoType.Edit);
                }

                // Marks the screen saved so autoSave in onDestroy does not store the item a second
                // time.
                mIsSaved = true;
                // The form is reset for another entry only when not editing, "add again" is on and
                // saveAgain is true; otherwise the screen either closes or stays open on the saved
                // item.
                if (mDoType == DoType.Edit || !mIsAddAgain || !saveAgain) {
                    if (isSaveAndClose) {
                        finish();
                    } else {//保存后，才能给一些参数赋值准备编辑事务
                        // Staying open turns the screen into an edit of the stored item, so later
                        // saves update it instead of adding a duplicate; initTopButton then shows
                        // the edit-only buttons.
                        mDoType = DoType.Edit;
                        mThingId = thing.getThingId();
                        mThingRId = thing.getRecurId();
                        mEditThing = thing;
                        mEditThing.setRemark(mRemark);
                        mTextAddAgain.setVisibility(View.GONE);
                        initTopButton();//可以添加，分享等按钮了
                    }
                } else {//继续添加
                    // Continuing to add clears the title, body, recurrence and alarm but keeps
                    // time, tags, parent and flags for the next entry.
                    mEditTitle.setText("");
                    mWebView.setHtml("");
                    mRecur = "";
                    mAlarmStr = "";
                    initAlarmRecur();
                }
                break;
            default:
                result = false;
                break;
        }
        // Save and voice buttons are shown again on every outcome, because save hides them before
        // calling here.
        findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
        findViewById(R.id.fab_voice).setVisibility(View.VISIBLE);
        return result;
    }

    /**
     * 手写
     */
    private void draw(String url) {
        // Closes the image panel and checks the annex limit before opening the paint dialog; a
        // null url clears mAnnexPath, so onPaintViewFinish inserts a new image instead of
        // replacing one.
        setRemarkImgSetVisable(false);
        if (UserLimitDialogs.showAnnexLimit(this, getSupportFragmentManager())) {
            return;
        }
        if (url == null) {
            mAnnexPath = null;
        }
        PaintFragment fragFaint = PaintFragment.newInstance(url);
        fragFaint.setListener(this);
        fragFaint.show(getSupportFragmentManager(), KEY_PAINT_FRAGMENT);
    }

    private String getBodyText() {
        // Strips tags from mRemark only once per change; callers must reset mBodyText to null
        // after assigning mRemark.
        if (mBodyText == null) {
            AppUtils util = new AppUtils();
            mBodyText = util.stripHtmlTags(mRemark).trim();
        }
        return mBodyText;
    }

    /**
     * 获取编辑框中的内容
     */
    private String getRemark() {
        // Reads the editor HTML and maps the placeholder and a lone "<br>" or "<br/>" to an empty
        // string; those comparisons are only made for HTML shorter than 100 characters.
        if (mWebView == null) {
            return "";
        }
        String html = mWebView.getHtml().trim();
        if (html.isEmpty()) {
            return "";
        }
        if (html.length() < 100) {
            if (html.equals(NULL_REMARK_STR)) {
                return "";
            }
            if (html.equalsIgnoreCase("<br>")) {
                return "";
            }
            if (html.equalsIgnoreCase("<br/>")) {
                return "";
            }
        }
        return html;
    }

    /**
     * 获取保存的body
     */
    private String getRemarkTemp(String filePath) {
        // Returns null when the path is null, the file is missing or reading fails, so onCreate
        // keeps its current mRemark; readLine drops line breaks and nothing adds them back.
        if (filePath == null) {
            return null;
        }
        File temFile = new File(filePath);
        if (!temFile.exists()) {
            return null;
        }
        try {
            StringBuffer sb = new StringBuffer();
            String str = null;
            BufferedReader br = new BufferedReader(new FileReader(temFile));
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getRemarkTempFilePath() {
        // The millisecond timestamp makes each call produce a new file name in the app cache
        // directory.
        return AppUtils.getCachePath(this) + "/remarkTemp" + Calendar.getInstance().getTimeInMillis() + ".rmp";
    }

    /**
     * Uses the typed title minus one trailing comma; if the title is empty, a title is taken from
     * the stripped body text.
     */
    private String getSaveTitle() {
        String title = mEditTitle.getText().toString().trim();
        if (title.endsWith(",") || title.endsWith("，")) {
            title = title.substring(0, title.length() - 1);
        }
        if (title.isEmpty()) {//没标题，尝试取备注前一部分作为标题
            title = getBodyText();
            if (title.isEmpty()) {
                return "";
            } else if (title.length() < 50) {
                return title;
            } else {
                // For longer text the cut falls at the first CRLF, else at the first "。" from
                // index 5, else the first space from index 10, else the first "." from index 10,
                // else after 50 characters; e.g. "今天去超市买了很多东西。…" is cut before its first "。".
                int end = title.indexOf("\r\n");
                if (end < 0) {
                    end = title.indexOf("。", 5);// 五个字内不抓句号
                }
                if (end < 0) {
                    end = title.indexOf(" ", 10);// 十个字内不抓空格
                }
                if (end < 0) {
                    end = title.indexOf(".", 10);// 十个字后英文
                }
                if (end < 0) {
                    if (title.length() > 50) {// 超过50个字则截取前50个
                        title = title.substring(0, 50);
                    }
                } else {
                    title = title.substring(0, end);
                }

                return title.trim();
            }
        }
        return title.trim();
    }

    /**
     * One fixed file in the app's files directory: the camera activity writes it, onScanResult
     * reads it, and each scan overwrites the last.
     */
    private File getScanSaveFile(Context context) {
        return new File(context.getFilesDir(), "sacn.jpg");
    }

    /**
     * Turns mTagIds into Tag objects, skipping empty pieces and unknown ids and keeping only
     * General tags; isNoteChange compares against this list.
     */
    private List<Tag> getTagList() {
        List<Tag> list = new ArrayList<>();
        String[] tags = mTagIds.split(",");
        for (String tagId : tags) {
            if (tagId.isEmpty()) {
                continue;
            }
            Tag tag = TagSys.getById(tagId);
            if (tag != null && tag.getTagType() == Tag.TagType.General) {
                list.add(tag);
            }

        }
        return list;
    }

    private void handleScanString(String body) {
        // Null or empty OCR text is ignored before anything else, so no scan date is recorded for
        // it.
        if (body == null || body.isEmpty()) {
            return;
        }
        ConfigCenter config = new ConfigCenter();
        // Depending on the config, the text is either formatted at once with the configured
        // paragraph spacing and inserted, or shown in ScanResultFragment so the user can edit it
        // first.
        if (!config.isDisScanSet()) {
            String result = new ScanService().parseScanResult(body, config.getScanParagraphSpace(), true);
            if (result.isEmpty()) {
                return;
            }
            // ScanService reports problems as text starting with "error:"; that text is shown as a
            // tip and nothing is inserted.
            if (result.startsWith("error:")) {
                showTip(result);
                return;
            }
            onReturnScanResult(result);
        } else {
            ScanResultFragment.newInstance(body, this).show(getSupportFragmentManager(), KEY_SCAN_FRAG);
        }
        new ConfigCenter().setScanDate(Calendar.getInstance());
    }

    /**
     * Imports a shared image into annex storage, compresses it and returns an img tag pointing at
     * the local file; any failure returns "" so that image is simply left out.
     */
    private String handleShareImage(Uri imageUri) {
        if (imageUri == null) {
            return "";
        }
        try {
            AnnexUtil util = new AnnexUtil();
            Uri newUri = util.importUriToAnnex(this, imageUri);
            if (newUri == null) {
                return "";
            }
            util.compressImageUri(this, newUri);
            String localPath = util.getRealPathFromUri(this, newUri);
            if (localPath == null) {
                return "";
            }
            // The random t query gives each inserted image a different url, even for the same
            // file.
            return "<img class='img-responsive' onerror='attImgNoFind(this)' alt='' src='file:///" + localPath + "?t=" + Math.random() + "' tag='attAnnex'/><br/>";
        } catch (Exception e) {
            return "";
        }
    }

    private boolean hasRemark() {
        // The body counts as present when the HTML is over 50 characters, contains a link or an
        // image tag, or leaves any text after stripping tags; e.g. "<br/>" alone does not count.
        if (mRemark.length() > 50) {
            return true;
        }
        String lowRemark = mRemark.toLowerCase();
        if (lowRemark.contains("<a ") || lowRemark.contains("<img ")) {
            return true;
        }
        if (getBodyText().length() > 0) {
            return true;
        }
        return false;
    }

    // 禁止输入框显示光标以及输入法
    private void hideSoftInput() {
        // Changes the whole window's keyboard mode, so the keyboard stays hidden until something
        // asks for it again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInputForWebView() {
        // Clears isRemarkEtTouchForFull before hiding the keyboard, so the layout listener does
        // not call setViewFull and close the panel that is about to be shown.
        Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (obj == null) {
            return;
        }
        isRemarkEtTouchForFull = false;
        InputMethodManager imm = (InputMethodManager) obj;
        IBinder iBinder = mWebView.getWindowToken();
        if (iBinder != null) {
            imm.hideSoftInputFromWindow(iBinder, 0);
        }
    }

    private void initAdd(Bundle b) {
        // Parent comes from KEY_PAREND_ID and encryption follows the parent; a missing parent
        // means root and no encryption.
        mParentThing = ThingSys.loadThing(b.getString(KEY_PAREND_ID), "");
        mIsEncrypt = mParentThing == null ? false : mParentThing.isEncrypt();

        // Default time and tags come from the extras, and a missing value becomes "".
        mTimes = b.getString(KEY_DEF_TIME);
        if (mTimes == null) {
            mTimes = "";
        }
        mTagIds = b.getString(KEY_DEF_TAG_ID);
        if (mTagIds == null) {
            mTagIds = "";
        }
    }

    private void initAddAboveBelow(Bundle b) {
        // The given id names the neighbour item; its parent becomes the new item's parent, and
        // save uses the neighbour again to place the new item above or below it.
        mThingId = b.getString(KEY_ID);
        mThingRId = b.getString(KEY_RID);
        Thing thing = ThingSys.loadThing(mThingId, mThingRId);
        mParentThing = ThingSys.loadThing(thing.getParentId(), "");
        mIsEncrypt = mParentThing == null ? false : mParentThing.isEncrypt();
    }

    /**
     * 设置提醒和循环的文字说明
     */
    private void initAlarmRecur() {
        // Builds one line of text from the alarm trigger description and the recurrence
        // explanation, and hides the line when both are empty or nothing could be described.
        TextView tvAlarmRecur = (TextView) findViewById(R.id.tv_alarmRecur);
        if (mAlarmStr.isEmpty() && mRecur.isEmpty()) {
            tvAlarmRecur.setVisibility(View.GONE);
        } else {
            StringBuilder text = new StringBuilder();
            if (!mAlarmStr.isEmpty()) {
                AlarmHelper alarmHelper = new AlarmHelper();
                // Needs a "#" in mAlarmStr; every writer in this class builds it as
                // "action#trigger".
                String triggerText = mAlarmStr.split("#")[1];
                text.append(alarmHelper.describeTrigger(this, triggerText));
                text.append(getString(R.string.alarm));
                text.append("  ");
            }
            if (!mRecur.isEmpty()) {
                try {
                    RecurRule recurRule = new RecurRule(mRecur);
                    ThingHelper thingHelper = new ThingHelper();
                    String recurString = thingHelper.getRecurrenceRuleExplain(this, recurRule, true);
                    text.append(getString(R.string.recur) + ":" + recurString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (text.length() > 0) {
                tvAlarmRecur.setText(text.toString());
            }
            tvAlarmRecur.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void initBaiduTokenLicenseFile() {
        // The first call gets the OCR instance and initializes its token from the "aip.license"
        // asset, and scanning starts in the success callback; later calls go straight to scan.
        if (mOCR == null) {
            mOCR = OCR.getInstance(this);
            mOCR.initAccessToken(new OnResultListener<AccessToken>() {
                @Override
                public void onError(OCRError error) {
                    error.printStackTrace();
                    showTip(getString(R.string.baiduTokenErr));
                }

                @Override
                public void onResult(AccessToken result) {
                    // 调用成功，返回AccessToken对象
                    scan();
                }
            }, "aip.license", getApplicationContext());

        } else {
            scan();
        }

    }

    private void initCopy(Bundle b) {
        // Fills the editor from an existing item but leaves mDoType as AddChild, so save creates a
        // new item; a missing item closes the screen.
        mDoType = DoType.AddChild;
        mThingId = b.getString(KEY_ID);
        mThingRId = b.getString(KEY_RID);
        Thing t = new ThingSys().loadThingDetail(mThingId, mThingRId);
        mEditThing = t;
        if (t == null) {
            finish();
            return;
        }
        mParentThing = ThingSys.loadThing(t.getParentId(), "");
        mEditTitle.setText(mEditThing.getTitle());
        ((TextView) findViewById(R.id.txtTitle)).setText(mEditThing.getTitle());
        mIsEncrypt = mEditThing.isEncrypt();
        // An encrypted body is decoded before it is copied into the editor, so the user sees and
        // edits plain HTML.
        if (mIsEncrypt) {
            mEditThing.setRemark(AnnexFileCrypto.decodeMarkedString(mEditThing.getRemark()));
        }
        AnnexUtil.copyThingAnnexes(this, mEditThing);
        mRemark = mEditThing.getRemark();
        mIsOften = mEditThing.isOften();
        mLevel = mEditThing.getPriority();
        mIsSchedule = mEditThing.isSchedule();
        if (mEditThing.getDtStart() != null) {
            // The time span is rebuilt as "start~end" in the same format that
            // setTimeAlarmParentForSave parses.
            mTimes = DateTime.formatDateMinute(mEditThing.getDtStart()) + "~" + DateTime.formatDateMinute(mEditThing.getDtEnd());
        }
        // The tag string starts with a comma and ends with one after each id, e.g. ",t1,t2,".
        StringBuilder sbTagIds = new StringBuilder(",");
        for (Tag tag : mEditThing.getTagList()) {
            sbTagIds.append(tag.getTagId());
            sbTagIds.append(",");
        }
        mTagIds = sbTagIds.toString();
        mEditTitle.setSelection(mEditTitle.getText().length());
        mEditThing = null;//选择时间、标签时，表明是复制的事务，而不是编辑的事务
        hideSoftInput();
    }

    // 把一个或多个事务复制到一个事务备注中
    private void initCopyToOne(Bundle b) {
        // KEY_ID holds entries joined by "&", each as "id" or "id,recurId"; e.g. "a,r1&b" loads a
        // with recur id r1 first.
        mThingId = b.getString(KEY_ID);
        mThingRId = "";
        if (mThingId == null) {
            return;
        }
        String[] ids = mThingId.split("&");
        if (ids.length < 1) {
            finish();
            return;
        }
        String[] listTemp = ids[0].split(",");
        Thing t = ThingSys.loadThing(listTemp[0], listTemp.length <= 1 ? "" : listTemp[1]);
        if (t == null) {
            finish();
            return;
        }
        // Only a single source item gives its title; with several items the title is left empty
        // and the body holds them all.
        String title = ids.length == 1 ? t.getTitle() : "";
        mParentThing = ThingSys.loadThing(t.getParentId(), "");
        ThingHelper thingHelper = new ThingHelper();
        mRemark = thingHelper.getBodyIncludeClilds(this, ids);
        mEditTitle.setText(title);
        mEditTitle.setSelection(title.length());
        hideSoftInput();
    }

    private void initEdit(Bundle b) {
        // The extras must carry KEY_EDIT_RANGE with a DoRange name; a missing item closes the
        // screen before that is read.
        mThingId = b.getString(KEY_ID);
        mThingRId = b.getString(KEY_RID);
        mEditThing = new ThingSys().loadThingDetail(mThingId, mThingRId);

        if (mEditThing == null) {
            finish();
            return;
        }
        mEditRange = DoRange.valueOf(b.getString(KEY_EDIT_RANGE));
        mParentThing = ThingSys.loadThing(mEditThing.getParentId(), "");
        mEditTitle.setText(mEditThing.getTitle());
        ((TextView) findViewById(R.id.txtTitle)).setText(mEditThing.getTitle());
        mIsEncrypt = mEditThing.isEncrypt();
        // The body is decoded here, so later comparisons and saves work on plain HTML; save
        // encodes it again.
        if (mIsEncrypt) {
            mEditThing.setRemark(AnnexFileCrypto.decodeMarkedString(mEditThing.getRemark()));
        }
        AnnexUtil.copyThingAnnexes(this, mEditThing);
        if (mEditThing.getDtStart() != null) {
            mTimes = DateTime.formatDateMinute(mEditThing.getDtStart()) + "~" + DateTime.formatDateMinute(mEditThing.getDtEnd());
        }
        mRemark = mEditThing.getRemark();
        mIsOften = mEditThing.isOften();
        mLevel = mEditThing.getPriority();
        mIsSchedule = mEditThing.isSchedule();
        StringBuilder sbTagIds = new StringBuilder(",");
        for (Tag tag : mEditThing.getTagList()) {
            sbTagIds.append(tag.getTagId());
            sbTagIds.append(",");
        }
        mTagIds = sbTagIds.toString();
        mRecur = mEditThing.getRecurRuleStr();
        List<Alarm> alarms = mEditThing.getAlarmList();
        // Only the first alarm is loaded into mAlarmStr as "action#trigger"; any others are not
        // carried over.
        if (alarms != null && alarms.size() > 0) {
            Alarm alarm = alarms.get(0);
            mAlarmStr = alarm.getAction().value() + "#" + alarm.getTrigger(); //只取第一个闹钟
        }
        mEditTitle.setSelection(mEditTitle.getText().length());
        setEditView();
    }

    /**
     * 根据doType来设置
     */
    private void initForDoType(Bundle b, Bundle saveInstanceState) {
        // The extras must name a DoType and an AddMode; on recreation the mode-specific loading is
        // skipped because onCreate restores the fields from saved state.
        if (b == null) {
            return;
        }
        mDoType = DoType.valueOf(b.getString(KEY_DO_TYPE));
        mAddMode = AddMode.valueOf(b.getString(KEY_ADD_MODE));
        if (saveInstanceState == null) {
            // Default tags are read before the mode-specific step; initEdit, initCopy and
            // initMerge then overwrite or extend them.
            mTagIds = b.getString(KEY_DEF_TAG_ID);
            if (mTagIds == null) {
                mTagIds = "";
            }
            switch (mDoType) {
                case Edit:
                    initEdit(b);
                    break;
                case Copy:
                    initCopy(b);
                    break;
                case CopyToOne:
                    initCopyToOne(b);
                    break;
                case Merge:
                    initMerge(b);
                    break;
                case AddAbove:
                case AddBelow:
                    initAddAboveBelow(b);
                    break;
                default:
                    initAdd(b);
                    break;
            }
            setToolImageLevelOftenColor();
        }
        // The time row is hidden in Edit mode; time is then set through the time dialog.
        findViewById(R.id.ly_time_often).setVisibility(mDoType == DoType.Edit ? View.GONE : View.VISIBLE);
    }

    /**
     * 合并事务
     */
    private void initMerge(Bundle b) {
        // Builds one body as a list with one item per merged Thing (its title plus its body in a
        // paragraph), takes the title from the first two items, and collects often, highest
        // priority and the union of tags.
        mThingId = b.getString(KEY_ID);
        if (mThingId == null) {
            return;
        }
        String[] ids = mThingId.split(",");
        if (ids.length < 1) {
            return;
        }
        ThingSys thingSys = new ThingSys();
        StringBuilder remark = new StringBuilder();
        StringBuilder title = new StringBuilder();
        remark.append("<ul>");
        int wordCount = 0;
        for (String id : ids) {
            if (!id.isEmpty()) {
                Thing thing = thingSys.loadThingDetail(id, "");
                if (thing != null) {
                    if (wordCount < 2) {
                        title.append(thing.getTitle() + " ");
                        ++wordCount;
                    }
                    if (thing.isOften()) {
                        mIsOften = true;
                    }
                    remark.append("<li>" + thing.getTitle());
                    if (thing.isEncrypt()) {
                        thing.setRemark(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
                    }
                    AnnexUtil.copyThingAnnexes(this, thing);//拷贝一份所有附件
                    String remarkStr = thing.getRemark();
                    if (remarkStr.isEmpty()) {
                        remark.append("</li>");
                    } else {
                        remark.append("<p>" + remarkStr + "</p></li>");
                    }
                    if (mLevel < thing.getPriority()) {
                        mLevel = thing.getPriority();
                    }
                    List<Tag> tags = thing.getTagList();
                    if (tags != null) {
                        for (Tag tag : tags) {
                            // A tag is added only when its id followed by a comma is not already
                            // in the string.
                            if (!mTagIds.contains(tag.getTagId() + ",")) {
                                mTagIds += tag.getTagId() + ",";
                            }
                        }
                    }
                    if (mParentThing == null) {
                        // A parent that is itself among the merged ids is not used; e.g. merging a
                        // (parent p) and b (parent a) chooses p and keeps a's sort number.
                        if (!mThingId.contains(thing.getParentId() + ",")) {
                            mParentThing = ThingSys.loadThing(thing.getParentId(), "");
                            mMergeSortNumber = thing.getSortNumber();
                        }
                    }
                }
            }
        }
        mRemark = remark.append("</ul>").toString();
        mEditTitle.setText(title.toString());
        mEditTitle.setSelection(title.length());
        // Encryption follows the chosen parent only; the merged items' own encryption is not kept.
        mIsEncrypt = mParentThing == null ? false : mParentThing.isEncrypt();
        hideSoftInput();
    }

    private void initRemarkBtn() {
        // Wires every body toolbar button to onClick; undo and redo start gray until onUndoChange
        // reports that they are available.
        findViewById(R.id.btn_save).setOnClickListener(this);
        mImgRemarkUndo = (ImageView) findViewById(R.id.btn_undo);
        mImgRemarkUndo.setOnClickListener(this);
        mImgRemarkRedo = (ImageView) findViewById(R.id.btn_do);
        mImgRemarkRedo.setOnClickListener(this);
        mImgRemarkUndo.setColorFilter(mWebBtnColor);
        mImgRemarkRedo.setColorFilter(mWebBtnColor);
        mImgRemarkCharSet = (ImageView) findViewById(R.id.btn_a);
        mImgRemarkTypeSet = (ImageView) findViewById(R.id.img_type);
        mCharSetNote = findViewById(R.id.txt_CharSetReturn);
        mTypeSetNote = findViewById(R.id.txt_typeSetReturn);
        findViewById(R.id.fl_a_set).setOnClickListener(this);
        findViewById(R.id.fl_type_set).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.btn_list_dia).setOnClickListener(this);
        findViewById(R.id.btn_list_dia1).setOnClickListener(this);
        findViewById(R.id.btn_list_num).setOnClickListener(this);
        findViewById(R.id.btn_list_num1).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_algin_full).setOnClickListener(this);
        findViewById(R.id.btn_center).setOnClickListener(this);
        findViewById(R.id.btn_center1).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_left1).setOnClickListener(this);
        findViewById(R.id.btn_addleft).setOnClickListener(this);
        findViewById(R.id.btn_addleft1).setOnClickListener(this);
        findViewById(R.id.btn_addright).setOnClickListener(this);
        findViewById(R.id.btn_addright1).setOnClickListener(this);
        findViewById(R.id.btn_hr).setOnClickListener(this);
        findViewById(R.id.btn_hr1).setOnClickListener(this);
        findViewById(R.id.btn_br).setOnClickListener(this);
        findViewById(R.id.btn_time).setOnClickListener(this);
        findViewById(R.id.btn_page).setOnClickListener(this);
        findViewById(R.id.btn_page1).setOnClickListener(this);
        findViewById(R.id.btn_enter).setOnClickListener(this);
        findViewById(R.id.btn_blockquote).setOnClickListener(this);
        findViewById(R.id.ly_selectImg).setOnClickListener(this);
        findViewById(R.id.ly_selectPhoth).setOnClickListener(this);
        findViewById(R.id.ly_scan).setOnClickListener(this);
        findViewById(R.id.ly_selectDraw).setOnClickListener(this);
        findViewById(R.id.btn_b).setOnClickListener(this);
        findViewById(R.id.btn_i).setOnClickListener(this);
        findViewById(R.id.btn_u).setOnClickListener(this);
        findViewById(R.id.btn_s).setOnClickListener(this);
        findViewById(R.id.btn_sup).setOnClickListener(this);
        findViewById(R.id.btn_sub).setOnClickListener(this);
        findViewById(R.id.btn_format_clear).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor2).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor1).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor3).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor4).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor5).setOnClickListener(this);
        findViewById(R.id.btn_fontcolor6).setOnClickListener(this);
        findViewById(R.id.btn_fontbg0).setOnClickListener(this);
        findViewById(R.id.btn_fontbg1).setOnClickListener(this);
        findViewById(R.id.btn_fontbg2).setOnClickListener(this);
        findViewById(R.id.btn_fontbg3).setOnClickListener(this);
        findViewById(R.id.btn_fontbg4).setOnClickListener(this);
        findViewById(R.id.btn_fontbg_clear).setOnClickListener(this);
        findViewById(R.id.tv_fontsize2).setOnClickListener(this);
        findViewById(R.id.tv_fontsize3).setOnClickListener(this);
        findViewById(R.id.tv_fontsize4).setOnClickListener(this);
        findViewById(R.id.tv_fontsize5).setOnClickListener(this);
        findViewById(R.id.tv_fontsize6).setOnClickListener(this);
        findViewById(R.id.tv_fontsize7).setOnClickListener(this);
        findViewById(R.id.tv_h1).setOnClickListener(this);
        findViewById(R.id.tv_h2).setOnClickListener(this);
        findViewById(R.id.tv_h3).setOnClickListener(this);
        findViewById(R.id.tv_h4).setOnClickListener(this);
        findViewById(R.id.tv_h5).setOnClickListener(this);
        findViewById(R.id.tv_nomol).setOnClickListener(this);
    }

    private void initSpeechView() {
        mFBtnSpeecn = (FloatingActionButton) findViewById(R.id.fab_voice);
        mFBtnSpeecn.setOnClickListener(this);
        // Icon order matters: indexes 0 to 4 follow the volume levels and index 5 is the idle icon
        // used by stopSpeech.
        mMicImages = new Drawable[]{ContextCompat.getDrawable(this, R.drawable.voice1),
                ContextCompat.getDrawable(this, R.drawable.voice2), ContextCompat.getDrawable(this, R.drawable.voice3),
                ContextCompat.getDrawable(this, R.drawable.voice4), ContextCompat.getDrawable(this, R.drawable.voice5),
                ContextCompat.getDrawable(this, R.drawable.voice)};

    }

    private void initTag() {
        // Rebuilds the tag chips from mTagIds each time; only General tags appear, because
        // getTagList filters out the rest.
        mLyTag.removeAllViews();
        List<Tag> tags = getTagList();
        for (Tag tag : tags) {
            MyTagTextView tagView = new MyTagTextView(this, tag.getName());
            tagView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLyTag.addView(tagView);
        }
    }

    private void initTimes() {
        // Binds the time label before setTimeText writes to it.
        mTextTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.ly_time).setOnClickListener(this);
        setTimeText();
    }

    private void initTopButton() {
        // Called on create and again after the first save; in Edit mode the photo button turns
        // into share, add-child shows only for items that do not recur, and a tree icon marks an
        // item that has children; mEditThing must be set in Edit mode.
        ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(this);
        ImageView imgTool = (ImageView) findViewById(R.id.imgTool);
        imgTool.setOnClickListener(this);
        setToolImageLevelOftenColor();
        if (mDoType == DoType.Edit) {
            ImageView imgAddChild = (ImageView) findViewById(R.id.imgAddChild);
            imgAddChild.setVisibility(mEditThing.getRecurType() == ThingRecurType.NoRecur ? View.VISIBLE : View.GONE);
            imgAddChild.setOnClickListener(this);
            if (ThingSys.countByParent(mThingId, ThingStatus.All) > 0) {
                imgAddChild.setImageResource(R.drawable.ic_tree);
            }
            imgPhoto.setImageResource(R.drawable.ic_share);
            mTextAddAgain.setVisibility(View.GONE);
        } else {
            imgPhoto.setImageResource(R.drawable.ic_camera);
        }
    }

    // 界面控件的初始化
    private void initView() {
        // Must run before the intent is handled, because the init methods write into mEditTitle
        // and read mWebView.
        findViewById(R.id.imgTool).setOnClickListener(this);
        findViewById(R.id.img_delTime).setOnClickListener(this);
        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mScroolMain = (MyScrollView) findViewById(R.id.scroll_main);
        mRyBottom = findViewById(R.id.ry_bottom);
        mLyTag = (FlowLayout) findViewById(R.id.flowLayout_tag);
        mLyTag.setOnClickListener(this);
        mWebView = (WebEditView) findViewById(R.id.web_wiew);
        View parentView = findViewById(R.id.ly_parent);
        parentView.setOnClickListener(this);
        findViewById(R.id.fab_save).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgTag).setOnClickListener(this);
        mTextAddAgain = (TextView) findViewById(R.id.txtAddAgain);
        mTextAddAgain.setOnClickListener(this);
        findViewById(R.id.tv_time_today).setOnClickListener(this);
        findViewById(R.id.tv_time_tomorrow).setOnClickListener(this);
        findViewById(R.id.tv_time_afterTommrrow).setOnClickListener(this);
        findViewById(R.id.tv_time_todayTomorrow).setOnClickListener(this);
        findViewById(R.id.tv_time_tomorrowAfter).setOnClickListener(this);
        findViewById(R.id.tv_time_todayAfter).setOnClickListener(this);
        findViewById(R.id.tv_time_nextWeek).setOnClickListener(this);
        findViewById(R.id.tv_time_thisWeek).setOnClickListener(this);
        findViewById(R.id.tv_time_nextMonth).setOnClickListener(this);
        findViewById(R.id.tv_time_thisMonth).setOnClickListener(this);
        findViewById(R.id.tv_time_1).setOnClickListener(this);
        findViewById(R.id.tv_time_2).setOnClickListener(this);
        findViewById(R.id.tv_time_3).setOnClickListener(this);
        findViewById(R.id.tv_time_4).setOnClickListener(this);
        findViewById(R.id.tv_time_5).setOnClickListener(this);
        parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the parent's children as a folder view or a tree and closes
                // the editor; the root id "0" and no parent do nothing, and returning true
                // consumes the press.
                if (mParentThing != null && !mParentThing.getThingId().equalsIgnoreCase("0")) {
                    if (mParentThing.getThingType() == ThingType.Folder) {
                        ThingHelper.openFolderChildsActivity(ThingActivity.this, mParentThing.getThingId());
                    } else {
                        ThingHelper.openTreeList(ThingActivity.this, mParentThing.getThingId());
                    }
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * 初始化文本编辑区
     */
    @SuppressLint("SetTextI18n")
    private void initWebView() {
        // Must run after the fields are filled: it builds the placeholder, listeners,
        // keyboard-height observer and toolbar, and only then shows mRemark.
        mWebView = findViewById(R.id.web_wiew);
        // The placeholder color depends on the theme; getRemark compares against this exact
        // string.
        NULL_REMARK_STR = "<span style='color:#" + (!SkinUtil.isLightTheme() ? "999" : "ccc") + ";font-size:15px'>" + getString(R.string.content) + "</span>";
        mWebBtnColor = SkinUtil.getColor("toolColorGray");
        mWebBtnSelectedColor = ContextCompat.getColor(this, R.color.colorAccent);
        mBtnDoActivityColor = SkinUtil.getColor("undoAtcivity");
        mLyBody = (LinearLayout) findViewById(R.id.ly_body);
        mLyRemarkCharSet = (LinearLayout) findViewById(R.id.ly_charSet);
        mLyRemarkImgSet = (LinearLayout) findViewById(R.id.ly_img);
        mRyRemarkOtherTool = (RelativeLayout) findViewById(R.id.fy_bottool);
        mLyRemarkTool = (LinearLayout) findViewById(R.id.ly_remarkTool);
        mLyRemarkTypesetting = (LinearLayout) findViewById(R.id.ly_typesetting);
        mWebView.setPadding(0, 10, 0, 10);
        mWebView.setEditorFontSize(17);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setFocusable(true);
        initWebViewListener();
        setInputHeight();
        initRemarkBtn();
        setRemark(mRemark);//显示正文
    }

    /**
     * 初始化网页编辑区数据监听
     */
    private void initWebViewListener() {
        // On a tap (movement under 50 px on both axes), scrolling is delayed by 800 ms so the
        // tapped spot can be moved above the toolbar once it has appeared.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x2 = event.getX();
                        float y2 = event.getY();
                        if (Math.abs(y1 - y2) < 50 && Math.abs(x1 - x2) < 50) {
                            final int rawY = (int) event.getRawY();
                            int[] locationWeb = new int[2];
                            mWebView.getLocationOnScreen(locationWeb);
                            final int webY = locationWeb[1];
                            // 延时滚动，使点击位置不被工具条遮挡
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLyRemarkTool == null || mWebView == null) {
                                        return;
                                    }
                                    int[] locatInner = new int[2];
                                    if (mLyRemarkTool.getVisibility() != View.VISIBLE) {
                                        return;
                                    }
                                    mLyRemarkTool.getLocationOnScreen(locatInner);
                                    int[] locationWeb1 = new int[2];
                                    mWebView.getLocationOnScreen(locationWeb1);
                                    int webY1 = locationWeb1[1];
                                    // Scroll distance = tap height minus toolbar top, minus how
                                    // far the web view moved meanwhile, plus 150 px; e.g. tap
                                    // 1500, toolbar 1200, view moved up 100 gives a scroll of 350.
                                    int y = rawY - locatInner[1];
                                    if (y > 0) {
                                        mScroolMain.scrollBy(0, y - (webY - webY1) + 150);
                                    }
                                }
                            }, 800);

                        }
                        // performClick runs on every release, tap or drag, and returning false
                        // leaves the touch to the web view itself.
                        mWebView.performClick();

                }
                return false;
            }
        });
        mWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the body toolbars and brings back the bottom bar.
                if (!hasFocus) {
                    onWebViewOutFocused();
                }
            }
        });
        mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                // While typing in the body, every layout change restores the full-height layout.
                if (isRemarkEtTouchForFull) {
                    setViewFull();
                }
            }
        });
        // 划词、WebView状态变化监听事件
        mWebView.setOnDecorationChangeListener(webTextStateListener);
        mWebView.setOnBodyClickListener(new WebEditView.BodyClickListener() {
            @Override
            public void onBodyClick(final String attStr, final String temstr, final AnnexUtil.AnnexType attType) {
                // Body clicks arrive off the UI thread; images open the image menu, links ask for
                // confirmation, and other clicks count as focusing the body.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (attType) {
                            case Image:
                                openAnnexClickMenu(attStr, attType, temstr);
                                break;
                            case Link:
                                disLinkWin(attStr, temstr);
                                break;
                            default:
                                onWebViewFocused();
                                break;
                        }
                    }
                });
            }
        });
        mWebView.setOnUndoChangeListener(new WebEditView.UndoChangeListener() {
            @Override
            public void onUndoChange(boolean isUndo, boolean isRedo) {
                // Undo and redo are tinted with the active color only while the editor reports
                // they can be used.
                mImgRemarkUndo.setColorFilter(isUndo ? mBtnDoActivityColor : mWebBtnColor);
                mImgRemarkRedo.setColorFilter(isRedo ? mBtnDoActivityColor : mWebBtnColor);
            }
        });
    }

    private void insertImg(Uri fileUri, boolean canMutiAnnex) {
        // Inserts an image by its file name made relative with toParentPath; canMutiAnnex is
        // passed on and is true while more images follow, and errors become a tip.
        if (fileUri == null) {
            return;
        }
        try {
            String fileName = AnnexUtil.getFileNameFromUri(this, fileUri);
            if (fileName == null) {
                return;
            }
            if (mWebView == null) {
                mWebView = (WebEditView) findViewById(R.id.web_wiew);
            }

            mWebView.insertImage(AnnexUtil.toParentPath(fileName), "",
                    canMutiAnnex);
        } catch (Exception e) {
            showTip("file error:" + e.getMessage());
        }
    }

    private boolean isFullScreen() {
        // Full screen means the body is within 10 px of the height recorded on first layout.
        return Math.abs(mRemarkMaxHeight - mLyBody.getHeight()) < 10;
    }

    private boolean isHardKeyboard() {
        // Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard.
        Configuration config = getResources().getConfiguration();
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * 判断界面内容是否改变
     */
    private boolean isNoteChange() {
        // In Edit mode each flag, the title, parent, general tags and body are compared with the
        // loaded item; other modes count any title or body as a change.
        switch (mDoType) {
            case Edit:
                if (mEditThing.isEncrypt() != mIsEncrypt) {
                    return true;
                }
                if (mEditThing.isSchedule() != mIsSchedule) {
                    return true;
                }
                if (mEditThing.isOften() != mIsOften) {
                    return true;
                }
                if (mEditThing.getPriority() != mLevel) {
                    return true;
                }
                if (!mEditThing.getTitle().equals(mEditTitle.getText().toString().trim())) {
                    return true;
                }
                // A root parent is written as "0", so it is compared as "0" here.
                if (!mEditThing.getParentId().equals(mParentThing == null ? "0" : mParentThing.getThingId())) {
                    return true;
                }
                // Size is checked first, so containsAll on the next line only has to catch swapped
                // tags.
                if (mEditThing.getTagList().size() != getTagList().size()) {
                    return true;
                }
                if (!mEditThing.getTagList().containsAll(getTagList())) {
                    return true;
                }
                return !mEditThing.getRemark().equals(getRemark());
            default:
                String title = mEditTitle.getText().toString().trim();
                if (title.length() > 0) {
                    return true;
                }
                mRemark = getRemark(); // 以最终保存内容判断
                mBodyText = null;
                return hasRemark();
        }

    }

    /**
     * 把多个无关事务合并为一个事务
     */
    private int margeThings(Context context, Thing ThingNew) {
        // Rebuilds the id list from the launch extras and passes id-only Thing stubs to
        // ThingSys.addThingToGroup with the new item, returning its result code.
        Bundle b = getIntent().getExtras();
        String ids = b.getString(KEY_ID);
        if (ids == null) {
            return -1;
        }
        String[] listTemp = ids.split(",");
        List<Thing> listWillDel = new ArrayList<>();
        for (String id : listTemp) {
            Thing t = new Thing();
            t.setThingId(id);
            listWillDel.add(t);
        }
        if (listWillDel.size() < 1) {
            return -1;
        }
        ThingSys thingSys = new ThingSys();
        // Reuses the sort number of the first item chosen in initMerge, or computes a new one when
        // it is still -1.
        ThingNew.setSortNumber(mMergeSortNumber == -1 ? thingSys.computeSortNumber(mParentThing, null, 0) : mMergeSortNumber);
        int saveState = new ThingSys().addThingToGroup(listWillDel, ThingNew);
        // Voice recordings of the merged items are deleted only after a successful merge.
        if (saveState == 0) {
            AppUtils app = new AppUtils();
            app.deleteThingAudios(context, listWillDel);
        }
        return saveState;
    }

    private void onAddChild() {
        // A recurring item cannot have children; otherwise the tree list opens if children exist,
        // or the add screen for a first child, and this screen closes.
        stopSpeech();
        if (mEditThing.getRecurType() != ThingRecurType.NoRecur) {
            showTip(getString(R.string.recyNotAddChild));
            return;
        }
        if (ThingSys.countByParent(mEditThing.getThingId(), ThingStatus.All) > 0) {
            ThingHelper.openTreeList(this, mEditThing.getThingId());
        } else {
            ThingHelper.openAdd(this, getSupportFragmentManager(), mEditThing.getThingId(), "", "", DoType.AddChild, AddMode.Input);
        }
        finish();
    }

    // 启动和停止语音识别
    private void onOffSpeech() {
        // Toggles between starting and stopping; starting goes through the first-use notice and
        // the permission check.
        if (mInSpeech) {
            stopSpeech();
        } else {
            startSpeechAndCheckPermiss();
        }
    }

    private void onParentSelected(String thingId) {
        // In Edit mode the item itself or any of its descendants is rejected as parent; otherwise
        // the parent is set, the row refreshed and encryption follows the new parent.
        Thing parent = ThingSys.loadThing(thingId, "");
        if (mDoType == DoType.Edit) {
            if (mEditThing.equals(parent) || ThingSys.isAncestor(mEditThing.getThingId(), thingId)) {
                showTip(getString(R.string.parentNotIsChilds));
                return;
            }
        }
        mParentThing = parent;
        setParentDis();
        mIsEncrypt = mParentThing == null ? false : mParentThing.isEncrypt();
        setToolImageLevelOftenColor();
    }

    /**
     * 调用百度扫描
     */
    private void onScanResult() {
        // Sends the photo saved by the camera activity to OCR; the result, possibly empty, goes to
        // handleScanString.
        ScanService service = new ScanService();
        File saveFile = getScanSaveFile(getApplicationContext());
        String filePath = saveFile.getAbsolutePath();
        service.recAccurateBasic(this, filePath, new ScanService.ServiceListener() {
            @Override
            public void onResult(String result) {
                handleScanString(result);
            }
        });
    }

    /**
     * 语音结束回调处理
     */
    private void onSpeechEnd(String result) {
        // Results shorter than two characters after trimming are dropped; otherwise mHasSpeech is
        // set so save flags the item and renames the recording.
        if (result == null) {
            return;
        }
        result = result.trim();
        if (result.length() < 2) {
            return;
        }
        mHasSpeech = true;
        semantic(result);
    }

    private void onWebViewFocused() {
        // Both touch flags are set so setInputHeight measures the keyboard and the layout listener
        // keeps the full view; an empty body is cleared so the placeholder does not stay inside
        // the typed text.
        stopSpeech();
        isRemarkEtTouch = true;
        isRemarkEtTouchForFull = true;
        mLyRemarkTool.setVisibility(View.VISIBLE);
        mRyBottom.setVisibility(View.GONE);
        if (getRemark().isEmpty()) {
            mWebView.setHtml("");
        }
    }

    /**
     * 备注失去焦点时，隐藏工具条
     */
    private void onWebViewOutFocused() {
        // Restores the bottom bar and the placeholder when the body was left empty.
        mLyRemarkTool.setVisibility(View.GONE);
        mRyRemarkOtherTool.setVisibility(View.GONE);
        mRyBottom.setVisibility(View.VISIBLE);
        setViewFull();
        if (getRemark().isEmpty()) {
            setRemark("");
        }
    }

    /**
     * 点击图片、附件打开菜单
     */
    private void openAnnexClickMenu(String url, AnnexUtil.AnnexType annexType, String localPath) {
        // Remembers the url so a drawing edit can replace this image; only images are handled.
        mAnnexPath = url;
        switch (annexType) {
            case Image:
                openAnnexImageMenu(url, localPath);
                break;
            default:
                break;
        }
    }

    /**
     * 点击图片，打开图片编辑界面
     */
    private void openAnnexImageMenu(String url, String localPath) {
        // When localPath equals "0" the url goes to an external viewer; otherwise the viewer gets
        // every annex name in the body joined by "#%#" and opens at the clicked image.
        if (localPath.equals("0")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } else {
            List<String> listImgName = AnnexUtil.extractAnnexNames(mWebView.getHtml());
            StringBuilder sbImgName = new StringBuilder();
            for (String item : listImgName) {
                sbImgName.append(item).append("#%#");
            }
            ImageViewerFragment.newInstance(sbImgName.toString(), url, new ImageViewerFragment.ImageActionListener() {
                @Override
                public void onImageDel(Uri uri) {
                    // Deleting or editing an image in the viewer updates the matching img tag in
                    // the body through its relative path.
                    mWebView.deleteImage(AnnexUtil.toParentPath(AnnexUtil.getFileNameFromUri(ThingActivity.this, uri)));
                }

                @Override
                public void onImageEdited(Uri uri) {
                    mWebView.replaceImage(AnnexUtil.toParentPath(AnnexUtil.getFileNameFromUri(ThingActivity.this, uri)));
                }
            }).show(getSupportFragmentManager(), KEY_IMG_VIEW_FRAG);
        }
    }

    /**
     * 打开选择母项
     */
    private void openParentSelect() {
        // The picker opens at the current parent's own parent, so the current parent and its
        // siblings are listed; with no grandparent it opens the Often list in folder mode.
        stopSpeech();
        Intent intent = new Intent(this, ThingSelectOneActivity.class);
        Thing parent = mParentThing == null ? null : ThingSys.loadThing(mParentThing.getParentId(), "");
        intent.putExtra("startThingId", parent == null ? ThingListType.Often.name() : parent.getThingId());
        intent.putExtra("isStartFolder", parent == null || parent.getThingType() == ThingType.Folder);
        startActivityForResult(intent, SELECT_PARENT_REQUEST_CODE);
    }

    private void openTagSelect() {
        // The dialog gets the current tag string and reports back through onTagsSelected.
        stopSpeech();
        TagSelectDialog.newInstance(mTagIds, this)
                .show(getSupportFragmentManager(), KEY_tagSelectFragment);
    }

    private void openTimeWindow() {
        // isSeperate is true for adds and for items that do not recur; for a recurring item it is
        // true only when the edit range is not One.
        boolean isSeperate = false;
        if (mDoType == DoType.Edit) {
            isSeperate = mEditThing.getRecurType() == ThingRecurType.NoRecur ? true : mEditRange != DoRange.One;
        } else {
            isSeperate = true;
        }
        ThingTimeSetFragment.newInstance(this, mTimes, mAlarmStr, mRecur, true, isSeperate).show(getSupportFragmentManager(), KEY_TIME_SET_FRAG);
    }

    private void openToolMenu() {
        // The popup and its listeners are created once; on every show it is refreshed with the
        // schedule check, word count and the edit-only section.
        if (mToolMenuWindow == null) {
            mToolMenuWindow = AppUtils.createPopupWindow(this,
                    R.layout.thing_activity_tool_menu_layout);
            PopupWindow window = mToolMenuWindow;
            View rootView = window.getContentView();
            rootView.findViewById(R.id.lyMenuOften).setOnClickListener(this);
            rootView.findViewById(R.id.imgLevel1).setOnClickListener(this);
            rootView.findViewById(R.id.imgLevel2).setOnClickListener(this);
            rootView.findViewById(R.id.imgLevel3).setOnClickListener(this);
            rootView.findViewById(R.id.imgLevel4).setOnClickListener(this);
            rootView.findViewById(R.id.imgLevel5).setOnClickListener(this);
            rootView.findViewById(R.id.chk_schedule).setOnClickListener(this);
            rootView.findViewById(R.id.lyMenuEncry).setOnClickListener(this);
            rootView.findViewById(R.id.lyMenuReloadAnnex).setOnClickListener(this);
        }

        View view = mToolMenuWindow.getContentView();
        CheckedTextView checkedSchedule = (CheckedTextView) view.findViewById(R.id.chk_schedule);
        checkedSchedule.setCheckMarkDrawable(R.drawable.check_statu);
        // The check mark shows the opposite of mIsSchedule, which onClick relies on when it reads
        // it back.
        checkedSchedule.setChecked(!mIsSchedule);
        TextView txtCount = (TextView) view.findViewById(R.id.txtCount);
        int count = new AppUtils().countWords(getRemark());
        if (count > 0) {
            txtCount.setText(getString(R.string.wordCount) + ": " + count);
        }
        txtCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // 如果不是编辑事务，则不出现删除按钮
        boolean isEdit = mDoType == DoType.Edit;
        view.findViewById(R.id.lyEditMenu).setVisibility(isEdit ? View.VISIBLE : View.GONE);
        if (isEdit) {
            view.findViewById(R.id.lyMenuToRecycle).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.txtMenuCreate)).setText(DateTime.formatDateMinute(mEditThing.getCreateTime()));
            ((TextView) view.findViewById(R.id.txtMenuModify)).setText(DateTime.formatDateMinute(mEditThing.getLastEditTime()));
            if (mEditThing.getStatus() == ThingStatus.Finish) {
                view.findViewById(R.id.ly_finish).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txtMenuFinish)).setText(DateTime.formatDateMinute(mEditThing.getDtFinish()));
            } else {
                view.findViewById(R.id.ly_finish).setVisibility(View.GONE);
            }
            List<AnnexEntry> all = ItemService.loadItemsOf(mEditThing.getThingId(), mEditThing.getRecurId());
            // The reload-attachments row shows only when the item has annex entries.
            view.findViewById(R.id.lyMenuReloadAnnex).setVisibility(all.size() > 0 ? View.VISIBLE : View.GONE);
        }
        int tintColor = SkinUtil.getColor("toolImgColor");
        ((ImageView) view.findViewById(R.id.imgOften)).setColorFilter(mIsOften ? ContextCompat.getColor(this, R.color.colorAccent) : tintColor);
        ((ImageView) view.findViewById(R.id.imgEncry)).setColorFilter(mIsEncrypt ? ContextCompat.getColor(this, R.color.colorLock) : tintColor);
        // Drops the menu 6 dp higher than the tool icon's default dropdown position.
        mToolMenuWindow.showAsDropDown(findViewById(R.id.imgTool), 0, -DensityUtil.dip2px(this, 6f));
    }

    private void photo() {
        // Names the capture by timestamp in the cache; below API 24 a file uri is used, otherwise
        // a FileProvider uri with read and write grants; the uri is kept for setPhoto.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // 创建File对象，用于存储拍照后的图片
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String fileName = AppUtils.getCachePath(this) + "/" + format.format(new Date()) + ".jpg";
        File file1 = new File(fileName);
        if (Build.VERSION.SDK_INT < 24) {
            mRemarkImageUri = Uri.fromFile(file1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mRemarkImageUri);
        } else {
            // 加入uri读写权限
            mRemarkImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mRemarkImageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * Hides the image panel and checks the annex limit; EasyPermissions calls this method again
     * after CAMERA_WRITE_EXTERNAL_STORAGE_PERM is granted.
     */
    @AfterPermissionGranted(CAMERA_WRITE_EXTERNAL_STORAGE_PERM)
    private void photoAndCheckPermiss() {
        setRemarkImgSetVisable(false);
        if (UserLimitDialogs.showAnnexLimit(this, getSupportFragmentManager())) {
            return;
        }
        String[] perms = CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS;
        if (EasyPermissions.hasPermissions(this, perms)) {
            photo();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.cameraLimitMsg),
                    CAMERA_WRITE_EXTERNAL_STORAGE_PERM, perms);
        }
    }

    private void playSpeech() {
        // If the recording file is gone, the speech flag is cleared in storage and the icon
        // hidden; otherwise the play dialog opens and can report a deletion through
        // onSpeechFileDel.
        stopSpeech();
        String pathName = SpeechRecognizerXf.getFilePath(this, mThingId);
        if (!new File(pathName).exists()) {
            mEditThing.setHasSpeech(false);
            new ThingSys().setFlag(mEditThing.getThingId(), mEditThing.getFlag());
            findViewById(R.id.imgSpeech).setVisibility(View.GONE);
        } else {
            SpeechPlayDialog.newInstance(pathName, mEditThing.getTitle(), this).showNow(getSupportFragmentManager(), "speechPlay");
        }
    }

    private boolean receiveShare(Intent intent) {
        // Any SEND or SEND_MULTIPLE intent with a type counts as handled, even an unsupported
        // type, so onCreate skips initForDoType.
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (action != null && (action.equals("android.intent.action.SEND") || action.equals("android.intent.action.SEND_MULTIPLE")) && type != null) {
            // text/html and types starting with "htm" keep their HTML; other text/ types are
            // linkified; image/ types go to receiveShareImage.
            if (type.startsWith("text/html")) {
                receiveShareText(intent, true);
            } else if (type.startsWith("text/")) {
                receiveShareText(intent, false);
            } else if (type.startsWith("htm")) {
                receiveShareText(intent, true);
            } else if (type.startsWith("image/")) {
                receiveShareImage(intent);
            }

            hideSoftInput();
            return true;
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    private void receiveShareImage(Intent intent) {
        // The title is the subject, or else the text: text of two characters or fewer gives no
        // title, and text over 150 characters is cut to 150 plus "..." (e.g. 200 characters become
        // 153).
        mDoType = DoType.AddChild;
        StringBuilder html = new StringBuilder();
        String title = "";
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject == null || subject.isEmpty()) {
            if (text == null || text.length() <= 2) {
                title = "";
            } else if (text.length() > 150) {
                title = text.substring(0, 150) + "...";
            } else {
                title = text;
            }
        } else {
            title = subject;
        }
        mEditTitle.setText(title);
        mEditTitle.setSelection(title.length());

        if (text != null) {
            AppUtils appUtils = new AppUtils();
            html.append(appUtils.linkify(text));
        }
        // A single stream is tried first, then a list of streams; images are added only when the
        // annex limit dialog does not block them.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            if (!UserLimitDialogs.showAnnexLimit(this, getSupportFragmentManager())) {
                html.append("<br/>");
                html.append(handleShareImage(imageUri));
            }
        } else {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null && !UserLimitDialogs.showAnnexLimit(this, getSupportFragmentManager())) {
                html.append("<br/>");
                for (Uri imgUri : list) {
                    html.append(handleShareImage(imgUri));
                }
            }
        }
        mRemark = html.toString();
    }

    /**
     * 接收分享文本
     */
    private void receiveShareText(Intent intent, boolean isHtml) {
        // A subject over 300 characters goes into the body instead of the title.
        mDoType = DoType.AddChild;
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        boolean isTextEmpty = subject == null || subject.trim().isEmpty();
        if (!isTextEmpty) {
            if (subject.length() > 300) {
                mRemark = subject;
                mEditTitle.setSelection(0);
            } else {
                mEditTitle.setText(subject);
                mEditTitle.setSelection(subject.length());
            }
        }

        String remarkStr = text == null ? "" : text;
        if (!remarkStr.trim().isEmpty()) {
            // Short text with no subject also becomes the title with its links removed; the body
            // keeps the links.
            if (isTextEmpty && remarkStr.length() < 300) {// 没有主题且文本较短时，去掉链接后作为标题
                // Matches http, https and ftp urls, or hosts starting with "www", with an optional
                // port and path.
                String reg = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
                String textTitle = remarkStr.replaceAll(reg, "");
                mEditTitle.setText(textTitle);
                mEditTitle.setSelection(textTitle.length());
            }

            // HTML text replaces the body; plain text is linkified, its newlines become "<br/>"
            // and it is appended.
            if (isHtml) {
                mRemark = remarkStr;
            } else {
                AppUtils appUtils = new AppUtils();
                remarkStr = appUtils.linkify(remarkStr);
                mRemark += remarkStr.replace("\r\n", "<br/>").replaceAll("\\n", "<br/>");
            }
        }
    }

    private void reloadAnnex() {
        // Closes the menu, starts downloading this item's attachments again and tells the user.
        closeToolMenu();
        SyncNotifier.refreshToken().downloadThingAnnexes(this, mEditThing);
        Toast.makeText(this, getString(R.string.reLoadFileMsg), Toast.LENGTH_SHORT).show();
    }

    private boolean save(boolean showMsg, boolean playSound, boolean isSaveAndClose) {
        // Refuses to run while the web view is missing, not ready or busy, so a partial body is
        // never stored.
        hideSoftInput(); //隐藏键盘
        if (mWebView == null || !mWebView.getIsReady() || mWebView.isBusy()) {
            showTip(getString(R.string.bodyNoReady));
            return false;
        }
        // mBodyText is reset right after mRemark changes, so hasRemark and getSaveTitle see the
        // new text.
        mRemark = getRemark();
        if (mRemark.length() > BODY_LENGHT) {
            showTip(getString(R.string.remarkBit));
            return false;
        }
        mBodyText = null;
        String title = getSaveTitle();
        boolean hasBody = hasRemark();
        if (title.isEmpty()) {
            if (hasBody) {
                // A body without a title gets the current date and minute as its title.
                title = DateTime.formatDateMinute(Calendar.getInstance());
            } else {
                findViewById(R.id.fab_save).setVisibility(View.GONE);
                mEditTitle.requestFocus();
                if (showMsg) {
                    showTip(getString(R.string.pleaseWrite) + " " + getString(R.string.thingOrThink));
                }
                // With neither title nor body, the save button is hidden and a Timer posts message
                // 1 after 3 s; the handler shows it again on the main thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1; //消息的标识
                        handler.sendMessage(message);
                        timer.cancel();
                    }
                }, 3000);
                return false;
            }
        }
        // A title containing Chinese may have 200 characters; any other may have 400.
        int allowLength = AppUtils.containsChinese(title) ? TITLE_LENGHT : TITLE_LENGHT * 2;

        if (title.length() > allowLength) {
            showTip(String.format(getString(R.string.titleLength), String.valueOf(allowLength)));
            mEditTitle.requestFocus();
            return false;
        }
        stopSpeech();
        // Save and voice buttons stay hidden until doSaveAfter shows them again.
        findViewById(R.id.fab_save).setVisibility(View.GONE);
        findViewById(R.id.fab_voice).setVisibility(View.GONE);
        Thing t = new Thing();
        t.setTitle(title);
        t.setPriority(mLevel);
        t.setIsEncrypt(mIsEncrypt);
        // An encrypted item stores its body encoded; mRemark stays plain for later comparisons.
        t.setRemark(mIsEncrypt ? AnnexFileCrypto.encodeWithMarker(mRemark) : mRemark);
        t.setRecurRuleStr(mRecur);
        t.setOften(mIsOften);
        t.setParentId(mParentThing == null ? "0" : mParentThing.getThingId());
        setTimeAlarmParentForSave(t);
        if (mHasSpeech) {
            t.setHasSpeech(true);
        }
        t.setHasBody(hasBody);
        t.setIsSchedule(mIsSchedule);
        if (playSound) {
            Voice.playSound(this, VoiceType.voiceBe);
        }
        int saveState = 0;
        boolean isSync = false;
        switch (mDoType) {
            case Edit:
                // Keeps the speech flag of an item that already had a recording.
                if (mEditThing.hasSpeech()) {
                    t.setHasSpeech(true);
                }
                saveState = new ThingSys().updateThing(mEditThing, t, mEditRange);
                // Annex sync runs for an edit only when the body changed; adds sync whenever there
                // is a body.
                isSync = !mEditThing.getRemark().equals(mRemark);
                break;
            case CopyToOne:
            case AddChild:
                ThingSys thingSys = new ThingSys();
                // A new item gets a sort number inside its parent; above and below pass the
                // neighbour with 1 or 2.
                t.setSortNumber(thingSys.computeSortNumber(mParentThing, null, 0));
                saveState = thingSys.addThing(t);
                isSync = hasBody;
                break;
            case AddAbove:
            case AddBelow:
                ThingSys thingSys2 = new ThingSys();
                Thing neiborThing = ThingSys.loadThing(mThingId, mThingRId);
                t.setSortNumber(thingSys2.computeSortNumber(mParentThing, neiborThing, mDoType == DoType.AddAbove ? 1 : 2));
                saveState = thingSys2.addThing(t);
                isSync = hasBody;
                break;
            case Merge:
                saveState = margeThings(this, t);
                isSync = hasBody;
                break;
            default:
                return false;
        }
        // The result code and the flags go to doSaveAfter, whose return value is also save's
        // result.
        return doSaveAfter(saveState, t, showMsg, mHasSpeech, playSound, isSaveAndClose, isSync);
    }

    /**
     * 保存备注到文件
     */
    private boolean saveRemarkTemp(String fileName) {
        // Appends the body bytes to the file, which is new because of the timestamped name; any
        // failure returns false so onSaveInstanceState leaves KEY_REMARK out.
        try {
            File temFile = new File(fileName);
            if (!temFile.exists()) {
                temFile.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(temFile, "rwd");
            raf.seek(temFile.length());
            raf.write(getRemark().getBytes());
            raf.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private void scan() {
        // Checks the scan limit, then opens the camera activity writing to the fixed scan file,
        // with a general content type.
        if (UserLimitDialogs.showScanLimit(this, getSupportFragmentManager())) {
            return;
        }
        Intent intent = new Intent(ThingActivity.this, CameraActivity.class);
        intent.putExtra("outputFilePath",
                getScanSaveFile(this.getApplication()).getAbsolutePath());
        intent.putExtra("contentType",
                "general");
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    /**
     * 百度文字识别图片
     */
    @AfterPermissionGranted(SCAN_WRITE_EXTERNAL_STORAGE_PERM)
    private void scanAndCheckPermiss() {
        // On first use a notice is shown and the method calls itself again once it is dismissed; a
        // network connection is required before the permission check.
        if (ConfigCenter.isFirstScan()) {
            new AlertDialog.Builder(this, R.style.MyAlertDialog).setMessage(getString(R.string.scanNote)).setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ConfigCenter().setFirstScan(false);
                    dialog.dismiss();
                    scanAndCheckPermiss();
                }
            }).show();
            return;
        }
        if (!CloudClient.isNetworkConnected(this)) {
            showTip(getString(R.string.noNet));
            return;
        }
        setRemarkImgSetVisable(false);
        String[] perms = CAMERA_WRITE_EXTERNAL_STORAGE_CONTACTS;
        if (EasyPermissions.hasPermissions(this, perms)) {
            // The token is initialized only when both permissions are held; after a grant
            // EasyPermissions calls this method again.
            initBaiduTokenLicenseFile();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.cameraLimitMsg),
                    SCAN_WRITE_EXTERNAL_STORAGE_PERM, perms);
        }
    }

    /**
     * 选择文件
     */
    private void selectFile() {
        // Without read access the permission is requested with code 321 and the method returns; no
        // method is tied to that code, so the user has to tap again.
        setRemarkImgSetVisable(false);
        if (UserLimitDialogs.showAnnexLimit(this, getSupportFragmentManager())) {
            return;
        }
        String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (!EasyPermissions.hasPermissions(this, perm)) {
            String msg = getString(R.string.readFileLimitMsg);
            String[] arrPerm = new String[]{perm};
            EasyPermissions.requestPermissions(this, msg, 321, arrPerm);
            return;
        }

        // Opens the Matisse picker for images only, up to 9, with camera capture through the same
        // FileProvider authority; results come back with FILE_SELECT_CODE.
        Matisse.from(this)
                .choose(MimeType.ofImage()) // 选择 mime 的类型
                .countable(true) // true:选中后显示数字;false:选中后显示对号
                .capture(true)
                .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f) // 缩略图的比例
                .originalEnable(true)
                .imageEngine(new GlideEngine()) // 使用的图片加载引擎
                .maxSelectable(9)
                .spanCount(4)
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".fileProvider"))
                .forResult(FILE_SELECT_CODE); // 设置作为标记的请求码
    }

    /**
     * 语义分析
     */
    private void semantic(String text) {
        // Parses offline; a parse error or a null result appends the raw text to the title
        // instead.
        if (mSemantic == null) {
            mSemantic = new SemanticParse(this);
        }
        if (text == null || text.isEmpty()) {
            return;
        }
        mSemantic.setOnlineMode(false);
        try {
            mSemantic.parse(text);
        } catch (Exception e) {
            Log.e(TAG, "semantic error:" + e.getMessage());
            appendSemanticText(text);
            return;
        }
        SemanticResult res = mSemantic.getResult();
        if (res == null) {
            appendSemanticText(text);
            return;
        }
        // Commands, times, alarms and repeats are applied as settings; anything else is appended
        // to the title.
        switch (res.type) {
            case command:
                semanticCommand(res);
                break;
            case time:
                semanticTime(res);
                break;
            case alarm:
                semanticAlarm(text);
                break;
            case repeat:
                semanticRepeat(res);
                break;
            default:
                appendSemanticText(text);
                break;
        }
    }

    /**
     * 语义识别闹钟
     */
    private void semanticAlarm(String text) {
        // Parses the text again; an alarm result sets its time if present, stores "1#" plus the
        // value as the alarm and appends the parsed text; other results append the raw text.
        if (mSemantic == null) {
            appendSemanticText(text);
            return;
        }
        try {
            mSemantic.parse(text);
        } catch (Exception ex) {
            appendSemanticText(text);
            return;
        }
        SemanticResult res = mSemantic.getResult();
        if (res == null) {
            appendSemanticText(text);
            return;
        }

        if (res.type == SemanticParseType.alarm) {
            if (res.hasTime) {
                semanticSetTime(res);
            }
            mAlarmStr = ("1#" + res.value);
            // onTimesSet refreshes the time label and the alarm/recurrence line with the new
            // values.
            onTimesSet(mTimes, mRecur, mAlarmStr);
            appendSemanticText(res.text);
        } else {
            appendSemanticText(text);
        }
    }

    /**
     * 语义识别命令
     */
    private void semanticCommand(SemanticResult res) {
        // close marks the screen saved so autoSave skips it; save stores with message and sound;
        // level sets the priority.
        switch (res.command) {
            case close:
                mIsSaved = true;
                finish();
                break;
            case save:
                save(true, true, true);
                break;
            case level:
                setLevel(res.level);
                break;
            default:
                break;
        }
    }

    /**
     * 语义识别重复
     */
    private void semanticRepeat(SemanticResult res) {
        // With no time, the span is taken from the "0d" expression with the start hour set to 9,
        // since a recurrence needs a time.
        if (res.hasTime) {
            semanticSetTime(res);
        }
        if (mTimes.isEmpty()) {
            ThingHelper helper = new ThingHelper();
            Calendar[] calendars = helper.getDateTimeByExpr("0d");
            calendars[0].set(Calendar.HOUR_OF_DAY, 9);
            mTimes = DateTime.formatDateMinute(calendars[0]) + "~" + DateTime.formatDateMinute(calendars[1]);
        }
        mRecur = res.value;
        appendSemanticText(res.reply);
        // When the parser reports a repeating alarm, the alarm string is built from action 0 and
        // the rule value.
        if (mSemantic != null && mSemantic.hasRepeatAlarm()) {
            mAlarmStr = ("0#" + res.value);
        }
        onTimesSet(mTimes, mRecur, mAlarmStr);
    }

    /**
     * 语音选择日期或设置提醒时使用
     */
    private void semanticSetTime(SemanticResult res) {
        // Without a start nothing changes; without an end the span lasts two hours, e.g. start
        // 09:00 gives end 11:00.
        if (res.startTime == null) {
            return;
        }

        // 没有结束时间时，默认设置时间段为2小时
        String nowTimes = DateTime.formatDateMinute(res.startTime) + "~";
        if (res.endTime != null) {
            nowTimes += DateTime.formatDateMinute(res.endTime);
        } else {
            Calendar end = Calendar.getInstance();
            end.setTime(res.startTime.getTime());
            end.add(Calendar.HOUR, 2);
            nowTimes += DateTime.formatDateMinute(end);
        }

        mTimes = nowTimes;
        onTimesSet(mTimes, mRecur, mAlarmStr);
    }

    private void semanticTime(SemanticResult res) {
        semanticSetTime(res);
        // A reply longer than two characters means the original text goes to the title; otherwise
        // the short reply is appended.
        if (res.reply.length() > 2) {
            appendSemanticText(res.text);
        } else {
            appendSemanticText(res.reply);
        }
    }

    // 延时恢复显示保存按钮
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1, posted by the Timer in save, is handled; it shows the save button
            // again.
            switch (msg.what) {
                case 1:
                    findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void setAddAgainDis() {
        // The add-again label uses the accent color when on and gray when off.
        int color = mIsAddAgain ? ContextCompat.getColor(this, R.color.colorAccent) : SkinUtil.getColor("textColorGray");
        mTextAddAgain.setTextColor(color);
    }

    private void setBackColorStatu() {
        // Marks the first five swatches by tag: the one matching the current background gets 12 dp
        // padding and a radio icon, the others 18 dp padding and a circle.
        String backColor = mWebView.getBackColor();
        int big = mPx1 * 18;
        int small = mPx1 * 12;
        ViewGroup ly = (ViewGroup) findViewById(R.id.ly_font_back);
        for (int i = 0; i < 5; i++) {
            ImageView img = (ImageView) ly.getChildAt(i);
            if (img.getTag().toString().equalsIgnoreCase(backColor)) {
                img.setPadding(small, small, small, small);
                img.setImageResource(R.drawable.ic_radio_button);
            } else {
                img.setPadding(big, big, big, big);
                img.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    private void setEditView() {
        // A speech flag whose file is missing is cleared and stored; otherwise the speech icon is
        // shown and made clickable.
        if (mEditThing.hasSpeech()) {
            String filePath = SpeechRecognizerXf.getFilePath(this, mEditThing.getThingId());
            if (!new File(filePath).exists()) {
                mEditThing.setHasSpeech(false);
                new ThingSys().setFlag(mEditThing.getThingId(), mEditThing.getFlag());
            } else {
                View imgSpeech = findViewById(R.id.imgSpeech);
                imgSpeech.setVisibility(View.VISIBLE);
                imgSpeech.setOnClickListener(this);
            }
        }

        // Threshold of 80 dp for swapping header icons against the compact title.
        final int dpy = DensityUtil.dip2px(this, 80f);
        mScroolMain.setScrollViewListener(new MyScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
                View imgTag = findViewById(R.id.imgTag);
                // imgTag being GONE records that the previous scroll position was past the
                // threshold.
                boolean lastIsBeyond = imgTag.getVisibility() == View.GONE;// 之前是否超过了界限
                boolean curIsBeyond = mScroolMain.getScrollY() > dpy; // 现在是否超过了界限
                // The XOR means the views are only updated when the threshold is crossed, not on
                // every scroll event.
                if (lastIsBeyond ^ curIsBeyond) {// 只有状态改变时，才改变控件的样子
                    findViewById(R.id.imgAddChild)
                            .setVisibility(!curIsBeyond && mEditThing.getRecurType() == ThingRecurType.NoRecur ? View.VISIBLE : View.GONE);
                    imgTag.setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);

                    findViewById(R.id.imgPhoto).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    findViewById(R.id.txtTitle).setVisibility(curIsBeyond ? View.VISIBLE : View.INVISIBLE);
                    if (mIsOften) {
                        findViewById(R.id.imgToolOften).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    }
                    if (!mIsSchedule) {
                        findViewById(R.id.imgToolNoInTime).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    }
                    if (mIsEncrypt) {
                        findViewById(R.id.imgToolEncry).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    }
                    if (mEditThing.hasSpeech()) {
                        findViewById(R.id.imgSpeech).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    }
                    // The floating buttons are toggled only while the body toolbar is hidden.
                    if (mLyRemarkTool.getVisibility() == View.GONE) {
                        findViewById(R.id.fab_voice).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                        findViewById(R.id.fab_save).setVisibility(curIsBeyond ? View.GONE : View.VISIBLE);
                    }

                }
            }
        });
        // Focusing the title shows the voice and save buttons again if save is hidden.
        mEditTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {// 显示
                    View fab = findViewById(R.id.fab_save);
                    if (fab.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    findViewById(R.id.fab_voice).setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setEncrypt() {
        // Only flips the flag and badge; the body is encoded at save time.
        closeToolMenu();
        mIsEncrypt = !mIsEncrypt;
        setToolImageLevelOftenColor();
    }

    private void setFontSizeStatu() {
        // The six size labels are matched by tag with the editor's current size; the match turns
        // red and the rest black.
        String fontSize = mWebView.getFontSize();
        ViewGroup ly = (ViewGroup) findViewById(R.id.ly_fontsize);
        for (int i = 0; i < 6; i++) {
            TextView txtSize = (TextView) ly.getChildAt(i);
            if (txtSize.getTag().toString().equals(fontSize)) {
                txtSize.setTextColor(Color.RED);
            } else {
                txtSize.setTextColor(Color.BLACK);
            }
        }
    }

    private void setForeColorStatu() {
        // Same swatch marking as setBackColorStatu, for the six text colors.
        String foreColor = mWebView.getForeColor();
        int big = mPx1 * 18;
        int small = mPx1 * 12;
        ViewGroup ly = (ViewGroup) findViewById(R.id.ly_font_color);
        for (int i = 0; i < 6; i++) {
            ImageView img = (ImageView) ly.getChildAt(i);
            if (img.getTag().toString().equalsIgnoreCase(foreColor)) {
                img.setPadding(small, small, small, small);
                img.setImageResource(R.drawable.ic_radio_button);
            } else {
                img.setPadding(big, big, big, big);
                img.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    private void setInputHeight() {
        // After a body tap, keyboard height = screen height minus the toolbar's bottom; over 100
        // px, the panel is sized to it, e.g. 2340 minus 1400 gives 940 px.
        mLyRemarkTool.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isRemarkEtTouch) {// 点击备注
                    Rect localRect = new Rect();
                    mLyRemarkTool.getGlobalVisibleRect(localRect);
                    int fullScreenHeight = getResources().getDisplayMetrics().heightPixels;
                    int keyboardheight = fullScreenHeight - localRect.bottom;
                    if (keyboardheight > 100) {// 软键盘已弹出，工具区高度与键盘一致
                        isRemarkEtTouch = false;
                        mLyRemarkTool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mRyRemarkOtherTool.getLayoutParams().height = keyboardheight;
                        mRyRemarkOtherTool.requestLayout();
                    } else if (isHardKeyboard()) {
                        isRemarkEtTouch = false;
                        mLyRemarkTool.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mRyRemarkOtherTool.getLayoutParams().height = DensityUtil.dip2px(ThingActivity.this, 270);
                        mRyRemarkOtherTool.requestLayout();
                    }
                }
                // The first layout pass records the body height for isFullScreen.
                if (isRemarkFristOpen) {
                    isRemarkFristOpen = false;
                    Rect rect = new Rect();
                    mLyBody.getGlobalVisibleRect(rect);
                    mRemarkMaxHeight = rect.height();
                }

            }
        });
    }

    private void setLevel(int level) {
        closeToolMenu();
        // The short cast leaves levels 1 to 5 unchanged.
        mLevel = (short) level;
        setToolImageLevelOftenColor();
    }

    private void setOften() {
        closeToolMenu();
        mIsOften = !mIsOften;
        setToolImageLevelOftenColor();
    }

    private void setParentDis() {
        // A recurring parent is rejected and replaced by the root; the recursive call then sees
        // null and only draws the row.
        if (mParentThing != null && !mParentThing.getThingId().equals("0")) {
            if (mParentThing.getRecurType() != ThingRecurType.NoRecur) {
                showTip(getString(R.string.recyNotAddChild));
                mParentThing = null;
                setParentDis();
                return;
            }
        }
        ImageView img = (ImageView) findViewById(R.id.img_parent);
        TextView txtParent = (TextView) findViewById(R.id.tv_parent);
        // Root and folder parents get the folder icon; other parents get the item icon.
        img.setImageBitmap(mParentThing != null && mParentThing.getThingType() != ThingType.Folder ? ThingHelper.getThingBitmap(this) : ThingHelper.getFolderBitmap(this));
        txtParent.setText(getString(R.string.parent) + ":" + (mParentThing == null ? getString(R.string.root) : (mParentThing.getThingId().equals("0") ? getString(R.string.root) : mParentThing.getTitle())));
    }

    // 处理拍照结果
    private void setPhoto() {
        // Copies the capture into a new annex file; a failed copy drops the photo.
        if (mRemarkImageUri == null) {
            return;
        }
        String fileNameNew = AnnexUtil.createAnnexFilePath(this, "jpg");
        // 先复制文件进来
        AnnexUtil annexUtil = new AnnexUtil();
        if (!annexUtil.copyUriToFile(this, mRemarkImageUri, fileNameNew)) {
            return;
        }

        View focusView = getCurrentFocus();
        // If the body has focus, the image is inserted at the cursor; otherwise it is appended as
        // a paragraph with a "../name" src and focus returns to the title.
        if (focusView != null && focusView.getId() == R.id.web_wiew) {
            insertImg(Uri.parse(fileNameNew), true);

        } else {
            if (mWebView == null) {
                return;
            }
            String fileName = AnnexUtil.getFileName(fileNameNew);
            mRemark = mWebView.getHtml();
            // The placeholder is replaced by a single line break instead of being kept in front of
            // the image.
            mRemark = mRemark.equals(NULL_REMARK_STR) ? "<br/>" : mRemark + "<br/>";
            mRemark += "<p><img "
                    + "class='img-responsive' onerror='attImgNoFind(this)' alt=''"
                    + " src='../" + fileName + "' "
                    + "tag='attAnnex'"
                    + "/></p><br/>";
            setRemark(mRemark);
            afterRemarkSubmit();
        }

        // 把图片缩小，并覆盖保存到文件
        annexUtil.compressImageUri(this, Uri.parse(fileNameNew));
    }

    /**
     * 显示备注内容到备注输入框
     */
    private void setRemark(String remarkStr) {
        // Empty or blank HTML shows the placeholder, which getRemark reads back as "".
        if (mWebView == null) {
            return;
        }
        remarkStr = remarkStr.trim();
        remarkStr = remarkStr.isEmpty() ? NULL_REMARK_STR : remarkStr;
        mWebView.setHtml(remarkStr);
    }

    /**
     * 文字格式区域状态
     */
    private void setRemarkCharSetVisable() {
        // 隐藏其它
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_baseline_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mTypeSetNote.setVisibility(View.GONE);
        // Showing pins the scroll height unless already full and hides the keyboard; hiding shows
        // the keyboard and restores full layout after 500 ms.
        if (mLyRemarkCharSet.getVisibility() == View.GONE) {// 显示
            if (!isFullScreen()) {
                setViewNotFull();
            }
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.VISIBLE);
            mImgRemarkCharSet.setImageResource(R.drawable.ic_keyboard);
            mImgRemarkCharSet.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            mCharSetNote.setVisibility(View.VISIBLE);
            hideSoftInputForWebView();
        } else {// 隐藏
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
            mImgRemarkCharSet.setColorFilter(mWebBtnColor);
            mCharSetNote.setVisibility(View.GONE);
            showSoftInputForWebView();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setViewFull();
                }
            }, 500);
        }
    }

    /**
     * 图片插入区域状态
     */
    private void setRemarkImgSetVisable(boolean canOK) {
        // true shows the image panel, false hides it and restores layout; both paths hide the
        // keyboard and reset the other toggle icons.
        if (canOK) {
            if (!isFullScreen()) {
                setViewNotFull();
            }
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.VISIBLE);
        } else {
            setViewFull();
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkImgSet.setVisibility(View.GONE);
        }
        hideSoftInputForWebView();
        // 隐藏其它
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_baseline_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mTypeSetNote.setVisibility(View.GONE);

    }

    /**
     * 段落排版区域状态
     */
    private void setRemarkTypeVisable() {
        // 隐藏其它
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        // Same toggle as setRemarkCharSetVisable, for the paragraph layout panel.
        if (mLyRemarkTypesetting.getVisibility() == View.GONE) {// 显示
            if (!isFullScreen()) {
                setViewNotFull();
            }
            mRyRemarkOtherTool.setVisibility(View.VISIBLE);
            mLyRemarkImgSet.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.VISIBLE);
            mLyRemarkCharSet.setVisibility(View.GONE);
            mTypeSetNote.setVisibility(View.VISIBLE);
            mImgRemarkTypeSet.setImageResource(R.drawable.ic_keyboard);
            mImgRemarkTypeSet.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            hideSoftInputForWebView();
        } else {// 隐藏
            mRyRemarkOtherTool.setVisibility(View.GONE);
            mLyRemarkTypesetting.setVisibility(View.GONE);
            mImgRemarkTypeSet.setImageResource(R.drawable.ic_baseline_notes);
            mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
            mTypeSetNote.setVisibility(View.GONE);
            showSoftInputForWebView();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setViewFull();
                }
            }, 500);
        }

    }

    private void setSelectFile(Intent data) {
        if (data == null) {
            return;
        }
        // Takes the picked uris; nothing picked does nothing.
        List<Uri> images = Matisse.obtainResult(data);
        if (images == null || images.size() < 1) {
            return;
        }
        // When obtainOriginalState is false, each image is compressed after import.
        boolean isCompress = Matisse.obtainOriginalState(data);
        int i = 0;
        AnnexUtil annexUtil = new AnnexUtil();
        for (Uri imgUri : images) {
            i++;
            // Free users keep only the first image; the second shows the limit tip and ends the
            // loop.
            if (ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeFree.value() && i > 1) {
                showTip(getString(R.string.freeUserAnnexLimit));
                return;
            }
            imgUri = annexUtil.importUriToAnnex(this, imgUri);
            if (imgUri == null) {
                return;
            }
            // Passes true while more images follow, so only the last insert sees false.
            insertImg(imgUri, i < images.size());
            if (!isCompress) {
                annexUtil.compressImageUri(this, imgUri);
            }
        }
    }

    private void setTimeAlarmParentForSave(Thing t) {
        // A missing end makes the span run to the end of the start day.
        if (!mTimes.isEmpty()) {
            String[] listTemp = mTimes.split("~");
            t.setDtStart(DateTime.parseDateTime(listTemp[0]));
            if (listTemp.length > 1) {
                t.setDtEnd(DateTime.parseDateTime(listTemp[1]));
            } else if (t.getDtStart() != null) {
                t.setDtEnd(DateTime.toEndOfDay((Calendar) t.getDtStart().clone()));
            }
        }
        // All tag types are stored here, unlike getTagList, which keeps only General tags.
        if (!mTagIds.isEmpty()) {
            List<Tag> tagList = new ArrayList<>();
            String[] strIds = mTagIds.split(",");
            for (String id : strIds) {
                if (id.isEmpty()) {
                    continue;
                }
                Tag tag = TagSys.getById(id);
                if (tag != null) {
                    tagList.add(tag);
                }
            }
            t.setTagList(tagList);
        }
        if (!mAlarmStr.isEmpty()) {
            List<Alarm> alarms = new ArrayList<>();
            // Alarms split on "&", then "#": e.g. "1#xyz" gives action 1 with trigger "xyz";
            // entries without "#" are skipped.
            String[] listStrAlarm = mAlarmStr.split("&");
            for (String strAlarm : listStrAlarm) {
                if (strAlarm.isEmpty()) {
                    continue;
                }
                String[] listItemAlarm = strAlarm.split("#");
                if (listItemAlarm.length >= 2) {
                    alarms.add(new Alarm(listItemAlarm[1], AlarmAction.valueOf(Integer.valueOf(listItemAlarm[0]))));
                }
            }
            t.setAlarmList(alarms);
        }
        if (mParentThing != null) {
            t.setParentId(mParentThing.getThingId());
        }
    }

    private void setTimeForDateStr(String datestr) {
        // The button tag is a date expression for ThingHelper; the start moves to the default hour
        // and minute and the end comes from the expression.
        ThingHelper thingHelper = new ThingHelper();
        Calendar[] calendars = thingHelper.getDateTimeByExpr(datestr);
        calendars[0].set(Calendar.HOUR_OF_DAY, DateTime.defaultHour);
        calendars[0].set(Calendar.MINUTE, DateTime.defaultMinute);
        mTimes = DateTime.formatDateMinute(calendars[0]) + "~" + DateTime.formatDateMinute(calendars[1]);
        setTimeText();
    }

    /**
     * The button text must be "HH:mm"; with no span set, today's default start and end of day are
     * used.
     */
    private void setTimeSpan(View v) {
        Calendar start;
        Calendar dEnd;
        if (mTimes == null || mTimes.isEmpty()) {
            start = DateTime.getDefaultTimeToday();
            dEnd = DateTime.toEndOfDay(DateTime.today());
        } else {
            String[] listTemp = mTimes.split("~");
            start = DateTime.parseDateTime(listTemp[0]);
            dEnd = DateTime.parseDateTime(listTemp[1]);
        }
        String clickTime = ((TextView) v).getText().toString();
        String[] listTemp = clickTime.split(":");
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(listTemp[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(listTemp[1]));

        // A start at or after the end pushes the end to the end of the start's day, e.g.
        // 10:00~12:00 then tapping 14:30 ends at day's end.
        int result = start.compareTo(dEnd);
        if (result >= 0) {
            dEnd.setTime(start.getTime());
            DateTime.toEndOfDay(dEnd);
        }
        mTimes = DateTime.formatDateMinute(start) + "~" + DateTime.formatDateMinute(dEnd);
        setTimeText();
    }

    private void setTimeText() {
        // A span without "~" leaves the label unchanged; an empty span shows the prompt and
        // calendar icon.
        if (mTimes != null && !mTimes.isEmpty()) {
            String[] listTemp = mTimes.split("~");
            if (listTemp.length < 2) {
                return;
            }
            Calendar start = DateTime.parseDateTime(listTemp[0]);
            Calendar end = DateTime.parseDateTime(listTemp[1]);
            String showTime = listTemp[0] + ThingHelper.getWeekNo(start) + "~" + listTemp[1] + ThingHelper.getWeekNo(end);
            mTextTime.setText(showTime);
            findViewById(R.id.img_delTime).setVisibility(View.VISIBLE);
            findViewById(R.id.img_time).setVisibility(View.GONE);
        } else {
            mTextTime.setText(getString(R.string.timeAlarmRepeat));
            findViewById(R.id.img_delTime).setVisibility(View.GONE);
            findViewById(R.id.img_time).setVisibility(View.VISIBLE);
        }
    }

    private void setToolImageLevelOftenColor() {
        // Tints the tool icon by priority and shows badges for often, not scheduled and encrypted.
        ImageView imgTool = (ImageView) findViewById(R.id.imgTool);
        switch (mLevel) {
            case 2:
                imgTool.setColorFilter(ContextCompat.getColor(this, R.color.level2));
                break;
            case 3:
                imgTool.setColorFilter(ContextCompat.getColor(this, R.color.level3));
                break;
            case 4:
                imgTool.setColorFilter(ContextCompat.getColor(this, R.color.level4));
                break;
            case 5:
                imgTool.setColorFilter(ContextCompat.getColor(this, R.color.level5));
                break;
            default:
                imgTool.setColorFilter(SkinUtil.getColor("toolImgColor"));
                break;
        }
        findViewById(R.id.imgToolOften).setVisibility(mIsOften ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgToolNoInTime).setVisibility(!mIsSchedule ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgToolEncry).setVisibility(!mIsEncrypt ? View.GONE : View.VISIBLE);
    }

    private void setViewFull() {
        // Resets all panels and toggles, then lets the scroll view fill the space with height 0
        // and weight 1.
        mImgRemarkCharSet.setImageResource(R.drawable.ic_format_a);
        mImgRemarkCharSet.setColorFilter(mWebBtnColor);
        mImgRemarkTypeSet.setImageResource(R.drawable.ic_baseline_notes);
        mImgRemarkTypeSet.setColorFilter(mWebBtnColor);
        mCharSetNote.setVisibility(View.GONE);
        mTypeSetNote.setVisibility(View.GONE);
        mRyRemarkOtherTool.setVisibility(View.GONE);
        mLyRemarkCharSet.setVisibility(View.GONE);
        mLyRemarkImgSet.setVisibility(View.GONE);
        mLyRemarkTypesetting.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = mScroolMain.getLayoutParams();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
        params.height = 0;
        params.weight = 1f;
        try {
            mScroolMain.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 固定滚动区的当前高度
    private void setViewNotFull() {
        // Pins the current height with weight 0, so a panel opening below does not squeeze the
        // scroll area; the parent must be a LinearLayout.
        ViewGroup.LayoutParams lp = mScroolMain.getLayoutParams();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
        params.height = mScroolMain.getHeight();
        params.weight = 0f;
        try {
            mScroolMain.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 分享
    private void share() {
        // Pending edits are saved with sound before sharing by id; the screen then closes.
        if (mEditThing == null) {
            return;
        }
        if (isNoteChange()) {
            save(false, true, false);
        }
        ShareHelper helper = new ShareHelper();
        helper.startShareBody(this, mEditThing.getThingId(), mEditThing.getRecurId());
        finish();
    }

    private void showChangeSaveWin() {
        // Discard marks the screen saved so autoSave skips it; save calls save with message and
        // sound.
        new AlertDialog.Builder(this, R.style.MyAlertDialog).setMessage(getString(R.string.remarkChangeMsg)).setNegativeButton(getString(R.string.noSubmit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsSaved = true;
                finish();
            }
        }).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                save(true, true, false);
            }
        }).show();
    }

    /**
     * 显示键盘
     */
    private void showSoftInputForWebView() {
        Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (obj == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) obj;
        imm.showSoftInput(mWebView, 2);
    }

    private void showTip(String tipStr) {
        // Reuses one Toast, so a new tip replaces the text instead of stacking.
        mToast.setText(tipStr);
        mToast.show();
    }

    // 开始语音识别
    private void startSpeech() {
        // Needs network; mInSpeech is set before the recognizer starts, so volume events show
        // levels; the recognizer is created once and reset each session.
        if (!CloudClient.isNetworkConnected(this)) {
            showTip(getString(R.string.noNet));
            return;
        }
        mInSpeech = true;
        mFBtnSpeecn.setImageDrawable(mMicImages[3]);
        try {
            if (mySpeechRecognizer == null) {
                mySpeechRecognizer = SpeechRecognizerXf.getInstance(this, mSpeechListener);
            }
            mySpeechRecognizer.reset();
        } catch (Exception e) {
            e.printStackTrace();
            stopSpeech();
            showTip(getString(R.string.speechInitFail));
        }
    }

    @AfterPermissionGranted(RECORD_AUDIO_PERM)
    private void startSpeechAndCheckPermiss() {
        // On first use a notice is shown and the method calls itself again; EasyPermissions also
        // calls it after RECORD_AUDIO_PERM is granted.
        if (ConfigCenter.isFirstUseSpeech()) {
            new AlertDialog.Builder(this, R.style.MyAlertDialog).setMessage(getString(R.string.speechNote)).setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ConfigCenter().setFirstUseSpeech(false);
                    dialog.dismiss();
                    startSpeechAndCheckPermiss();
                }
            }).show();
            return;
        }
        String[] perms = RECORD_AUDIO_WRITE_EXTERNAL_STORAGE;
        if (EasyPermissions.hasPermissions(this, perms)) {
            startSpeech();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.speechLimitMsg),
                    RECORD_AUDIO_PERM, perms);
        }
    }

    private void stopSpeech() {
        // Can be called repeatedly: it clears the flag, stops any recognizer and shows the idle
        // icon.
        mInSpeech = false;
        if (mySpeechRecognizer != null) {
            mySpeechRecognizer.stopRecording();
        }
        mFBtnSpeecn.setImageDrawable(mMicImages[5]);
    }

    private void toRecycle() {
        // Asks for confirmation when children exist; a recurring item also needs a range, and null
        // or LookAll cancels.
        closeToolMenu();
        if (mEditThing == null) {
            return;
        }
        int count = ThingSys.countByParent(this.mEditThing.getThingId(), ThingStatus.All);
        if (count > 0) {
            String msg = getString(R.string.hasChildsToRecy, this.mEditThing.getTitle(), String.valueOf(count));
            if (!ConfirmDialog.confirm(this, "", msg)) {
                return;
            }
        }

        DoRange doRange = DoRange.One;
        if (this.mEditThing.getRecurType() != ThingRecurType.NoRecur) {
            doRange = RangeSelectDialog.showDialog(this, this.mEditThing.getTitle(),
                    false);
            if (doRange == null || doRange == DoRange.LookAll) {
                return;
            }
        }
        List<Thing> list = new ArrayList<>();
        list.add(this.mEditThing);
        new ThingSys().deleteThingsInRange(list, doRange);
        showTip(getString(R.string.toRecycle));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; file and photo results return without calling
        // super.
        if (resultCode != RESULT_OK) {// 取消或失败
            return;
        }
        switch (requestCode) {
            case FILE_SELECT_CODE:
                setSelectFile(data);
                return;
            case PHOTO_CODE:
                // setPhoto reads the capture file after an 800 ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPhoto();
                    }
                }, 800);
                return;
            case SCAN_REQUEST_CODE:
                onScanResult();
                break;
            case SELECT_PARENT_REQUEST_CODE:
                // The picker must return the chosen id as "thingId".
                onParentSelected(data.getStringExtra("thingId"));
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (doBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                if (isNoteChange()) {
                    showChangeSaveWin();
                } else {
                    finish();
                }
                break;
            case R.id.imgTool:
                openToolMenu();
                break;
            case R.id.imgPhoto:
                // The photo button is share in Edit mode, matching the icon set by initTopButton.
                if (mDoType == DoType.Edit) {
                    share();
                } else {
                    photoAndCheckPermiss();
                }
                break;
            case R.id.txtAddAgain:
                mIsAddAgain = !mIsAddAgain;
                setAddAgainDis();
                break;
            case R.id.imgSpeech:
                playSpeech();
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
            case R.id.lyMenuOften:
                setOften();
                break;
            case R.id.lyMenuEncry:
                setEncrypt();
                break;
            case R.id.lyMenuToRecycle:
                toRecycle();
                break;
            case R.id.lyMenuReloadAnnex:
                reloadAnnex();
                break;
            case R.id.chk_schedule:
                closeToolMenu();
                // The check shows !mIsSchedule and is read back directly, so a click flips it:
                // true shows unchecked, and the click sets false.
                mIsSchedule = ((CheckedTextView) v.findViewById(R.id.chk_schedule)).isChecked();
                setToolImageLevelOftenColor();
                break;
            case R.id.fab_voice:
                onOffSpeech();
                break;
            case R.id.ly_scan:
                scanAndCheckPermiss();
                break;
            case R.id.ly_selectImg:
                selectFile();
                break;
            case R.id.ly_selectDraw:
                draw(null);
                break;
            case R.id.imgAddChild:
                onAddChild();
                break;
            case R.id.tv_time_today:
            case R.id.tv_time_tomorrow:
            case R.id.tv_time_afterTommrrow:
            case R.id.tv_time_nextWeek:
            case R.id.tv_time_thisWeek:
            case R.id.tv_time_nextMonth:
            case R.id.tv_time_thisMonth:
            case R.id.tv_time_todayTomorrow:
            case R.id.tv_time_tomorrowAfter:
            case R.id.tv_time_todayAfter:
                setTimeForDateStr(v.getTag().toString());
                break;
            case R.id.tv_time_1:
            case R.id.tv_time_2:
            case R.id.tv_time_3:
            case R.id.tv_time_4:
            case R.id.tv_time_5:
                setTimeSpan(v);
                break;
            case R.id.img_delTime:
                // Clearing the time also clears recurrence and alarm in onTimesSet.
                onTimesSet("", "", "");
                break;
            case R.id.ly_parent:
                openParentSelect();
                break;
            case R.id.flowLayout_tag:
            case R.id.imgTag:
                openTagSelect();
                break;
            case R.id.ly_time:
                openTimeWindow();
                break;
            case R.id.ly_selectPhoth:
                photoAndCheckPermiss();
                break;
            case R.id.fl_a_set:
                setRemarkCharSetVisable();
                break;
            case R.id.fl_type_set:
                setRemarkTypeVisable();
                break;
            case R.id.btn_img:
                setRemarkImgSetVisable(mLyRemarkImgSet.getVisibility() == View.GONE);
                break;
            case R.id.btn_save:
            case R.id.fab_save:
                save(true, true, true);
                break;
            case R.id.btn_b:
                mWebView.setBold();
                break;
            case R.id.btn_i:
                mWebView.setItalic();
                break;
            case R.id.btn_u:
                mWebView.setUnderline();
                break;
            case R.id.btn_s:
                mWebView.setStrikeThrough();
                break;
            case R.id.btn_sup:
                mWebView.setSuperscript();
                break;
            case R.id.btn_sub:
                mWebView.setSubscript();
                break;
            case R.id.btn_hr:
            case R.id.btn_hr1:
                mWebView.insertHr();
                break;
            case R.id.btn_list_num:
            case R.id.btn_list_num1:
                mWebView.setNumbers();
                break;
            case R.id.btn_list_dia:
            case R.id.btn_list_dia1:
                mWebView.setBullets();
                break;
            case R.id.btn_right:
                mWebView.setAlignRight();
                break;
            case R.id.btn_algin_full:
                mWebView.setAlignFull();
                break;
            case R.id.btn_center:
            case R.id.btn_center1:
                mWebView.setAlignCenter();
                break;
            case R.id.btn_left:
            case R.id.btn_left1:
                mWebView.setAlignLeft();
                break;
            case R.id.btn_addleft:
            case R.id.btn_addleft1:
                mWebView.setIndent();
                break;
            case R.id.btn_addright:
            case R.id.btn_addright1:
                mWebView.setOutdent();
                break;
            case R.id.btn_time:
                mWebView.insertHtml(DateTime.formatDotDate(Calendar.getInstance()));
                break;
            case R.id.btn_page:
            case R.id.btn_page1:
                mWebView.insertHtml(getString(R.string.pageNo));
                break;
            case R.id.btn_br:
                mWebView.insertHtml("<br/><br/>");
                break;
            case R.id.btn_enter:
                mWebView.insertEnter();
                break;
            case R.id.btn_undo:
                mWebView.undo();
                break;
            case R.id.btn_do:
                mWebView.redo();
                break;
            case R.id.btn_blockquote:
                mWebView.setBlockquote();
                break;
            case R.id.btn_format_clear:
                mWebView.clearFormat();
                break;
            case R.id.btn_fontcolor1:
            case R.id.btn_fontcolor2:
            case R.id.btn_fontcolor3:
            case R.id.btn_fontcolor4:
            case R.id.btn_fontcolor5:
            case R.id.btn_fontcolor6:
                mWebView.setTextColor(v.getTag().toString());
                break;
            case R.id.btn_fontbg0:
            case R.id.btn_fontbg1:
            case R.id.btn_fontbg2:
            case R.id.btn_fontbg3:
            case R.id.btn_fontbg4:
                mWebView.setTextBackgroundColor(v.getTag().toString());
                break;
            case R.id.btn_fontbg_clear:
                // -1 clears the text background.
                mWebView.setTextBackgroundColor(-1);
                break;
            case R.id.tv_h1:
            case R.id.tv_h2:
            case R.id.tv_h3:
            case R.id.tv_h4:
            case R.id.tv_h5:
            case R.id.tv_nomol:
                mWebView.setHeading(v.getTag().toString());
                break;
            case R.id.tv_fontsize2:
            case R.id.tv_fontsize3:
            case R.id.tv_fontsize4:
            case R.id.tv_fontsize5:
            case R.id.tv_fontsize6:
            case R.id.tv_fontsize7:
                mWebView.setFontSize(Integer.valueOf(v.getTag().toString()));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: layout, toast and views first, then intent or saved state fill fields,
        // then views are built from them.
        super.onCreate(savedInstanceState);
        // Must run before setContentView inflates the web view.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.thing_activity);
        setSwipeModel(SwipeModel.OnlyLeftSwipe);
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
        mIsSaved = false;
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mPx1 = DensityUtil.dip2px(this, 1);
        initView();
        Intent intent = getIntent();
        if (intent != null) {
            if (!receiveShare(intent)) {
                initForDoType(intent.getExtras(), savedInstanceState);
            }
        }
        if (savedInstanceState != null) {
            // The saved state holds DoType and DoRange names written by onSaveInstanceState.
            mDoType = DoType.valueOf(savedInstanceState.getString(KEY_DO_TYPE));
            mThingId = savedInstanceState.getString(KEY_ID);
            mThingRId = savedInstanceState.getString(KEY_RID);
            mEditRange = DoRange.valueOf(savedInstanceState.getString(KEY_EDIT_RANGE));
            switch (mDoType) {
                case Edit:
                    mEditThing = new ThingSys().loadThingDetail(mThingId, mThingRId);
                    // The body is decoded like in initEdit, so isNoteChange compares plain HTML.
                    if (mEditThing != null && mEditThing.isEncrypt()) {
                        mEditThing.setRemark(AnnexFileCrypto.decodeMarkedString(mEditThing.getRemark()));
                    }
                    break;
            }
            mParentThing = ThingSys.loadThing(savedInstanceState.getString(KEY_PAREND_ID), "");
            mTagIds = savedInstanceState.getString(KEY_DEF_TAG_ID);
            mTimes = savedInstanceState.getString(KEY_TIMES);
            mRecur = savedInstanceState.getString(KEY_RECUR);
            mAlarmStr = savedInstanceState.getString(KEY_ALARM);
            mRemarkImageUri = Uri.parse(savedInstanceState.getString(KEY_REMARK_IMGURL));
            // The body is read from its temp file; null keeps the current mRemark.
            String remarkTemp = getRemarkTemp(savedInstanceState.getString(KEY_REMARK));
            if (remarkTemp != null) {
                mRemark = remarkTemp;
            }
            mIsOften = savedInstanceState.getBoolean(KEY_OFTEN);
            mIsEncrypt = savedInstanceState.getBoolean(KEY_ENCRY);
            mLevel = savedInstanceState.getInt(KEY_LEVEL);
            mIsSchedule = savedInstanceState.getBoolean(KEY_SCHEDULE);
            mIsAddAgain = savedInstanceState.getBoolean(KEY_ADD_AGAIN);
            setAddAgainDis();
            // Dialogs recreated by the fragment manager get this activity set as their listener
            // again.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(KEY_tagSelectFragment);
            if (fragment != null) {
                ((TagSelectDialog) fragment).setListener(this);
            }
            fragment = getSupportFragmentManager().findFragmentByTag(KEY_PAINT_FRAGMENT);
            if (fragment != null) {
                ((PaintFragment) fragment).setListener(this);
            }
            fragment = getSupportFragmentManager().findFragmentByTag(KEY_SCAN_FRAG);
            if (fragment != null) {
                ((ScanResultFragment) fragment).setListener(this);
            }
        }
        initTopButton();
        initWebView();
        initSpeechView();
        setParentDis();
        initTag();
        initTimes();
        initAlarmRecur();
        // Only a fresh launch starts photo, scan or speech for the add mode, so recreation does
        // not repeat it.
        if (savedInstanceState == null) {
            mEditTitle.requestFocus();
            switch (mAddMode) {
                case Input:
                    break;
                case Photo:
                    photoAndCheckPermiss();
                    break;
                case Scan:
                    scanAndCheckPermiss();
                    break;
                case Speech:
                    startSpeechAndCheckPermiss();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // autoSave runs before the web view is destroyed, because save reads its HTML.
        super.onDestroy();
        autoSave();
        stopSpeech();
        if (mySpeechRecognizer != null) {
            mySpeechRecognizer.release();
            mySpeechRecognizer = null;
        }
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
        if (mOCR != null) {
            mOCR.release();
        }
        // For encrypted items, copyAnnexesFromRemark runs on the final body.
        if (mIsEncrypt) {
            AnnexUtil.copyAnnexesFromRemark(this, mRemark);
        }
    }

    @Override
    public void onPaintViewFinish(Bitmap bitmap) {
        // With a remembered path, the drawing overwrites that file and its image is refreshed;
        // otherwise a new annex file is inserted.
        if (bitmap == null) {
            return;
        }
        boolean hasPath = mAnnexPath != null;
        Uri uri = AnnexUtil.saveBitmapAsUri(this, bitmap,
                hasPath ? Uri.parse(mAnnexPath).getPath() : AnnexUtil.createAnnexFilePath(this, "jpg"));
        if (hasPath) {
            mWebView.replaceImage(mAnnexPath);
        } else {
            insertImg(uri, false);
        }
        mAnnexPath = null;
    }

    @Override
    public void onPause() {
        // Passes pause to the web view.
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only permanent denials open the settings dialog; codes other than speech and camera use
        // the app name.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            int resId = R.string.app_name;
            switch (requestCode) {
                case RECORD_AUDIO_PERM:
                    resId = R.string.speechLimitMsg;
                    break;
                case CAMERA_WRITE_EXTERNAL_STORAGE_PERM:
                    resId = R.string.cameraLimitMsg;
                    break;
            }
            new AppSettingsDialog.Builder(this).setTitle(R.string.toAccredit)
                    .setThemeResId(R.style.MyAlertDialog)
                    .setRationale(getString(resId) + getString(R.string.toLimitSet)).build()
                    .show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards results to EasyPermissions, which calls the callbacks and annotated methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Resets mIsSaved so autoSave applies again; Edit mode keeps the keyboard hidden.
        if (mWebView != null) {
            mWebView.onResume();
        } else {
            mWebView = findViewById(R.id.web_wiew);
        }
        mIsSaved = false;
        super.onResume();
        if (mDoType == DoType.Edit) {
            hideSoftInput();
        }
    }

    /**
     * 处理扫描后的结果
     */
    @Override
    public void onReturnScanResult(String result) {
        // If the body has focus, text is inserted at the cursor; otherwise it is appended with
        // line breaks and the placeholder replaced by "".
        if (result == null || result.isEmpty()) {
            return;
        }
        View focusView = getCurrentFocus();
        if (focusView != null && focusView.getId() == R.id.web_wiew) {
            mWebView.insertHtml(result);
        } else {
            if (mWebView == null) {
                return;
            }
            mRemark = mWebView.getHtml();
            mRemark = mRemark.equals(NULL_REMARK_STR) ? "" : mRemark + "<br/>";
            mRemark += result + "<br/>";
            setRemark(mRemark);
            afterRemarkSubmit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // autoSave runs first; the body goes to a temp file so the HTML, up to BODY_LENGHT
        // characters, stays out of the Bundle.
        super.onSaveInstanceState(outState);
        autoSave();
        outState.putString(KEY_DO_TYPE, mDoType.name());
        outState.putString(KEY_EDIT_RANGE, mEditRange.name());
        outState.putString(KEY_ID, mThingId);
        outState.putString(KEY_RID, mThingRId);
        outState.putString(KEY_PAREND_ID, mParentThing == null ? "" : mParentThing.getThingId());
        outState.putString(KEY_REMARK_IMGURL, mRemarkImageUri != null ? mRemarkImageUri.toString() : "");
        outState.putString(KEY_DEF_TAG_ID, mTagIds);
        outState.putString(KEY_ALARM, mAlarmStr);
        outState.putString(KEY_TIMES, mTimes);
        outState.putString(KEY_RECUR, mRecur);
        outState.putBoolean(KEY_OFTEN, mIsOften);
        outState.putBoolean(KEY_ENCRY, mIsEncrypt);
        outState.putInt(KEY_LEVEL, mLevel);
        outState.putBoolean(KEY_SCHEDULE, mIsSchedule);
        outState.putBoolean(KEY_ADD_AGAIN, mIsAddAgain);
        String remarkFileName = getRemarkTempFilePath();
        if (saveRemarkTemp(remarkFileName)) {
            outState.putString(KEY_REMARK, remarkFileName);
        }
    }

    @Override
    public void onSpeechFileDel(String path) {
        mEditThing.setHasSpeech(false);
        new ThingSys().setFlag(mEditThing.getThingId(), mEditThing.getFlag());
        findViewById(R.id.imgSpeech).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // Speech stops whenever the screen is no longer visible.
        super.onStop();
        stopSpeech();
    }

    @Override
    public void onTagsSelected(String mTagIds) {
        this.mTagIds = mTagIds;
        initTag();
    }

    @Override
    public void onTimesSet(String times, String strRecur, String mAlarmStr) {
        if (times.isEmpty()) {
            mTimes = mRecur = this.mAlarmStr = "";
        } else {
            mRecur = strRecur;
            this.mAlarmStr = mAlarmStr;
            mTimes = times;
        }
        setTimeText();
        initAlarmRecur();
    }

    /**
     * Tag chip that inflates tag_item_view into itself; the XML constructor leaves the name unset.
     */
    public class MyTagTextView extends LinearLayout {
        public MyTagTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyTagTextView(Context context, String strName) {
            super(context);
            View.inflate(context, R.layout.tag_item_view, this);
            ((TextView) findViewById(R.id.txtName)).setText(strName);
        }
    }

}
