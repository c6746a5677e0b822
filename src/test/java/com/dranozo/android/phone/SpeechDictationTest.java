package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranozo.android.phone.semantic.SpeechRecognizerXf;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeechDictationTest {

    @Test
    public void dictationDeliversTextKeepsRecordingAndSilenceEndsListening() {
        Application app = RuntimeEnvironment.getApplication();
        SpeechUtility.createUtility(app, "appid=IFLYTEK_APP_ID");
        final List<String> events = new ArrayList<>();
        SpeechRecognizerXf.SpeechListener listener = new SpeechRecognizerXf.SpeechListener() {
            public void onInitOfSpeech(boolean isSuccess) { events.add("init " + isSuccess); }
            public void onBeginOfSpeech() { }
            public void onEndOfSpeech() { events.add("end"); }
            public void onResultOfSpeech(SpeechRecognizerXf.ResultInfo info) { events.add("text " + info.text); }
            public void onVolumeChanged(int i) { }
            public void onErrorOfSpeech(SpeechRecognizerXf.ErrorInfo error) { events.add("error " + error.errorType); }
        };

        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "明天上午九点开会");
        SpeechRecognizerXf recognizer = SpeechRecognizerXf.getInstance(app, listener);
        recognizer.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("init true", "text 明天上午九点开会"), events);
        assertTrue(recognizer.renameRecordFile(app, "thing1"));
        assertTrue(new File(SpeechRecognizerXf.getFilePath(app, "thing1")).length() > 44);

        // Listening goes on after the sentence; five seconds of silence (vad_bos) end it.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals("error " + SpeechRecognizerXf.SpeechErrorEm.NotSpeakOrLimit, events.get(2));
        assertEquals(3, events.size());
    }
}
