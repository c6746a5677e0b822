package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone487.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ui.SpeechPlayDialog;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlayTest {

    /** Deleting a thing's recording, once confirmed, removes the file and tells the thing screen. */
    @Test
    public void confirmedDeleteRemovesTheRecording() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File wav = new File(activity.getFilesDir(), "thing1.wav");
        wav.createNewFile();
        final String[] deleted = new String[1];
        SpeechPlayDialog.newInstance(wav.getPath(), "开会", new SpeechPlayDialog.OnSpeechFileDelListener() {
            public void onSpeechFileDel(String path) { deleted[0] = path; }
        }).showNow(activity.getSupportFragmentManager(), "speechPlay");
        SpeechPlayDialog dialog = (SpeechPlayDialog) activity.getSupportFragmentManager().findFragmentByTag("speechPlay");

        dialog.getView().findViewById(R.id.btn_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wav.exists());
        assertEquals(wav.getPath(), deleted[0]);
    }
}
