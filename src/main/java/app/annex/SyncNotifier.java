/*
 * Keeps note attachment files in step between the local annex directory and a cloud service.
 * startSync runs two passes on a background thread: a download pass, which asks the server for
 * attachments changed since the stored last sync time, parses the line-based listing and fetches
 * each newer file, then an upload pass, which posts the locally unsynced items. Single attachments
 * go through downloadAnnex asynchronously, and each one reports its result with a toast. Every
 * request sends the static syncToken, which this class sets only in refreshToken. The static
 * syncing flag stops a second startSync while a sync is running.
 */
package app.annex;

import app.http.AnnexFileCrypto;
import app.net.CloudClient;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.service.ItemService;
import app.service.SettingsService;
import app.service.SyncHandler;
import app.service.SyncMessage;
import annex.AnnexEntry;

public class SyncNotifier {
    /**
     * Shared instance, returned by refreshToken so that a download call can follow it directly.
     */
    public static SyncNotifier instance = new SyncNotifier();
    /**
     * True from the moment startSync accepts a sync until its worker thread finishes or dies with
     * an uncaught exception.
     */
    public static boolean syncing = false;
    /**
     * Sent as the "u" parameter on every request; it stays null until refreshToken first succeeds.
     */
    public static String syncToken;
    /**
     * Set to the current UTC time when a sync starts, and saved as the next download begin time
     * only if the download pass succeeds, so server changes made after the sync started fall
     * inside the next request's window.
     */
    public static Calendar lastSyncTime;

    public static boolean isSyncing() {
        return syncing;
    }
    public static Calendar getLastSyncTime() {
        return lastSyncTime;
    }
    /**
     * Encrypts "user&password" with AnnexFileCrypto's key. Any exception is swallowed, which
     * leaves the previous token in place.
     */
    static public SyncNotifier refreshToken(){
        try {
            syncToken = new AnnexFileCrypto().encrypt(ConfigCenter.getDefUser() + "&" + ConfigCenter.getUserPw(), AnnexFileCrypto.getKey());
        }catch (Exception ignored){}
        return instance;
    }

    /**
     * Starts one asynchronous download for each attachment stored under the thing's id and
     * recurrence id. A null thing is ignored.
     */
    public void downloadThingAnnexes(final Context context, final Thing thing){
        if(thing == null){
            return;
        }
        final List<AnnexEntry> annexEntries=ItemService.loadItemsOf(thing.getThingId(), thing.getRecurId());
        for (AnnexEntry annexEntry :annexEntries){
            DateTime.toUtc(annexEntry.getLastModify());
            downloadAnnex(context,annexEntry);
        }
    }

    /**
     * The file id is reduced to a file name, which is also the lookup key. For an unknown name, a
     * bare entry with only that name and the current UTC time is built so the download still runs.
     */
    public void downloadNoteAnnex(final Context context, final String fileId) {
        String annexId=AnnexUtil.getFileName(fileId);
        ItemService itemService = new ItemService();
        AnnexEntry annexEntry = itemService.loadItem(annexId);
        if(annexEntry ==null){
            annexEntry =new AnnexEntry();
            annexEntry.setFileName(annexId);
            annexEntry.setLastModify(DateTime.nowUtc());
        }else{
            DateTime.toUtc(annexEntry.getLastModify());
        }
        downloadAnnex(context,annexEntry);
    }

