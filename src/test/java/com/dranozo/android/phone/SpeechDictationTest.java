/*
 * Runs a whole speech add on the thing screen under Robolectric. The recognizer's result is
 * supplied through a system property and the screen is started in Speech mode. After the main
 * looper runs, the title field must hold that text and no toast may have been shown. Idling five
 * more seconds then checks that silence ends listening with the speak-or-limit notice.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone487.R;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeechDictationTest {

    /** A new thing added by speech gets the dictated title; the silence after it ends listening. */
    @Test
    public void dictatedTextBecomesTitleAndSilenceEndsListening() {
        Application app = RuntimeEnvironment.getApplication();
        AThinkThingApp.initSdks(app);
        // Marks the first-use notice as seen, so no dialog waits for an answer before listening
        // starts.
        new ConfigCenter().setFirstUseSpeech(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // In this test setup the recognizer takes what it hears from this property.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "买牛奶和面包");
        Intent intent = new Intent(app, ThingActivity.class).putExtra("doType", "AddChild").putExtra("addMode", "Speech")
                .putExtra("Id", "").putExtra("ParendId", "").putExtra("defTagIds", "").putExtra("defTime", "");
        ThingActivity activity = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        // Delivers the posted recognition result to the title field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("买牛奶和面包", ((EditText) activity.findViewById(R.id.edit_title)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Listening goes on after the sentence; five seconds of silence (vad_bos) end it.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.speechNoteSpeakOrLimit), ShadowToast.getTextOfLatestToast());
    }
}
