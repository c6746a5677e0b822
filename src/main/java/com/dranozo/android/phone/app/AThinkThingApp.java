/*
 * Routes data-change events from the thing, tag, alarm and sync subsystems to three reactions:
 * refreshing home-screen widgets, resetting alarms and scheduling a sync. onCreate loads
 * configuration, installs crash handling, starts third-party SDKs only once the user has agreed to
 * the terms, and tracks whether an activity is resumed. It then registers this object as a
 * listener with all four subsystems and registers a receiver for unlock broadcasts. Every change
 * path ends in triggerSync, which drops sync for trial-level users and picks a foreground or
 * background scheduler from the state of currentActivity. onTerminate saves settings and removes
 * the listeners.
 */
package com.dranozo.android.phone.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.iflytek.cloud.SpeechUtility;

import alarm.ui.AlarmHelper;

import app.push.PushManager;

import app.service.AlarmService;
import app.update.CrashHandler;

import widgetdata.WidgetParamStore;

/**
 * Application
 */
public class AThinkThingApp extends Application
        implements ThingSys.ThingEventListener
        , TagSys.TagListener
        , AlarmService.AlarmListener
        , Sync.SyncListener {

    /**
     * Read by triggerSync only: null, finishing or destroyed means the sync is scheduled through
     * the background per-user path.
     */
    public static AppCompatActivity currentActivity;

    /**
     * Set true on any activity resume and false on any pause; when switching activities the old
     * one pauses before the new one resumes, so it ends true.
     */
    public static boolean appResumed = false;

    public static boolean isAppResumed() {
        return appResumed;
    }

    /**
     * Returns the value just assigned, so callers can set and test in one expression.
     */
    public static boolean setAppResumed(boolean appResumed) {
        return AThinkThingApp.appResumed = appResumed;
    }

    /**
     * Called from onCreate only when the terms have been accepted, so neither speech nor push runs
     * before consent.
     */
    public static void initSdks(Context context) {
        SpeechUtility.createUtility(context, "appid=IFLYTEK_APP_ID");// 讯飞语音
        PushManager.getInstance().init(context);// 初始化推送服务
    }

    /**
     * Any notification through this callback schedules a sync that may use mobile data.
     */
    @Override
    public void notifyChanged() {
        triggerSync(false);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Finds the running-process entry whose pid equals this process's pid; returns null for a null
     * context or when no entry matches.
     */
    public final String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public final void refreshWidgets() {
        WidgetParamStore.updateWidgets(getApplicationContext());// 更新桌面小程序
    }

    /**
     * 同步数据
     */
    public final void triggerSync(boolean wifiOnly) {
        // Any user type whose value is at or below the trial type's value never syncs, so every
        // event path below stops here for such users.
        if (ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeTry.value()) {
            return;
        }
        boolean background;
        // Activity.isDestroyed only exists from API 17, so older devices judge the foreground
        // state by isFinishing alone.
        if (Build.VERSION.SDK_INT >= 17) {
            background = currentActivity == null || currentActivity.isDestroyed() || currentActivity.isFinishing();
        } else {
            background = currentActivity == null || currentActivity.isFinishing();
        }
        // No live activity means nothing in the UI drives the sync, so the per-user scheduler is
        // handed the application context instead.
        if (background) {
            Sync.getInstance().scheduleSyncForUser(getApplicationContext(), wifiOnly);
        } else {
            Sync.getInstance().scheduleSync(wifiOnly);
        }
    }

    @Override
    public void handleSyncEvent(Sync.SyncStatus status, boolean Silent) {
        // Only silent sync results are handled; a success means synced data may have changed what
        // widgets show and which alarms are due.
        if (!Silent) return;
        switch (status) {
            case succeed:
                refreshWidgets();
                AlarmHelper.resetAlarms(getApplicationContext());// 重置闹钟
                break;
        }
    }

    @Override
    public void handleTagEvent(TagSys.TagEvent event) {
        // Adding a tag only syncs; edits and deletions also refresh widgets before the sync.
        switch (event.type) {
            case add:
                triggerSync(false);
                break;
            case edit:
            case del:
                refreshWidgets();
                triggerSync(false);
                break;
        }
    }

    @Override
    public void handleThingsEvent(ThingSys.ThingEvent event) {
        // Three groups: add and edit sync on Wi-Fi only; time, alarm, completion and recycle
        // changes also reset alarms; ordering, tag and folder changes skip the alarm reset. Event
        // types not listed do nothing.
        switch (event.type) {
            case add:
            case edit:
                refreshWidgets();
                AlarmHelper.resetAlarms(getApplicationContext());// 重置闹钟
                triggerSync(true);
                break;
            case setTime:
            case setAlarm:
            case setCompleted:
            case restoreRecycle:
            case toRecycle:
                refreshWidgets();
                AlarmHelper.resetAlarms(getApplicationContext());// 重置闹钟
                triggerSync(false);
                break;
            case setLev:
            case setEncrypt:
            case setParent:
            case sortChild:
            case setTag:
            case setOften:
            case folderAdd:
            case folderEdit:
            case folderSort:
            case folderSetParent:
            case folderToRecycle:
                refreshWidgets();
                triggerSync(false);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android P a WebView data directory cannot be shared between processes, so any
        // process other than the main package process gets its own suffix before a WebView is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        Context context = getApplicationContext();
        // Configuration is loaded first because isAgreeTerm and the later sync checks read it.
        ConfigCenter configCenter = new ConfigCenter();
        configCenter.init(context);
        CrashHandler.getInstance().init(context);
        // 在用户同意协议的情况才运行第三方的SDK
        if (configCenter.isAgreeTerm()) {
            initSdks(context);
        }
        // The callbacks only maintain appResumed; the other lifecycle hooks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setAppResumed(true);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                setAppResumed(false);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Registration makes this object receive every change event, which is what drives widget,
        // alarm and sync updates.
        ThingSys.addListener(this);// 注册待办变化侦听器
        TagSys.addListener(this);// 注册标签变化侦听器
        AlarmService.addListener(this);// 注册闹钟侦听器
        Sync.addListener(this);// 注册同步侦听器
        // USER_PRESENT reaches only receivers registered at run time (API 26+), not the manifest's.
        registerReceiver(new MainBroadcastReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android only calls onTerminate in emulated environments, so on devices this save and
        // unregistering do not run.
        new ConfigCenter().saveSettings();
        // 移除侦听器
        ThingSys.removeListener(this);// 移除待办变化侦听器
        TagSys.removeListener(this);// 移除标签变化侦听器
        AlarmService.removeListener(this);// 移除闹钟侦听器
        Sync.removeListener(this);
    }
}
