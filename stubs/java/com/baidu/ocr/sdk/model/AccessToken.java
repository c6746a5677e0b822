/*
 * Stand-in for the Baidu OCR SDK's AccessToken (no registry serves the SDK): proof that
 * OCR.initAccessToken ran, which recognition needs.
 */
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
