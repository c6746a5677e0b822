/*
 * Stand-in for the Baidu OCR SDK's camera screen (no registry serves the SDK, and a camera is a
 * device). Started for a result with "outputFilePath" (and "contentType"), it takes its picture
 * at once: a page showing the text that OCR reads (the system property stub.ocr.text, README),
 * saved as a JPEG at outputFilePath; then it returns RESULT_OK, or RESULT_CANCELED when it
 * cannot write the file.
 */
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.baidu.ocr.sdk.OCR;

import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("outputFilePath");
        Bitmap page = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        int y = 60;
        for (String line : System.getProperty(OCR.TEXT_PROPERTY, "").split("\\r?\\n")) {
            canvas.drawText(line, 40, y, paint);
            y += 48;
        }
        int result = RESULT_CANCELED;
        if (path != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
                result = RESULT_OK;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        page.recycle();
        setResult(result);
        finish();
    }
}
