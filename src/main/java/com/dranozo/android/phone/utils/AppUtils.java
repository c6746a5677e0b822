/*
 * Shared helpers for the phone app. They build popups and spinner adapters, add launcher
 * shortcuts, maintain the external cache and speech-recording directories, and turn HTML into
 * plain text, word counts or linked markup. Some methods compose: getSpeechCacheSize sums the
 * speech directory through getDirectorySize and getFileSize, then formats the total with
 * formatFileSize. countWords counts on the output of stripHtmlTags, and setupAppShortcuts builds
 * each launch intent with createAddIntent. The two shortcut adders only request the launcher
 * permission when it is missing and then return, so they must be called again once it is granted.
 * The only shared state touched is the app's static current-activity reference, which release
 * clears.
 */
package com.dranozo.android.phone.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.MainBroadcastReceiver;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.TreeListActivity;
import com.dranozo.android.phone.semantic.SpeechRecognizerXf;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

import app.ui.DensityUtil;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * APP工具类
 *
 */
public class AppUtils {

    /**
     * 创建弹窗
     */
    @SuppressLint("InflateParams")
    public static PopupWindow createPopupWindow(Activity activity, int layoutId) {
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        // Measuring with UNSPECIFIED fills in the view's measured width and height before the
        // popup is shown, so a caller can read them to position it.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow popupWindow = new PopupWindow(view,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        // A non-null background, together with outside-touchable and focusable, lets a tap outside
        // the content dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.update();
        return popupWindow;
    }

