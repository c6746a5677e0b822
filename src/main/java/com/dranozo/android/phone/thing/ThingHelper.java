/*
 * Turns things and schedule names into display text and date ranges, builds small PNG thumbnails
 * from image attachments off the UI thread, starts ThingActivity with Intent extras for add, edit,
 * merge and copy, builds nested HTML of things for sharing, and describes recurrence rules in
 * words. getScheduleTime and getDateTimeByExpr map keys to start/end Calendar pairs, and
 * getScheduleName reuses getScheduleTime so its week labels match the queried range. The row text
 * builders (appendTime, getTimeTagStr, getTimeTagStrForTree, getTagClildSumStr) read the static
 * spans and colours that initListResour fills. initListResour must therefore run before any of
 * them; until then the spans are null and the colours are 0. The date formats and cached bitmaps
 * are static, so every caller shares them.
 */
package com.dranozo.android.phone.thing;

import app.http.AnnexFileCrypto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.UserLimitDialogs;
import com.dranozo.android.phone.list.FolderChildsListActivity;
import com.dranozo.android.phone.list.RecycleActivity;
import com.dranozo.android.phone.list.TreeListActivity;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.RecurRule;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.dialog.PasswordSetFragment;

import androidx.core.content.ContextCompat;

import app.ui.DensityUtil;

import annex.AnnexEntry;

/**
 * Mixes static helpers with instance methods. initListResour and setImgCacheNull are instance
 * methods but write static fields, so calling them on any instance changes what every static
 * formatter uses.
 */
public class ThingHelper {
    /**
     * Separates the start and end parts in the strings built by getCalendarTimeStrForAdd and
     * getScheduleTimeStr, and appendTime puts it between the start and end dates.
     */
    public static final String TIME_SPLITER = "~";
    /**
     * In getBodyIncludeClilds each id entry may be "thingId,recurId". The part before the comma
     * identifies the thing, and the part after it is passed to loadThing as the recur id.
     */
    public static final String ID_SPLIT_MARK = ",";

    /**
     * Used by getDateStr for dates in the current year that fall outside yesterday through the day
     * after tomorrow; the fifth of March prints as "3-5". These formats take the default locale
     * when the class loads.
     */
    private static SimpleDateFormat ymFormat = new SimpleDateFormat("M-d"); //M-d
    private static SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyy-M-d");//yyyy-M-d
    /**
     * Appended after the relative day word in getDateStr, so 09:05 prints as "9:05" and 14:30 as
     * "14:30".
     */
    private static SimpleDateFormat hmFormat = new SimpleDateFormat("H:mm");  //H:mm
    /**
     * Gives the short weekday name in the default locale, for example "Mon" in English; getWeekNo
     * reshapes it.
     */
    private static SimpleDateFormat weekFormat = new SimpleDateFormat("E");   //E

    //region 日程图表

    public static final String ScheToday = "ScheToday"; //日程今天
    public static final String ScheTomorrow = "ScheTomorrow"; //日程明天
    public static final String ScheAfterTomorrow = "ScheAfterTomorrow"; //日程后天
    public static final String Sche7day = "Sche7day"; //日程七天。从今天开始到7天以内
    public static final String ScheThisWeek = "ScheThisWeek"; //日程当前周
    public static final String ScheNextWeek = "ScheNextWeek"; //下一周
    public static final String ScheThisMonth = "ScheThisMonth"; //日程本月
    public static final String ScheNextMonth = "ScheNextMonth"; //日程下月

