/*
 * Stand-in for the Baidu OCR SDK's GeneralBasicParams (no registry serves the SDK): the image
 * file that OCR.recognizeAccurateBasic reads.
 */
package com.baidu.ocr.sdk.model;

import java.io.File;

public class GeneralBasicParams {

    private File imageFile;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
