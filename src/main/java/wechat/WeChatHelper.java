/*
 * The app's wrapper of the WeChat OpenSDK: one API registered under the app's WeChat app id.
 * createApi and getApi answer null when the WeChat app is not installed, and getWeChatInfo (the
 * API level that the installed WeChat supports) is then null too, so callers take their fallback
 * (the system share, the pay error toast).
 */
package wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatHelper {

    public static final String APP_ID = "WECHAT_APP_ID";

    private static IWXAPI api;

    public static synchronized IWXAPI createApi(Context context) {
        IWXAPI created = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        if (!created.isWXAppInstalled() || !created.registerApp(APP_ID)) {
            return null;
        }
        api = created;
        return api;
    }

    public static IWXAPI getApi(Context context) {
        return api != null ? api : createApi(context);
    }

    public static Object getWeChatInfo(Context context) {
        IWXAPI wxApi = getApi(context);
        return wxApi == null ? null : wxApi.getWXAppSupportAPI();
    }
}
