/*
 * Robolectric tests of the note password and of encrypting things. The first test walks the note
 * password dialog in MyActivity through a wrong account password, a mismatched repeat and a valid
 * save. The second encrypts a thing from a folder list's "more" menu and decrypts it again after
 * the password prompt. The third checks that a copy of an encrypted thing is stored encrypted with
 * the same body. The thing tests make AsyncTask work run inline so that results are stored before
 * the asserts, and destroyAll runs after each test.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.account.MyActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.list.MainListFragment;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.http.AnnexFileCrypto;

/** The note password set from My, and things encrypted and decrypted from the list with it. */
@RunWith(RobolectricTestRunner.class)
public class EncryptJobsTest {

    @After
    public void dropListeners() {
        // Runs after every test in this class.
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }
    private final Application app = RuntimeEnvironment.getApplication();

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void notePasswordNeedsTheAccountPasswordAndTwoEqualEntries() {
        // The account password "secret" is what the dialog's password field must match before a
        // note password is saved.
        new ConfigCenter().setDefUser("ann@example.com");
        new ConfigCenter().setUserPw("secret");
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        my.findViewById(R.id.ly_encry_pw).performClick();
        // Running the main looper commits the dialog fragment so it can be found by its tag.
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) my.getSupportFragmentManager().findFragmentByTag("encrySetPwFrag")).getView();

        type(dialog, R.id.password, "guess");
        type(dialog, R.id.et_notePw, "2580");
        type(dialog, R.id.et_notePwRe, "2580");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The account password is checked before the two entries are compared: with matching
        // entries a wrong password gives the invalid-password toast, and then with the right
        // password a repeat of "2581" gives the repeat error.
        assertEquals(my.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.password, "secret");
        type(dialog, R.id.et_notePwRe, "2581");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(my.getString(R.string.repeatPasswordError), ShadowToast.getTextOfLatestToast());
        // Neither failed attempt stored anything, so the note password is still the empty string.
        assertEquals("", ConfigCenter.getNotePassword());

        type(dialog, R.id.et_notePwRe, "2580");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(my.getString(R.string.saveSucceed), ShadowToast.getTextOfLatestToast());
        assertEquals("2580", ConfigCenter.getNotePassword());
    }

    /** Selects the list's only thing by a long press, then taps an item of the bottom "more" menu. */
    private void moreMenu(MainListActivity main, int item) {
        // A long press on row 0 selects it; the first popup is the bottom menu, whose "more" entry
        // opens a second popup where the item is tapped. The main looper then runs what the tap
        // queued.
        MainListFragment list = (MainListFragment) main.getSupportFragmentManager().findFragmentByTag("keyListFragment");
        list.onThingItemLongClick(0);
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bottom_menu_more).performClick();
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thingIsEncryptedWithTheSetPasswordAndDecryptedAfterAskingForIt() {
        // Runs AsyncTask work on the calling thread, so encryption is stored before the asserts
        // that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Thing folder = new Thing();
        folder.setTitle("Private");
        folder.setParentId("0");
        new ThingSys().addThing(folder);
        Thing diary = new Thing();
        diary.setTitle("Diary");
        diary.setParentId(folder.getThingId());
        new ThingSys().addThing(diary);
        // With a note password already set, encrypting asks for none, which is why no
        // "notePwSetFrag" dialog appears.
        new ConfigCenter().setNotePassword("2580");

        // The list opens on the folder through the string form of a Folder list parameter.
        Intent show = new Intent(app, MainListActivity.class)
                .putExtra("listParam", new ThingListParam(ThingListParam.ThingListType.Folder, folder.getThingId()).toString());
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, show).setup().get();
        moreMenu(main, R.id.bottom_menu_encry);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("notePwSetFrag"));
        assertTrue(ThingSys.loadThing(diary.getThingId(), "").isEncrypt());

        moreMenu(main, R.id.bottom_menu_decry);
        // The password prompt is found by its type among the fragments, not by a tag.
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.ui.dialog.NotePasswordFragment).findFirst().get();
        type(ask.getView(), R.id.password, "2580");
        ask.getView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ThingSys.loadThing(diary.getThingId(), "").isEncrypt());
    }

    @Test
    public void copyOfAnEncryptedThingIsEncryptedWithTheSameBody() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Thing diary = new Thing();
        diary.setTitle("Diary");
        diary.setParentId(Thing.INBOX_ID);
        diary.setRemark("<p>Dear diary</p>");
        new ThingSys().addThing(diary);
        // Marks the stored thing encrypted directly, without going through the list menu.
        ThingSys.setEncrypt(diary, true);

        // openCopy starts the editor; the started intent is opened with no new title or body and
        // saved unchanged.
        new ThingHelper().openCopy(app, diary);   // as the list's Copy does
        ThingActivity a = ThingJobsTest.open(Shadows.shadowOf(app).getNextStartedActivity(), null, null);
        a.findViewById(R.id.fab_save).performClick();
        Thing copy = null;
        // The copy is an inbox child whose id differs from the original's; the loop keeps the last
        // such child and loads its details.
        for (Thing t : ThingSys.getChildren(Thing.INBOX_ID, Thing.ThingStatus.All)) {
            if (!t.getThingId().equals(diary.getThingId())) copy = new ThingSys().loadThingDetail(t.getThingId(), "");
        }
        assertTrue(copy.isEncrypt());
        // The copy's remark is stored in encoded form, and decodeMarkedString returns the original
        // HTML.
        assertEquals("<p>Dear diary</p>", AnnexFileCrypto.decodeMarkedString(copy.getRemark()));
    }
}
