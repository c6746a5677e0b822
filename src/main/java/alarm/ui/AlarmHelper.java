/*
 * Schedules, cancels and presents reminder alarms for things through the Android AlarmManager and
 * NotificationManager. resetAlarms drives the cycle: it stores the context in the shared static
 * field, cancels every alarm whose id the last scheduling saved in ConfigCenter, schedules the
 * alarms due within about the next 24 hours, saves their ids, and books a check broadcast ten
 * hours later. Each alarm broadcast carries an alarmId extra and targets MainBroadcastReceiver.
 * Given such an id, triggerAlarm reloads the alarm, drops repeats and finished things, and shows a
 * notification or a popup. Several methods read the static context instead of taking one, so it
 * must be assigned, as resetAlarms does, before they run.
 */
package alarm.ui;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.dranozo.android.phone.alarm.AlarmHandleService;
import com.dranozo.android.phone.alarm.Alarm_popup_Activity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.MainBroadcastReceiver;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.AlarmTrigger;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.service.AlarmService;
import app.ui.AlarmAttachment;

public class AlarmHelper {

    /**
     * Notification id counter: each showNotification takes the current value and then increments
     * it, so ids start at 1. The same number is the request code of that notification's
     * PendingIntents. It is not persisted, so it starts again at 1 whenever the class is loaded
     * anew.
     */
    public static int notifyId = 1;

    /**
     * Shared context for the methods without a Context parameter; resetAlarms assigns it, and it
     * is null until something does.
     */
    public static Context context;
    /**
     * Obtained lazily by vibrate on first use and reused afterwards.
     */
    public static Vibrator vibrator;

    /**
     * 格式化提醒时间
     */
    public static String formatAlarmDate(Calendar alarmTime, boolean showTime) {
        if (alarmTime == null) return "";
        String text;
        Resources res = AlarmHelper.context.getResources();
        Calendar dateToday = DateTime.toStartOfDay(Calendar.getInstance());
        // Whole days from the start of today to the start of the alarm's day. Rounding keeps a 23-
        // or 25-hour day across a daylight-saving change counting as one day. An alarm at 09:00
        // two days from now gives 2, which picks the day-after-tomorrow text. The alarm time is
        // cloned so toStartOfDay works on a copy.
        int dayOffset = (int) Math.round((DateTime.toStartOfDay((Calendar) alarmTime.clone()).getTimeInMillis() - dateToday.getTimeInMillis()) / (double) (24 * 60 * 60 * 1000));
        switch (dayOffset) {
            case -1:
                text = res.getString(R.string.yesterday);
                break;
            case 0:
                text = res.getString(R.string.today);
                break;
            case 1:
                text = res.getString(R.string.tomorrow);
                break;
            case 2:
                text = res.getString(R.string.afterTomorrow);
                break;
            default:
                // Offsets beyond the named days show month.day without zero padding, prefixed with
                // the four-digit year only when the alarm falls in a different calendar year from
                // today.
                if (alarmTime.get(Calendar.YEAR) == dateToday.get(Calendar.YEAR)) {
                    text = new SimpleDateFormat("M.d").format(alarmTime.getTime());
                } else {
                    text = new SimpleDateFormat("yyyy.M.d").format(alarmTime.getTime());
                }
                break;
        }
        if (showTime) {
            // Appends the time with unpadded 24-hour hours and two-digit minutes, so 7:05 in the
            // evening adds " 19:05".
            text += new SimpleDateFormat(" H:mm").format(alarmTime.getTime());
        }
        return text;
    }

