/*
 * Catches uncaught exceptions for the whole process. It writes a text report on the app and
 * device, plus the stack trace, into the cache directory and uploads that file to a crash report
 * URL. init must run first: it stores the context that report building and file saving read, keeps
 * the previous default handler, and installs this object in its place. On each crash,
 * uncaughtException calls handleException, which saves and uploads, then waits and ends the
 * process.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.net.CloudClient;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.utils.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    /**
     * Shared by the report header and the crash file name. The pattern yields 14 digits, so two
     * crashes in the same second map to the same file name.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static CrashHandler instance;

    public Context context;
    //系统默认的UncaughtException处理类
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    /**
     * Builds the report by appending, in order: the timestamp, the version code and name from the
     * package manager, the SDK level, brand and device, the exception message, and one line per
     * stack frame. It reads context, so init must have run.
     */
    public final String buildReport(Throwable ex) {
        StringBuilder buffer=new StringBuilder();

        buffer.append(dateFormat.format(Calendar.getInstance().getTime()));
        buffer.append("\r\n");
        buffer.append("APPLICATION INFORMATION");
        buffer.append("\r\n");

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();

        // A missing package entry only prints its trace, and the report goes on without the
        // version lines.
        try {
            PackageInfo inf = pm.getPackageInfo(appInfo.packageName, 0);
            buffer.append("Version Code: ");
            buffer.append(inf.versionCode);
            buffer.append("\r\n");

            buffer.append("Version Name: ");
            buffer.append(inf.versionName);
            buffer.append("\r\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //收集设备参数信息
        buffer.append('\n');
        buffer.append("DEVICE INFORMATION");
        buffer.append("\r\n");
        buffer.append("Versoin: ");
        buffer.append(Build.VERSION.SDK_INT);
        buffer.append("\r\n");
        buffer.append("BRAND: ");
        buffer.append(Build.BRAND);
        buffer.append("\r\n");
        buffer.append("DEVICE: ");
        buffer.append(Build.DEVICE);
        buffer.append("\r\n");
        //错误信息

        buffer.append("info:");
        buffer.append("\r\n");
        // getMessage may be null, which StringBuilder appends as the text null.
        buffer.append(ex.getMessage());
        buffer.append("\r\n");
        StackTraceElement[] stackTrace=ex.getStackTrace();
        for (StackTraceElement aStackTrace : stackTrace) {
            buffer.append(aStackTrace.toString());
            buffer.append(aStackTrace.getFileName());
            buffer.append('.');
            buffer.append(aStackTrace.getLineNumber());
            buffer.append("\r\n");
        }

        return buffer.toString();

    }

    /**
     * Returns true for every input. A non-null throwable is first saved and uploaded; a null one
     * is skipped.
     */
    public final boolean handleException(Throwable ex) {
        if (ex == null) {
            return true;
        }
        saveAndUploadCrash(ex);
        return true;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Stored before the handler is installed, since a crash may arrive any time afterwards and
        // buildReport needs it.
        this.context = context;
        //获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为系统默认的
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.d("CrashHandler", "init: " + Thread.getDefaultUncaughtExceptionHandler().getClass());
    }

    /**
     * Writes the report, then every frame's toString again with no separators, to
     * cache/crash-<timestamp>.cr in append mode. A write failure is only logged, and the upload is
     * attempted either way.
     */
    public final void saveAndUploadCrash(Throwable ex) {
        final StackTraceElement[] stackTrace = ex.getStackTrace();
        //构建错误信息
        final String res = buildReport(ex);

        //保存到缓存文件
        String crashFileName="crash-" + dateFormat.format(Calendar.getInstance().getTime()) + ".cr";
        File curFile = new File(context.getCacheDir(), crashFileName);
        // Append mode means a second crash in the same second adds to the existing file rather
        // than replacing it.
        try (FileOutputStream fos = new FileOutputStream(curFile, true)) {
            fos.write(res.getBytes());

            for (int i = 0; i < stackTrace.length; i++) {
                fos.write(stackTrace[i].toString().getBytes());
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e("CrashHandler", "save crash file error:" + e.getMessage());
        }

        //上传调试日志
         new CloudClient().uploadFile(new ConfigCenter().getCrashReportUrl(), curFile, new HttpHandler(context) {
            // Both callbacks delete the file, so it is removed whether the upload succeeds or
            // fails.
            @Override
            public void onFailure(String msg) {
                curFile.delete();
            }

            @Override
            public void onSuccess(String result) {
                curFile.delete();
            }
        });

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always returns true, so the default handler is never reached and the
        // else branch always runs.
        if (!handleException(ex) && defaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // Pausing 4000 ms before ending the process leaves the upload started above time
                // to run. An interrupt only cuts the wait short.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
