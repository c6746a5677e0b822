/*
 * Stand-in for the Baidu OCR SDK's GeneralResult (no registry serves the SDK): the recognition's
 * JSON, {"log_id":..,"words_result_num":n,"words_result":[{"words":"line"},..]}.
 */
package com.baidu.ocr.sdk.model;

public class GeneralResult {

    private final String jsonRes;

    public GeneralResult(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public String getJsonRes() {
        return jsonRes;
    }
}
