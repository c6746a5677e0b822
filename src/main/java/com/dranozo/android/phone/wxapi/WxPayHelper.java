/*
 * Pays with WeChat Pay: the server's order becomes the OpenSDK's PayReq, sent to the WeChat app.
 * The order is JSON with WeChat's app-pay fields: appid, partnerid, prepayid, package, noncestr,
 * timestamp and sign. pay answers false when WeChat is not installed or the order is unreadable.
 */
package com.dranozo.android.phone.wxapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

import wechat.WeChatHelper;

public class WxPayHelper {

    /**
     * The purchase under way, for the answer that WeChat sends back.
     */
    private static WxPayRequest request;

    public static class WxPayRequest {
    }

    public static void setRequest(WxPayRequest payRequest) {
        request = payRequest;
    }

    public static boolean pay(Context context, String serverOrderJson) {
        IWXAPI api = WeChatHelper.getApi(context);
        if (api == null) {
            return false;
        }
        try {
            JSONObject order = new JSONObject(serverOrderJson);
            PayReq req = new PayReq();
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
            return api.sendReq(req);
        } catch (JSONException e) {
            Log.e("WxPayHelper", "unreadable order: " + serverOrderJson, e);
            return false;
        }
    }
}
