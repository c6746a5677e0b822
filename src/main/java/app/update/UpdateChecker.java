/*
 * Asks an update server for the latest version and, when it is newer than the installed one,
 * passes the note and download URL to a listener. checkUpdate gates the request on the silent
 * flag, auto-check permission and network. Its callbacks record the check date and hand the XML
 * body to parseUpdateXml, which extracts the fields and calls handleUpdateInfo to compare
 * versions. The silent field, set per call, decides throughout whether the user sees toasts.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;
import android.widget.Toast;

import app.net.CloudClient;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;
import com.dranozo.utils.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

public class UpdateChecker {
    public Context context;
    public boolean silent;
    /**
     * May be null; a newer version is then only recorded in ConfigCenter.
     */
    public UpdateListener listener;

    public UpdateChecker(Context context,UpdateListener listener) {
        this.context = context;
        this.listener=listener;
    }

    /**
     * 开始检查更新
     * @param silent 是否为静默检查
     * */
    public void checkUpdate(boolean silent) {
        // Stored before any early return because showNoNewVersion reads it later from the request
        // callbacks.
        this.silent=silent;
        //静默检查时，条件不满足则不检查
        if (silent&& !CloudClient.isAutoCheckAllowed(context))
            return;
        // A silent check that passes the auto-check test but has no network ends quietly; a manual
        // check shows a toast instead.
        if (!CloudClient.isNetworkAvailable(context)) {
            //如果不是静默检查并且无网络。弹Toast
            if (!this.silent)
                Toast.makeText(context, context.getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        //显示用户检查中
        if (!silent)
            Toast.makeText(context, context.getString(R.string.checkUpdate) + "...", Toast.LENGTH_SHORT).show();

        // The last check date is saved only on success; a failed request just reports no new
        // version.
        CloudClient.request(new ConfigCenter().getUpdateServerUrl(), null, new HttpHandler(context) {
            @Override
            public void onFailure(String msg) {
                showNoNewVersion();
            }
            @Override
            public void onSuccess(String result) {
                new ConfigCenter().setSysUpLastDate(Calendar.getInstance());
                parseUpdateXml(result);
            }
        });
    }

    /**
     * 显示无需更新
     */
    public final void showNoNewVersion(){
        if (!silent)
            Toast.makeText(context, context.getString(R.string.notNewVer), Toast.LENGTH_SHORT).show();
    }

    /**
     * 解析xml文本进行升级处理
     *
     */
    public final void parseUpdateXml(String xml){
        try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(is, "UTF-8");

            //当前xml文件的解析事件
            int eventType = parser.getEventType();

            // These defaults hold when a tag is absent. With ver missing, version 0 is never newer
            // than the installed one, so no update is offered.
            int serverVersionCode = 0;
            String updateMsg = "";
            String url = "";

            //依次向下解析直到文件结束
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    //开始解析xml文件
                    case XmlPullParser.START_TAG:

                        // Names are lowercased before matching, so both <updateUrl> and
                        // <UPDATEURL> match. A repeated tag overwrites the earlier value.
                        String nodeName = parser.getName().toLowerCase();
                        switch (nodeName) {
                            case "ver":
                                //服务器版本号
                                serverVersionCode = Integer.valueOf(parser.nextText());
                                break;
                            case "updateurl":
                                url = parser.nextText();
                                break;
                            case "note":
                                updateMsg = parser.nextText().trim();
                                break;
                        }
                        break;
                }
                eventType = parser.next();
            }

            // Called once, after the whole document is read. Its NameNotFoundException falls into
            // the same catch.
            handleUpdateInfo(serverVersionCode,updateMsg,url);
        } catch (Exception e) {
            showNoNewVersion();
            e.printStackTrace();
        }
    }
    /**
     * 处理升级信息
     * @param serverVersionCode 服务器版本号
     * @param updateMsg         更新内容
     * @param url               更新地址
     * */
    public final void handleUpdateInfo(int serverVersionCode,String updateMsg,String url) throws PackageManager.NameNotFoundException {
        //本地版本
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        ConfigCenter cc = new ConfigCenter();
        // The flag is stored for every outcome. With local 5 and server 6 it stores true and
        // notifies the listener; with server 5 it stores false and shows the no-update toast
        // unless silent.
        cc.setHasNewVer(serverVersionCode > versionCode);

        if (versionCode < serverVersionCode) {
            if (listener!=null) {
                listener.onGotUpdateInfo(new UpdateInfo(serverVersionCode, updateMsg, url));
            }
        } else {
            showNoNewVersion();
        }
    }

    /**
     * Carries only the note and url; the version passed to the constructor is not kept.
     */
    public class UpdateInfo {
        public String note = "";
        public String url = "";

        public UpdateInfo(int ver, String note, String url) {
            this.note = note;
            this.url = url;
        }
    }

    public interface UpdateListener {
        void onGotUpdateInfo(UpdateInfo info);
    }
}
