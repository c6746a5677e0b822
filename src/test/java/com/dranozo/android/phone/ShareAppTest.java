/*
 * Opens the "My" screen under Robolectric, taps the share-app row and checks what it started: a
 * system chooser wrapping a plain send intent whose text ends with the app's share URL string.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone487.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    /** No WeChat app here: sharing the app goes straight to the system's share sheet. */
    @Test
    public void shareAppWithoutWeChatUsesSystemShare() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.findViewById(R.id.ly_shareApp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is checked, so any lead-in text the screen puts before the URL can
        // change without breaking this test.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.shareAppUrl)));
    }
}
