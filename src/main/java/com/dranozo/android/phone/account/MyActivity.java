/*
 * Builds the account and settings screen. onCreate fills its labels from ConfigCenter, ThingSys
 * and SettingsService and binds the rows and switches to this activity, so onClick routes each tap
 * to a per-feature method. Each setting is saved to ConfigCenter first, then its update...Label
 * method redraws the text. The activity is registered with Sync in onCreate and removed in
 * onDestroy. It also takes callbacks from UpdateChecker, ExitAccountFragment and
 * FolderSelectFragment, and several actions refresh or close AThinkThingApp.currentActivity, the
 * screen behind this one.
 */
package com.dranozo.android.phone.account;

import app.http.AnnexFileCrypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import app.service.SettingsService;
import app.share.ShareHelper;
import app.ui.dialog.AccountHelper;
import app.ui.dialog.BuyFragment;
import app.ui.dialog.PasswordSetFragment;

import calendar.AppInfoLoader;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.HelpActivity;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.tag.TagAdminActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import app.update.UpdateDialogFragment;
import app.update.UpdateChecker;

import ui.folderselect.FolderSelectFragment;

import app.ui.DensityUtil;

import wechat.WeChatHelper;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Implements the listener interfaces so that this one instance can be passed as the callback to
 * views, UpdateChecker, ExitAccountFragment, Sync and FolderSelectFragment.
 */