    /**
     * 验证字符串是否有中文
     */
    public static boolean containsChinese(String text) {
        // Null or empty input returns false without compiling the pattern.
        if (text == null || text.isEmpty()) return false;
        // The range U+4E00 to U+9FA5 covers the common CJK unified ideographs. find() stops at the
        // first hit, so a single ideograph anywhere is enough, e.g. "abc中" gives true.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    //存储权限
    public final static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 检查或申请存储权限
     *
     */
    public static void requestStoragePermissions(Activity activity) {

        // A request is made only when at least one of the two permissions is missing. Code 323
        // identifies this request in the activity's permission-result callback, and the string
        // resource is the rationale shown to the user.
        if (!EasyPermissions.hasPermissions(activity, storagePermissions))
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.readFileLimitMsg), 323, storagePermissions);

    }

    /**
     * 添加清单快捷方式
     */
    public void addListShortcut(Activity activity, String listId, String listName) {
        // The permission is checked by its literal name. If it is missing, the method requests it
        // under code 123 and returns without adding anything.
        boolean har = EasyPermissions.hasPermissions(activity, "com.android.launcher.permission.INSTALL_SHORTCUT");
        if (!har) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.shortcutLimitMsg), 123,
                    "com.android.launcher.permission.INSTALL_SHORTCUT");
            return;
        }
        Intent shortcutIntent = new Intent();
        //指定启动的对象
        shortcutIntent.setClass(activity, MainListActivity.class);

        // The list id is set both as the intent data and as the "listParam" extra. The data gives
        // each list's shortcut intent its own identity.
        shortcutIntent.setData(Uri.parse(listId));
        // NEW_TASK with CLEAR_TASK starts the list screen as the root of a fresh task when
        // launched from the home screen.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("listParam", listId);
        // From API 26 the shortcut is pinned through ShortcutManager, with the list id as the
        // shortcut id. If the launcher does not support pin requests, nothing is requested.
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, listId)
                        .setIcon(Icon.createWithResource(activity, R.mipmap.ic_folder))
                        .setShortLabel(listName)
                        .setIntent(shortcutIntent)
                        .build();
                // After the user confirms the pin, the system fires this broadcast to
                // MainBroadcastReceiver. FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent
                // with request code 0.
                Intent pinShortcutInfo = new Intent();
                pinShortcutInfo.setClassName(activity.getPackageName(), MainBroadcastReceiver.class.getName());
                PendingIntent successCallback = PendingIntent.getBroadcast(activity, /* request code */ 0,
                        pinShortcutInfo, /* flags */ PendingIntent.FLAG_UPDATE_CURRENT);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            }
        } else {
            // Below API 26 the shortcut is added by the legacy launcher install broadcast, which
            // carries the name, icon resource and launch intent as extras.
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, listName);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                    activity, R.mipmap.ic_folder));
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            activity.sendBroadcast(intent);
        }

        // The toast is shown on every path past the permission check, including API 26+ launchers
        // without pin support.
        Toast.makeText(activity, activity.getString(R.string.addToDeskMsg), Toast.LENGTH_LONG).show();
    }

    /**
     * 添加视图快捷方式
     */
    public void addTreeShortcut(Activity activity, String thingId, String thingName) {
        // Same flow as addListShortcut, but the shortcut opens TreeListActivity with the id in the
        // "thingId" extra and uses the tree icon.
        boolean har = EasyPermissions.hasPermissions(activity, "com.android.launcher.permission.INSTALL_SHORTCUT");
        String id = thingId;
        if (!har) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.shortcutLimitMsg), 123,
                    "com.android.launcher.permission.INSTALL_SHORTCUT");
            return;
        }

        Intent shortcutIntent = new Intent();
        //指定启动的对象
        shortcutIntent.setClass(activity, TreeListActivity.class);

        shortcutIntent.setData(Uri.parse(id));
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("thingId", id);
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, id)
                        .setIcon(Icon.createWithResource(activity, R.mipmap.ic_tree))
                        .setShortLabel(thingName)
                        .setIntent(shortcutIntent)
                        .build();
                Intent pinShortcutInfo = new Intent();
                pinShortcutInfo.setClassName(activity.getPackageName(), MainBroadcastReceiver.class.getName());
                PendingIntent successCallback = PendingIntent.getBroadcast(activity, /* request code */ 0,
                        pinShortcutInfo, /* flags */ PendingIntent.FLAG_UPDATE_CURRENT);
                shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
            }
        } else {
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, thingName);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                    activity, R.mipmap.ic_tree));
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            activity.sendBroadcast(intent);
        }

        Toast.makeText(activity, activity.getString(R.string.addToDeskMsg), Toast.LENGTH_LONG).show();
    }


    /**
     * 缓存文件目录根目录
     */
    public static String getCachePath(Context context) {
        return context.getExternalCacheDir().getPath();
    }


    /**
     * 释放界面关闭后仍被引用的Activity
     */
    public void release(Activity activity) {
        // The static reference is compared by identity and cleared only when it still points at
        // this activity, so a newer activity's reference is kept.
        if (AThinkThingApp.currentActivity == activity) {
            AThinkThingApp.currentActivity = null;
        }
    }

    /**
     * 格式化文件大小
     *
     */
    public String formatFileSize(long size) {
        // "#.00" always prints two decimals and drops a zero integer part, e.g. 0.5 becomes ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero is special-cased because "#.00" would format it as ".00".
        if (size == 0) {
            return "0B";
        }
        // The thresholds are 1024, 1024² and 1024³. For example, 512 gives "512.00B", 1536 gives
        // 1536/1024 = "1.50KB", and 5242880 gives "5.00MB".
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 清除外部缓存
     *
     */
    public void clearExternalCache(final Context context) {
        try {
            File dir = context.getExternalCacheDir();
            // Only direct children are deleted. File.delete fails without error on a non-empty
            // subdirectory, so such folders stay, and any exception is caught and printed.
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for (int i = 0; i < children.length; i++) {
                    children[i].delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 清除录音缓存
     *
     */
    public void deleteOldRecordings(final Context context, final int delDay) {
        File f = new File(SpeechRecognizerXf.getSpeechDir(context));
        if (!f.exists()) return;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -delDay);
        // The cutoff is now minus delDay days. With delDay = 7, files last modified more than a
        // week ago are removed.
        long del = calendar.getTimeInMillis();

        File[] children = f.listFiles();
        for (int i = 0; i < children.length; i++) {
            // Subdirectories are neither deleted nor searched.
            if (children[i].isDirectory()) continue;

            long createTime = children[i].lastModified();

            // The file's last-modified time stands in for its creation time, and only times
            // strictly before the cutoff are deleted.
            if (createTime < del) children[i].delete();
        }

    }


    /**
     * 复制文件
     *
     */
    public boolean copyFile(String in, String out) {
        boolean ok = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Copies in 1 KB chunks. read() returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
            // ok becomes true only after the whole file has been written. Any exception, such as a
            // missing source, leaves it false.
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed in finally, whether or not the copy succeeded.
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return ok;
    }


    /**
     * 清除事物的语音信息
     *
     */
    public void deleteThingAudios(Context context, List<Thing> thingList) {
        if (thingList == null) return;
        String path = SpeechRecognizerXf.getSpeechDir(context);
        if (!new File(path).exists()) return;

        for (Thing t : thingList) {
            // The file path is the directory string with the thing id and ".wav" appended
            // directly, so that string must end with a separator. Things without a recording are
            // skipped.
            File f = new File(path + t.getThingId() + ".wav");
            if (!f.exists()) continue;
            f.delete();
        }
    }


    /**
     * 正则生成安全的文件名
     *
     */
    public String sanitizeFileName(String fn) {
        // Whitespace and the characters \ / : * ? " < > | each become an underscore, e.g. "a b:c"
        // becomes "a_b_c".
        String illegalRegex = "[\\s\\\\/:\\*\\?\\\"<>\\|]";//定义规则
        Pattern p = Pattern.compile(illegalRegex);//定义正则表达式
        Matcher m = p.matcher(fn);//匹配文件名称里的规则
        fn = m.replaceAll("_");//将匹配到的非法字符替换为下划线
        //判断文件名称的长度是否大于50
        if (fn.length() >= 50) {
            //截取50位长度的字符串作为文件名
            fn = fn.substring(0, 50);
        }
        // Here fn holds at most 50 characters: a 60-character name keeps its first 50, and shorter
        // names are unchanged.
        return fn;
    }

    /**
     * 取得指定文件的大小
     *
     */
    public long getFileSize(File f) throws IOException {
        long size = 0;
        // Null or nonexistent files count as 0 bytes.
        if (f == null)
            return 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            try {
                // The size is taken from available() on a freshly opened stream, which reports the
                // readable byte count as an int.
                size = fis.available();
            } finally {
                fis.close();
            }
        }
        return size;
    }

    /**
     * 取得指定目录的大小，包括子目录
     *
     */
    public long getDirectorySize(File dir) throws IOException {
        long size = 0;
        // Recurses into subdirectories and adds each file's size from getFileSize. An IOException
        // from any file propagates to the caller.
        File flist[] = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    /**
     * get current package info
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 request the basic package info. On failure the exception is printed and null
            // is returned.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;

    }

    /**
     * 从HTML中剥离文本(去除HTML代码)
     *
     * @return 纯文本
     */
    public String stripHtmlTags(String htmlStr) {
        // 过滤html标签
        Pattern scriptFilter = Pattern.compile("<script[^>]*?>[\\s\\S]*?<\\/script>", Pattern.CASE_INSENSITIVE);
        // Script and style blocks are removed with their contents first, so their code does not
        // survive as text once the bare tags are stripped.
        Matcher scriptMatcher = scriptFilter.matcher(htmlStr);
        htmlStr = scriptMatcher.replaceAll(""); //过滤script标签

        Pattern styleFilter = Pattern.compile("<style[^>]*?>[\\s\\S]*?<\\/style>", Pattern.CASE_INSENSITIVE);
        Matcher styleMatcher = styleFilter.matcher(htmlStr);
        htmlStr = styleMatcher.replaceAll("");//过滤style标签

        //换行
        Pattern returnFilter = Pattern.compile("</div>|</p>|<br/>|<br>|<hr/>|<hr>|</li>", Pattern.CASE_INSENSITIVE);
        // Block-closing tags become CRLF before the general tag strip, so paragraph and line
        // breaks remain in the text.
        Matcher returnMatcher = returnFilter.matcher(htmlStr);
        htmlStr = returnMatcher.replaceAll("\r\n");

        Pattern htmlFilter = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
        Matcher htmlMatcher = htmlFilter.matcher(htmlStr);
        htmlStr = htmlMatcher.replaceAll(""); //过滤html标签

        // Only &nbsp; is decoded. Other entities remain as literal text.
        htmlStr = htmlStr.replaceAll("&nbsp;", " ");

        // For example, "<p>a</p><p>b</p>" becomes "a\r\n<p>b\r\n", then "a\r\nb\r\n", and after
        // trim "a\r\nb".
        return htmlStr.trim(); // 返回文本字符串
    }

    /**
     * 去除多余html代码格式问题
     *
     */
    public String cleanHtml(String htmlStr) {
        String newstr = "";
        // 过滤html标签
        Pattern scriptFilter = Pattern.compile("<script[^>]*?>[\\s\\S]*?<\\/script>", Pattern.CASE_INSENSITIVE);
        Matcher scriptMatcher = scriptFilter.matcher(htmlStr);
        htmlStr = scriptMatcher.replaceAll(""); //过滤script标签

        Pattern styleFilter = Pattern.compile("<style[^>]*?>[\\s\\S]*?<\\/style>", Pattern.CASE_INSENSITIVE);
        Matcher styleMatcher = styleFilter.matcher(htmlStr);
        htmlStr = styleMatcher.replaceAll("");//过滤style标签

        // Inline style attributes in single or double quotes, and data-src attributes, are removed
        // along with their leading whitespace. The tags themselves stay.
        htmlStr = Pattern.compile("\\s+style='[^']+'", Pattern.CASE_INSENSITIVE).matcher(htmlStr).replaceAll("");
        htmlStr = Pattern.compile("\\s+style=\"[^\"]+\"", Pattern.CASE_INSENSITIVE).matcher(htmlStr).replaceAll("");
        htmlStr = Pattern.compile("\\s+data-src=\"[^\"]+\"", Pattern.CASE_INSENSITIVE).matcher(htmlStr).replaceAll("");

        // Only the opening and closing tags listed here are removed; their inner text stays. Tags
        // not listed, such as p, img or a, are kept.
        Pattern styleFilter2 = Pattern.compile("(?i)<(meta|link|/?o:|/?style|/?div|/?st\\d|/?head|/?html|body|/?body|/?span|!\\[)[^>]*?>"); //定义HTML标签的正则表达式
        Matcher styleMatcher2 = styleFilter2.matcher(htmlStr);
        newstr = styleMatcher2.replaceAll("");//过滤多余html

        Pattern styleFilter3 = Pattern.compile("(?i)<(meta|link|/?o:|/?st\\d|/?head|/?html|body|/?body|!\\[)[^>]*?>");
        Matcher styleMatcher3 = styleFilter3.matcher(newstr);
        newstr = styleMatcher3.replaceAll("");

        //避免空标签
        Pattern styleFilter4 = Pattern.compile("(<[^>]+>)+ (</\\w+>)+");
        // Drops runs of tags holding a single space before their closing tags, e.g. "<p><b>
        // </b></p>" becomes "".
        Matcher styleMatcher4 = styleFilter4.matcher(newstr);
        newstr = styleMatcher4.replaceAll("");

        return newstr;
    }


    /**
     * 获取本地语音文件缓存大小
     *
     */
    public String getSpeechCacheSize(Context context) {
        File f = new File(SpeechRecognizerXf.getSpeechDir(context));
        // Returns "" when the directory is missing or sizing it throws. A path that exists but is
        // not a directory gives "0B".
        if (!f.exists()) return "";
        String fileSizeString = "";
        long size = 0;
        try {
            if (f.isDirectory()) {
                size = getDirectorySize(f);
            }
        } catch (Exception e) {
            return "";
        }
        fileSizeString = formatFileSize(size);

        return fileSizeString;
    }


    /**
     * 统计HTML文本的字数
     *
     */
    public int countWords(String html) {
        if (html == null) return 0;

        String text = stripHtmlTags(html);

        if (text.isEmpty()) return 0;

        String patternStr = "[\u4e00-\u9fa5]";
        // Each CJK ideograph counts as one word: num is how many were removed here. The rest is
        // split on runs of punctuation, symbols, separators and whitespace.
        String chinese = text.replaceAll(patternStr, "");
        String pattern = "[\\p{P}\\p{S}\\p{Z}\\s]+";

        String[] others = chinese.split(pattern);
        int num = text.length() - chinese.length();
        int wordcount = others.length;
        //判断首位，避免正则截取后首位为空的情况
        if (others.length > 0 && others[0].length() < 1) wordcount--;
        if (others.length > 1 && others[others.length - 1].length() < 1) wordcount--;
        // For "你好 world, hi": num = 2, " world, hi" splits into ["", "world", "hi"], giving 3 - 1
        // = 2, so the total is 4.
        return num + wordcount;

    }

    //将该内容中的网址格式化成超链接
    public String linkify(String inputString) {
        final String regex = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9" +
                "\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9" +
                "\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
        Pattern patt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        Matcher matcher = patt.matcher(inputString);

        String tempString = "";
        // pos marks the end of the previous match. Text between matches is copied unchanged, and
        // each match becomes an anchor whose href and text are both the URL.
        int pos = 0;
        try {
            while (matcher.find()) {
                tempString += inputString.substring(pos, matcher.start());
                tempString += "<a href" + "=\"" + matcher.group() + "\" target='_blank'>"
                        + matcher.group() + "</a>";
                pos = matcher.end();
            }
            // Appends the text after the last match; with no matches the whole input is copied.
            tempString += inputString.substring(pos);
        } catch (Exception ex) {
            // Any exception while building the output returns the input unchanged.
            return inputString;
        }
        return tempString;
    }

    /**
     * 将 nameList 的字符数据源，显示在 context 上
     */
    public ArrayAdapter<String> createSpinnerAdapter(final Context context, String[] nameList, boolean textColorGray) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, nameList) {
            // Both the closed spinner view and every drop-down row pass through here. Recycled
            // views are restyled each time, so every row is full width, 40 dp tall, centred and,
            // if requested, gray.
            public final View changeStyle(View v) {
                //居中
                TextView text = v.findViewById(android.R.id.text1);
                ViewGroup.LayoutParams params = text.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = DensityUtil.dpToPx(context, 40.0F);
                text.setLayoutParams(params);
                text.setGravity(Gravity.CENTER);
                if (textColorGray)
                    text.setTextColor(ContextCompat.getColor(context, R.color.textColorGray));//颜色
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return changeStyle(super.getDropDownView(position, convertView, parent));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return changeStyle(super.getView(position, convertView, parent));
            }
        };
    }

    /**
     * 配置App快捷方式
     */
    public void setupAppShortcuts(Context context) {
        // Dynamic shortcuts need API 25 (N_MR1); on older versions the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

            // All dynamic shortcuts are removed first, so the four below replace whatever an
            // earlier call set.
            shortcutManager.removeAllDynamicShortcuts();
            // Launcher order comes from rank, not from the list passed below: speech 0, photo 1,
            // scan 2, input 4.
            ShortcutInfo add_photo = new ShortcutInfo.Builder(context, "short_add_photo")
                    .setRank(1)
                    .setShortLabel(context.getString(R.string.addPhoto))
                    .setLongLabel(context.getString(R.string.addPhoto))
                    .setIcon(Icon.createWithResource(context, R.drawable.add_photo_round))
                    .setIntent(createAddIntent(context, ThingHelper.AddMode.Photo))
                    .build();
            ShortcutInfo addScan = new ShortcutInfo.Builder(context, "short_add_scan")
                    .setRank(2)
                    .setShortLabel(context.getString(R.string.addScan))
                    .setLongLabel(context.getString(R.string.addScan))
                    .setIcon(Icon.createWithResource(context, R.drawable.add_scan_round))
                    .setIntent(createAddIntent(context, ThingHelper.AddMode.Scan))
                    .build();
            ShortcutInfo add_speech = new ShortcutInfo.Builder(context, "short_add_speech")
                    .setRank(0)
                    .setShortLabel(context.getString(R.string.addSpeech))
                    .setLongLabel(context.getString(R.string.addSpeech))
                    .setIcon(Icon.createWithResource(context, R.drawable.add_mic_round))
                    .setIntent(createAddIntent(context, ThingHelper.AddMode.Speech))
                    .build();

            ShortcutInfo inputAdd = new ShortcutInfo.Builder(context, "input_add")
                    .setRank(4)
                    .setShortLabel(context.getString(R.string.add))
                    .setLongLabel(context.getString(R.string.add))
                    .setIcon(Icon.createWithResource(context, R.drawable.add_round))
                    .setIntent(createAddIntent(context, ThingHelper.AddMode.Input))
                    .build();
            shortcutManager.setDynamicShortcuts(Arrays.asList(inputAdd, add_speech, add_photo,
                    addScan));
        }

    }

    // 添加事物快捷方式
    public final Intent createAddIntent(Context context, ThingHelper.AddMode addMode) {
        Intent addIntent = new Intent();
        addIntent.setClass(context, ThingActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        // Every value travels as a string, with enums passed by name(). An empty Id and the
        // configured default folder as parent describe a new child item.
        bundle.putString("doType", ThingHelper.DoType.AddChild.name());
        bundle.putString("addMode", addMode.name());
        bundle.putString("Id", "");
        bundle.putString("ParendId", ConfigCenter.getDefaultFolderId());
        bundle.putString("defTagIds", "");
        bundle.putString("defTime", "");
        addIntent.putExtras(bundle);
        return addIntent;
    }


}
