/*
 * Robolectric tests for three dialogs shown in one FragmentActivity: the paint fragment's strokes,
 * undo and save; the image crop fragment's quarter turn and frame drag; and a custom reminder that
 * the custom trigger dialog passes back through the alarm dialog. touch and stroke feed synthetic
 * MotionEvents to a view. Each test captures its result from a listener callback in a one-element
 * array.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.dranozo.android.phone.image_view.image_crop.CropImageView;
import com.dranozo.android.phone.paint.PaintFragment;
import com.dranozo.android.phone487.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import alarm.ui.AlarmSetDialog;
import alarm.ui.CustomTriggerDialog;
import app.image.ImageCropFragment;

@RunWith(RobolectricTestRunner.class)
public class DrawCropTriggerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private static void touch(View view, int action, float x, float y) {
        // Down time is 0, event time is now and meta state is 0; the event goes straight to
        // dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * A stroke is a down at the start point, a single move to the end point and an up there.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Strokes enable undo, undoing the last one disables it, and save hands on the drawing. */
    @Test
    public void paintStrokesUndoAndSave() {
        final Bitmap[] saved = new Bitmap[1];
        PaintFragment paint = PaintFragment.newInstance("");
        paint.setListener(new PaintFragment.PaintListener() {
            public void onPaintViewFinish(Bitmap bitmap) { saved[0] = bitmap; }
        });
        // showNow commits the fragment at once, so getView is available on the next line.
        paint.showNow(activity.getSupportFragmentManager(), "paintFragment");
        View canvas = paint.getView().findViewById(R.id.view_paint);
        View undo = paint.getView().findViewById(R.id.btn_undo);

        stroke(canvas, 10, 10, 50, 50);
        // One stroke enables undo, and undoing that only stroke disables it again; a second stroke
        // is then drawn, and save hands a non-null bitmap to the listener.
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
        stroke(canvas, 20, 20, 60, 80);
        paint.getView().findViewById(R.id.btn_save).performClick();
        assertNotNull(saved[0]);
    }

    /** A picture turned a quarter and framed by dragging a corner is cut to the frame. */
    @Test
    public void cropRotatesAndCutsTheFramedPart() throws Exception {
        File file = new File(activity.getCacheDir(), "crop.png");
        FileOutputStream out = new FileOutputStream(file);
        // A 200 by 100 ARGB picture is written as PNG; a PNG keeps every pixel, so the quality
        // value does not change it.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final Bitmap[] cropped = new Bitmap[1];
        ImageCropFragment crop = ImageCropFragment.newInstance(file.getPath(), new ImageCropFragment.CropCallback() {
            public void onCropped(Bitmap bitmap) { cropped[0] = bitmap; }
        });
        crop.showNow(activity.getSupportFragmentManager(), "imageScopFrag");
        CropImageView view = crop.getView().findViewById(R.id.cropImageView);
        // Polls up to 100 times, sleeping 20 ms and running the main looper each time, until the
        // view holds its bitmap.
        for (int i = 0; i < 100 && view.bitmap == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives the view a 400 by 400 area, which the geometry in the next comment assumes.
        view.layout(0, 0, 400, 400);

        crop.getView().findViewById(R.id.img_rotat).performClick();
        // 100x200 after the turn, shown at twice its size in 100..300 x 0..400; the frame shrinks to 100..200 x 0..200.
        touch(view, MotionEvent.ACTION_DOWN, 300, 400);
        // The drag starts at the shown picture's bottom-right corner (300, 400) and ends at (200,
        // 200).
        touch(view, MotionEvent.ACTION_MOVE, 200, 200);
        crop.getView().findViewById(R.id.img_ok).performClick();
        // The frame is 100 by 200 view pixels at twice the picture's size, so the cut is 50 by 100
        // picture pixels.
        assertEquals(50, cropped[0].getWidth());
        assertEquals(100, cropped[0].getHeight());
    }

    /** A custom reminder of 2 hours before comes back to the alarm dialog's caller as a trigger. */
    @Test
    public void customTriggerReachesTheAlarmDialogCaller() {
        final String[] trigger = new String[1];
        AlarmSetDialog alarmSet = AlarmSetDialog.newInstance(new AlarmSetDialog.AlarmSetListener() {
            public void onAlarmSeted(String t) { trigger[0] = t; }
        }, null);
        alarmSet.showNow(activity.getSupportFragmentManager(), "alarmSet");
        // Running the main looper after the tap lets the transaction that adds the "cusFragment"
        // dialog take effect.
        alarmSet.getView().findViewById(R.id.ly_addCus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomTriggerDialog custom = (CustomTriggerDialog) activity.getSupportFragmentManager().findFragmentByTag("cusFragment");
        ((EditText) custom.getView().findViewById(R.id.et_amount)).setText("2");
        ((Spinner) custom.getView().findViewById(R.id.sp_unit)).setSelection(1);
        // An amount of 2 with the unit spinner at position 1 comes back as a trigger ending in
        // -PT2H, an ISO 8601 duration of two hours before.
        custom.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("1#TRIGGER:-PT2H", trigger[0]);
    }
}
