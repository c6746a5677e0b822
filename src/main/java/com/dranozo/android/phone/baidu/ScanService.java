package com.dranozo.android.phone.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Text recognition of a scanned image through the OCR SDK, and the recognised lines joined into
 * paragraphs.
 */
public class ScanService {

    public interface ServiceListener {
        /**
         * The SDK's JSON, or "error:" and the reason.
         */
        void onResult(String json);
    }

    public void recAccurateBasic(Context context, String imageFilePath, final ServiceListener listener) {
        GeneralBasicParams params = new GeneralBasicParams();
        params.setImageFile(new File(imageFilePath));
        OCR.getInstance(context).recognizeAccurateBasic(params, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult("error:" + error.getMessage());
            }
        });
    }

    /**
     * Joins the recognised lines. A line is the last of its paragraph when it is shorter than the
     * longest line by more than paragraphSpace characters, since a paragraph's last line does not
     * fill the width. Paragraphs are joined by "<br/>" (and the text escaped) for html, else by
     * new lines. Gives "" for no text and "error:..." for an error or unreadable JSON.
     */
    public String parseScanResult(String ocrJson, int paragraphSpace, boolean html) {
        if (ocrJson.startsWith("error:")) {
            return ocrJson;
        }
        try {
            JSONArray words = new JSONObject(ocrJson).optJSONArray("words_result");
            if (words == null) {
                return "";
            }
            int longest = 0;
            for (int i = 0; i < words.length(); i++) {
                longest = Math.max(longest, words.getJSONObject(i).getString("words").length());
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < words.length(); i++) {
                String line = words.getJSONObject(i).getString("words");
                sb.append(html ? TextUtils.htmlEncode(line) : line);
                if (i < words.length() - 1 && line.length() < longest - paragraphSpace) {
                    sb.append(html ? "<br/>" : "\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }
}
