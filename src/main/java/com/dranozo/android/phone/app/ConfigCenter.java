/*
 * Keeps the app's settings in one private SharedPreferences store and offers typed getters and
 * setters that turn values to and from strings, booleans, ints and floats. The static prefs field
 * is set only by init, and every accessor reads it, so init must run before anything else. init
 * decides from the stored version code whether to restore settings, import them for the current
 * user, or only copy the web editor assets. It then loads the end date, hands the sync settings to
 * SyncSys and starts background work. Because prefs, userEndDate, webEditUrl and isChinese are
 * static, the many new ConfigCenter() objects made inside methods all share that state. Passwords
 * and the end date go through AnnexFileCrypto with one shared cipher key before they are stored.
 */
package com.dranozo.android.phone.app;

import app.http.AnnexFileCrypto;

import alarm.ui.AlarmHelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import app.service.SettingsService;
import app.service.SyncSys;

import com.dranozo.android.phone.account.RegistActivity;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.list.ThingListOrderParam;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.widget.ListWidgetParam;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;

import app.ui.AlarmAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 应用配置中心
 */
public class ConfigCenter {

    /**
     * app sharedPreferences
     */
    public static SharedPreferences prefs;

    //用户使用终止日期
    public static Calendar userEndDate;
    //编辑页面URL
    public static String webEditUrl;

    //是否中文
    public static boolean isChinese = true;

    public static boolean isChinese() {
        return isChinese;
    }

    /**
     * checkUserAllowed compares these int values, so their order (0 < 1 < 5 < 51) decides which
     * account types pass its check.
     */
    public enum UserType {
        /** 首次打开  */
        UserTypeFirstOpen(0),
        /**  体验  */
        UserTypeTry(1),
        /**  免费  */
        UserTypeFree(5),
        /**  付费  */
        UserTypeA1(51);

        private int value;

        /**
         * 构造方法
         * @param val 值
         */
        private UserType(int val) {
            this.value = val;
        }

        /**
         * 返回 Value
         * @return value
         */
        public int value() {
            return this.value;
        }

        /**
         * 通过 value 获取 枚举值
         * @param val value
         * @return UserType
         */
        public static UserType valueOf(int val) {
            // This int overload sits beside the enum's built-in valueOf(String). Any number other
            // than 0, 1 or 51 falls to UserTypeFree, so 5, 7 or -1 all give UserTypeFree.
            UserType obj;
            switch (val) {
                case 0:
                    obj = UserType.UserTypeFirstOpen;
                    break;
                case 1:
                    obj = UserType.UserTypeTry;
                    break;
                case 51:
                    obj = UserType.UserTypeA1;
                    break;
                default:
                    obj = UserType.UserTypeFree;
                    break;
            }
            return obj;
        }
    }

    /**
     * 初始化参数
     */
    public void init(Context cxt) {
        // Decided once, from the default locale's language code: "zh" sets true and "en" sets
        // false. Until init runs, the field keeps its initial value of true.
        isChinese = Locale.getDefault().getLanguage().toLowerCase().startsWith("zh");

        // This is assigned before anything else because every other accessor reads the static
        // prefs, including the ones called later in this method. Calling any of them before init
        // throws a NullPointerException.
        prefs = cxt.getSharedPreferences("TThingsConfig", Context.MODE_PRIVATE);

        PackageInfo packageInfo = new AppUtils().getPackageInfo(cxt); //获取包信息
        if (packageInfo != null) {
            new SettingsService().setVersionName(packageInfo.versionName);
            // getOldVer returns 0 when nothing is stored, so the first run after install, or after
            // prefs are cleared, takes the else branch whenever versionCode is non-zero.
            int oldVerCode = getOldVer();                       //获取上版本记录的版本代码
            // Same version as the last launch: settings are restored, and the web assets are
            // copied only if their folder is missing.
            if (oldVerCode == packageInfo.versionCode) {        //当前版本代码和上版本相同
                new SettingsService().restoreSettings(cxt);     //还原配置
                copyWebEditAssets(cxt, false);            //复制文件
            } else {
                // On a fresh install Android reports equal install and update times, and each
                // update moves lastUpdateTime. Unequal times therefore mean an upgrade, so user
                // data is restored before settings are imported for the stored user.
                if (packageInfo.firstInstallTime != packageInfo.lastUpdateTime) { //更新
                    restoreUserData(cxt);                       //还原用户信息，密码，到期时间等
                    new SettingsService().importSettings(cxt, getDefUser());  //数据库导入
                } else {                                                                    //安装
                    new SettingsService().restoreSettings(cxt); //配置还原
                }
                // A new version overwrites the web editor files. The version code is saved only
                // after this copy, so if init stops earlier, the next launch runs this branch
                // again.
                copyWebEditAssets(cxt, true); //复制文件
                setOldVer(packageInfo.versionCode);  //保存版本代码
            }
        } else {
            // Without package info the version check cannot run, so the restore and import path is
            // taken on every such launch.
            restoreUserData(cxt);               //还原用户信息
            new SettingsService().importSettings(cxt, getDefUser());  //数据库导入
        }
        // Points at edit.html inside the folder that copyWebEditAssets fills. getWebEditUrl
        // returns null until this line has run.
        webEditUrl = "file://" + AnnexUtil.getAnnexDir(cxt) + "webedit/edit.html";
        applyDefaultTime();
        // Fills the static userEndDate, which getUserType and isBuyAlarm read afterwards.
        loadUserEndDate();
        // Runs after the restore steps, so SyncSys receives the restored user, password and sync
        // times.
        syncWithServer(cxt);
        initBackgroundTasks(cxt);

        BaseActivity.setFontScale(getFontScale());

        // A stored true maps to MODE_NIGHT_NO and false maps to MODE_NIGHT_YES; no follow-system
        // mode is chosen here.
        AppCompatDelegate.setDefaultNightMode(isLightMode() ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);  //设置白天夜间模式
        SkinUtil su = new SkinUtil();
        su.setSkin(cxt, getSkinType(), false); //设置皮肤
        su.initColors(cxt);       //设置皮肤
    }

