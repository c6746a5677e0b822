/*
 * Checks the theme screen. Moving the font slider stores a font scale in ConfigCenter, and a
 * freshly built theme screen applies that scale to its configuration and its slider. Tapping the
 * black colour skin stores that skin, turns light mode back on, sets AppCompat's night mode to off
 * and finishes the screen. The test starts in dark mode with a main list open.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.dranozo.android.phone.account.ThemeFontSetActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The theme screen: the font size slider and a colour skin, which brings back the light mode. */
@RunWith(RobolectricTestRunner.class)
public class ThemeJobsTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    @Test
    public void fontSliderScalesTextAndASkinTurnsNightModeOff() {
        // Runs AsyncTask work inline on the calling thread, so stored settings are in place before
        // the assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starts in dark mode so that the later isLightMode check shows the skin tap turned light
        // mode back on.
        new ConfigCenter().setLightMode(false);
        Robolectric.buildActivity(MainListActivity.class).setup();
        ThemeFontSetActivity themes = Robolectric.buildActivity(ThemeFontSetActivity.class).setup().get();
        SeekBar slider = themes.findViewById(R.id.seekBar_font);
        // The listener is called directly with fromUser true, as a drag would call it; progress 3
        // is expected to store scale 1.2.
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 3, true);
        assertEquals(1.2f, new ConfigCenter().getFontScale(), 0f);
        // A new instance shows that the stored scale is applied on creation, not only to the
        // screen that was changed.
        ThemeFontSetActivity again = Robolectric.buildActivity(ThemeFontSetActivity.class).setup().get();
        assertEquals(1.2f, again.getResources().getConfiguration().fontScale, 0f);
        assertEquals(3, ((SeekBar) again.findViewById(R.id.seekBar_font)).getProgress());

        again.findViewById(R.id.ly_color_black).performClick();
        assertEquals(SkinUtil.SkinType.ColorBlack, new ConfigCenter().getSkinType());
        assertTrue(ConfigCenter.isLightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(again.isFinishing());
    }
}