    /**
     * 安排再次响铃
     */
    public static void scheduleSnooze(Context context, Alarm alarm, int minutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This uses the same action and receiver as getAlarmIntent, but the request code hashes
        // the id with "_again" appended. The snooze is therefore a separate PendingIntent from the
        // alarm's own. Scheduling it does not replace the regular alarm, and cancelAllAlarms,
        // which looks up plain ids, does not reach it. FLAG_UPDATE_CURRENT makes a new snooze for
        // the same alarm replace the pending one.
        Intent intent = new Intent("com.dranozo.android.phone.ALARM_ACTION");
        intent.setClassName(context.getPackageName(), com.dranozo.android.phone.app.MainBroadcastReceiver.class.getName());
        intent.putExtra("alarmId", alarm.getAlarmId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (alarm.getAlarmId() + "_again").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The offset is computed in int milliseconds, so minutes must stay at or below 35791 for
        // it to remain positive.
        long triggerTime = System.currentTimeMillis() + (minutes * 60 * 1000);
        // On API 21 and later, setAlarmClock registers an exact, user-visible alarm clock. API 19
        // and 20 need setExact because plain set became inexact there; older versions use set.
        if (Build.VERSION.SDK_INT >= 21)
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null), pendingIntent);
        else {
            if (Build.VERSION.SDK_INT >= 19)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * 取消全部闹钟
     */
    public static void cancelAllAlarms(Context context) {
        ConfigCenter configCenter = new ConfigCenter();
        // These are the ids scheduleAlarms stored on its last run; the list is left as is here and
        // gets overwritten by the next scheduleAlarms.
        List<String> alarmids = configCenter.getAlarmIds();
        if (alarmids.size() < 0) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String alarmid : alarmids) {

            // FLAG_NO_CREATE returns the already registered PendingIntent for this id, or null if
            // none exists. Nothing new is created just to cancel it, and a null result is only
            // logged.
            PendingIntent sender = getAlarmIntent(context, alarmid, PendingIntent.FLAG_NO_CREATE);
            if (sender != null) {
                Log.d("AlarmHelper", "cancel alarm:" + alarmid);
                alarmManager.cancel(sender);
            } else {
                Log.d("AlarmHelper", "sender == null");
            }
        }
    }

