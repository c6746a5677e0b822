/*
 * Stand-in for the iFlytek speech SDK's SpeechUtility (no registry serves the SDK). createUtility
 * starts the SDK with the app's parameters ("appid=..."); recognisers created before it fail to
 * initialise, as the real SDK's do.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