    /**
     * Builds the request from the token, "android:" plus the version name, and the file name, then
     * checks that the target path stays inside the annex directory before starting an asynchronous
     * download. Returns quietly when there is no annex directory.
     */
    public final void downloadAnnex(Context context, AnnexEntry annexEntry){
        Map<String, String> params = new HashMap<>();
        params.put("u",syncToken);
        params.put("v", "android:"+ SettingsService.getVersionName());
        String httpUrl = ConfigCenter.getAnnexFileUrl();
        String annexDir = AnnexUtil.getAnnexDir(context);
        if (annexDir == null) return;
        params.put("fname", annexEntry.getFileName());
        try {
            final String filePath=annexDir+annexEntry.getFileName();
            // A name such as "../x" canonicalizes outside the directory, so it gets a failure
            // toast and nothing is written.
            if (!isInAnnexDir(annexDir, filePath)) {
                Toast.makeText(context, R.string.syncAnnexFail, Toast.LENGTH_LONG).show();
                return;
            }
            new CloudClient().downloadAsync(httpUrl, params, filePath, new HttpHandler(context) {
                @Override
                public void onDownloadSuccess(String msg) {
                    // The server replies "1" on success, and any other text is shown to the user
                    // as the error.
                    if(!msg.equals("1")){
                        Toast.makeText(context, context.getString(R.string.syncAnnexFail) +":"+msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!new File(filePath).exists()){
                        return;
                    }
                    // Entries without a file id, such as the bare ones built by downloadNoteAnnex,
                    // keep the downloaded file but are not saved and get no thumbnail.
                    if(annexEntry.getFileId()==null||annexEntry.getFileId().isEmpty()){
                        return;
                    }
                    ItemService itemService=new ItemService();
                    itemService.saveItem(annexEntry,true);
                    // 生成或更新缩略图
                    ThingHelper.buildNoteThumbnailForAnnexArrAsync(context,annexEntry);
                    File annexFileDown=new File(filePath);
                    // Sets the file's modification time to the entry's last-modified time, so the
                    // local file carries the cloud timestamp.
                    annexFileDown.setLastModified(annexEntry.getLastModify().getTimeInMillis());
                    Toast.makeText(context, R.string.syncAnnexSuccess, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDownloadFail(String msg) {
                    Toast.makeText(context, context.getString(R.string.syncAnnexFail) +":"+msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while setting up the request land here; failures inside the
            // callbacks are reported by the callbacks themselves.
            Toast.makeText(context, context.getString(R.string.syncAnnexFail) +":"+ e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the files changed since the stored annex sync time. A reply of "0" means nothing is
     * new and returns true. A reply shorter than 10 characters is error text and returns false. A
     * network exception also returns false, so startSync keeps the old sync time.
     */
    public final boolean downloadAnnexes(Context context) {
        ConfigCenter configCenter=new ConfigCenter();
        Map<String, Object> params = new HashMap<>();
        params.put("u",syncToken);
        params.put("beginTime", DateTime.formatIso(configCenter.getAnnexLastSyncTime()));
        String rtFiles;
        try {
            rtFiles = CloudClient.post(ConfigCenter.getDownloadFilesUrl(), params);
        } catch (Exception e) {
            Log.d("AnnexSync", "downloadFiles error: " + e.getMessage());
            return false;
        }
        if (rtFiles.equals("0")) {
            return true;
        }
        if (rtFiles.length() < 10) {// 此时表示错误信息
            return false;
        }
        List<AnnexEntry> annexList = new ArrayList<>();
        if (parseAnnexList(rtFiles, annexList)) {
            return downloadAnnexList(context,annexList);
        }
        return false;
    }

    /**
     * Downloads synchronously, one file at a time. An entry counts as handled when it needs no
     * download, or when the server returned "1" and the entry was saved. For example, with three
     * entries where one is up to date, one is saved and one throws, the count is 2 against a size
     * of 3, so the result is false. A null or empty list gives true, and a missing annex directory
     * gives false.
     */
    public final boolean downloadAnnexList(Context context, List<AnnexEntry> annexList){
        boolean result = true;
        if (annexList== null || annexList.size() < 1)
            return result;
        Map<String, String> params = new HashMap<>();
        params.put("u",syncToken);
        params.put("v", "android:"+ SettingsService.getVersionName());
        String httpUrl = ConfigCenter.getAnnexFileUrl();
        String annexDir = AnnexUtil.getAnnexDir(context);
        if (annexDir == null) return false;
        int syncSuccessCount = 0;
        ItemService itemService=new ItemService();
        for (AnnexEntry annexEntry : annexList) {
            if (needsDownload(annexEntry)) {
                params.remove("fanem");
                // The params map is reused for every entry, so "fname" is overwritten on each
                // pass.
                params.put("fname", annexEntry.getFileName());
                if (!isInAnnexDir(annexDir, annexDir + annexEntry.getFileName())) {
                    Log.d("AnnexSync", "downloadFiles error: invalid file name " + annexEntry.getFileName());
                    continue;
                }
                try {
                    String rtu = new CloudClient().download(httpUrl, params, annexDir+annexEntry.getFileName());
                    // A reply of "0" or any text other than "1" skips the count, which makes the
                    // overall result false.
                    if (rtu.equals("0")) {
                        continue;
                    }
                    if (!rtu.equals("1")) {
                        continue;
                    }
                    itemService.saveItem(annexEntry,true);
                    // 生成或更新缩略图
                    ThingHelper.buildNoteThumbnailForAnnexArrAsync(context,annexEntry);
                } catch (Exception e) {
                    Log.d("AnnexSync", "downloadFiles error: " + e.getMessage());
                    continue;
                }
            }
            syncSuccessCount++;
        }
        if (syncSuccessCount != annexList.size()) {
            result = false;
        }
        return result;
    }

    /**
     * Joins the directory and name by plain concatenation, the same way the download paths are
     * built, so uploads look for files exactly where downloads wrote them.
     */
    public final String annexPath(Context context, String fileName) {
        return AnnexUtil.getAnnexDir(context)+ fileName;
    }

    /**
     * Appending "x" and taking the parent gives the canonical directory whether or not annexDir
     * ends in a separator. The target must then start with that directory plus a separator. For
     * example, with a base of /data/annex, the path /data/annex/../f canonicalizes to /data/f and
     * is rejected, and so is a sibling such as /data/annex2/f. An IOException also gives false.
     */
    private static boolean isInAnnexDir(String annexDir, String filePath) {
        try {
            File base = new File(annexDir + "x").getCanonicalFile().getParentFile();
            File target = new File(filePath).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 判断附件是否需要下载
     * @param annexEntryDown 要下载的附件项
     * @return true-需要下载
     */
    public final boolean needsDownload(AnnexEntry annexEntryDown) {
        // A null entry or a null time gives false, and downloadAnnexList then counts the entry as
        // handled. With no saved copy for the file id, the file is downloaded. Otherwise it is
        // downloaded only when the saved UTC time is strictly earlier, so equal timestamps give
        // compareTo 0 and no download.
        boolean result=false;
        if(annexEntryDown==null||annexEntryDown.getLastModify()==null)
            return result;
        ItemService itemService =new ItemService();
        AnnexEntry annexEntrySaved =itemService.getItem(annexEntryDown.getFileId());
        if(annexEntrySaved ==null){
            result=true;
        }else{
            result=DateTime.toUtc(annexEntrySaved.getLastModify()).compareTo(annexEntryDown.getLastModify())<0;
        }
        return result;
    }


    public static boolean syncDownload(SyncNotifier notifier, Context context){
       return notifier.downloadAnnexes(context);
    }
    /**
     * Splits on the literal four-character text backslash r backslash n, not on real line breaks.
     * Each line needs six comma fields: file id, thing id, recurrence id, file name, last modify
     * and create time. A line whose modify time does not parse is skipped. A line with too few
     * fields throws, which makes the whole parse return false even though earlier entries are
     * already in the list.
     */
    public final boolean parseAnnexList(String response, List<AnnexEntry> annexList) {
             /*
            返回数据为字符串，用\\r\\n分成多行，各个值用“,”分开
             */
        String[] lines = response.split("\\\\r\\\\n");
        for (String line : lines) {
            String[] values = line.split(",");
            try {
                AnnexEntry annexEntry = new AnnexEntry();
                annexEntry.setFileId(values[0]);
                annexEntry.setThingId(values[1]);
                annexEntry.setRecurId(values[2]);
                annexEntry.setFileName(values[3]);
                Calendar modifyTime = DateTime.parseDateTime(values[4]);
                if(modifyTime==null) {
                    continue;
                }
                annexEntry.setLastModify(modifyTime);
                annexEntry.setCreateTime(DateTime.parseDateTime(values[5]));
                annexEntry.setFromCloud(true);
                annexList.add(annexEntry);
            } catch (Exception e) {
                Log.d("AnnexSync", "parseAnnex error: " + e.getMessage());
                return false;
            }
        }
        return true;
    }
    /**
     * Returns the value just stored.
     */
    public static boolean setSyncing(boolean isSyncing ){
        syncing=isSyncing;
        return syncing;
    }
    public static void resetSyncing(){
        syncing=false;
    }

    /**
     * Returns false at once if a sync is already running. The upload pass runs even when the
     * download pass fails; only the saved sync time depends on the download result. The message
     * with what 2 is sent after the flag is cleared. An uncaught exception instead clears the flag
     * and sends what 3.
     */
    public boolean startSync(final Context context, final SyncHandler syncHandler){
        if(syncing) {
            return false;
        }
        setSyncing(true);
        lastSyncTime= DateTime.nowUtc();
        final Thread th = new Thread() {
            @Override
            public void run() {
                if (syncDownload(SyncNotifier.this, context)){
                    ConfigCenter configCenter=new ConfigCenter();
                    configCenter.setAnnexLastSyncTime(getLastSyncTime());
                }
                uploadAnnexes(context);
                setSyncing(false);
                Message msgDone = new Message();
                msgDone.what = 2;
                msgDone.obj = new SyncMessage(1,true,"syncAnnex finish.");
                syncHandler.sendMessage(msgDone);
            }
        };
        th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                setSyncing(false);
                Message msgStop = new Message();
                msgStop.what = 3;
                msgStop.obj = new SyncMessage(-5,false,"syncAnnex stop.");
                syncHandler.sendMessage(msgStop);
            }
        });
        th.start();
        return true;
    }
    /**
     * Uploads each unsynced item that has a local file, sending its ids, ISO times and byte size.
     * A reply of "1" makes the item go through setItemDeleted(fileId, true). An exception is
     * logged and the loop moves on to the next item.
     */
    public void uploadAnnexes(Context context){
        ItemService itemService=new ItemService();
        List<AnnexEntry> annexEntries = itemService.getUnsyncedItems();
        if (annexEntries== null || annexEntries.size() < 1)
            return;
        String httpUrl = ConfigCenter.getUploadFileUrl();
        CloudClient httpUtils = new CloudClient();
        for (AnnexEntry annexEntry : annexEntries) {
            File file = new File(annexPath(context, annexEntry.getFileName()));
            // Items with no file on disk are not sent.
            if(!file.exists()) {
                itemService.hasItem(annexEntry.getFileId());
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put("u",syncToken);
            params.put("v", "android:"+ SettingsService.getVersionName());
            params.put("fileId",annexEntry.getFileId());
            params.put("tid",annexEntry.getThingId());
            params.put("rid",annexEntry.getRecurId());
            params.put("ctime", DateTime.formatIso(annexEntry.getCreateTime()));
            params.put("fileLastModify", DateTime.formatIso(annexEntry.getLastModify()));
            params.put("size", String.valueOf(file.length()));
            try {
                String rtu = httpUtils.upload(httpUrl, params, file);
                Log.d("AnnexSync", "uploadFiles,annex:"+annexEntry.getFileName()+"server return code: " + rtu);
                if (rtu.equals("1")) {
                    itemService.setItemDeleted(annexEntry.getFileId(), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("AnnexSync", "uploadFiles error: " + e.getMessage());
            }
        }
    }
}
