/*
 * Drives the note editor through Robolectric to check image work. A free account gets the buy
 * dialog instead of a camera, picker, drawing pad or scanner. A paid account gets scanned text in
 * the note, a resized photo with its attachment row and thumbnail, copied picked images, saved
 * handwriting, and the image viewer's rotate, crop and delete. Each test opens a fresh editor from
 * the main list's add button through openNew, fakes the outside app's answer with receiveResult
 * and idles the main looper so queued work runs. Since the WebView runs no script, pageAnswered
 * clears the editor's busy counter before saving, and lastScript reads what the editor last sent
 * to the page. The account end date, the OCR text property and the ThingSys listeners are reset
 * after every test.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.image_view.image_crop.CropImageView;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.thing.UpdateAnnexDbIntentService;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import app.service.ItemService;
import app.image.ImageViewerFragment;

/**
 * Scans, photos, picked images, handwriting and the image viewer of the thing screen (paid users),
 * and the purchase limit that stops free users first.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

    /**
     * Replacing the executor with direct execution makes each AsyncTask body run synchronously at
     * the moment it is executed.
     */
    @Before
    public void isolateListLoads() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
    }

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    /**
     * The end date and the OCR property are static state that outlives a test; clearing the end
     * date makes the next test start on a free account, which
     * freeUserIsStoppedBeforePhotoImagesDrawingAndScan relies on.
     */
    @After
    public void endPaid() {
        ConfigCenter.setUserEndDate("");
        System.clearProperty(OCR.TEXT_PROPERTY);
    }

    /** A paid account: an e-mail account whose end date lies ahead (tests alone do this). */
    static void paid() {
        // Sets the default user to an e-mail account and an end date thirty days from now,
        // formatted down to the minute: opened at 10:00 on day d, the account ends at 10:00 on day
        // d+30.
        new ConfigCenter().setDefUser("reader@example.com");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 30);
        ConfigCenter.setUserEndDate(DateTime.formatDateMinute(end));
    }

    /**
     * Grants camera and storage permissions up front so no permission prompt gets in the way. Then
     * it starts the main list, clicks its add button, and hands the intent that click started to
     * ThingJobsTest.open with "Page" and null.
     */
    static ThingActivity openNew() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        main.findViewById(R.id.fab_input).performClick();
        ThingActivity a = ThingJobsTest.open(shadowOf(main).getNextStartedActivity(), "Page", null);
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.edit_title)); // Robolectric keeps the activity's focus apart
        return a;
    }

    /** Robolectric's WebView runs no script: the page's answers to the editor's calls are marked done. */
    static void pageAnswered(ThingActivity a) throws Exception {
        // getDeclaredField reaches the private mBusy counter of WebEditView; the name must match
        // its declaration or a NoSuchFieldException ends the test.
        Field busy = WebEditView.class.getDeclaredField("mBusy");
        busy.setAccessible(true);
        ((AtomicInteger) busy.get(a.findViewById(R.id.web_wiew))).set(0);
    }

    /**
     * Returns the last JavaScript string the shadowed WebView was asked to evaluate; tests compare
     * it with calls such as insertImage, replaceImage and deleteImage.
     */
    static String lastScript(ThingActivity a) {
        return shadowOf((WebEditView) a.findViewById(R.id.web_wiew)).getLastEvaluatedJavascript();
    }

    /**
     * The newest dialog must be an AppCompat AlertDialog or the cast fails; idling the looper
     * after the positive click lets work posted by the click run before the caller checks
     * anything.
     */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a blank w×h ARGB bitmap as a JPEG at quality 90 to dir/name and returns the file;
     * later checks read only its dimensions, e.g. a 40×20 image rotated a quarter turn decodes 20
     * wide.
     */
    static File image(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void freeUserIsStoppedBeforePhotoImagesDrawingAndScan() throws Exception {
        ThingActivity a = openNew();
        // With no call to paid() the account is free, so each of the four buttons adds one more
        // buy dialog and starts no activity.
        int shown = 0;
        for (int id : new int[]{R.id.imgPhoto, R.id.ly_selectImg, R.id.ly_selectDraw, R.id.ly_scan}) {
            a.findViewById(id).performClick();
            if (id == R.id.ly_scan) {
                confirm(); // the first-scan notice; the OCR token then comes back on the main thread
            }
            // Commits the dialog's pending add so getFragments sees it when counting.
            a.getSupportFragmentManager().executePendingTransactions();
            shown++;
            // The count climbs 1, 2, 3, 4 because earlier dialogs are never dismissed.
            assertEquals(shown, a.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> "buyFragment".equals(f.getTag())).count());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void scannedPageGoesIntoTheNote() throws Exception {
        paid();
        // The scan's text is two lines; the final assertion expects them joined without the
        // newline and followed by a <br/>.
        System.setProperty(OCR.TEXT_PROPERTY, "第一段的第一行文字很长\n第一段结束");
        ThingActivity a = openNew();
        a.findViewById(R.id.ly_scan).performClick();
        // Accepting the first-scan notice leads to the scanner activity being started for a
        // result.
        confirm();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        Robolectric.buildActivity(CameraActivity.class, camera).create(); // takes the page
        // RESULT_OK with no data intent; after the looper idles the editor shows the scanSetFrag
        // dialog, whose OK button puts the text into the body.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("scanSetFrag"))
                .getView().findViewById(R.id.btn_ok).performClick();
        pageAnswered(a);
        a.findViewById(R.id.fab_save).performClick();
        // Takes the first child of the default folder as the note just saved and reads its remark
        // back from the database.
        Thing t = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All).get(0);
        assertEquals("第一段的第一行文字很长第一段结束<br/>", ThingSys.loadThing(t.getThingId(), "").getRemark());
    }

    @Test
    public void photoGoesIntoTheNoteWithItsAttachmentRowAndThumbnail() throws Exception {
        paid();
        ThingActivity a = openNew();
        a.findViewById(R.id.imgPhoto).performClick();
        // The camera intent carries in EXTRA_OUTPUT the Uri the photo is read from, so the
        // resolver is told to serve a 2400×1200 JPEG for exactly that Uri.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's picture; Robolectric's provider files cannot be closed on JDK 17, so the resolver hands it.
        File shot = image(a.getCacheDir(), "shot.jpg", 2400, 1200);
        // The supplier opens a new stream on each request, so the Uri can be read more than once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> {
            try {
                return new java.io.FileInputStream(shot);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // idleFor also runs tasks posted with delays of up to 800 ms, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        pageAnswered(a);
        a.findViewById(R.id.fab_save).performClick();

        Thing t = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All).get(0);
        // The saved remark holds the image reference; extractAnnexNames yields the attachment's
        // file name, which locates the stored file in the annex directory.
        String name = AnnexUtil.extractAnnexNames(ThingSys.loadThing(t.getThingId(), "").getRemark()).get(0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes the size only, without loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AnnexUtil.getAnnexDir(a) + name, o);
        // The photo is 2400 wide and 1200 high, so its longer side is the width, and that width
        // must come out exactly at MAX_IMAGE_SIDE.
        assertEquals(AnnexUtil.MAX_IMAGE_SIDE, o.outWidth);

        // Saving started UpdateAnnexDbIntentService; calling onHandleIntent directly does its work
        // on this thread, after which the note's first item must carry the same file name.
        Intent reconcile = shadowOf(a).getNextStartedService();
        assertEquals(UpdateAnnexDbIntentService.class.getName(), reconcile.getComponent().getClassName());
        Robolectric.buildIntentService(UpdateAnnexDbIntentService.class, reconcile).get().onHandleIntent(reconcile);
        assertEquals(name, ItemService.loadItemsOf(t.getThingId(), t.getRecurId()).get(0).getFileName());
        File thumb = new File(ThingHelper.getThingThumbnailDir(a), t.getThingId() + ".png");
        // Polls up to 50 times at 100 ms, about five seconds, before asserting that the PNG
        // thumbnail named after the note id exists.
        for (int i = 0; i < 50 && !thumb.exists(); i++) {
            Thread.sleep(100); // the thumbnail is drawn on a timer thread
        }
        assertTrue(thumb.exists());
    }

    @Test
    public void pickedImagesAreCopiedIntoAnnexes() throws Exception {
        paid();
        ThingActivity a = openNew();
        a.findViewById(R.id.ly_selectImg).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker uses ACTION_OPEN_DOCUMENT; its faked answer carries two file Uris as ClipData
        // items under an empty label.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(image(a.getCacheDir(), "one.jpg", 40, 20)));
        clip.addItem(new ClipData.Item(Uri.fromFile(image(a.getCacheDir(), "two.jpg", 40, 20))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Each picked file is copied into the annex directory, so exactly two .jpg files appear
        // there; lastScript shows only the second insertImage call.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, picked);

        String script = lastScript(a);
        // The inserted path starts with ../, which appears as ..\/ inside the script string, and
        // the call ends with "" and false.
        assertTrue(script, script.startsWith("insertImage(\"..\\/") && script.endsWith(".jpg\",\"\",false)"));
        assertEquals(2, new File(AnnexUtil.getAnnexDir(a)).list((d, n) -> n.endsWith(".jpg")).length);
    }

    @Test
    public void handwritingIsSavedAsAnImage() throws Exception {
        paid();
        ThingActivity a = openNew();
        a.findViewById(R.id.ly_selectDraw).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        View paint = a.getSupportFragmentManager().findFragmentByTag("paintFragment").getView();
        View canvas = paint.findViewById(R.id.view_paint);
        // A press at (5,5), a move and a release at (30,30), 10 ms apart, draw one stroke, so the
        // pad has something to save.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 30, 0));
        // Saving must leave exactly one .jpg in the annex directory and insert that file into the
        // page by its ../ path.
        paint.findViewById(R.id.btn_save).performClick();

        String[] files = new File(AnnexUtil.getAnnexDir(a)).list((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, files.length);
        assertEquals("insertImage(\"..\\/" + files[0] + "\",\"\",false)", lastScript(a));
    }

    /** The page reports a click on an image; the viewer rotates it and deletes it from the body. */
    @Test
    public void imageViewerRotatesCropsAndDeletes() throws Exception {
        paid();
        ThingActivity a = openNew();
        // The 40×20 picture is placed in the annex directory as page.jpg, matching the ../page.jpg
        // reference that the click below reports.
        File img = image(new File(AnnexUtil.getAnnexDir(a)), "page.jpg", 40, 20);
        // Gets the object registered with the WebView under the script name Android and calls its
        // onBodyClick reflectively, as the page's script would, with the relative path, the real
        // path and "Image".
        Object bridge = shadowOf((WebEditView) a.findViewById(R.id.web_wiew)).getJavascriptInterface("Android");
        Method click = bridge.getClass().getDeclaredMethod("onBodyClick", String.class, String.class, String.class);
        click.setAccessible(true);
        click.invoke(bridge, "../page.jpg", img.getPath(), "Image");
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewerFragment viewer = (ImageViewerFragment) a.getSupportFragmentManager().findFragmentByTag("imgViewFrag");

        // Rotating swaps the sides, so 40×20 decodes 20 wide, and the page is told to reload the
        // image through replaceImage.
        viewer.getView().findViewById(R.id.img_rotat).performClick();
        assertEquals(20, BitmapFactory.decodeFile(img.getPath()).getWidth());
        assertEquals("replaceImage(\"..\\/page.jpg\")", lastScript(a));
        viewer.getView().findViewById(R.id.img_edit).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        View crop = a.getSupportFragmentManager().findFragmentByTag("imageScopFrag").getView();
        CropImageView cropView = crop.findViewById(R.id.cropImageView);
        // Waits up to 50 times at 50 ms for the crop view's bitmap, idling the looper each round
        // so the load's posted result can land.
        for (int i = 0; i < 50 && cropView.bitmap == null; i++) {
            Thread.sleep(50); // the picture loads on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second quarter turn in the crop screen, written by img_ok, brings the file back to 40
        // wide.
        crop.findViewById(R.id.img_rotat).performClick();
        crop.findViewById(R.id.img_ok).performClick();
        assertEquals(40, BitmapFactory.decodeFile(img.getPath()).getWidth());
        // Deleting asks for confirmation; once confirmed, the page is told to remove the image
        // through deleteImage.
        viewer.getView().findViewById(R.id.img_del).performClick();
        confirm();
        assertEquals("deleteImage(\"..\\/page.jpg\")", lastScript(a));
    }
}