public class MyActivity extends SwipeBackActivity implements View.OnClickListener,
        UpdateChecker.UpdateListener, ExitAccountFragment.ExitAccountListener, Sync.SyncListener,
        FolderSelectFragment.OnFolderSelectedListener {
    /**
     * Bound in onCreate before updateDefaultFolderLabel first runs, because that method writes to
     * it without a null check.
     */
    public TextView defFolderView;

    /**
     * Static forwarders like this one let the anonymous listener and lambdas call instance methods
     * through MyActivity.this or this.
     */
    public static void refreshBottomMenu(MyActivity activity) {
        activity.updateBottomMenuLabel();
    }

    public static void refreshDefaultTime(MyActivity activity) {
        activity.updateDefaultTimeLabel();
    }

    public static void launchUrl(MyActivity activity, String url) {
        activity.openUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_activity);
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));

        TextView txtVer = findViewById(R.id.txtVer);
        txtVer.setText(getString(R.string.app_name) + " " + SettingsService.getVersionName());

        TextView txtMy = findViewById(R.id.txtMy);
        txtMy.setText(ConfigCenter.getDefUser());

        updateAccountInfo();

        ConfigCenter config = new ConfigCenter();
        TextView tvCount = findViewById(R.id.tv_count);
        // The two counts fill the two placeholders of R.string.thingCount in that order, as
        // strings.
        int todoCount = ThingSys.countByType(1);
        int somedayCount = ThingSys.countByType(2);
        tvCount.setText(String.format(getString(R.string.thingCount), String.valueOf(todoCount), String.valueOf(somedayCount)));

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.ly_exit).setOnClickListener(this);

        Switch swAutoLogin = findViewById(R.id.switch_autoLogin);
        // The switches get click listeners, not checked-change listeners, so setting the stored
        // state here does not trigger a write back to ConfigCenter.
        swAutoLogin.setChecked(ConfigCenter.isAutoLogin());
        swAutoLogin.setOnClickListener(this);

        Switch swNight = findViewById(R.id.switch_night);
        // The switch shows night mode, so it is checked when the stored light mode is false;
        // toggleNightMode inverts it back when saving.
        swNight.setChecked(!ConfigCenter.isLightMode());
        swNight.setOnClickListener(this);

        Switch swSweep = findViewById(R.id.switch_scan);
        swSweep.setChecked(config.isDisScanSet());
        swSweep.setOnClickListener(this);

        findViewById(R.id.txtBuy).setOnClickListener(this);
        findViewById(R.id.ly_editPw).setOnClickListener(this);
        findViewById(R.id.ly_help).setOnClickListener(this);
        findViewById(R.id.ly_ask).setOnClickListener(this);
        findViewById(R.id.ly_encry_pw).setOnClickListener(this);
        findViewById(R.id.ly_theme_speech).setOnClickListener(this);
        findViewById(R.id.tv_userAggre).setOnClickListener(this);
        findViewById(R.id.tv_privatyTerm).setOnClickListener(this);
        defFolderView = findViewById(R.id.tv_defFolder);
        findViewById(R.id.ly_theme_font).setOnClickListener(this);
        findViewById(R.id.ly_toMyAccount).setOnClickListener(this);
        findViewById(R.id.ly_tagAdmin).setOnClickListener(this);
        findViewById(R.id.ly_tool_menu_set).setOnClickListener(this);
        findViewById(R.id.ly_def_folder).setOnClickListener(this);
        findViewById(R.id.ly_def_time).setOnClickListener(this);
        findViewById(R.id.ly_sync).setOnClickListener(this);
        findViewById(R.id.ly_checkUpdate).setOnClickListener(this);
        findViewById(R.id.txt_windows).setOnClickListener(this);
        findViewById(R.id.ly_shareApp).setOnClickListener(this);
        findViewById(R.id.ly_exit).setOnClickListener(this);
        findViewById(R.id.ly_alarm).setOnClickListener(this);

        //新版本
        View tvNewVer = findViewById(R.id.tv_update_new);
        // The new-version marker comes from a stored flag. checkUpdate and onGotUpdateInfo hide it
        // again.
        tvNewVer.setVisibility(config.isHasNewVer() ? View.VISIBLE : View.GONE);

        // The labels are drawn last, once defFolderView is bound and the layout is in place.
        updateDefaultFolderLabel();
        updateBottomMenuLabel();
        updateDefaultTimeLabel();

        // Paired with removeListener in onDestroy; the two calls must stay together so
        // handleSyncEvent is only delivered while this screen exists.
        Sync.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Sync.removeListener(this);
    }

    //实现升级提示消息
    @Override
    public void onGotUpdateInfo(UpdateChecker.UpdateInfo result) {
        // The marker is hidden whatever the result. The dialog opens only if ConfigCenter still
        // reports a new version, and it gets the note and url from the result.
        findViewById(R.id.tv_update_new).setVisibility(View.GONE);
        if (new ConfigCenter().isHasNewVer()) {
            UpdateDialogFragment updateDialog = UpdateDialogFragment.newInstance(result.note, result.url);
            updateDialog.show(getSupportFragmentManager(), "appUpdateFragment");
        }
    }

    @Override
    public void onClick(View view) {
        // Besides the rows bound in onCreate, this switch handles ry_grae, ry_wx_friend and
        // ry_wx_group, which belong to the share dialog built in shareApp. Ids with no case are
        // ignored.
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.ry_grae:
                new ShareHelper().shareBySystem(this);
                break;
            case R.id.ry_wx_friend:
                new ShareHelper().shareToWeChat(this, false);
                break;
            case R.id.ry_wx_group:
                new ShareHelper().shareToWeChat(this, true);
                break;
            case R.id.switch_autoLogin:
                // The click has already toggled the switch, so isChecked returns the new state,
                // and that is what is saved.
                new ConfigCenter().setAutoLogin(((Switch) findViewById(R.id.switch_autoLogin)).isChecked());
                break;
            case R.id.switch_night:
                toggleNightMode();
                break;
            case R.id.switch_scan:
                new ConfigCenter().setDisScanSet(((Switch) findViewById(R.id.switch_scan)).isChecked());
                break;
            case R.id.ly_toMyAccount:
                openAccountPage();
                break;
            case R.id.txtBuy:
                buyAccount();
                break;
            case R.id.ly_theme_font:
                //跳到字体设置界面
                startActivity(new Intent(this, ThemeFontSetActivity.class));
                // The font and help screens close this one after launching. The speech, tag, alarm
                // and similar screens leave it on the back stack.
                finish();
                break;
            case R.id.ly_theme_speech:
                //跳到语音设置界面
                startActivity(new Intent(this, SpeechSetActivity.class));
                break;
            case R.id.tv_userAggre: {
                ConfigCenter config = new ConfigCenter();
                //查看用户注册协议
                openUrl(config.getServerTermsUrl());
                break;
            }
            case R.id.tv_privatyTerm: {
                ConfigCenter config = new ConfigCenter();
                //查看用户隐私条款
                openUrl(config.getPrivacyTermsUrl());
                break;
            }
            case R.id.ly_help:
                //打开帮助
                Intent intent3 = new Intent(this, HelpActivity.class);
                startActivity(intent3);
                finish();
                break;
            case R.id.ly_ask: {
                //打开反馈意见网页
                ConfigCenter config = new ConfigCenter();
                openUrl(config.getAskUrl());
                break;
            }
            case R.id.ly_editPw:
                editPassword();
                break;
            case R.id.txt_windows:
                showWindowsDialog();
                break;
            case R.id.ly_def_folder:
                selectDefaultFolder();
                break;
            case R.id.ly_def_time:
                selectDefaultTime();
                break;
            case R.id.ly_tool_menu_set:
                setBottomMenu();
                break;
            case R.id.ly_checkUpdate:
                checkUpdate();
                break;
            case R.id.ly_tagAdmin:
                Intent intent = new Intent(this, TagAdminActivity.class);
                startActivity(intent);
                break;
            case R.id.ly_shareApp:
                shareApp();
                break;
            case R.id.ly_sync:
                sync();
                break;
            case R.id.ly_exit:
                showExitAccountDialog();
                break;
            case R.id.ly_encry_pw:
                showEncryptPwDialog();
                break;
            case R.id.ly_alarm:
                //闹铃设置
                Intent intent2 = new Intent(this, AlarmSetActivity.class);
                startActivity(intent2);
                break;
        }
    }

    public final void selectDefaultTime() {
        // The picker opens at DateTime.defaultHour and defaultMinute in 24-hour mode. The choice
        // is saved as an unpadded hour, a colon and a two-digit minute: 9 and 5 give "9:05", 14
        // and 30 give "14:30".
        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                ConfigCenter config = new ConfigCenter();
                config.setDefaultTime(hourOfDay + ":" + String.format("%02d", minute));
                // The label redraws from the DateTime fields, not from the string just saved.
                refreshDefaultTime(MyActivity.this);
            }
        }, DateTime.defaultHour, DateTime.defaultMinute, true);
        timePicker.show();
    }

    public final void updateDefaultTimeLabel() {
        TextView tvDefaultTime = findViewById(R.id.tv_defAddTime);
        // Uses the same format as the saved value: an hour of 7 and a minute of 0 show "7:00".
        tvDefaultTime.setText(DateTime.defaultHour + ":" + String.format("%02d", DateTime.defaultMinute));
    }

    /**
     * The end-time text depends on the user type. Free and trial users get fixed strings, and
     * every other type shows its formatted end date.
     */
    public final void updateAccountInfo() {
        TextView txtEndTime = findViewById(R.id.txtEndTime);
        ConfigCenter.UserType type = ConfigCenter.getUserType();
        switch (type) {
            case UserTypeFree:
                //免费用户
                txtEndTime.setText(getString(R.string.freeAccount));
                break;
            case UserTypeTry:
                //试用用户
                txtEndTime.setText(getString(R.string.tryUser));
                break;
            default:
                String endDate = DateTime.formatDate(ConfigCenter.getUserEndDate());

                txtEndTime.setText(getString(R.string.accountEndDate) + ":" + endDate);
                break;
        }
        TextView txtNew = findViewById(R.id.txtBuy);
        // The button reads upAccount when the type's value is at or below the free type's value,
        // and reNewAccount otherwise.
        txtNew.setText(getString(type.value() <= ConfigCenter.UserType.UserTypeFree.value() ? R.string.upAccount : R.string.reNewAccount));

        // The sync label is written only when a last sync time is stored. Otherwise the layout's
        // default text stays.
        if (ConfigCenter.getLastSyncTime() != null) {
            TextView txtSync = findViewById(R.id.txtSync);
            txtSync.setText(DateTime.formatDateMinute(DateTime.parse(ConfigCenter.getLastSyncTime())));
        }
    }

    public final void showExitAccountDialog() {
        // When checkUserAllowed returns true the action stops here. sync, buyAccount,
        // openAccountPage and editPassword use the same guard.
        if (ConfigCenter.checkUserAllowed(this)) {
            return;
        }

        ExitAccountFragment exitFrag = ExitAccountFragment.newInstance(this);
        exitFrag.show(getSupportFragmentManager(), "ExitAccountFrag");
    }

    //退出账号
    @Override
    public void onPasswordVerified() {
        new SettingsService().clearCache();

        //清除账号、密码
        ConfigCenter config = new ConfigCenter();
        config.setDefUser("");
        config.setUserPw("");
        ConfigCenter.setUserEndDate("");
        //将最后同步时间设置为200年前
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // One Calendar set 200 years before now is used for the attachment sync time, the last
        // sync time and, formatted as millis, the server sync time, so none of the old account's
        // sync points remain.
        cal.add(Calendar.YEAR, -200);
        //同步附件时间清除
        config.setAnnexLastSyncTime(cal);

        ConfigCenter.setLastSyncTime(cal);
        ConfigCenter.setServerSyncTime(DateTime.formatMillis(cal));

        Toast.makeText(this, getString(R.string.exitAccount), Toast.LENGTH_LONG).show();
        //再关闭当前界面
        Activity currentActivity = AThinkThingApp.currentActivity;

        // Closes the screen behind this one before this one finishes, ahead of System.exit.
        if (currentActivity != null) {
            currentActivity.finish();
        }

        finish();
        System.exit(0);
    }

    public final void sync() {
        if (ConfigCenter.checkUserAllowed(this)) {
            return;
        }

        // The result arrives later through handleSyncEvent, because this activity is registered
        // with Sync.
        Toast.makeText(this, getString(R.string.sync) + "...", Toast.LENGTH_LONG).show();
        Sync.getInstance().startSync(this, false, true, true);
    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean showMsg) {
        // Events that ask for no message are ignored. On succeed or succeedNoDataChange the
        // account labels are re-read, because a sync may change the stored end date and last sync
        // time; other statuses leave the screen as is.
        if (!showMsg) {
            return;
        }
        switch (status) {
            case succeed:
            case succeedNoDataChange:
                //同步完成后，重新刷新界面的账号信息
                updateAccountInfo();
                break;
            default:
                break;
        }
    }

    public final void toggleNightMode() {
        Switch swNight = findViewById(R.id.switch_night);
        ConfigCenter config = new ConfigCenter();
        // The click has already flipped the switch, so the saved light mode is the inverse of its
        // new checked state. The mode passed to AppCompatDelegate is then read back from
        // ConfigCenter.
        config.setLightMode(!swNight.isChecked());
        final int nightMode = ConfigCenter.isLightMode()
                ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_YES;
        AppCompatDelegate.setDefaultNightMode(nightMode);

        // List resources and the image cache are reset before the main screen is recreated, so
        // that the recreated screen builds them for the new mode.
        ThingHelper thingHelper = new ThingHelper();
        thingHelper.initListResour(this, true);
        thingHelper.setImgCacheNull();
        MainListActivity mainActivity = (MainListActivity) AThinkThingApp.currentActivity;
        mainActivity.setStatuBar();
        AThinkThingApp.currentActivity.recreate();
        finish();
    }

    @Override
    public void onFolderSelected(Thing folder) {
        ConfigCenter config = new ConfigCenter();
        // A null folder is stored as "0", which updateDefaultFolderLabel shows as the root.
        config.setDefaultFolderId(folder == null ? "0" : folder.getThingId());
        updateDefaultFolderLabel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape changes matter. For the six title-image skins the cached
        // background is cleared and redrawn for the new size; other skins are left alone.
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) || (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            //屏幕方向变化后，标题图片皮肤需重新设置
            switch (SkinUtil.getSkinType()) {
                case TitleImage1:
                case TitleImage2:
                case TitleImage3:
                case TitleImage4:
                case TitleImage5:
                case TitleImage6:
                    SkinUtil.clearBackgroundCache();
                    SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
                    break;
            }
        }
    }

    public final void checkUpdate() {
        findViewById(R.id.tv_update_new).setVisibility(View.GONE);
        // Passing this as the listener makes the result arrive in onGotUpdateInfo.
        UpdateChecker updater = new UpdateChecker(this, this);
        updater.checkUpdate(false);
        new AppInfoLoader().load(this);
    }

    public final void showEncryptPwDialog() {
        PasswordSetFragment encryPwFrag = new PasswordSetFragment();
        encryPwFrag.show(getSupportFragmentManager(), "encrySetPwFrag");
    }

    public final void shareApp() {
        //暂为三个分享方式
        Object wxInfo = WeChatHelper.getWeChatInfo(MyActivity.this);
        // With no WeChat info the system share sheet opens at once. Otherwise a dialog offers
        // three share targets, and their clicks go to onClick.
        if (wxInfo == null) {
            new ShareHelper().shareBySystem(this);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.share_app_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);//点击对话框以外的区域是否让对话框消失
        view.findViewById(R.id.ry_wx_group).setOnClickListener(this);
        view.findViewById(R.id.ry_wx_friend).setOnClickListener(this);
        view.findViewById(R.id.ry_grae).setOnClickListener(this);
        builder.create().show();
    }

    public final void buyAccount() {
        if (ConfigCenter.checkUserAllowed(this)) {
            return;
        }

        BuyFragment buyFrag = BuyFragment.newInstance("", false);
        buyFrag.show(getSupportFragmentManager(), "buyFrag");
    }

    public final void openAccountPage() {
        if (ConfigCenter.checkUserAllowed(this)) {
            return;
        }

        try {
            ConfigCenter config = new ConfigCenter();
            AnnexFileCrypto crypto = new AnnexFileCrypto();
            // The query carries the user, the target page URL and the current UTC time. It is
            // encrypted with the AnnexFileCrypto key and sent as the v parameter; any failure
            // along the way shows encryptFail instead.
            String par = "email=" + ConfigCenter.getDefUser() + "&url=" + config.getMyAccountUrl() + "&time=" + DateTime.nowUtcString();
            String v = crypto.encrypt(par, AnnexFileCrypto.getKey());
            // URL-encoding keeps any characters in the encrypted text that are reserved in URLs
            // intact inside the query string.
            String info = config.getAccountPageUrl() + "?v=" + URLEncoder.encode(v, "utf-8");
            openUrl(info);
        } catch (Exception exa) {
            Toast.makeText(this, getString(R.string.encryptFail), Toast.LENGTH_LONG).show();
        }
    }

    public final void editPassword() {
        if (ConfigCenter.checkUserAllowed(this)) {
            return;
        }
        //跳转到修改密码页
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button builds the same kind of encrypted token for a fixed password page
        // and adds lg=zh. The neutral button only logs out. Both finish this screen unless
        // encryption fails.
        builder.setMessage(getString(R.string.editPwMsg))
                .setPositiveButton(getString(R.string.updatePw), (dialog, id) -> {
                    try {
                        ConfigCenter config = new ConfigCenter();
                        AnnexFileCrypto crypto = new AnnexFileCrypto();
                        String par = "email=" + ConfigCenter.getDefUser() + "&url=/User/EditLogin.aspx&time=" + DateTime.nowUtcString();
                        String info = config.getAccountPageUrl() + "?lg=zh&v=" + URLEncoder.encode(crypto.encrypt(par, AnnexFileCrypto.getKey()), "utf-8");
                        // The logout and login screen are started before the page is launched. A
                        // failure after the logout still shows the toast and keeps this screen
                        // open.
                        new AccountHelper().logoutAndOpenLogin(getApplicationContext(), true);

                        launchUrl(this, info);
                    } catch (Exception exa) {
                        Toast.makeText(this, getString(R.string.encryptFail), Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        return;
                    }
                    finish();
                })
                .setNeutralButton(R.string.exitLogin, (dialogInterface, i) -> {
                    new AccountHelper().logoutAndOpenLogin(getApplicationContext(), true);
                    finish();
                })
                .show();
    }

    public final void setBottomMenu() {
        // The order of this array sets the item indexes: 0 is My (also the default in the lambda
        // below), 1 is Calendar and 2 is Lately.
        String[] options = new String[]{getString(R.string.my), getString(R.string.calendar), getString(R.string.lately)};

        AlertDialog.Builder builderPeri = new AlertDialog.Builder(this);
        builderPeri.setItems(options, (dialog, item) -> {
            ThingHelper.MainBottomMenuButton bottomBtn = ThingHelper.MainBottomMenuButton.My;
            switch (item) {
                case 1:
                    bottomBtn = ThingHelper.MainBottomMenuButton.Calendar;
                    break;
                case 2:
                    bottomBtn = ThingHelper.MainBottomMenuButton.Lately;
                    break;
            }

            ConfigCenter config = new ConfigCenter();
            config.setMainBottomMenuButton(bottomBtn);

            refreshBottomMenu(MyActivity.this);
            dialog.dismiss();

            try {
                // If the screen behind is not a MainListActivity, the cast throws. The stack trace
                // is printed and finish is skipped, but the choice is already saved and the label
                // is already updated.
                MainListActivity mainActivity = (MainListActivity) AThinkThingApp.currentActivity;
                mainActivity.setBottomMenu();
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        AlertDialog alert = builderPeri.create();
        alert.show();
        // The width is set to 200 dp converted to pixels, after show(), once the dialog's window
        // is in use.
        alert.getWindow().setLayout(DensityUtil.dp2px(this, 200.0F),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public final void updateBottomMenuLabel() {
        //主界面底部显示选项
        ThingHelper.MainBottomMenuButton bottomBtn = ConfigCenter.getMainBottomMenuButton();

        TextView tvBottomMenu = findViewById(R.id.tv_bottom_menu);
        // Lately maps to lately and Calendar to calendar; any other value, including My, shows my.
        tvBottomMenu.setText(getString(bottomBtn == ThingHelper.MainBottomMenuButton.Lately
                ? R.string.lately
                : bottomBtn == ThingHelper.MainBottomMenuButton.Calendar
                ? R.string.calendar
                : R.string.my));
    }

    public final void selectDefaultFolder() {
        FolderSelectFragment selFolderFrag = FolderSelectFragment.newInstance(this, "", getString(R.string.defFolder));
        selFolderFrag.show(getSupportFragmentManager(), "selectFoloderFrag");
    }

    public final void updateDefaultFolderLabel() {
        // The stored folder id is loaded. No folder, or a folder with id "0", is shown as the
        // root; otherwise its title is shown.
        Thing folder = ThingSys.loadThing(ConfigCenter.getDefaultFolderId(), "");

        if (folder == null || folder.getThingId().equals("0")) {
            defFolderView.setText(getString(R.string.root));
        } else {
            defFolderView.setText(folder.getTitle());
        }
    }

    public final void showWindowsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.windows)
                .setMessage(getString(R.string.windowsMsg))
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                ).show();
    }

    public final void openUrl(String url) {
        // Any app that handles ACTION_VIEW for the parsed URI opens it.
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
