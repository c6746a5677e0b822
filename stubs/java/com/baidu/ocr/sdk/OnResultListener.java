/*
 * Stand-in for the Baidu OCR SDK's OnResultListener (no registry serves the SDK): the answer of
 * one OCR call, given on the main thread.
 */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
