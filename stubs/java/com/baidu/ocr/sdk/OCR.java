/*
 * Stand-in for the Baidu OCR SDK's client (no registry serves the SDK, and the cloud recogniser
 * cannot be rebuilt). With no cloud service behind it, initAccessToken checks no credentials: the
 * token only marks the client ready. recognizeAccurateBasic needs that token and a readable image
 * file; the text it "reads" is the system property stub.ocr.text (README), one words_result entry
 * per line, in the SDK's JSON. Answers come on the main thread.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;

import org.json.JSONObject;

import java.io.File;

public class OCR {

    public static final String TEXT_PROPERTY = "stub.ocr.text";

    private static OCR instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccessToken token;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(final OnResultListener<AccessToken> listener, String licenseFile, Context context) {
        token = new AccessToken();
        handler.post(() -> listener.onResult(token));
    }

    public void recognizeAccurateBasic(GeneralBasicParams params, final OnResultListener<GeneralResult> listener) {
        File image = params.getImageFile();
        if (token == null) {
            handler.post(() -> listener.onError(new OCRError("The access token is not initialised")));
        } else if (image == null || !image.canRead()) {
            handler.post(() -> listener.onError(new OCRError("Cannot read the image file " + image)));
        } else {
            String text = System.getProperty(TEXT_PROPERTY, "").trim();
            String[] lines = text.isEmpty() ? new String[0] : text.split("\\r?\\n");
            StringBuilder words = new StringBuilder();
            for (String line : lines) {
                words.append(words.length() == 0 ? "" : ",").append("{\"words\":").append(JSONObject.quote(line)).append('}');
            }
            final String json = "{\"log_id\":" + System.currentTimeMillis() + ",\"words_result_num\":" + lines.length
                    + ",\"words_result\":[" + words + "]}";
            handler.post(() -> listener.onResult(new GeneralResult(json)));
        }
    }

    public void release() {
        token = null;
    }
}
