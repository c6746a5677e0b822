/*
 * Handles four broadcasts by action. After boot it resets alarms and app shortcuts. When an alarm
 * fires it wakes the screen for up to 30 seconds and triggers the alarm by id. When alarms are set
 * it resets them while holding a CPU wake lock. On unlock it corrects the widget date at most once
 * per calendar day, judged by the stored last update time. Other actions are ignored.
 */
package com.dranozo.android.phone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import alarm.ui.AlarmHelper;

import java.util.Calendar;

import widgetdata.WidgetParamStore;

import com.dranozo.android.phone.utils.AppUtils;

/**
 * 处理开机、闹钟和解锁广播的接收者。
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A broadcast without an action matches no case and is dropped.
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:// 开机启动完成广播
                AlarmHelper.resetAlarms(context);// 重置闹钟
                AppUtils appUtils = new AppUtils();
                appUtils.setupAppShortcuts(context);// 设置App的快捷方式
                break;

            case "com.dranozo.android.phone.ALARM_ACTION": {// 闹钟到时广播

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dranoZo:alarmLock");
                    // Released automatically after 30 * 1000 ms = 30 s. ACQUIRE_CAUSES_WAKEUP
                    // turns the screen on, and ON_AFTER_RELEASE keeps it lit a little past
                    // release.
                    wakeLock.acquire(30 * 1000);
                }
                String alId = intent.getStringExtra("alarmId");
                // Without an alarmId nothing fires, but the wake lock still runs until its
                // timeout.
                if (alId != null) {
                    AlarmHelper alarmHelper = new AlarmHelper();
                    alarmHelper.triggerAlarm(alId);
                }
                break;
            }

            case "com.dranozo.android.phone.ALARM_SET_ACTION":{// 闹钟设置广播
                // 此部分运行保证重置闹钟被运行到。
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // A partial lock keeps the CPU running only for the reset and is released
                    // right after; without a PowerManager the reset runs unlocked.
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "dranoZo:alarmSetLock");
                    wakeLock.acquire();
                    AlarmHelper.resetAlarms(context);// 重置闹钟
                    wakeLock.release();
                } else {
                    AlarmHelper.resetAlarms(context);// 重置闹钟
                }
            }
                break;

            case Intent.ACTION_USER_PRESENT:// 用于刷新桌面小部件日期显示的广播
                ConfigCenter configCenter = new ConfigCenter();
                Calendar updateTime = configCenter.getUpdateWidgetTime();//上次更新时间
                Calendar now = Calendar.getInstance();
                // 上次日期为同一天 则退出广播
                if (com.dranozo.utils.DateTime.isSameDay(updateTime, now)) {
                    return;
                }
                WidgetParamStore.updateWidgetDate(context);// 校正桌面小程序的时间
                break;
        }
    }
}
