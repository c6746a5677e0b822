/*
 * Tests dictation on the thing screen end to end. dictate() reaches the screen the way a user
 * does: from the main list's speech button through the first-use notice, with the recognizer's
 * text set as a system property. The tests then save the dictated thing and check its recording
 * file, delete that recording from the edit screen's play dialog, use a spoken save command, and
 * clear old recordings from the speech settings screen. AsyncTasks run inline, and the text
 * property is cleared after every test.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.account.SpeechSetActivity;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.semantic.SpeechRecognizerXf;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ui.SpeechPlayDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.List;

/**
 * Dictating a thing on the thing screen, keeping, playing and deleting its recording.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {

    @Before
    public void isolateListLoads() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
    }

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    @After
    public void clearSpeech() {
        // A property left set would hand this text to a later test's recognizer.
        System.clearProperty(SpeechRecognizer.TEXT_PROPERTY);
    }

    /** Opens the thing screen in Speech mode as the main list does, and answers the first-use notice. */
    static ThingActivity dictate(String said) throws Exception {
        // The user has agreed to the terms, which starts the speech SDK (ServerTermsFragment's ok).
        new ConfigCenter().setAgreeTerm(true);
        AThinkThingApp.initSdks(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before the screen opens, so the first recognition already returns this sentence.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, said);
        Activity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        main.findViewById(R.id.fab_speech).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The speech button only starts the thing screen, so the screen is built here from that
        // intent.
        ThingActivity a = ThingJobsTest.open(intent, null, null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the notice is confirmed, this idle lets the recognition result reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void dictatedThingIsSavedWithItsRecording() throws Exception {
        ThingActivity a = dictate("买两升牛奶");
        a.findViewById(R.id.fab_save).performClick();
        assertTrue(a.isFinishing());
        // The count of one holds only while this test's thing is the default folder's sole child.
        List<Thing> list = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All);
        assertEquals(1, list.size());
        Thing t = list.get(0);
        assertEquals("买两升牛奶", t.getTitle());
        assertTrue(t.hasSpeech());
        // The recording's path is derived from the saved thing's id.
        assertTrue(new File(SpeechRecognizerXf.getFilePath(a, t.getThingId())).exists());
    }

    @Test
    public void recordingPlaysFromTheEditScreenAndIsDeleted() throws Exception {
        ThingActivity a = dictate("给妈妈打电话");
        a.findViewById(R.id.fab_save).performClick();
        Thing t = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All).get(0);
        // Kept before the delete so the file can be checked afterwards.
        File wav = new File(SpeechRecognizerXf.getFilePath(a, t.getThingId()));

        ThingHelper.openEdit(a, t, Thing.DoRange.One);
        // openEdit starts the edit screen from the first screen, so its intent is read from that
        // activity's shadow.
        ThingActivity edit = ThingJobsTest.open(shadowOf(a).getNextStartedActivity(), null, null);
        edit.findViewById(R.id.imgSpeech).performClick();
        SpeechPlayDialog play = (SpeechPlayDialog) edit.getSupportFragmentManager().findFragmentByTag("speechPlay");
        // Deleting asks for confirmation, and the dialog's positive button below carries it out.
        play.getView().findViewById(R.id.btn_del).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wav.exists());
        assertFalse(ThingSys.loadThing(t.getThingId(), "").hasSpeech());
        // All three effects are checked: the file is removed, the flag is cleared in storage, and
        // the play icon is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.imgSpeech).getVisibility());
    }

    /** Five seconds of silence end listening; a second dictation "保存" is a command that saves. */
    @Test
    public void spokenSaveCommandSavesAndCloses() throws Exception {
        ThingActivity a = dictate("明天上午九点开会");
        // The five seconds of silence end the first listening, so the voice button below starts a
        // new one.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // Swapped before the tap, so the second listening returns the command instead of the first
        // sentence.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "保存");
        a.findViewById(R.id.fab_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        Thing t = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All).get(0);
        // The saved title is shorter than the first sentence, so the time words were taken out
        // rather than kept in the title.
        assertEquals("开会", t.getTitle());
    }

    /** The speech settings screen (from the "My" screen) shows the cache size and deletes recordings older than 30 days. */
    @Test
    public void speechCacheDropsOldRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(SpeechRecognizerXf.getSpeechDir(app));
        // The directory may not exist in a fresh test environment, so it is created before
        // writing.
        dir.mkdirs();
        File old = new File(dir, "old.wav");
        File recent = new File(dir, "recent.wav");
        Files.write(old.toPath(), new byte[2048]);
        Files.write(recent.toPath(), new byte[2048]);
        // 31 days back, past the 30-day limit. The long literal matters because 31*24*3600*1000 is
        // 2,678,400,000, above the int maximum of 2,147,483,647.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);

        Activity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        my.findViewById(R.id.ly_theme_speech).performClick();
        // The settings screen is built from the intent the My screen started.
        Activity set = Robolectric.buildActivity(SpeechSetActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Both files, 2048 bytes each, are counted in this first size text.
        String before = ((TextView) set.findViewById(R.id.tvSpeechFileSize)).getText().toString();
        set.findViewById(R.id.rl_delSpeech).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals(new AppUtils().getSpeechCacheSize(app),
                ((TextView) set.findViewById(R.id.tvSpeechFileSize)).getText().toString());
        // Once the old file is gone only 2048 bytes remain, so the shown size must differ from the
        // text read before the delete.
        assertFalse(before.equals(((TextView) set.findViewById(R.id.tvSpeechFileSize)).getText().toString()));
    }
}
