/*
 * Shows NotePasswordFragment in a bare FragmentActivity after storing the note password in
 * ConfigCenter, types a wrong and then the right password, and counts listener calls in a
 * one-element array that the anonymous listener can change.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.dialog.NotePasswordFragment;

@RunWith(RobolectricTestRunner.class)
public class NotePasswordTest {

    /** An encrypted note opens only after the stored note password is typed. */
    @Test
    public void onlyTheStoredNotePasswordOpens() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new ConfigCenter().setNotePassword("2580");
        // An array rather than an int, because the anonymous listener can only capture an
        // effectively final local.
        final int[] opened = {0};
        NotePasswordFragment fragment = new NotePasswordFragment();
        fragment.setListener(new NotePasswordFragment.NotePasswordListener() {
            public void onEncryPwOk() { opened[0]++; }
        });
        fragment.showNow(activity.getSupportFragmentManager(), "notePwFrag");
        EditText input = fragment.getView().findViewById(R.id.password);

        input.setText("0000");
        fragment.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(0, opened[0]);
        // A wrong password leaves the listener uncalled, clears the input and shows the
        // invalid-password toast.
        assertEquals("", input.getText().toString());
        assertEquals(activity.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());

        input.setText("2580");
        fragment.getView().findViewById(R.id.btn_ok).performClick();
        // The main looper is run so that queued work, such as the dismissal checked below, has
        // finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, opened[0]);
        assertFalse(fragment.isAdded());
    }
}