    /**
     * Builds the broadcast PendingIntent for one alarm id. Its identity comes from the fixed
     * action and receiver plus the request code id.hashCode(), since extras are not compared. The
     * same id thus yields the same PendingIntent for scheduling with FLAG_UPDATE_CURRENT and for
     * lookup with FLAG_NO_CREATE before cancelling.
     */
    public static PendingIntent getAlarmIntent(Context context, String id, int flag) {
        Intent intent = new Intent("com.dranozo.android.phone.ALARM_ACTION");
        // 创建PendingIntent对象，发送广播
        intent.setClassName(context.getPackageName(), com.dranozo.android.phone.app.MainBroadcastReceiver.class.getName());
        intent.putExtra("alarmId", id);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, flag);
    }

    /**
     * 获取闹钟
     */
    public static List<Alarm> getUpcomingAlarms() {
        Calendar calendar = DateTime.now();
        // The cutoff is the current time truncated to the whole hour plus 24 hours; for example,
        // 14:37 gives 14:00 tomorrow.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.add(Calendar.HOUR, 24);//加24小时
        return AlarmService.getDueAlarms(calendar);
    }

    /**
     * 重置闹钟
     */
    public static synchronized void resetAlarms(Context context) {
        // The method is synchronized so two resets cannot interleave their cancel, schedule and
        // saved-id steps, which would leave the stored ids out of step with the registered alarms.
        AlarmHelper.context = context;
        //取消所有闹钟
        cancelAllAlarms(context);
        //重新设置闹钟
        scheduleAlarms(context, getUpcomingAlarms());
        //10小时后再次设置闹钟
        scheduleHourlyCheck(context, 10);
    }

    /**
     * 显示通知
     */
    public static void showNotification(Alarm alarm, AlarmAttachment alarmAttachment) {
        if (alarm == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The base channel is created only once. Later calls find it and skip this block, and
            // the system keeps the settings of an existing channel.
            if (notificationManager.getNotificationChannel("attChannel") == null) {
                //重要性HIGH，可以发出声音
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("attChannel", context.getString(R.string.alarm), importance);
                notificationChannel.canBypassDnd();//检测绕过请勿打扰模式
                notificationChannel.enableLights(true);//开启通知灯光
                notificationChannel.setLockscreenVisibility(-1);//锁屏上隐藏通知
                notificationChannel.setLightColor(Color.GREEN);//设置通知灯光
                notificationChannel.enableVibration(true);//开启震动
                notificationChannel.getAudioAttributes();//获取系统通知响铃声音配置
                notificationChannel.getGroup();//获取通知渠道组
                notificationChannel.setBypassDnd(true);//设置可绕过，请勿打扰模式
                notificationChannel.setVibrationPattern(new long[]{100, 100, 200});//震动模式：等待100毫秒，震动100毫秒，停200毫秒
                notificationChannel.shouldShowLights();//是否会闪光
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // Each notification gets a fresh id so several alarms can be shown at once. The same
        // number is the request code of every PendingIntent built below.
        int tempNotifyId = notifyId++;
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "attChannel")
                .setSmallIcon(R.drawable.logo_bar)
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        //通知声音振动
        if (alarmAttachment == null || alarmAttachment.getNote().isEmpty())
            nBuilder.setDefaults(-1);
        else {
            // The attachment's note is used as a path to a sound file. With no attachment, an
            // empty note or a missing file, setDefaults(-1), which is DEFAULT_ALL, turns on the
            // default sound, vibration and lights instead.
            File file = new File(alarmAttachment.getNote());
            if (file.exists()) {
                //设置提示音
                // The system UI plays the sound, so it is handed a content URI that it may read.
                Uri sound = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                context.grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                nBuilder.setSound(sound);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // From Android 8 on, the channel's sound plays instead of the notification's and
                    // is fixed once the channel exists, so each chosen sound gets its own channel
                    // with the settings of "attChannel".
                    NotificationChannel base = notificationManager.getNotificationChannel("attChannel");
                    // The channel id is derived from the file path's hash, so the same file reuses
                    // one channel and another file gets its own. base exists here because the
                    // block above creates attChannel on the same API levels.
                    String channelId = "attChannel" + file.getPath().hashCode();
                    NotificationChannel channel = new NotificationChannel(channelId, base.getName(), base.getImportance());
                    channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    channel.enableLights(true);
                    channel.setLightColor(base.getLightColor());
                    channel.enableVibration(true);
                    channel.setVibrationPattern(base.getVibrationPattern());
                    channel.setBypassDnd(true);
                    channel.setLockscreenVisibility(base.getLockscreenVisibility());
                    notificationManager.createNotificationChannel(channel);
                    nBuilder.setChannelId(channelId);
                }
            } else {
                nBuilder.setDefaults(-1);
            }
        }

        String text = alarm.getThingTitle();
        nBuilder.setTicker(text)
                .setContentTitle(text)
                .setContentText(context.getString(R.string.startTime) + ": " + formatAlarmDate(alarm.getThingStartTime(), true));

        //点击通知打开事件
        Intent intent = new Intent(context, ThingActivity.class);
        // These extras open the thing in ThingActivity in edit mode with input add mode and edit
        // range One. The thing is identified by its Id and RId.
        Bundle b = new Bundle();
        b.putString("doType", ThingHelper.DoType.Edit.name());
        b.putString("addMode", ThingHelper.AddMode.Input.name());
        b.putString("Id", alarm.getThingId());
        b.putString("RId", alarm.getThingRid());
        b.putString("editRange", Thing.DoRange.One.name());
        intent.putExtras(b);
        // Because the request code is the notification id, each notification keeps its own content
        // intent. A shared code with FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications.
        PendingIntent pc = PendingIntent.getActivity(context, tempNotifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //android 10及以上逻辑
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //全屏弹出提醒
            Intent alarm_popup_activity = new Intent(context, Alarm_popup_Activity.class);
            // From Android 10 the popup activity is reached through the notification's full-screen
            // intent and receives the alarm and notification ids. It shares the request code with
            // the content intent but targets a different component, so the two stay distinct.
            alarm_popup_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            alarm_popup_activity.putExtra("alarmId", alarm.getAlarmId());
            alarm_popup_activity.putExtra("notifyId", tempNotifyId);
            PendingIntent activity = PendingIntent.getActivity(context, tempNotifyId, alarm_popup_activity, PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.setFullScreenIntent(activity, true);
        } else {
            //按钮完成
            Intent intentFinish = new Intent(context, AlarmHandleService.class);
            // Below Android 10 there is no full-screen intent. The notification gets a finish
            // action instead, sent to AlarmHandleService with the notification id and the thing's
            // ids.
            intentFinish.putExtra("doType", "finish");
            intentFinish.putExtra("notifyId", tempNotifyId);
            intentFinish.putExtra("thingId", alarm.getThingId());
            intentFinish.putExtra("thingRId", alarm.getThingRid());
            PendingIntent pcfinish = PendingIntent.getService(context, tempNotifyId, intentFinish, PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.addAction(R.drawable.ic_check_round, context.getString(R.string.end), pcfinish);
        }
        // This replaces the PRIORITY_MAX set in the builder chain. Priority only takes effect
        // before Android 8; from then on the channel's importance applies.
        nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        nBuilder.setContentIntent(pc);
        notificationManager.notify(tempNotifyId, nBuilder.build());
    }

    /**
     * 取消通知
     */
    public static void cancelNotification(int notifyId) {
        // showNotification's counter starts at 1, so values below 1 are treated as no notification
        // and ignored.
        if (notifyId < 1) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    public static void showAlarmPopup(Alarm alarm) {
        Intent mIntent = new Intent(context, Alarm_popup_Activity.class);
        // Setting the alarm id as the intent data makes intents for different alarms unequal under
        // Intent.filterEquals, which ignores extras. NEW_TASK is needed because the static context
        // need not be an activity.
        mIntent.setData(Uri.parse(alarm.getAlarmId()));
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mIntent.putExtra("alarmId", alarm.getAlarmId());
        context.startActivity(mIntent);
    }

    /**
     * 设置闹钟
     */
    public static void scheduleAlarms(Context context, List<Alarm> alarms) {

        // Collects only the ids actually registered. At the end they replace the stored list,
        // which becomes empty when alarms is null, so the next cancelAllAlarms targets exactly
        // these.
        List<String> alarmids = new ArrayList<String>();
        if (alarms != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Calendar calendar = Calendar.getInstance();
            for (Alarm alarm : alarms) {
                Calendar alarmtime = alarm.getAlarmTime();
                if (alarmtime == null) continue;

                int day = DateTime.daysBetween(calendar, alarmtime);
                //超过10天不计算,回存数据库再处理
                if (day > 10) {
                    new AlarmService().saveAlarm(alarm);
                    continue;
                }
                //已过时的延后3秒
                if (alarmtime.compareTo(calendar) <= 0) {
                    // calendar is shared across the loop and advanced in place, and alarmtime now
                    // refers to that same object. Three overdue alarms therefore fire at now+3s,
                    // now+6s and now+9s. Later daysBetween and compareTo calls also measure from
                    // the advanced time.
                    calendar.add(Calendar.SECOND, 3);
                    alarmtime = calendar;
                }
                // FLAG_UPDATE_CURRENT reuses the PendingIntent for this id, so scheduling an alarm
                // that is already registered replaces its previous trigger time.
                PendingIntent sender = getAlarmIntent(context, alarm.getAlarmId(), PendingIntent.FLAG_UPDATE_CURRENT);
                final long triggerTime = alarmtime.getTimeInMillis();
                //设置系统闹钟
                if (Build.VERSION.SDK_INT >= 21)
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null), sender);
                else {
                    // On API 19 and 20, setWindow with a 500 ms window lets the system deliver the
                    // alarm within half a second after triggerTime.
                    if (Build.VERSION.SDK_INT >= 19)
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerTime, 500, sender);
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
                }
                alarmids.add(alarm.getAlarmId());
            }
        }
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.setAlarmIds(alarmids);
    }

    /**
     * 设置系统检查
     */
    public static void scheduleHourlyCheck(Context context, int hourlyHours) {
        // The check uses its own action, ALARM_SET_ACTION, with request code 0.
        // FLAG_CANCEL_CURRENT cancels any earlier check PendingIntent, so only the latest
        // scheduled check can fire.
        Intent intent = new Intent("com.dranozo.android.phone.ALARM_SET_ACTION");
        intent.setClassName(context.getPackageName(), MainBroadcastReceiver.class.getName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The delay is computed in int milliseconds, which stays positive up to 596 hours.
        // resetAlarms passes 10, giving 36,000,000 ms.
        long triggerTime = System.currentTimeMillis() + (hourlyHours * 60 * 60 * 1000);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and later, setExactAndAllowWhileIdle lets the check fire even while the device
        // is in Doze.
        if (Build.VERSION.SDK_INT >= 23)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else {
            if (Build.VERSION.SDK_INT >= 19)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * 闹钟震动
     */
    public static void vibrate() {
        if (vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The first value is a 1000 ms wait. After that come three 800 ms vibrations separated by
        // 1000 ms pauses. A repeat index of -1 plays the pattern once.
        long pattern[] = {1000l, 800l, 1000l, 800l, 1000L, 800l};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * 启动闹钟
     */
    public void triggerAlarm(String alarmId) {
        // Unlike the other methods this is an instance method. It still relies on the static
        // context for the sound setting, notifications and the popup.
        Alarm alarm = new AlarmService().parseAlarm(alarmId);
        if (alarm == null) return;
        //距上次提醒不足5秒时,不执行
        if (alarm.getLastAlarmTime() != null) {
            Date date = Calendar.getInstance().getTime();
            // For example, a last alarm time 3000 ms ago gives a diff of 3000, and the method
            // returns without showing anything.
            long diff = date.getTime() - alarm.getLastAlarmTime().getTime().getTime();
            if (diff < 5000) {
                return;
            }
        }
        //判断是否还存在
        Thing thing = new ThingSys().loadThing(alarm.getThingId(), alarm.getThingRid());
        // When the thing is missing, deleted or finished, the method returns before the alarm is
        // saved or shown.
        if (thing == null || thing.isDel() || thing.getStatus() == Thing.ThingStatus.Finish) {
            return;
        }

        //保存闹钟
        new AlarmService().saveAlarm(alarm);
        // From API 29 the notification is always used, because its full-screen intent opens the
        // popup. Below that, the popup setting chooses between starting the activity directly and
        // a notification.
        if (Build.VERSION.SDK_INT >= 29) {
            showNotification(alarm, ConfigCenter.getAlarmSound(context));
            Log.d("AlarmHelper", "alarmOne: notification " + DateTime.formatIso(Calendar.getInstance()));
        } else {
            //启动通知
            if (ConfigCenter.isAlarmPopupWin()) {
                showAlarmPopup(alarm);
            } else {
                showNotification(alarm, ConfigCenter.getAlarmSound(context));
            }
        }
        //闹钟震动
        if (ConfigCenter.isAlarmVibrate()) {
            vibrate();
        }
    }

    /**
     * Turns a trigger string into readable text through AlarmTrigger. VALUE gives the formatted
     * absolute time, NOW gives the on-time text, and ERROR or blank input gives the empty-value
     * text. The unit types combine the amount with a before or after word.
     */
    public String describeTrigger(Context context, String trigger) {
        Resources res = context.getResources();
        if (trigger == null || trigger.trim().isEmpty()) return res.getString(R.string.str_null);
        AlarmTrigger atr = new AlarmTrigger(trigger);
        String type = "";
        switch (atr.type) {
            case MINUTE:
                type = res.getString(R.string.minute);
                break;
            case HOUR:
                type = res.getString(R.string.hour);
                break;
            case DAY:
                type = res.getString(R.string.day);
                break;
            case WEEK:
                type = res.getString(R.string.week);
                break;
            case MONTH:
                type = res.getString(R.string.month);
                break;
            case VALUE:
                return DateTime.formatDateMinute(atr.time);
            case NOW:
                return res.getString(R.string.onTime);
            case ERROR:
                return res.getString(R.string.str_null);
        }
        // Any amount below 1, including 0, takes the before form. For example, -15 with MINUTE
        // gives the before text, 15 and the minute text, while 2 with DAY gives 2, the day text
        // and the after text.
        if (atr.amount < 1)
            return res.getString(R.string.before) + Math.abs(atr.amount) + type;
        else
            return "" + Math.abs(atr.amount) + type + res.getString(R.string.after);
    }

}