    /**
     * Builds a label followed by a date part, and only the date part gets the 14dp size (minName)
     * or 16dp size. For the two month keys nothing follows the label, so start equals the length
     * and the size span covers no characters.
     */
    public static CharSequence getScheduleName(Context ctx, String dateTime, boolean minName) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        int start = 0;
        // The default label shares the today branch, so an unknown key shows today. A null key
        // throws, because switching on a null String raises NullPointerException.
        switch (dateTime) {
            case ScheToday: //今天
            default:
                ssb.append(ctx.getString(R.string.today)).append("  ");
                start = ssb.length();
                ssb.append(DateTime.formatMonthDayWeek(Calendar.getInstance()));
                break;
            case ScheTomorrow: //明天
                ssb.append(ctx.getString(R.string.tomorrow)).append("  ");
                start = ssb.length();
                ssb.append(DateTime.formatMonthDayWeek(DateTime.addDays(Calendar.getInstance(), 1)));
                break;
            case ScheAfterTomorrow: //后天
                ssb.append(ctx.getString(R.string.afterTomorrow)).append("  ");
                start = ssb.length();
                ssb.append(DateTime.formatMonthDayWeek(DateTime.addDays(Calendar.getInstance(), 2)));
                break;
            case Sche7day: //七天内
                Calendar cal = Calendar.getInstance();
                // The weekday is read before cal moves forward, so it names today, not the last
                // day of the range.
                String ws = getWeekNo(cal);
                // Today plus six more days makes seven days in total, the same span that
                // getScheduleTime uses for Sche7day.
                cal.add(Calendar.DAY_OF_MONTH, 6); //从当天开始计算
                ssb.append(ctx.getString(R.string.day7)).append("  ");
                start = ssb.length();
                ssb.append(ctx.getString(R.string.today)).append(ws)
                        .append("~").append(DateTime.formatMonthDay(cal));
                break;
            case ScheThisWeek: //这一周
                ssb.append(ctx.getString(R.string.thisWeek)).append("  ");
                start = ssb.length();
                // Takes its dates from getScheduleTime, so the label shows exactly the range that
                // is queried for this week.
                Calendar[] thisw = getScheduleTime(ScheThisWeek);
                ssb.append(DateTime.formatMonthDay(thisw[0])).append("~")
                        .append(DateTime.formatMonthDay(thisw[1]));
                break;
            case ScheNextWeek: //下一周
                ssb.append(ctx.getString(R.string.nextWeek)).append("  ");
                start = ssb.length();
                Calendar[] next1 = getScheduleTime(ScheNextWeek);
                ssb.append(DateTime.formatMonthDay(next1[0])).append("~")
                        .append(DateTime.formatMonthDay(next1[1]));
                break;
            case ScheThisMonth: //这个月
                // The month keys show only the word with no dates, so no two spaces are appended
                // before start is taken.
                ssb.append(ctx.getString(R.string.thisMonth));
                start = ssb.length();
                break;
            case ScheNextMonth: //下个月
                ssb.append(ctx.getString(R.string.nextMonth));
                start = ssb.length();
                break;
        }
        // Sizes only the text from start onward, so the leading word keeps the view's own text
        // size.
        ssb.setSpan(new AbsoluteSizeSpan(DensityUtil.dpToPx(ctx, minName ? 14f : 16f)),
                start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Returns "" when dateTime cannot be parsed. Calendar.MONTH counts from zero, so month index 2
     * becomes 3 before the unit string is appended.
     */
    public static CharSequence getCalendarName(Context ctx, String dateTime) {
        Calendar cal = DateTime.parseDateTime(dateTime);
        if (cal == null)
            return "";
        return cal.get(Calendar.YEAR) +
                ctx.getString(R.string.year) +
                (cal.get(Calendar.MONTH) + 1) +
                ctx.getString(R.string.month) +
                cal.get(Calendar.DAY_OF_MONTH) +
                ctx.getString(R.string.day_ri);
    }

    /**
     * 获取dateTime的日历时间
     *
     * @return [0]startTime; [1]endTime
     */
    public static Calendar[] getCalendarTime(String dateTime) {
        // Unlike getCalendarName, a parse failure does not return empty here; it falls back to the
        // current moment, so callers always get today's range.
        Calendar cal = DateTime.parseDateTime(dateTime);
        if (cal == null)
            cal = Calendar.getInstance();
        // The clone gives the end bound its own Calendar, so moving one copy to the start of the
        // day and the other to the end of the day cannot change the same object.
        Calendar eCal = (Calendar) cal.clone();
        return new Calendar[]{DateTime.toStartOfDay(cal), DateTime.toEndOfDay(eCal)};
    }

    /**
     * 根据日程来获取添加日程的时间
     */
    public static String getCalendarTimeStrForAdd(String dateTime) {
        // Returns "" on a parse failure. Otherwise the start is the day with
        // DateTime.setDefaultTime applied and the end is the end of that same day, joined by
        // TIME_SPLITER.
        Calendar cal = DateTime.parseDateTime(dateTime);
        if (cal == null)
            return "";
        Calendar eCal = (Calendar) cal.clone();
        return DateTime.formatDateMinute(DateTime.setDefaultTime(cal)) + TIME_SPLITER +
                DateTime.formatDateMinute(DateTime.toEndOfDay(eCal));
    }

    //获取日程的时间格式
    public static String getScheduleTimeStr(String dateTime) {
        // If no start comes back, the range falls back to now through the end of today. The start
        // then still goes through setDefaultTime, like any other start.
        Calendar[] cals = getScheduleTime(dateTime);
        if (cals[0] == null) {
            cals[0] = Calendar.getInstance();
            cals[1] = DateTime.toEndOfDay(Calendar.getInstance());
        }
        return DateTime.formatDateMinute(DateTime.setDefaultTime(cals[0])) + TIME_SPLITER +
                DateTime.formatDateMinute(cals[1]);
    }

    //根据日程名得到日程的时间段
    public static Calendar[] getScheduleTime(String dateTime) {
        // Returns {start, end}. Every branch sets both ends, and the default branch (unknown keys)
        // returns today.
        Calendar sDt = null, eDt = null;

        switch (dateTime) {
            case ScheToday: //今天
            default:
                sDt = Calendar.getInstance();
                sDt = DateTime.toStartOfDay(sDt);
                eDt = DateTime.toEndOfDay(Calendar.getInstance());
                break;
            case ScheTomorrow: //明天
                sDt = DateTime.addDays(Calendar.getInstance(), 1);
                sDt = DateTime.toStartOfDay(sDt);
                eDt = DateTime.addDays(Calendar.getInstance(), 1);
                eDt = DateTime.toEndOfDay(eDt);
                break;
            case ScheAfterTomorrow: //后天
                sDt = DateTime.addDays(Calendar.getInstance(), 2);
                sDt = DateTime.toStartOfDay(sDt);
                eDt = DateTime.addDays(Calendar.getInstance(), 2);
                eDt = DateTime.toEndOfDay(eDt);
                break;
            case Sche7day: //七天内
                sDt = Calendar.getInstance();
                sDt = DateTime.toStartOfDay(sDt);
                eDt = DateTime.addDays(Calendar.getInstance(), 6);
                eDt = DateTime.toEndOfDay(eDt);
                break;
            case ScheThisWeek: //这一周
                sDt = Calendar.getInstance();
                // weekDayOf decides which day the week starts on. The end is then taken six days
                // later, which gives a seven-day week.
                sDt = DateTime.weekDayOf(sDt);
                DateTime.toStartOfDay(sDt);
                eDt = DateTime.addDays(sDt, 6);
                DateTime.toEndOfDay(eDt);
                break;
            case ScheNextWeek: //下一周
                sDt = Calendar.getInstance();
                sDt = DateTime.weekDayOf(sDt);
                // Moving the week start forward by seven days gives the following week, with the
                // same six-day offset to its end.
                sDt.add(Calendar.DAY_OF_MONTH, 7); //加上下一周
                DateTime.toStartOfDay(sDt);
                eDt = DateTime.addDays(sDt, 6);
                DateTime.toEndOfDay(eDt);
                break;
            case ScheThisMonth: //这个月
                sDt = DateTime.firstDayOfMonth(Calendar.getInstance());
                sDt = DateTime.toStartOfDay(sDt);
                // The last day of the month is worked out from the first: the 1st plus one month
                // minus one day is the 30th in a 30-day month and the 28th or 29th in February.
                eDt = (Calendar) sDt.clone();
                eDt.add(Calendar.MONTH, 1);
                eDt.add(Calendar.DAY_OF_MONTH, -1);
                eDt = DateTime.toEndOfDay(eDt);
                break;
            case ScheNextMonth: //下个月
                sDt = DateTime.firstDayOfMonth(Calendar.getInstance());
                // The month is added after firstDayOfMonth, so the day stays the 1st and no
                // short-month overflow can happen.
                sDt.add(Calendar.MONTH, 1);
                sDt = DateTime.toStartOfDay(sDt);
                eDt = (Calendar) sDt.clone();
                eDt.add(Calendar.MONTH, 1);
                eDt.add(Calendar.DAY_OF_MONTH, -1);
                eDt = DateTime.toEndOfDay(eDt);
                break;
        }

        return new Calendar[]{sDt, eDt};
    }
    //endregion

    /**
     * 追加时间
     */
    public static void appendTime(Context ctx, Thing thing, SpannableStringBuilder ssb, boolean showWeekNo) {
        //时间
        boolean isFolder = thing.getThingType() == Thing.ThingType.Folder;
        // Appends the date part of a list row and colours it from the static colours, so
        // initListResour must have run first. Folders get only their last edit date. Other things
        // get the start date, then either the finish date or the due date.
        int start = ssb.length();
        String dateStr;
        if (isFolder) {//文件夹显示最后修改时间
            dateStr = DateTime.formatDate(thing.getLastEditTime());
        } else {
            dateStr = getDateStr(ctx, thing.getDtStart());//开始时间
        }
        // getWeekNo(null) returns "", so a thing without a start time adds nothing here.
        if (!isFolder && showWeekNo) //文件夹不显示星期
            dateStr += getWeekNo(thing.getDtStart());

        ssb.append(dateStr);
        // Folders stop after the date: no colour span and no end time.
        if (isFolder)
            return;

        Calendar now = Calendar.getInstance();
        // A start date that DateTime.isNear reports as near now gets the near colour; any other
        // start date is grey.
        if (DateTime.isNear(now, thing.getDtStart())) {
            ssb.setSpan(new ForegroundColorSpan(mNearColor), start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            ssb.setSpan(new ForegroundColorSpan(mTextColorGray), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Empty only when getDateStr got a null start, since every non-null date formats to text.
        // In that case no separator is written before the end date.
        boolean noStartDate = dateStr.isEmpty();

        //结束时间
        start = ssb.length();
        // A finish date takes precedence: when it is set the due date is not shown at all.
        if (thing.getDtFinish() != null) {
            dateStr = getDateStr(ctx, thing.getDtFinish());//完成
            if (!noStartDate) //有开始时间
                ssb.append(TIME_SPLITER);
            ssb.append(dateStr);
            // When a separator was appended, the span starts one character later so the "~" is not
            // painted in the finish colour.
            ssb.setSpan(new ForegroundColorSpan(mFinishColor),
                    !noStartDate ? start + 1 : start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            if (thing.getDtEnd() != null) {
                dateStr = getDateStr(ctx, thing.getDtEnd());//到期
                if (!noStartDate) //有开始时间
                    ssb.append(TIME_SPLITER);
                ssb.append(dateStr);
                // The overdue colour needs both isOutTime and isSchedule. An overdue non-schedule
                // thing falls through to the near check or grey.
                if (thing.isOutTime() && thing.isSchedule()) { //已过期
                    ssb.setSpan(new ForegroundColorSpan(mOutTimeColor),
                            !noStartDate ? start + 1 : start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (DateTime.isNear(now, thing.getDtEnd())) {
                    ssb.setSpan(new ForegroundColorSpan(mNearColor),
                            !noStartDate ? start + 1 : start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    ssb.setSpan(new ForegroundColorSpan(mTextColorGray),
                            !noStartDate ? start + 1 : start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }


    //region 附件缩略图

    /**
     * 获取事件缩略目录
     */
    public static String getThingThumbnailDir(Context ctx) {
        // Returns "" rather than null when there is no context or getExternalFilesDir gives null,
        // which happens when shared storage is unavailable. Callers check for the empty result.
        if (ctx == null)
            return "";
        // The directory is a "ThingThumbnail" folder inside the app's external files area, and
        // getExternalFilesDir creates it if needed.
        File dir = ctx.getExternalFilesDir("ThingThumbnail");
        if (dir == null)
            return "";
        return dir.getPath();
    }

    /**
     * 生成事件的缩略图
     */
    public static void buildThingThumbnail(final Context ctx, final Thing thing, final List<String> fileNameLs) {
        // Null things and folders are ignored. Every other thing first has its old thumbnail
        // deleted on the timer thread, and a new one is built only when the thing is not encrypted
        // and has file names.
        if (thing == null || thing.getThingType() == Thing.ThingType.Folder)
            return;
        // The task runs on the Timer's own background thread about 100 ms later. The file work
        // therefore happens off the caller's thread, and the method returns before the thumbnail
        // exists.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() { //稍稍的延时一点
            @Override
            public void run() {
                // Cancelling the timer as soon as the single task starts lets its thread end once
                // run returns.
                timer.cancel();
                if (ctx == null)
                    return;

                String thumbDir = getThingThumbnailDir(ctx);
                if (thumbDir == null || thumbDir.isEmpty())
                    return;
                thumbDir += File.separator;

                // Thumbnails are named "<thingId>.png". This is the same naming as
                // buildNoteThumbnailForAnnexArrAsync, so the two methods write the same file for a
                // thing.
                String thumbnailPath = thumbDir + thing.getThingId() + ".png";
                File thumbnail = new File(thumbnailPath);
                // The delete runs before the encryption and empty-list checks, so an encrypted
                // thing or an empty list ends up with no thumbnail at all.
                if (thumbnail.exists()) //更新图片
                    thumbnail.delete();
                //生成缩略图
                if (thing.isEncrypt() || fileNameLs == null || fileNameLs.size() < 1)
                    return; //待处理图片文件
                // buildAnnexThumbnail opens each entry of fileNameLs directly with new
                // File(fileName), so the entries must already be full paths.
                String annexPath = AnnexUtil.getAnnexDir(ctx);
                ThingHelper.buildAnnexThumbnail(fileNameLs, annexPath, thumbnailPath);
            }
        }, 100);
    }

    /**
     * 构建便签附件的缩放图
     */
    public static void buildNoteThumbnailForAnnexArrAsync(final Context ctx, AnnexEntry annex) {
        // Only image attachments are handled. The work runs on a new thread, so this returns at
        // once.
        if (!annex.isImage())
            return;
        final AnnexEntry fAnnex = annex;

        //如果已经生成缩略图，则不作处理，避免多次生成缩略图
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The attachment path is the annex directory joined directly to the stored file
                // path with no separator added, so the stored path must supply its own leading
                // separator if one is needed.
                String annexPath = AnnexUtil.getAnnexDir(ctx);//附件目录
                String thumbnailPath = ThingHelper.getThingThumbnailDir(ctx) + File.separator;
                File annexFile = new File(annexPath + fAnnex.getFilePath());
                if (!annexFile.exists())
                    return;
                String thumbnailFullPath = thumbnailPath + fAnnex.getThingId() + ".png";
                // Unlike buildThingThumbnail, an existing "<thingId>.png" is never replaced here.
                // The first image to produce a thumbnail keeps it.
                if (new File(thumbnailFullPath).exists())
                    return; //已存在就不重复工作

                //thing
                Thing thing = ThingSys.loadThing(fAnnex.getThingId(), "");

                //跳过加密事件
                if (thing != null && !thing.isEncrypt()) {
                    // The thing is loaded with an empty recur id. A missing or encrypted thing
                    // skips the thumbnail.
                    Bitmap bp = ThingHelper.getImageThumbnail(annexFile.getPath());
                    if (bp == null)
                        return;

                    try {
                        // Scaled images are either 64 or 44 pixels wide. A 44-pixel image is drawn
                        // at x=10 on the 64-pixel canvas, leaving 10 pixels on each side. A
                        // 64-pixel image is drawn at x=0.
                        float left = bp.getWidth() > 60 ? 0 : 10f;
                        Bitmap.Config config = Bitmap.Config.ARGB_8888;
                        // The output is always 64 pixels wide and as tall as the scaled image.
                        int trueWidth = 64;
                        int trueHeight = bp.getHeight();
                        Bitmap newBitmap = Bitmap.createBitmap(trueWidth, trueHeight, config);
                        Canvas canvas = new Canvas(newBitmap);//把创建的位图作为画板
                        canvas.drawBitmap(bp, left, 0, null);//在画板上画出原位图
                        canvas.save();
                        canvas.restore();//恢复画布

                        // try-with-resources closes the stream even when compress or flush throws.
                        // Any exception is printed and swallowed, so the caller never learns of a
                        // failure.
                        try (FileOutputStream foStream = new FileOutputStream(thumbnailFullPath)) {
                            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, foStream);// 把位图输出到指定的文件中
                            foStream.flush();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Walks the list in order: files that are missing or fail to decode are skipped. The first
     * file that yields a thumbnail is written and returns true. Returns false when none works.
     */
    private static boolean buildAnnexThumbnail(List<String> fileNameLs, String annexPath, String thumbnailFullPath) {
        for (String fileName : fileNameLs) {
            File file = new File(fileName);
            if (!file.exists())
                continue;

            // getImageThumbnail returns null for anything it cannot decode, so non-image files in
            // the list are passed over.
            Bitmap bp = getImageThumbnail(file.getPath());
            if (bp == null)
                continue;
            try {
                // Any earlier file at the target path is removed before the new PNG is written.
                File tf = new File(thumbnailFullPath);
                if (tf.exists()) tf.delete();
                float left = bp.getWidth() > 60 ? 0 : 10f;
                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                int trueWidth = 64;
                int trueHeight = bp.getHeight();
                Bitmap newBitmap = Bitmap.createBitmap(trueWidth, trueHeight, config);
                Canvas canvas = new Canvas(newBitmap);//把创建的位图作为画板
                canvas.drawBitmap(bp, left, 0, null);//在画板上画出原位图
                canvas.save();
                canvas.restore();//恢复画布

                try (FileOutputStream fos = new FileOutputStream(thumbnailFullPath)) {
                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);// 把位图输出到指定的文件中
                    fos.flush();
                }
                // Returning here stops after the first success. An exception while writing falls
                // to the catch, and the loop goes on to the next file.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Decodes in two passes: first only the bounds, then a subsampled bitmap, which is then
     * cropped to 64 pixels wide (wide images) or 44 pixels wide. Any failure, including a file
     * that does not decode, ends in the catch and returns null.
     */
    private static Bitmap getImageThumbnail(String imgPath) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight. That is why its bitmap result is overwritten below.
            opts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
            // 获取到这个图片的原始宽度和高度
            int picWidth = opts.outWidth;
            // Images wider than 1.2 times their height get a 64-pixel thumbnail, others 44. A
            // 4000x3000 photo (ratio 1.33) gets 64, and a 3000x4000 photo (0.75) gets 44.
            int picHeight = opts.outHeight;
            //按宽高比确定缩略图宽度
            int width = (float) picWidth / picHeight > 1.2 ? 64 : 44;
            // The sample size is the original width divided by the target width: 4000/64 = 62.
            // BitmapFactory rounds this down to a power of two, 32, so the photo decodes at about
            // 125x93.
            opts.inSampleSize = 1;
            // 根据缩略图宽度和图片宽度计算出缩放比例
            int scaleX = picWidth / width;
            // A width smaller than the target gives 0 and keeps sample size 1. A file that cannot
            // be read reports width -1, which also gives sample size 1.
            if (scaleX > 0) opts.inSampleSize = scaleX;
            // 根据计算的到的缩放比例，缩放图片
            opts.inJustDecodeBounds = false;
            // For an unreadable file this decode returns null. The getHeight call below then
            // throws, and the catch turns that into a null result.
            bitmap = BitmapFactory.decodeFile(imgPath, opts);
            // 裁剪为缩略图
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, bitmap.getHeight(),
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // extractThumbnail crops to the chosen width and keeps the decoded height, so the
            // 125x93 example becomes 64x93. OPTIONS_RECYCLE_INPUT lets the intermediate bitmap be
            // recycled.
            return bitmap;
        } catch (Exception ex) {
            // Every exception becomes null. Callers treat that as "no thumbnail" and do not log
            // it.
            return null;
        }
    }

    //endregion

    //region 加密-解密

    /**
     * 数据与内容加密-解密
     */
    public void dataAndAnnexEncryDecry(Context context, List<Thing> things, boolean encode, boolean dataIncludeAnnex) {
        // A null or empty list does nothing. Otherwise the list and both flags go to
        // EncryAsyncTask, and this call returns before that task's work is done.
        if (things == null || things.size() < 1)
            return;
        new EncryAsyncTask(context, things, encode, dataIncludeAnnex).execute("");
    }


    /**
     * 检测回收站是否超标
     *
     * @param context
     */
    public void checkRecycle(final Context context) {
        // Counts the recycle bin synchronously on the caller's thread. The dialog appears only
        // when the count exceeds 300, and it uses the platform AlertDialog, not the appcompat one.
        int tCount = new ThingSys().countRecycle();
        if (tCount > 300) {
            // Confirming opens RecycleActivity. Cancelling only closes the dialog, and the prompt
            // shows again on the next call while the count stays above 300.
            new android.app.AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.recycleCountMsg))
                    .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, RecycleActivity.class));
                            dialog.dismiss();
                        }
                    }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }
    //endregion

    /**
     * 获取星期天数
     */
    public static String getWeekNo(Calendar cal) {
        //星期
        if (cal == null)
            return "";
        // Returns "" for a null calendar. The result always starts with a dot, so it can be
        // appended straight after a date, as appendTime does.
        String week = weekFormat.format(cal.getTime());
        // In Chinese the first character of the localised weekday name is dropped. In other
        // languages the whole name is kept, so English gives ".Mon".
        if (ConfigCenter.isChinese())
            week = "." + week.substring(1);
        else
            week = "." + week;
        return week;
    }

    /**
     * 格式化日期
     */
    public static String getDateStr(Context ctx, Calendar date) {
        // A null date gives "", and appendTime uses that empty result to mean there is no start
        // date.
        if (date == null)
            return "";
        Calendar dNow = Calendar.getInstance();
        dNow = DateTime.toStartOfDay(dNow);
        // The clone is needed because the start-of-day step below applies to d. Without it the
        // caller's date would lose its time, and hmFormat below reads the time from the original
        // date.
        Calendar d = (Calendar) date.clone();
        d = DateTime.toStartOfDay(d);
        // Both dates are truncated to the start of the day before subtracting, so the difference
        // is near a whole number of days and is rounded to it. For example, tomorrow 09:00 minus today 18:00 gives
        // 86,400,000 ms / 86,400,000 = 1, which means tomorrow.
        long dayInterval = Math.round((d.getTimeInMillis() - dNow.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
        String str;
        // Only today, yesterday, tomorrow and the day after tomorrow get a word plus H:mm. Any
        // other distance gets a date without time, for example "3-5" three days ahead in the
        // current year.
        switch ((int) dayInterval) {
            case 0: //今天
                str = ctx.getString(R.string.today) + hmFormat.format(date.getTime());
                break;
            case -1: //昨天
                str = ctx.getString(R.string.yesterday) + hmFormat.format(date.getTime());
                break;
            case 1: //明天
                str = ctx.getString(R.string.tomorrow) + hmFormat.format(date.getTime());
                break;
            case 2: //后天
                str = ctx.getString(R.string.afterTomorrow) + hmFormat.format(date.getTime());
                break;
            default:
                // The year check compares against today's year, so a date in another year, past or
                // future, gets the yyyy-M-d form.
                boolean isCurrentYear = date.get(Calendar.YEAR) == dNow.get(Calendar.YEAR);
                if (isCurrentYear)
                    str = ymFormat.format(date.getTime());
                else
                    str = ymdFormat.format(date.getTime());

                break;
        }

        return str;
    }

    /**
     * 格式化标签字符串
     */
    public static String getTagStr(Thing thing) {
        // The stored tags string loses its first and last characters, so "xabcx" becomes "abc".
        // Strings of two characters or fewer give "".
        String tags = thing.getTags();
        return tags.length() > 2 ? tags.substring(1, tags.length() - 1) : "";
    }


    //region resour

    private static ImageSpan mArrowDown;
    /**
     * These spans and colours are written only by initListResour and read by the row builders.
     * Each ImageSpan instance is reused across every string built afterwards.
     */
    private static ImageSpan mRepeatSpan;
    private static ImageSpan mLockSpan;
    private static ImageSpan mRemarkSpan;
    private static ImageSpan mAlarmSpan;
    /**
     * Index 0 to 4 hold colours for priorities 1 to 5. getTimeTagStr reads index priority-1 only
     * for priorities of 2 and above.
     */
    private static int[] mLevelColorArray;
    /**
     * Grey for ordinary dates and tags. In night mode with noUseOld it is the light grey resource
     * instead of the skin colour.
     */
    private static int mTextColorGray;
    private static int mOutTimeColor; //已过期的颜色
    private static int mFinishColor; //完成的颜色
    private static int mNearColor; //临近的颜色
    /**
     * Pixel size for 14dp, applied to the time and tag text in tree rows.
     */
    private static int mMinTextSize; //最小字体大小

    /**
     * Decoded on the first getFolderBitmap call and then reused; the ctx passed on later calls is
     * ignored.
     */
    private static Bitmap mBitmapFolder = null;

    /**
     * Each of these three getters decodes its drawable only once per process, while its field is
     * null. setImgCacheNull resets only the thing bitmap, so only that one is decoded again.
     */
    public static Bitmap getFolderBitmap(Context ctx) {
        if (mBitmapFolder == null) {
            mBitmapFolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.folder); //文件夹图表，可换皮肤
        }
        return mBitmapFolder;
    }

    private static Bitmap mBitmapThing = null;

    public static Bitmap getThingBitmap(Context ctx) {
        if (mBitmapThing == null) {
            mBitmapThing = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.file); //文件图形，可换皮肤
        }
        return mBitmapThing;
    }

    private static Bitmap mBitmapTag = null;

    public static Bitmap getTagBitmap(Context ctx) {
        if (mBitmapTag == null) {
            mBitmapTag = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.tag); //标签，可换皮肤
        }
        return mBitmapTag;
    }

    /**
     * Needs mArrowDown from initListResour. The arrow image replaces the second of two spaces, and
     * the first space stays as a gap before it.
     */
    public static SpannableStringBuilder getTagClildSumStr(Tag tag) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("  ");
        // The span covers only index 1, the second space, so the drawable draws in place of that
        // one character.
        ssb.setSpan(mArrowDown, 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(String.valueOf(tag.getThingsSum()));
        return ssb;
    }

    /**
     * Looks up a drawable named "ico_folder" plus the index, for example "ico_folder3", in the
     * hard-coded package. getIdentifier returns 0 when no such resource exists.
     */
    public static int getFolderImageResId(Context ctx, int folderColorIndex) {
        return ctx.getResources().getIdentifier("ico_folder" + folderColorIndex,
                "drawable", "com.dranozo.android.phone");
    }

    /**
     * Builds a tree row caption: a leading space and the time without weekday, all at the small
     * size, then icons for lock or remark, alarm and repeat, and optionally grey tags. Needs
     * initListResour to have run.
     */
    public static SpannableStringBuilder getTimeTagStrForTree(Context ctx, Thing thing, boolean showTagStr) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int start = ssb.length();
        // The leading space separates the caption from what comes before it, and the size span
        // from index 0 covers it too.
        ssb.append(" ");

        //时间
        appendTime(ctx, thing, ssb, false);
        // This span covers every colour span that appendTime just added, so the whole time part is
        // drawn at mMinTextSize.
        ssb.setSpan(new AbsoluteSizeSpan(mMinTextSize), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The lock and remark icons exclude each other: an encrypted thing never shows the remark
        // icon even when it has a body.
        if (thing.isEncrypt()) { //加密  如果有加密就不显示备注
            start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mLockSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (thing.hasBody()) { //图标
            start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mRemarkSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //闹钟
        if (thing.hasAlarm()) {
            start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mAlarmSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //重复
        if (thing.getRecurType() != Thing.ThingRecurType.NoRecur) {
            start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mRepeatSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The tag text is styled twice over the same range, once for grey and once for the small
        // size. The two leading spaces are included in both.
        if (showTagStr) { //标签
            start = ssb.length();
            ssb.append("  " + getTagStr(thing));
            ssb.setSpan(new ForegroundColorSpan(mTextColorGray), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int tagStart = start;
            ssb.setSpan(new AbsoluteSizeSpan(mMinTextSize), tagStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * A null thing gives an empty builder. The time includes the weekday, unlike the tree version,
     * and the time part keeps its normal size.
     */
    public static SpannableStringBuilder getTimeTagStr(Context ctx, Thing thing) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (thing == null)
            return ssb;

        //时间
        appendTime(ctx, thing, ssb, true);
        // Marks where the child count begins, so its colour span can cover the gap, the arrow and
        // the number together.
        int topStart = ssb.length();

        //子事物数
        if (thing.getChildSum() > 0) {
            // The arrow span goes on the second of the two spaces, as in getTagClildSumStr.
            ssb.append("  ");
            ssb.setSpan(mArrowDown, topStart + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(String.valueOf(thing.getChildSum()));
            int level = thing.getPriority(); //优先级
            // Priorities 0 and 1 use grey. Priority 3 reads index 2, the level3 colour.
            int clr = level < 2 ? mTextColorGray : mLevelColorArray[level - 1];
            ssb.setSpan(new ForegroundColorSpan(clr), topStart, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
        }

        if (thing.isEncrypt()) { //加密
            int start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mLockSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (thing.hasBody()) { //图标  如果有加密就不显示备注
            int start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mRemarkSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //闹钟
        if (thing.hasAlarm()) {
            int start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mAlarmSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        //重复
        if (thing.getRecurType() != Thing.ThingRecurType.NoRecur) {
            int start = ssb.length();
            ssb.append("  ");
            ssb.setSpan(mRepeatSpan, start + 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Only plain things show tags here, and the tags get no colour or size span, unlike
        // getTimeTagStrForTree.
        if (thing.getThingType() == Thing.ThingType.Thing) //文件
            ssb.append("  " + getTagStr(thing));

        return ssb;
    }

    /**
     * Fills all the static row resources. With noUseOld false it runs only once, when mRemarkSpan
     * is still null. With noUseOld true it always rebuilds, which is needed after a theme or
     * night-mode change.
     */
    public void initListResour(Context ctx, boolean noUseOld) {
        // mRemarkSpan serves as the "already built" flag because every full run sets it.
        if (!noUseOld && mRemarkSpan != null)
            return;
        int textColor = SkinUtil.getColor("textColor");//文本颜色

        if (noUseOld) {
            // Reads the night-mode bits of the current configuration. Only the noUseOld path
            // checks them; the other path always takes the skin grey.
            int nightMode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                mTextColorGray = ContextCompat.getColor(ctx, R.color.textColorGrayLight);
            } else {
                mTextColorGray = SkinUtil.getColor("textColorGray");
            }
            // On the rebuild path the arrow icon is tinted grey instead of the skin text colour.
            textColor = mTextColorGray;
        } else {
            mTextColorGray = SkinUtil.getColor("textColorGray");//灰色文本
        }
        mOutTimeColor = ContextCompat.getColor(ctx, R.color.timeOut);//过期时间
        mFinishColor = SkinUtil.getColor("flagColor");
        mNearColor = SkinUtil.getColor("nearColor");
        mMinTextSize = DensityUtil.dpToPx(ctx, 14);

        // The pixels in one dp scale every icon size. If dpToPx returns 3 for 1dp, the icons are
        // 33 pixels and the arrow 36.
        int dp = DensityUtil.dpToPx(ctx, 1);
        int size1 = dp * 11; //icon大小

        //备注
        Drawable drawable = ctx.getDrawable(R.drawable.ic_description);
        drawable.setTint(mTextColorGray);
        drawable.setBounds(0, 0, size1, size1);
        mRemarkSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        //子项
        drawable = ctx.getDrawable(R.drawable.ic_arrow_s_down);
        drawable.setTint(textColor);
        // The arrow is 12dp, one dp larger than the other icons, and size1 is reset to 11dp just
        // below, before the lock.
        size1 = dp * 12;
        drawable.setBounds(0, 0, size1, size1);
        mArrowDown = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        //加密
        size1 = dp * 11;
        // The lock, alarm and repeat icons all use the 11dp size1 set just above.
        drawable = ctx.getDrawable(R.drawable.ic_lock);
        drawable.setTint(mTextColorGray);
        drawable.setBounds(0, 0, size1, size1);
        mLockSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        //闹钟
        int flagColor = SkinUtil.getColor("flagColor"); //标识色
        drawable = ctx.getDrawable(R.drawable.ic_alarm);
        drawable.setBounds(0, 0, size1, size1);
        drawable.setTint(flagColor);
        mAlarmSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        //重复
        drawable = ctx.getDrawable(R.drawable.ic_repeat);
        drawable.setBounds(0, 0, size1, size1);
        drawable.setTint(flagColor);
        mRepeatSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

        //优先级颜色数组
        mLevelColorArray = new int[5];
        // Index 0 is the priority-1 colour. getTimeTagStr never reads it, because priorities below
        // 2 use grey.
        mLevelColorArray[0] = ContextCompat.getColor(ctx, R.color.toolImgColor);
        mLevelColorArray[1] = ContextCompat.getColor(ctx, R.color.level2);
        mLevelColorArray[2] = ContextCompat.getColor(ctx, R.color.level3);
        mLevelColorArray[3] = ContextCompat.getColor(ctx, R.color.level4);
        mLevelColorArray[4] = ContextCompat.getColor(ctx, R.color.level5);
    }

    /**
     * Only the thing bitmap is cleared, and the next getThingBitmap call decodes it again. The
     * folder and tag bitmaps stay cached.
     */
    public void setImgCacheNull() {
        mBitmapThing = null;
    }

    /**
     * The chosen value's name() goes into the "addMode" extra. openAdd checks the attachment limit
     * only for Photo.
     */
    public enum AddMode {
        Input,
        Photo,
        Speech,
        Scan
    }

    public enum ToForOpenEncryPw {
        edit,
        setEncry,//设置加密与去除
        merge,
        share,
        copyToOne
    }

    /**
     * The limit dialogs come first: a Photo add checks the attachment limit, then every add checks
     * the count limit. Either one returning true stops the launch.
     */
    public static void openAdd(Activity activity, FragmentManager fm, String slibingId,
                               String defTime, String defTagIds, DoType doType, AddMode addMode) {
        if (addMode == AddMode.Photo &&
                UserLimitDialogs.showAnnexLimit(activity, fm))
            return;

        if (UserLimitDialogs.showCountLimit(activity, fm))
            return;

        Intent intent = new Intent(activity, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("doType", doType.name());
        bundle.putString("addMode", addMode.name());
        // For AddChild the given id is the parent and goes to "ParendId" with an empty "Id". Every
        // other DoType sends it as "Id" with an empty "ParendId".
        bundle.putString("Id", doType == DoType.AddChild ? "" : slibingId);
        bundle.putString("ParendId", doType == DoType.AddChild ? slibingId : "");
        bundle.putString("defTagIds", defTagIds);
        bundle.putString("defTime", defTime);

        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Opens ThingActivity in edit mode for one thing. The recur id and the edit range go along so
     * the editor knows which occurrence, and how many, to change.
     */
    public static void openEdit(Context ctx, Thing thing, Thing.DoRange editRange) {
        if (thing == null)
            return;
        Intent intent = new Intent(ctx, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.Edit.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("Id", thing.getThingId());
        bundle.putString("RId", thing.getRecurId());
        bundle.putString("editRange", editRange.name());

        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    public static void openFolderChildsActivity(Context ctx, String folderId) {
        Intent intent = new Intent(ctx, FolderChildsListActivity.class);
        intent.putExtra("folderId", folderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    /**
     * When the merge notice flag is set, a dialog is shown first. Its button clears the flag and
     * calls openMerge again, which this time skips straight to the launch.
     */
    public static void openMerge(Context ctx, String thingIds) {
        ConfigCenter configCenter = new ConfigCenter();
        // Closing the dialog without its button leaves the flag set and opens nothing, so the
        // notice appears again next time.
        if (configCenter.isDisMergeMsg()) {
            new AlertDialog.Builder(ctx)
                    .setMessage(R.string.mergeMsg)
                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new ConfigCenter().setDisMergeMsg(false);
                            // The recursive call reads the flag after it was cleared, so it
                            // recurses only once.
                            openMerge(ctx, thingIds);
                        }
                    }).show();
            return;
        }
        Intent intent = new Intent(ctx, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.Merge.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("Id", thingIds);
        bundle.putString("RId", "");

        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    /**
     * Copy always uses the One range, so only this occurrence of a recurring thing is copied.
     */
    public void openCopy(Context ctx, Thing thing) {
        if (thing == null)
            return;
        Intent intent = new Intent(ctx, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.Copy.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("Id", thing.getThingId());
        bundle.putString("RId", thing.getRecurId());
        bundle.putString("editRange", Thing.DoRange.One.name());

        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    /**
     * Follows the same notice-then-recurse pattern as openMerge. A toast is shown just before
     * ThingActivity starts, and the ids go in "Id".
     */
    public void openCopyToOne(final Context ctx, String thingIds) {
        ConfigCenter configCenter = new ConfigCenter();
        if (configCenter.isDisCopyToOneMsg()) {
            new AlertDialog.Builder(ctx)
                    .setMessage(R.string.copyToOneMsg)
                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new ConfigCenter().setDisCopyToOneMsg(false);
                            openCopyToOne(ctx, thingIds);
                        }
                    }).show();
            return;
        }
        Toast.makeText(ctx, ctx.getString(R.string.beginDo), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(ctx, ThingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("doType", DoType.CopyToOne.name());
        bundle.putString("addMode", AddMode.Input.name());
        bundle.putString("Id", thingIds);
        bundle.putString("RId", "");
        bundle.putString("editRange", Thing.DoRange.One.name());

        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }
    //endregion

    public static void openTreeList(Context ctx, String thingId) {
        // FLAG_ACTIVITY_NEW_TASK lets these launchers start an activity from a non-Activity
        // context.
        Intent intent = new Intent(ctx, TreeListActivity.class);
        intent.putExtra("thingId", thingId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public enum MainBottomMenuButton {
        My,
        Calendar,   //日历
        Lately      //最近
    }

    /**
     * Runs the recurrence refresh at most once per calendar day, judged by the stored date. The
     * work runs on a Timer thread 5 seconds after the call.
     */
    public void startBuildRecurNextThings() {
        ConfigCenter configCenter = new ConfigCenter();
        Calendar buildDate = configCenter.getBuildNextRecurDate();
        // The date is stored only after runRecurRefresh returns, so if that call throws, the next
        // call tries again.
        if (!DateTime.isSameDay(buildDate, Calendar.getInstance())) { //每天运作一次
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Runs on the Timer thread, not on the caller's thread.
                    new ThingSys().runRecurRefresh(); //刷新生成重复事件
                    new ConfigCenter().setBuildNextRecurDate(Calendar.getInstance());
                }
            }, 5000);
        }
    }

    /**
     * 是否设置加密
     */
    public static boolean isNoSetEncryPw(FragmentManager manager) {
        // Returns true, and shows the password setup dialog, only when no password is stored.
        // Callers stop their action on true.
        if (ConfigCenter.getStoredPassword().isEmpty()) {
            PasswordSetFragment passwordFragment = new PasswordSetFragment();
            passwordFragment.show(manager, "notePwSetFrag");
            return true;
        }

        return false;
    }

    /**
     * Builds HTML for sharing from entries of the form "thingId" or "thingId,recurId". With
     * exactly one entry only its remark is written, with no title. With several, each becomes a
     * list with its title and remark. Children are always nested below.
     */
    public String getBodyIncludeClilds(Context mCtx, final String[] thingIds) { //为分享
        StringBuilder sbHtml = new StringBuilder();
        List<String> bildedIds = new ArrayList<>();

        // The count includes empty entries, so {"a", ""} is not treated as a single entry even
        // though only "a" is output.
        boolean onlyOne = thingIds.length == 1;
        Thing thing;
        String[] idRIds;
        for (String id : thingIds) { //循环处理
            // Empty entries are skipped.
            if (id.isEmpty())
                continue;
            idRIds = id.split(ID_SPLIT_MARK);
            // bildedIds is shared with the recursion. If "b" is a child of "a" and both are
            // listed, "b" is written under "a" and its own entry is skipped.
            if (bildedIds.contains(idRIds[0]))
                continue;
            // The recur id is passed only when the entry has a part after the comma; otherwise it
            // is "".
            thing = ThingSys.loadThing(idRIds[0], idRIds.length > 1 ? idRIds[1] : ""); //加载对象

            if (thing == null)
                continue;
            // An id is recorded only after loading succeeds, so a thing that fails to load is not
            // marked as done.
            bildedIds.add(idRIds[0]);

            if (onlyOne) {
                if (thing.hasBody()) {
                    // An encrypted remark is decoded before output, and the thing's attachments
                    // are copied for sharing. The stored thing is not saved back here.
                    if (thing.isEncrypt()) {
                        thing.setRemark(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
                        AnnexUtil.copyThingAnnexes(mCtx, thing);//拷贝附件
                    }
                    sbHtml.append("<p>" + thing.getRemark() + "</p>");
                }
            } else {
                // Each top-level thing opens its own list, which stays open until after its
                // children, so the children nest inside it.
                sbHtml.append("<ul>");
                sbHtml.append("<li>" + thing.getTitle());
                if (!thing.hasBody()) {
                    sbHtml.append("</li>");
                } else {
                    if (thing.isEncrypt()) {
                        thing.setRemark(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
                        AnnexUtil.copyThingAnnexes(mCtx, thing);//拷贝附件
                    }
                    sbHtml.append("<p>" + thing.getRemark() + "</p></li>");
                }
            }

            //获取子项
            List<Thing> childs = ThingSys.getChildren(thing.getThingId(), Thing.ThingStatus.All);
            // The children are sorted in tree order before recursing, so the shared HTML follows
            // the tree order.
            ThingSort.sortListTree(childs);

            //获取所有子项
            buildBodyIncludeClilds(mCtx, childs, sbHtml, bildedIds);

            // The single-entry form opened no list, so it closes none.
            if (!onlyOne)
                sbHtml.append("</ul>");
        }
        return sbHtml.toString();
    }

    //递归获取下级事物 for share
    private void buildBodyIncludeClilds(Context mCtx, List<Thing> items, StringBuilder sbHtml, List<String> bildedIds) { //为分享
        // Walks the children depth first, each in its own list. Ids are recorded before recursing,
        // so a thing reached twice, even through a cycle, is written once and the recursion ends.
        for (Thing item : items) {
            String itemId = item.getThingId();
            // Skipping ids already written also keeps a child from appearing again when it was
            // listed at top level earlier.
            if (bildedIds.contains(itemId))
                continue;
            bildedIds.add(itemId);
            sbHtml.append("<ul>");
            sbHtml.append("<li>" + item.getTitle());
            if (!item.hasBody()) {
                sbHtml.append("</li>");
            } else {
                // The thing is loaded again with its recur id, and only that loaded copy supplies
                // the remark and is decoded when encrypted.
                Thing thing = ThingSys.loadThing(itemId, item.getRecurId());
                if (thing.isEncrypt()) { //加密
                    thing.setRemark(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
                    AnnexUtil.copyThingAnnexes(mCtx, thing);//拷贝附件
                }
                sbHtml.append("<p>" + thing.getRemark() + "</p>");
            }

            //获取子项
            List<Thing> childs = ThingSys.getChildren(itemId, Thing.ThingStatus.All);
            ThingSort.sortListTree(childs);

            // Recursion depth follows the depth of the thing tree.
            buildBodyIncludeClilds(mCtx, childs, sbHtml, bildedIds);
            sbHtml.append("</ul>");
        }
    }


    /**
     * Maps a short range code to {start, end}, starting from today 00:00 through the end of today.
     * A null or unknown code returns that default, and matching ignores case.
     */
    public Calendar[] getDateTimeByExpr(String expr) {
        Calendar[] cals = new Calendar[]{
                DateTime.today(),
                DateTime.toEndOfDay(DateTime.today())
        };

        // A null expression gives today's range rather than an exception.
        if (expr == null)
            return cals;

        //扩展的时间表达。0m; 1m; 0w; 1w; 1y; 0y; 1d; 2d; 0d~1d; 0d~2d; 1d~2d
        switch (expr.toLowerCase()) {
            // The day codes keep the start at today's start or move it forward a day or two, and
            // move the end of today forward. "0d~2d" covers today through the end of the day after
            // tomorrow.
            case "0d~1d": //今天~明天
                cals[1] = DateTime.addDays(cals[1], 1);
                break;
            case "1d": //明天
                cals[0] = DateTime.addDays(cals[0], 1);
                cals[1] = DateTime.addDays(cals[1], 1);
                break;
            case "2d": //后天
                cals[0] = DateTime.addDays(cals[0], 2);
                cals[1] = DateTime.addDays(cals[1], 2);
                break;
            case "0d~2d": //今天~后天
                cals[1] = DateTime.addDays(cals[1], 2);
                break;
            case "1d~2d": //明天~后天
                cals[0] = DateTime.addDays(cals[0], 1);
                cals[1] = DateTime.addDays(cals[1], 2);
                break;
            // The weeks are built as in getScheduleTime: weekDayOf gives the first day, and the
            // end is six days later at the end of the day.
            case "0w": //本周
                cals[0] = DateTime.weekDayOf(cals[0]);
                cals[1] = DateTime.addDays(cals[0], 6);
                cals[1] = DateTime.toEndOfDay(cals[1]);
                break;
            case "1w": //下周
                cals[0] = DateTime.weekDayOf(cals[0]);
                cals[0] = DateTime.addDays(cals[0], 7);
                cals[1] = DateTime.addDays(cals[0], 6);
                cals[1] = DateTime.toEndOfDay(cals[1]);
                break;
            // The months use the first day plus one month minus one day, so a 31-day month ends on
            // the 31st.
            case "0m": //本月
                cals[0] = DateTime.firstDayOfMonth(cals[0]);
                cals[1] = DateTime.addMonths(cals[0], 1);
                cals[1].add(Calendar.DAY_OF_MONTH, -1);
                DateTime.toEndOfDay(cals[1]);
                break;
            case "1m": //下月
                cals[0] = DateTime.firstDayOfMonth(cals[0]);
                cals[0] = DateTime.addMonths(cals[0], 1);
                cals[1] = DateTime.addMonths(cals[0], 1);
                cals[1].add(Calendar.DAY_OF_MONTH, -1);
                DateTime.toEndOfDay(cals[1]);
                break;
            // The years run from the first day of the year to the day before the first day of the
            // next one, which is the last day of that year.
            case "0y": //年
                cals[0] = DateTime.firstDayOfYear(cals[0]);
                cals[1] = DateTime.addYears(cals[0], 1);
                cals[1].add(Calendar.DAY_OF_MONTH, -1);
                DateTime.toEndOfDay(cals[1]);
                break;
            case "1y": //下年
                cals[0] = DateTime.firstDayOfYear(cals[0]);
                cals[0] = DateTime.addYears(cals[0], 1);
                cals[1] = DateTime.addYears(cals[0], 1);
                cals[1].add(Calendar.DAY_OF_MONTH, -1);
                DateTime.toEndOfDay(cals[1]);
                break;
        }
        return cals;
    }

    /**
     * 获取周期图表解析
     */
    public String getRecurrenceRuleExplain(Context mContext, RecurRule recurRule, boolean hasRecurEnd) {
        // Builds "every", then the interval when it is above 1, then the unit. The by-lists and
        // by-day parts follow, and optionally the end. A null rule gives the str_null text.
        Resources res = mContext.getResources();
        // A null rule returns the localised null text, not an empty string.
        if (recurRule == null)
            return res.getString(R.string.str_null);
        StringBuilder sb = new StringBuilder();
        sb.append(res.getString(R.string.every));
        // An interval of 1 is left implicit, so a daily rule reads as every plus the day unit.
        if (recurRule.getInterval() > 1)
            sb.append(recurRule.getInterval());
        //freq
        switch (recurRule.freq) {
            case YEARLY:
                sb.append(res.getString(R.string.year));
                break;
            case MONTHLY:
                // Only monthly rules with an interval above 1 get the counting word between number
                // and unit, for example every 2 plus that word plus the month unit.
                if (recurRule.getInterval() > 1)
                    sb.append(res.getString(R.string.ge));
                sb.append(res.getString(R.string.month));
                break;
            case WEEKLY:
                sb.append(res.getString(R.string.week));
                break;
            case DAILY:
                sb.append(res.getString(R.string.day));
                break;
            case HOURLY:
                sb.append(res.getString(R.string.hour));
                break;
            case MINUTELY:
                sb.append(res.getString(R.string.minute));
                break;
            // A frequency outside these six cases returns "", discarding the prefix already built.
            default:
                return "";
        }
        // Each list adds text only when it is non-empty. Month-day and year-day lists use the same
        // day unit.
        sb.append(getBySomeExplain(recurRule.byMonth, res.getString(R.string.month), res));
        sb.append(getBySomeExplain(recurRule.byMonthDay, res.getString(R.string.day_ri), res));
        sb.append(getBySomeExplain(recurRule.byYearDay, res.getString(R.string.day_ri), res));
        sb.append(getBySomeExplain(recurRule.byWeekNo, res.getString(R.string.week), res));
        sb.append(getBySomeExplain(recurRule.byHour, res.getString(R.string.hour_shi), res));
        sb.append(getBySomeExplain(recurRule.byMinute, res.getString(R.string.minute_fen), res));
        // The weekday part comes last, after all numeric lists.
        sb.append(getByDayExplain(recurRule.byDay, res)); //周几循环

        //重复结束
        if (hasRecurEnd) {
            sb.append(" ");
            // A count above 0 takes precedence over an until date. With neither, the never text is
            // used.
            if (recurRule.getCount() > 0) {
                sb.append(res.getString(R.string.count) + ":" + recurRule.getCount() + res.getString(R.string.numberOfTime)); //重复次数
            } else if (recurRule.getUntil() != null) {
                sb.append(res.getString(R.string.to) + DateTime.formatDate(recurRule.getUntil()));
            } else {
                sb.append(res.getString(R.string.never_no));
            }
        }

        return sb.toString();
    }

    /**
     * Positive values are listed first with the unit; negative values are then written as counted
     * from the end. Zeros are ignored. [1, 15, -1] with a day unit gives " 1,15" + unit + "," +
     * last + the + "1" + unit.
     */
    private String getBySomeExplain(List<Integer> some, String connection, Resources res) {
        if (some == null || some.size() < 1)
            return "";
        // The leading space means a length above 1 signals at least one positive value. When there
        // are only negatives, the output has no leading space and no joining comma.
        StringBuilder sbPos = new StringBuilder();
        sbPos.append(" ");
        StringBuilder sbNnegs = new StringBuilder();
        for (int num : some) {
            // Each number is followed by a comma, and the final one is removed before the unit is
            // appended.
            if (num > 0) {
                sbPos.append(num + ",");
            } else if (num < 0) {
                sbNnegs.append(Math.abs(num) + ",");
            }
        }
        StringBuilder sb = new StringBuilder();
        //正数
        if (sbPos.toString().length() > 1) {
            // deleteCharAt removes the trailing comma in place before the builder is appended.
            sb.append(sbPos.deleteCharAt(sbPos.length() - 1));
            sb.append(connection);
        }
        //负数
        if (sbNnegs.length() > 0) {
            // The comma between the positive and negative groups appears only when both are
            // present.
            if (sb.length() > 0)
                sb.append(",");
            sb.append(res.getString(R.string.last) + res.getString(R.string.the));
            sb.append(sbNnegs.deleteCharAt(sbNnegs.length() - 1));
            sb.append(connection);
        }
        return sb.toString();
    }

    /**
     * Describes each weekday rule: a positive nth gives the nth weekday, a negative nth the nth
     * from the end, and 0 gives every such weekday. The entries are joined by commas.
     */
    private String getByDayExplain(List<RecurRule.NthWeekdayRule> bdays, Resources res) {
        if (bdays == null || bdays.size() < 1)
            return "";
        // The names are indexed by weekday.value(), so the calendar_week array must cover every
        // value it can return.
        String[] weeks = res.getStringArray(R.array.calendar_week);
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        for (RecurRule.NthWeekdayRule wnd : bdays) {
            if (wnd.nth > 0) {
                sb.append(res.getString(R.string.the) + wnd.nth + res.getString(R.string.ge) + res.getString(R.string.week));
                sb.append(weeks[wnd.weekday.value()]);
            } else if (wnd.nth < 0) {
                sb.append(res.getString(R.string.last) + res.getString(R.string.the) + Math.abs(wnd.nth) + res.getString(R.string.ge) + res.getString(R.string.week));
                sb.append(weeks[wnd.weekday.value()]);
            } else {
                sb.append(res.getString(R.string.week));
                sb.append(weeks[wnd.weekday.value()]);
            }
            sb.append(",");
        }

        // The list is non-empty here, so at least one comma was appended and removing the last
        // character is always safe.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * The name() of the value travels as the "doType" extra. AddChild alone makes openAdd send the
     * id as the parent.
     */
    public enum DoType {
        AddChild,
        AddBelow,
        AddAbove,
        Edit,
        Merge,
        Copy,
        CopyToOne  //合并为一对象
    }
}