    /**
     * 是否自动登录
     * @return boolean
     */
    public static boolean isAutoLogin() {
        return prefs.getBoolean("AutoLogin", true);
    }

    /**
     * 设置自动登录
     * @param b 是否
     */
    public void setAutoLogin(boolean b) {
        // commit writes to disk synchronously on the calling thread. Every setter here does the
        // same, except setAgreeTerm, which uses apply.
        prefs.edit().putBoolean("AutoLogin", b).commit();
    }


    /**
     * 是否第一次使用语音功能
     * @return boolean
     */
    public static boolean isFirstUseSpeech() {
        return prefs.getBoolean("KEY_isFirstUseSpeech", true);
    }

    /**
     * 设置语音功能是否第一次使用
     * @param b 是否
     */
    public void setFirstUseSpeech(boolean b) {
        prefs.edit().putBoolean("KEY_isFirstUseSpeech", b).commit();
    }

    //region 同步，上传，下载

    //同步时，本地上次访问时间
    public static Calendar getLastSyncTime() {
        // Because the default is "2010-01-01", a device that has never synced still gets a date.
        // The method returns null only when an empty string was stored.
        String lastSyncTime = prefs.getString("LastSyncTime", "2010-01-01");
        if (lastSyncTime != null && !lastSyncTime.isEmpty()) {
            return DateTime.parseDateTime(lastSyncTime);
        }
        return null;
    }

    public static void setLastSyncTime(Calendar lastSyncTime) {
        // Stored in ISO form. getLastSyncTime parses it back, and syncWithServer formats it again
        // for SyncSys.
        prefs.edit().putString("LastSyncTime", DateTime.formatIso(lastSyncTime)).commit();
    }

    /**
     * 当前登录账号
     * @return 登录账号
     */
    public static String getDefUser() {
        // An empty string means no user. getUserType treats that as first open, and treats a value
        // containing "@" as an account login.
        return prefs.getString("DefUser", "");
    }

    public void setDefUser(String user) {
        prefs.edit().putString("DefUser", user).commit();
    }


    //服务器最大同步时间
    public static String getServerSyncTime() {
        return prefs.getString("ServerSyncTime", "2010-01-01"); //yyyy-MM-dd
    }

    public static void setServerSyncTime(String serverSyncTime) { //yyyy-MM-dd
        prefs.edit().putString("ServerSyncTime", serverSyncTime).commit();
    }

    /**
     * 获取当前用户密码
     * @return 用户密码
     */
    public static String getUserPw() {
        String r = "";
        String pw = prefs.getString("UserPw", "");
        // When nothing is stored, the method returns "" without touching the cipher.
        if (pw.isEmpty()) {
            return r;
        }
        try {
            // Any decrypt failure yields "" instead of an exception, so callers such as
            // syncWithServer always get a string.
            r = new AnnexFileCrypto().decrypt(pw, AnnexFileCrypto.getCipherKey());
        } catch (Exception e) {
            r = "";
            e.printStackTrace();
        }
        return r;
    }

