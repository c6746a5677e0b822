/*
 * Robolectric tests for two features: the alarm sound chosen in AlarmSetActivity, which is shown
 * as a label and stored through ConfigCenter, and UpdateChecker's parsing of an update XML reply
 * into listener calls and a new-version flag. setUp runs before every test and calls
 * ConfigCenter.init on the Robolectric application, so the static ConfigCenter reads in the tests
 * have a context.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.dranozo.android.phone.account.AlarmSetActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.ui.AlarmAttachment;
import app.update.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class AlarmSoundAndUpdateTest {

    /**
     * Gives each test a real file that it can delete to check what happens to a stored sound path;
     * JUnit removes the folder after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new ConfigCenter().init(app);
    }

    @Test
    public void chosenAlarmSoundIsShownAndKeepsItsPath() throws Exception {
        File sound = tmp.newFile("bell.ogg");
        AlarmSetActivity activity = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        AlarmAttachment song = new AlarmAttachment();
        song.setTitle("Bell & Co");
        song.setNote(sound.getPath());

        activity.onSongSelected(song);

        // The title "Bell & Co" is shown as "Bell  Co": the '&' is dropped and both spaces around
        // it stay.
        assertEquals("Bell  Co", ((TextView) activity.findViewById(R.id.tv_alarm1)).getText().toString());
        // The sound's note holds the file path, and the stored sound keeps that exact path.
        assertEquals(sound.getPath(), ConfigCenter.getAlarmSound(app).getNote());

        // A sound whose file is gone is not offered any more.
        assertTrue(sound.delete());
        AlarmAttachment fallback = ConfigCenter.getAlarmSound(app);
        // After the file is gone, getAlarmSound may return null or another sound, but not one
        // whose note is the deleted path.
        assertTrue(fallback == null || !sound.getPath().equals(fallback.getNote()));
    }

    @Test
    public void newerServerVersionReachesTheListenerAndSetsTheFlag() {
        // A one-element array lets the lambda listener hand the parsed info back to the test body.
        final UpdateChecker.UpdateInfo[] got = new UpdateChecker.UpdateInfo[1];
        UpdateChecker checker = new UpdateChecker(app, info -> got[0] = info);

        // A reply with version 2 sets the flag and reaches the listener, and the note " fixes "
        // arrives trimmed to "fixes".
        checker.parseUpdateXml("<update><ver>2</ver><updateUrl>http://localhost/a.apk</updateUrl><note> fixes </note></update>");
        assertTrue(new ConfigCenter().isHasNewVer());
        assertEquals("fixes", got[0].note);
        assertEquals("http://localhost/a.apk", got[0].url);

        // Cleared first so that the later assertNull proves the listener was not called for the
        // version 1 reply, which also clears the flag.
        got[0] = null;
        checker.parseUpdateXml("<update><ver>1</ver><updateUrl>http://localhost/a.apk</updateUrl><note>same</note></update>");
        assertFalse(new ConfigCenter().isHasNewVer());
        assertNull(got[0]);
    }
}
