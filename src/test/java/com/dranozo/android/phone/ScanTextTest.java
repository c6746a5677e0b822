/*
 * Runs ScanService's recognition through the OCR SDK twice, once after the SDK is released and
 * once after a token is set up, with the recognized text supplied through a system property the
 * SDK class defines. Each time it checks how parseScanResult turns the returned JSON into note
 * text. Results reach the test through a listener that stores them in a one-element array.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.dranozo.android.phone.baidu.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTextTest {

    /** A scanned page becomes the note text ThingActivity inserts: short lines end paragraphs. */
    @Test
    public void scannedLinesJoinIntoParagraphsAndErrorsComeBackMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String[] json = new String[1];
        ScanService.ServiceListener listener = new ScanService.ServiceListener() {
            public void onResult(String result) { json[0] = result; }
        };
        File image = new File(app.getCacheDir(), "scan.jpg");
        // An empty file is created so the image path exists on disk.
        new FileOutputStream(image).close();

        // With the SDK released, recognition fails and the result comes back prefixed "error:";
        // parseScanResult then returns that string unchanged.
        OCR.getInstance(app).release();
        new ScanService().recAccurateBasic(app, image.getPath(), listener);
        // The result is delivered on the main looper, so it is idled before the array is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:", json[0].substring(0, 6));
        assertEquals(json[0], new ScanService().parseScanResult(json[0], 2, true));

        OCR.getInstance(app).initAccessToken(new OnResultListener<AccessToken>() {
            public void onResult(AccessToken result) { }
            public void onError(OCRError error) { }
        }, "aip.license", app);
        // Four recognized lines, where a long line is followed by a short one that ends its
        // paragraph.
        System.setProperty(OCR.TEXT_PROPERTY, "第一段的第一行文字很长\n第一段结束<了>\n第二段的第一行文字很长\n第二段");
        new ScanService().recAccurateBasic(app, image.getPath(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        // With 2 and true, lines within a paragraph are joined, a <br/> separates the two
        // paragraphs, and angle brackets become HTML entities.
        assertEquals("第一段的第一行文字很长第一段结束&lt;了&gt;<br/>第二段的第一行文字很长第二段",
                new ScanService().parseScanResult(json[0], 2, true));
        // With 8 and false, all four lines are joined with no break and the brackets are kept as
        // typed.
        assertEquals("第一段的第一行文字很长第一段结束<了>第二段的第一行文字很长第二段",
                new ScanService().parseScanResult(json[0], 8, false));
        // Cleared so later tests do not receive this text.
        System.clearProperty(OCR.TEXT_PROPERTY);
    }
}
