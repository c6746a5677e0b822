/*
 * Downloads an APK update with DownloadManager and opens the package installer once the download
 * completes. Each onStartCommand replaces any earlier completion receiver, then reads the
 * "updateUrl" extra and enqueues the download, keeping the returned id in downloadId. The receiver
 * uses that id to find the downloaded file, builds a view intent for it, starts the installer and
 * stops the service.
 */
package com.dranozo.android.phone.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.dranozo.android.phone.annex.AnnexUtil;

import java.io.File;

public class AppUpdateService extends Service {

    /**
     * Id returned by enqueue; the completion receiver uses it to look up the downloaded file's
     * URI.
     */
    public long downloadId;
    /**
     * Replaced on each start command and unregistered in onDestroy.
     */
    public BroadcastReceiver downloadReceiver;

    public DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Allows mobile and Wi-Fi and saves to the app's external Downloads directory as DranoZo.apk;
     * an exception such as a null or malformed URL is printed and leaves downloadId unchanged.
     */
    public final void startDownload(String downloadUrl) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "DranoZo.apk");
            downloadId = downloadManager.enqueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering the previous receiver keeps repeated start commands from stacking several
        // install receivers.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AnnexUtil annexUtil = new AnnexUtil();
                        String realFilePath = annexUtil.getRealPathFromUri(context, downloadManager.getUriForDownloadedFile(downloadId));
                        File apkFile = new File(realFilePath);
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    } else {
                        installIntent.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive");
                    }
                    startActivity(installIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs whether or not the installer started, so one completion broadcast ends the
                // service.
                stopSelf();
            }
        };
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        try {
            // A missing extra or a null intent fails here or in startDownload and is only printed;
            // the receiver stays registered.
            String downloadUrl = intent.getStringExtra("updateUrl");
            startDownload(downloadUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_STICKY lets the system recreate the service after it is killed, in which case
        // onStartCommand can receive a null intent.
        return START_STICKY;
    }
}