    /**
     * 设置密码，本地加密存储
     * @param pw 用户密码
     */
    public void setUserPw(String pw) {
        try {
            // If encryption throws, the exception is only printed and the previously stored
            // password stays in place.
            String strS = new AnnexFileCrypto().encrypt(pw, AnnexFileCrypto.getCipherKey());
            prefs.edit().putString("UserPw", strS).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备id
     * @return 设备id
     */
    public final String getDeviceId(Context context) {
        // Once stored, the id is reused, so it stays stable across launches. Only the first call
        // generates an id and commits it.
        String deviceId = prefs.getString("DeviceId", "");
        if (deviceId.length() > 0) {
            return deviceId;
        }
        deviceId = new ConfigCenter().generateDeviceId(context);
        prefs.edit().putString("DeviceId", deviceId).commit();
        return deviceId;
    }

    /**
     * 生成设备id
     * @return 设备id
     */
    public final String generateDeviceId(Context context) {
        StringBuilder uidStr = new StringBuilder();
        uidStr.append("anAttPhone_");
        uidStr.append(UUID.randomUUID().toString());
        // The prefix is 11 characters and UUID.toString always gives 36, so the 47-character
        // result is always cut to 40. That keeps the first 29 UUID characters, hyphens included.
        if (uidStr.length() > 40) {
            uidStr = new StringBuilder(uidStr.substring(0, 40));
        }
        return uidStr.toString();
    }


    /**
     * 上传URL
     * @return 上传URL
     */
    public static String getUploadFileUrl() {
        // This and the other URL getters return fixed addresses written in the code; none of them
        // is read from prefs.
        return "https://www.sync-service.example/AnnexSync/UploadFile2.ashx";
    }

    /**
     * 下载URL
     * @return 下载URL
     */
    public static String getAnnexFileUrl() {
        return "https://www.sync-service.example/AnnexSync/GetFile2.ashx";
    }

    /**
     * 待下载文件列表URL
     * @return url
     */
    public static String getDownloadFilesUrl() {
        return "https://www.sync-service.example/AnnexSync/GetDownLoadFiles.ashx";
    }


    /**
     * 同步服务URL
     * @return 服务URL
     */
    public static String getUserSyncUrl() {
        return "https://www.sync-service.example/Sync/UserSync5.ashx";
    }

    /**
     * 同步验证URL
     * @return url
     */
    public static String getUserSyncVerifyUrl() {
        return "https://www.sync-service.example/Sync/UserSyncVerify106.ashx";
    }


    //附件云文件最近同步时间
    public Calendar getAnnexLastSyncTime() {
        // Follows the same pattern as getLastSyncTime: a default date, and null only when an empty
        // string was stored. restoreUserData fills it from the "annexLastDownloadTime" entry.
        String annexToken = prefs.getString("AnnexLastSyncTime", "2010-01-01");
        if (annexToken != null && !annexToken.isEmpty()) {
            return DateTime.parseDateTime(annexToken);
        }
        return null;
    }

    public void setAnnexLastSyncTime(Calendar lst) {
        prefs.edit().putString("AnnexLastSyncTime", DateTime.formatIso(lst)).commit();
    }

    //endregion

    //region 闹钟

    /**
     * 闹钟声音
     * @param context 上下文
     * @return 闹钟声音
     */
    public static AlarmAttachment getAlarmSound(Context context) {
        // setAlarmSound stores the sound as "title&path". An empty value means no sound was
        // chosen, and the method then returns null without falling back to the default.
        String alarmSoundShort = prefs.getString("alarmSoundShort", "");
        if (alarmSoundShort.isEmpty()) {
            return null;
        }

        try {
            // A value without "&" throws ArrayIndexOutOfBoundsException at index 1, and the catch
            // turns that into the default sound.
            String[] alarmTexts = alarmSoundShort.split("&");
            String path = alarmTexts[1];
            File f = new File(path);
            // A path that is not an existing file also falls back. getDefaultAlarmSound then saves
            // its own choice, replacing this stored value.
            if (!f.exists()) {
                return new ConfigCenter().getDefaultAlarmSound(context);
            }
            AlarmAttachment attachment = new AlarmAttachment();
            attachment.setTitle(alarmTexts[0]);
            attachment.setNote(path);
            return attachment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ConfigCenter().getDefaultAlarmSound(context);
    }

    /**
     * 设置闹钟铃声
     * @param m 铃声
     */
    public void setAlarmSound(AlarmAttachment m) {
        String v = "";
        if (m != null) {
            // Removing "&" from the title keeps the first "&" as the separator. For example, title
            // "A&B" with note "/x.mp3" is stored as "AB&/x.mp3". A null argument stores "", which
            // later reads as no sound.
            v = m.getTitle().replaceAll("&", "") + "&" + m.getNote();
        }
        prefs.edit().putString("alarmSoundShort", v).commit();
    }


    /**
     * 是否震动
     * @return boolean
     */
    public static boolean isAlarmVibrate() {
        return prefs.getBoolean("alarmVibrate", true);
    }

    /**
     * 设置闹钟震动
     * @param b 是否震动
     */
    public static void setAlarmVibrate(boolean b) {
        prefs.edit().putBoolean("alarmVibrate", b).commit();
    }


    /**
     * 是否弹出窗口
     * @return boolean
     */
    public static boolean isAlarmPopupWin() {
        return prefs.getBoolean("alarmPopupWin", true);
    }

    /**
     * 设置闹钟窗口
     * @param b 是否
     */
    public static void setAlarmPopupWin(boolean b) {
        prefs.edit().putBoolean("alarmPopupWin", b).commit();
    }

    /**
     * 闹钟列表
     * @return 闹钟列表
     */
    public List<String> getAlarmIds() {
        String ids = prefs.getString("AlarmIds", "");
        List<String> list = new ArrayList<>();
        if (ids.isEmpty()) {
            return list;
        }
        // Splitting on "&" drops trailing empty parts, so a stored "a&b" gives [a, b].
        String[] aryIds = ids.split("&");
        for (String aryId : aryIds) {
            list.add(aryId);
        }
        return list;
    }

    /**
     * 设置闹钟列表
     * @param alarmIds 闹钟列表
     */
    public void setAlarmIds(List<String> alarmIds) {
        StringBuilder ids = new StringBuilder();
        // Example: ["a","b"] builds "a&b&", and deleting the last character leaves "a&b". A null
        // or empty list stores "", which getAlarmIds reads as an empty list. Ids must not contain
        // "&", or they split apart on read.
        if (alarmIds != null && alarmIds.size() > 0) {
            for (String id : alarmIds) {
                ids.append(id).append("&");
            }
            ids = new StringBuilder(ids.deleteCharAt(ids.length() - 1));
        }
        prefs.edit().putString("AlarmIds", ids.toString()).commit();
    }


    //endregion

    //附件最后查询时间
    public void setAddAnnexDate(Calendar date) {
        // Written with formatDate, while the sync times use formatIso.
        prefs.edit().putString("addAnnexDate", DateTime.formatDate(date)).commit();
    }

    //下载国家节日时间
    public Calendar getDownNationalHolidayDate() {
        // The default is a fixed past date, so a value that was never set still parses to a
        // Calendar.
        return DateTime.parseDateTime(prefs.getString("DownNationalHolidayDate", "2000-01-01T00:00:00"));
    }

    public void setDownNationalHolidayDate(Calendar date) {
        prefs.edit().putString("DownNationalHolidayDate", DateTime.formatDate(date)).commit();
    }

    //获取每天要做的事情的日期
    public Calendar getEverydayDoDate() {
        return DateTime.parseDateTime(prefs.getString("GetEverydayDoDate", "2000-01-01T00:00:00"));
    }

    public void setGetEverydayDoDate(Calendar date) {
        prefs.edit().putString("GetEverydayDoDate", DateTime.formatDate(date)).commit();
    }

    //创建RecurThing下一条的日期
    public Calendar getBuildNextRecurDate() {
        // Unlike the other date getters, the default here is "", so the result for a never-set
        // value depends on what DateTime.parseDateTime returns for an empty string.
        return DateTime.parseDateTime(prefs.getString("BuildNextRecurDate", ""));
    }

    public void setBuildNextRecurDate(Calendar date) {
        prefs.edit().putString("BuildNextRecurDate", DateTime.formatDate(date)).commit();
    }

    //桌面小部件更新时间
    public Calendar getUpdateWidgetTime() {
        String time = prefs.getString("UpdateWidgetTime", "");
        // An empty value returns null without parsing.
        if (time.isEmpty()) {
            return null;
        } else {
            return DateTime.parseDateTime(time);
        }
    }

    public void setUpdateWidgetTime(Calendar date) {
        prefs.edit().putString("UpdateWidgetTime", DateTime.formatDate(date)).commit();
    }

    //页面皮肤
    public SkinUtil.SkinType getSkinType() {
        // The default "" is not a constant name, so valueOf throws and ColorWhite is returned
        // until setSkinType stores a name. A stored name that no longer matches a constant also
        // falls back.
        String skinName = prefs.getString("SkinName", "");
        try {
            return SkinUtil.SkinType.valueOf(skinName);
        } catch (Exception e) {
            return SkinUtil.SkinType.ColorWhite;
        }
    }

    public void setSkinType(SkinUtil.SkinType skinName) {
        prefs.edit().putString("SkinName", skinName.name()).commit();
    }

    //扫描设置
    public boolean isDisScanSet() {
        return prefs.getBoolean("IsDisScanSet", true);
    }

    public void setDisScanSet(boolean b) {
        prefs.edit().putBoolean("IsDisScanSet", b).commit();
    }

    //默认目录ID
    public static String getDefaultFolderId() {
        // Returns "inbox" when no folder has been stored.
        return prefs.getString("defaultFolderId", "inbox");
    }

    public void setDefaultFolderId(String id) {
        prefs.edit().putString("defaultFolderId", id).commit();
    }

    //扫描日期
    public void setScanDate(Calendar date) {
        prefs.edit().putString("scanDate", DateTime.formatDate(date)).commit();
    }

    //扫描时最小段落间隔值
    public int getScanParagraphSpace() {
        return prefs.getInt("ScanParagraphSpace", 2);
    }

    public void setScanParagraphSpace(int ct) {
        prefs.edit().putInt("ScanParagraphSpace", ct).commit();
    }

    /**
     * 是否显示合并提示
     * @return boolean
     */
    public boolean isDisMergeMsg() {
        return prefs.getBoolean("DisMergeMsg", true);
    }

    public void setDisMergeMsg(boolean b) {
        prefs.edit().putBoolean("DisMergeMsg", b).commit();
    }

    /**
     * 是否显示复制到一条的提示
     * @return boolean
     */
    public boolean isDisCopyToOneMsg() {
        return prefs.getBoolean("DisCopyToOneMsg", true);
    }

    public void setDisCopyToOneMsg(boolean b) {
        prefs.edit().putBoolean("DisCopyToOneMsg", b).commit();
    }

    //首次扫描
    public static boolean isFirstScan() {
        return prefs.getBoolean("IsFirstScan", true);
    }

    public void setFirstScan(boolean lst) {
        prefs.edit().putBoolean("IsFirstScan", lst).commit();
    }

    //白天模式
    public static boolean isLightMode() {
        return prefs.getBoolean("IsLightMode", true);
    }

    public void setLightMode(boolean b) {
        prefs.edit().putBoolean("IsLightMode", b).commit();
    }

    //默认提醒时间
    public String getDefaultTime() {
        return prefs.getString("defaultTime", "9:00");
    }

    /**
     * Expects "H:mm"; for example, "7:30" sets defaultHour to 7 and defaultMinute to 30. The value
     * is committed before parsing and nothing catches here, so a malformed string is saved first
     * and then throws NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    public void setDefaultTime(String time) { //{1:23}
        prefs.edit().putString("defaultTime", time).commit();
        String[] ts = time.split(":");
        DateTime.defaultHour = Integer.valueOf(ts[0]);
        DateTime.defaultMinute = Integer.valueOf(ts[1]);
    }

    //将默认提醒时间应用到 DateTime
    public final void applyDefaultTime() {
        // Called from init. With the default "9:00" it sets 9 and 0. A stored value that fails to
        // parse is printed, and DateTime keeps its previous defaults.
        String time = getDefaultTime();
        try {
            String[] ts = time.split(":");
            DateTime.defaultHour = Integer.valueOf(ts[0]);
            DateTime.defaultMinute = Integer.valueOf(ts[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //是否显示选框
    public static boolean isThingTreeDisCheck(String nodeId) {
        // Uses one key per node; for example, nodeId "12" reads "ThingTreeDisCheck_12". Nodes
        // never set default to true.
        return prefs.getBoolean("ThingTreeDisCheck_" + nodeId, true);
    }

    public static void setThingTreeDisCheck(String nodeId, boolean value) {
        prefs.edit().putBoolean("ThingTreeDisCheck_" + nodeId, value).commit();
    }

    //是否显示完成
    public static boolean isThingTreeDisFinish(String nodeId) {
        return prefs.getBoolean("ThingTreeDisFinish_" + nodeId, true);
    }

    public static void setThingTreeDisFinish(String nodeId, boolean value) {
        prefs.edit().putBoolean("ThingTreeDisFinish_" + nodeId, value).commit();
    }

    //树状态
    public static String getThingTreeStatu(String nodeId) {
        // Nodes with no stored state return ",".
        return prefs.getString("ThingTreeStatu_" + nodeId, ",");
    }

    public static void setThingTreeStatu(String nodeId, String value) {
        prefs.edit().putString("ThingTreeStatu_" + nodeId, value.toString()).commit();
    }

    //是否归类了
    public boolean isGraded() {
        return prefs.getBoolean("IsGrage", false);
    }

    public void setGraded(boolean lst) {
        prefs.edit().putBoolean("IsGrage", lst).commit();
    }

    //归类日期
    public Calendar getGradedDate() {
        // Returns null when no date was ever stored.
        String d = prefs.getString("GradedDate", "");
        if (d.isEmpty()) {
            return null;
        } else {
            return DateTime.parseDateTime(d);
        }
    }

    public void setGradedDate(Calendar date) {
        prefs.edit().putString("GradedDate", DateTime.formatDate(date)).commit();
    }

    //系统升级最后日期
    public Calendar getSysUpLastDate() {
        return DateTime.parseDateTime(prefs.getString("SysUpLastDate", "2000-01-01T00:00:00"));
    }

    public void setSysUpLastDate(Calendar date) {
        // Stored with formatIso, unlike most date setters here, which use formatDate.
        prefs.edit().putString("SysUpLastDate", DateTime.formatIso(date)).commit();
    }

    //有新客户端版本
    public boolean isHasNewVer() {
        return prefs.getBoolean("HasNewVer", false);
    }

    public void setHasNewVer(boolean lst) {
        prefs.edit().putBoolean("HasNewVer", lst).commit();
    }

    //文件夹树的状态
    public String getFolderTreeStatu() {
        return prefs.getString("FolderTreeStatu", ",");
    }

    public void setFolderTreeStatu(String lst) {
        prefs.edit().putString("FolderTreeStatu", lst).commit();
    }

    //标签文件夹树的状态
    public String getTagFolderTreeStatu() {
        return prefs.getString("TagFolderTreeStatu", ",");
    }

    public void setTagFolderTreeStatu(String lst) {
        prefs.edit().putString("TagFolderTreeStatu", lst).commit();
    }

    //标签查询树的状态
    public String getTagSelectTreeStatu() {
        return prefs.getString("TagSelectTreeStatu", ",");
    }

    public void setTagSelectTreeStatu(String lst) {
        prefs.edit().putString("TagSelectTreeStatu", lst).commit();
    }

    //标签树的状态
    public String getTagTreeStatu() {
        return prefs.getString("TagTreeStatu", ",");
    }

    public void setTagTreeStatu(String lst) {
        prefs.edit().putString("TagTreeStatu", lst).commit();
    }

    //分享背景编号
    public String getShareBgNo() {
        return prefs.getString("ShareBgNo", "1");
    }

    public void setShareBgNo(String no) {
        prefs.edit().putString("ShareBgNo", no).commit();
    }

    //画笔大小和颜色
    public String getPaintSizeColor() {
        return prefs.getString("PaintSizeColor", "#DC3545,1");
    }

    public void setPaintSizeColor(String value) {
        prefs.edit().putString("PaintSizeColor", value).commit();
    }

    //字体缩放比例
    public float getFontScale() {
        // The default is 1.05 when unset. init passes this value to BaseActivity.setFontScale at
        // startup.
        return prefs.getFloat("FontScale", Float.valueOf("1.05"));
    }

    public void setFontScale(float fontScale) {
        prefs.edit().putFloat("FontScale", fontScale).commit();
    }

    //是否展开日历视图
    public static boolean isExpandCalendarView() {
        return prefs.getBoolean("IsExpandCalendarView", true);
    }

    public void setExpandCalendarView(boolean b) {
        prefs.edit().putBoolean("IsExpandCalendarView", b).commit();
    }

    //标签树展开还是文件夹树展开
    public static boolean isDisTagOfTree() {
        return prefs.getBoolean("IsDisTagOfTree", false);
    }

    public void setDisTagOfTree(boolean b) {
        prefs.edit().putBoolean("IsDisTagOfTree", b).commit();
    }


    //主页面列表的初始参数
    public static ThingListParam getMainListStartParam() {
        // With nothing stored, the main list opens the Folder list with id "0". Otherwise the
        // string must be one that ThingListParam.toString produced, because the string constructor
        // parses it back.
        String startParam = prefs.getString("MainListStartParam", "");
        if (startParam.isEmpty()) {
            return new ThingListParam(ThingListParam.ThingListType.Folder, "0");
        } else {
            return new ThingListParam(startParam);
        }
    }

    public static void setMainListStartParam(ThingListParam startParam) {
        prefs.edit().putString("MainListStartParam", startParam.toString()).commit();
    }

    //设置列表排序
    public static ThingListOrderParam getMainListOrderParam() {
        // There are two fallbacks. Nothing stored sorts by Level, descending. A stored value that
        // fails to parse sorts by LastEdit, descending, and is written back, so the next read
        // succeeds instead of failing again.
        ThingListOrderParam result = null;
        try {
            String val = prefs.getString("MainListOrderParam", "");
            if (val.isEmpty()) {
                result = new ThingListOrderParam();
                result.setOrderDir(ThingListOrderParam.OrderDir.Desc);
                result.setOrderField(ThingListOrderParam.OrderField.Level);
            } else {
                result = new ThingListOrderParam(val);
            }
        } catch (Exception e) {
            result = new ThingListOrderParam();
            result.setOrderDir(ThingListOrderParam.OrderDir.Desc);
            result.setOrderField(ThingListOrderParam.OrderField.LastEdit);
            prefs.edit().putString("MainListOrderParam", result.toString()).commit();
        }
        return result;
    }

    public void setMainListOrderParam(ThingListOrderParam param) {
        prefs.edit().putString("MainListOrderParam", param.toString()).commit();
    }

    //列表中完成分组的展开状态
    public static boolean isListFinishGroupStatus(String groupKey) {
        // groupKey is appended with no separator, so "done" reads "ListFinishGroupStatusdone".
        // Unset groups return false.
        return prefs.getBoolean("ListFinishGroupStatus" + groupKey, false);
    }

    public static void setListFinishGroupStatus(String groupKey, boolean value) {
        prefs.edit().putBoolean("ListFinishGroupStatus" + groupKey, value).commit();
    }

    //主页面底部菜单按钮
    public static ThingHelper.MainBottomMenuButton getMainBottomMenuButton() {
        // Any stored name that is not a constant of MainBottomMenuButton returns My.
        String str = prefs.getString("Main_Bottom_Menu", "My");
        try {
            return ThingHelper.MainBottomMenuButton.valueOf(str);
        } catch (Exception e) {
            return ThingHelper.MainBottomMenuButton.My;
        }
    }

    public void setMainBottomMenuButton(ThingHelper.MainBottomMenuButton value) {
        prefs.edit().putString("Main_Bottom_Menu", value.name()).commit();
    }

    //购买提醒
    public boolean isBuyAlarm() {
        // Stored as "1" or "0" followed by the user end date as formatted when saved.
        String saved = "";
        try {
            saved = prefs.getString("IsBuyAlarm_KEY", "");
        } catch (Exception e) {
            // If the key holds a value that is not a string, getString throws. The catch then
            // rewrites the key via setBuyAlarm(true), while saved stays "" and the method returns
            // true.
            setBuyAlarm(true);
        }
        if (saved.length() < 1) {
            return true;
        }

        // substring(1) strips the flag digit and leaves the end date saved with it.
        String lastDate = saved.substring(1);
        String nowDate = DateTime.formatDate(getUserEndDate());
        // The saved answer holds only while the current end date formats the same as the one
        // saved. Once the end date changes, for example after a renewal, the method returns true
        // until setBuyAlarm is called again.
        if ((nowDate.isEmpty() && lastDate.isEmpty()) || nowDate.equals(lastDate)) {
            return saved.startsWith("1");
        } else {
            return true;
        }
    }

    /**
     * 是否提醒购买
     * @param v 是否购买
     */
    public void setBuyAlarm(boolean v) {
        // Ties the choice to the static userEndDate, so it depends on loadUserEndDate or
        // setUserEndDate having run.
        prefs.edit().putString("IsBuyAlarm_KEY", (v ? "1" : "0") + DateTime.formatDate(getUserEndDate())).commit();
    }

    //用户是否同意条款
    public boolean isAgreeTerm() {
        return prefs.getBoolean("KEY_IsArgeeTerm", false);
    }

    public void setAgreeTerm(boolean v) {
        // apply updates the in-memory values at once and writes to disk asynchronously, so an
        // immediate isAgreeTerm call already sees the new value.
        prefs.edit().putBoolean("KEY_IsArgeeTerm", v).apply();
    }

    /**
     * 桌面配置的列表集合
     * @return List ListWidgetParam
     */
    public List<ListWidgetParam> getListWidgetParams() {
        List<ListWidgetParam> r = new ArrayList<>();
        String search = prefs.getString("ListWidgetConfig", "");
        if (search.isEmpty()) {
            return r;
        }

        // Each "&"-separated part is handed to ListWidgetParam's string constructor, so toString
        // of a param must not contain "&".
        String[] steps = search.split("&");
        for (String step : steps) {
            r.add(new ListWidgetParam(step));
        }
        return r;
    }

    public void setListWidgetParams(List<ListWidgetParam> ps) {
        StringBuilder sb = new StringBuilder();
        for (ListWidgetParam p : ps) {
            sb.append(p.toString()).append("&");
        }
        // Strips the trailing "&". An empty list leaves the builder empty and stores "".
        prefs.edit().putString("ListWidgetConfig", sb.length() > 1 ? sb.substring(0, sb.length() - 1) : "").commit();
    }

    /**
     * 编辑页面URL
     * @return String
     */
    public static String getWebEditUrl() {
        // Returns null before init has built the value.
        return webEditUrl;
    }

    /**
     * 功能地址，app更新服务器
     * @return url
     */
    public String getUpdateServerUrl() {
        return "https://www.sync-service.example/SysUpdate/AndroidPhone/UpdateServer.xml";
    }

    /**
     * 崩溃日志URL
     * @return url address
     */
    public String getCrashReportUrl() {
        return "https://www.sync-service.example/Error/AndroidCrash.aspx";
    }

    /**
     * 国家法定节日数据URL
     * @return url
     */
    public String getNationalHolidayUrl() {
        return "https://www.sync-service.example/SysUpdate/NationalHoliday.txt";
    }

    /**
     * 帮助中心URL
     * @return url
     */
    public String getAndroidPhoneHelpUrl() {
        return "https://www.sync-service.example/Help/AndroidPhone.aspx";
    }

    /**
     * 用户注册URL
     * @return url
     */
    public String getUserRegistUrl() {
        return "https://www.sync-service.example/Account/UserRegist.ashx";
    }

    public String getUserVerifyUrl() {
        return "https://www.sync-service.example/Account/UserVerify.ashx";
    }

    //忘记密码
    public String getLostPwUrl() {
        return "https://www.sync-service.example/Account/Lostpw.aspx";
    }

    //我的账号
    public String getMyAccountUrl() {
        return "https://www.sync-service.example/User/MyAccount.aspx";
    }

    //获取账号页面
    public String getAccountPageUrl() {
        return "https://www.sync-service.example/Account/to.aspx";
    }

    //服务条款地址
    public String getServerTermsUrl() {
        return "https://www.sync-service.example/Account/ServerTerms.aspx";
    }

    //购买价格地址
    public String getPriceUrl() {
        return "https://www.sync-service.example/Order/GetPrice190.ashx";
    }

    //获取视频教程地址
    public String getVideoTutorialUrl() {
        return "https://v.qq.com/x/page/o0940rg6vmo.html";
    }

    //获取微信支付下单地址
    public String getWxOrderUrl() {
        return "https://www.sync-service.example/Order/WxGetOrder.ashx";
    }

    //隐私条款地址
    public String getPrivacyTermsUrl() {
        return "https://www.sync-service.example/Account/PrivatyTerms.aspx";
    }

    //常见问题页面地址
    public String getAskUrl() {
        return "https://www.sync-service.example/Help/Ask.aspx";
    }

    /**
     * 复制页面文件到本地
     * @param cxt         上下文
     * @param isOverWrite 是否覆盖
     */
    public final boolean copyWebEditAssets(Context cxt, boolean isOverWrite) {
        // The folder name is appended directly to getAnnexDir's result, so that result must end
        // with a path separator. init builds webEditUrl the same way.
        String targetDir = AnnexUtil.getAnnexDir(cxt) + "webedit";  //目录

        File d = new File(targetDir);
        // If the folder exists and overwriting is off, the method returns true at once without
        // checking the files inside.
        if (d.exists()) {  //文件夹已存在
            if (!isOverWrite)  //不覆盖
            {
                return true;  //直接返回
            }
        } else {
            // mkdir creates only the last level, so the annex directory itself must already exist.
            d.mkdir();  //建立文件夹
        }

        String[] files;

        try {
            // An exception while listing returns false. An empty asset folder skips the loop and
            // returns true.
            files = cxt.getResources().getAssets().list("webedit");
        } catch (Exception ex) {
            return false;  //出错
        }
        for (String file : files) {  //循环文件
            try {
                // Only names containing a dot are copied as files. Names without one, such as
                // subfolders, are skipped and not copied recursively.
                if (file.contains(".")) //文件
                {
                    File file2 = new File(targetDir, file);
                    if (file2.exists()) //文件存在
                    {
                        file2.delete();  //删除
                    }
                    try (InputStream is = cxt.getAssets().open("webedit/" + file);  //待拷贝文件
                         OutputStream os = new FileOutputStream(file2)) { //建立文件
                        // Copies in 1024-byte chunks until read returns -1. try-with-resources
                        // closes both streams, even when a write fails.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) > 0) {
                            os.write(buf, 0, len); //拷贝
                        }
                        os.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException on any file ends the method with false. Files copied earlier
                // remain, and later ones are not copied.
                return false;
            }
        }
        return true;
    }

    /**
     * 以前版本代码
     * @return 版本代码
     */
    public final int getOldVer() {
        return prefs.getInt("OldVer", 0);
    }

    /**
     * 保存版本代码
     * @param v 版本代码
     */
    public final void setOldVer(int v) {
        prefs.edit().putInt("OldVer", v).commit();
    }

    /**
     * 重新读取用户使用截止日期
     */
    public void loadUserEndDate() {
        String cart = prefs.getString("UserEndDate", "");
        // An empty value or the literal "null" means no end date. setUserEndDate stores those two
        // unencrypted and encrypts everything else.
        if (cart.isEmpty() || "null".equals(cart)) {
            userEndDate = null;
        } else {
            try {
                // Any decrypt or parse failure sets the field to null, which getUserType treats as
                // a free account.
                String str = new AnnexFileCrypto().decrypt(cart, AnnexFileCrypto.getCipherKey());
                userEndDate = DateTime.parseDateTime(str);
            } catch (Exception e) {
                userEndDate = null;
            }
        }
    }

    public static void setUserEndDate(String userEndDateStr) {
        if (userEndDateStr.isEmpty() || "null".equals(userEndDateStr)) {
            userEndDate = null;
            // Stored raw, so loadUserEndDate recognizes it without decrypting.
            prefs.edit().putString("UserEndDate", userEndDateStr).commit();
        } else {
            try {
                // The date is parsed before encrypting. If parsing throws, neither the field nor
                // prefs change. If encryption throws afterwards, the field holds the new date
                // while prefs keep the old one.
                userEndDate = DateTime.parseDateTime(userEndDateStr);
                String cart = new AnnexFileCrypto().encrypt(userEndDateStr, AnnexFileCrypto.getCipherKey());
                prefs.edit().putString("UserEndDate", cart).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static Calendar getUserEndDate() {
        return userEndDate;
    }

    public static UserType getUserType() {
        // Example: an empty user gives FirstOpen; "guest" gives Try; "a@b" with no end date, or
        // one before today, gives Free; "a@b" with a later end date gives A1.
        String user = getDefUser();
        UserType result = null;

        if (user.length() < 1) {
            result = UserType.UserTypeFirstOpen; //首次使用
        } else {
            if (user.contains("@")) { //账号登录
                Calendar userEndDate = getUserEndDate();  //用户到期时间
                if (userEndDate == null) {
                    result = UserType.UserTypeFree;  //免费用户
                } else {
                    // compareTo is below 0 only when the end date is before DateTime.today(); an
                    // equal date keeps the paid type.
                    if (userEndDate.compareTo(DateTime.today()) < 0) {
                        result = UserType.UserTypeFree;  //免费用户
                    } else {
                        result = UserType.UserTypeA1;  //付费用户
                    }
                }

            } else {
                result = UserType.UserTypeTry; //体验用户
            }
        }
        return result;
    }

    public static boolean checkUserAllowed(Activity activity) {
        // Free (5) and A1 (51) are above Try (1) and return false. First-open and try users see
        // the registration dialog, and the method returns true, so true tells the caller to stop.
        if (getUserType().value() > UserType.UserTypeTry.value()) {
            return false;
        } else {
            new ConfigCenter().showRegistDialog(activity);
            return true;
        }
    }

    /**
     * The positive button opens RegistActivity and finishes the calling activity; the negative
     * button only closes the dialog. The activity must still be showing for the dialog to appear.
     */
    public final void showRegistDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.tryUserNotSyncMsg))
                .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, RegistActivity.class));
                        activity.finish();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 获取默认闹钟铃声
     * @param cxt 上下文
     * @return 闹钟铃声
     */
    public final AlarmAttachment getDefaultAlarmSound(Context cxt) {
        try {
            // If no default alarm ringtone is set, this can return null; alert.toString then
            // throws and the catch returns null.
            Uri alert = RingtoneManager.getActualDefaultRingtoneUri(cxt, RingtoneManager.TYPE_ALARM);
            AlarmAttachment m = new AlarmAttachment();
            m.setNote(alert.toString());

            // A null cursor, or one with no rows or no "title" column, also throws inside the try
            // and ends in the catch, which returns null.
            Cursor cursor = cxt.getContentResolver().query(alert, null, null, null, null);
            try {
                cursor.moveToNext();
                m.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Saved so that later getAlarmSound calls start from this choice instead of an empty
            // value.
            setAlarmSound(m);
            return m;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 应用启动需要做的事情
     */
    public final void initBackgroundTasks(Context cxt) {
        ThingHelper helper = new ThingHelper();
        // Both steps run on every init, after the settings and user data have been restored.
        helper.startBuildRecurNextThings();

        AlarmHelper.resetAlarms(cxt);
    }

    /**
     * 平台标识
     * @return string
     */
    public static String getVersionName() {
        return SettingsService.getVersionName();
    }

    /**
     * 获取保存的密码
     * @return 密码
     */
    public static String getStoredPassword() {
        String storedPw = SettingsService.getEntryPassword();

        // An empty stored value returns "" without decoding.
        return storedPw.isEmpty() ? "" : AnnexFileCrypto.decodePassword(storedPw);
    }

    //笔记加密密码
    public static String getNotePassword() {
        // The note password and the stored entry password are the same value. setNotePassword
        // stores it through saveNotePassword, which encodes it with
        // AnnexFileCrypto.encodePassword.
        return getStoredPassword();
    }

    public void setNotePassword(String pw) {
        saveNotePassword(pw);
    }

    //界面已关闭, 不能再显示对话框
    public static boolean isActivityClosed(FragmentActivity activity) {
        // Returns true when the activity is null or finishing, so callers can skip showing
        // dialogs.
        return activity == null || activity.isFinishing();
    }

    public void saveNotePassword(String ps) {
        new SettingsService().setEntryPassword(AnnexFileCrypto.encodePassword(ps));
    }

    public void saveSettings() {
        SettingsService ss = new SettingsService();
        ss.saveSettings();
    }

    /**
     * 保存价格
     * @param price 价格
     */
    public void setPrice(String price) {
        prefs.edit().putString("Price", price).commit();
    }

    /**
     * 价格
     * @return int[]
     */
    public int[] getPrice() {
        // Expects three comma-separated ints. A missing part or a non-number falls back to all
        // three defaults; for example, "150,80" fails at index 2 and returns 199, 90, 9.
        String str = prefs.getString("Price", "199,90,9");
        try {
            String[] strS = str.split(",");
            return new int[] {Integer.parseInt(strS[0]), Integer.parseInt(strS[1]), Integer.parseInt(strS[2])};
        } catch (Exception e) {
            e.printStackTrace();
            return new int[] {199, 90, 9};
        }
    }

    /**
     * 恢复用户数据
     * @param cxt 上下文
     */
    public final void restoreUserData(Context cxt) {
        SettingsService ss = new SettingsService();
        // The method restores nothing while SettingsService reports a logged-in state.
        if (ss.isLoggedIn()) {
            return;
        }

        // Loaded for the current default user. A null or empty map returns early, which also skips
        // setting up the shortcuts.
        HashMap<String, String> ps = new SettingsService().loadSettings(getDefUser());
        if (ps == null) {
            return;
        }
        if (ps.size() < 1) {
            return;
        }

        String vl = ps.get("BuildNextRecurDate");
        if (vl != null) {
            setBuildNextRecurDate(DateTime.parseDateTime(vl));
        }

        vl = ps.get("UserPw");
        if (vl != null) {
            try {
                // The map holds the password and end date encrypted with the same cipher key. They
                // are decrypted here, and setUserPw and setUserEndDate encrypt them again before
                // storing.
                setUserPw(new AnnexFileCrypto().decrypt(vl, AnnexFileCrypto.getCipherKey()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        vl = ps.get("EndDate");
        if (vl != null) {
            try {
                // A decrypt failure is silently skipped, and the current end date is left
                // unchanged.
                setUserEndDate(new AnnexFileCrypto().decrypt(vl, AnnexFileCrypto.getCipherKey()));
            } catch (Exception ex) {
            }
        }

        vl = ps.get("LastSyncTime");
        if (vl != null) {
            setLastSyncTime(DateTime.parseDateTime(vl));
        }

        vl = ps.get("ServerSyncTime");
        if (vl != null) {
            setServerSyncTime(vl);
        }

        // The key name differs here: the "annexLastDownloadTime" entry fills the AnnexLastSyncTime
        // preference.
        vl = ps.get("annexLastDownloadTime");
        if (vl != null) {
            setAnnexLastSyncTime(DateTime.parseDateTime(vl));
        }
        AppUtils au = new AppUtils();
        au.setupAppShortcuts(cxt);
    }

    public void syncWithServer(Context c) {
        // Takes a snapshot of the current values. getDeviceId may generate and commit a new id at
        // this point, and getUserPw gives "" when no password is stored. Sync.reset is called only
        // after the config is saved.
        SyncSys.getInstance().saveSyncConfig(
                DateTime.formatIso(getLastSyncTime()), getServerSyncTime(),
                getDefUser(), getUserPw(), getDeviceId(c), getUserSyncUrl());
        Sync.reset();
    }
}
