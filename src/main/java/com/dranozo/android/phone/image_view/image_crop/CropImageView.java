/*
 * A view that loads a picture off the main thread, or rotates it, and fits it centred into the
 * view. Each fit also resets the crop frame to the whole picture. Touches either drag one corner
 * of the frame or move the whole frame. Both stay inside the picture, and a dragged corner keeps
 * the frame at least 48dp wide and tall. getCroppedImage maps the frame from view coordinates back
 * to bitmap pixels by the ratio of the bitmap's width to its shown width.
 */
package com.dranozo.android.phone.image_view.image_crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Shows a picture fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging near a corner resizes it; getCroppedImage cuts the framed part out of the picture.
 */
public class CropImageView extends View {

    /**
     * Null until a picture loads; onDraw then draws nothing and getCroppedImage gives null.
     */
    public Bitmap bitmap;
    /**
     * The picture's place in the view, and the crop frame in view coordinates.
     */
    public final RectF imageRect = new RectF();
    /**
     * onTouchEvent's clamps keep this inside imageRect; layoutImage sets it equal to imageRect.
     */
    public final RectF cropRect = new RectF();
    public final Paint framePaint = new Paint();
    /**
     * Translucent dark fill for the parts of the picture outside the frame.
     */
    public final Paint shadePaint = new Paint();
    /**
     * The corner being dragged: 0 none (move the frame), 1 left-top, 2 right-top, 3 left-bottom, 4 right-bottom.
     */
    public int corner;
    /**
     * The previous touch point; a move of the whole frame uses the difference from it.
     */
    public float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        // The 3 is in dp, scaled to pixels by the screen density.
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        framePaint.setColor(0xFFFFFFFF);
        shadePaint.setColor(0x99000000);
    }

    /**
     * Loads the picture (a file path or a content or file Uri) off the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        // Posting through the main looper makes setBitmap, which lays out and invalidates, run on
        // the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                try {
                    // A Uri without a scheme is read as a plain file path.
                    if (uri.getScheme() == null) {
                        loaded = BitmapFactory.decodeFile(uri.getPath());
                    } else {
                        InputStream in = getContext().getContentResolver().openInputStream(uri);
                        loaded = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception e) {
                    // On any failure loaded stays null, so setBitmap(null) clears the picture.
                    e.printStackTrace();
                }
                final Bitmap result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setBitmap(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The rotated copy goes through setBitmap, so it is fitted again and the frame resets to the
     * whole picture. At 90° the width and height swap.
     */
    public void rotate(int degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.width() <= 0) return null;
        // The fit uses one scale for both axes, so the width ratio serves for height too. A
        // 2000-pixel bitmap shown 500 wide gives 4, so a frame 50 view pixels right of the
        // picture's left starts at bitmap x 200.
        float scale = bitmap.getWidth() / imageRect.width();
        int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        // min keeps rounding from running past the bitmap's edge; Math.max below avoids a zero
        // size, which createBitmap rejects.
        int w = Math.min(bitmap.getWidth() - x, Math.round(cropRect.width() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(cropRect.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, Math.max(w, 1), Math.max(h, 1));
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    /**
     * Fits the picture into the view and frames all of it.
     */
    public final void layoutImage() {
        // Before layout the width is 0; onSizeChanged calls this again once the view has a size.
        if (bitmap != null && getWidth() > 0) {
            // The smaller ratio fits the whole picture. A 2000x1000 bitmap in a 1000x1000 view
            // gets 0.5, shows at 1000x500 and starts 250 from the top.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            // Every new picture or view size discards the user's frame.
            cropRect.set(imageRect);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        // A null source rect draws the whole bitmap scaled into imageRect.
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four bands shade the picture: the full-width bands above and below the frame, then the
        // bands left and right of it between its top and bottom.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Corner hit radius is 24dp; min makes the smallest frame side 48dp.
        float touch = 24 * getResources().getDisplayMetrics().density;
        float min = 2 * touch;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean left = Math.abs(x - cropRect.left) < touch, right = Math.abs(x - cropRect.right) < touch;
            boolean top = Math.abs(y - cropRect.top) < touch, bottom = Math.abs(y - cropRect.bottom) < touch;
            // A corner needs both of its edges within reach. A touch near only one edge, or
            // anywhere else, gives 0 and moves the whole frame.
            corner = left && top ? 1 : right && top ? 2 : left && bottom ? 3 : right && bottom ? 4 : 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastX, dy = y - lastY;
            switch (corner) {
                case 0:
                    // dx is clamped between the room on the left (zero or less) and the room on
                    // the right (zero or more), so the frame stops at the picture's edge.
                    dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
                    dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
                    cropRect.offset(dx, dy);
                    break;
                case 1:
                    // A dragged corner follows the finger's absolute position, limited by the
                    // picture's edge and by the opposite side minus min.
                    cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - min, x));
                    cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - min, y));
                    break;
                case 2:
                    cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + min, x));
                    cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - min, y));
                    break;
                case 3:
                    cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - min, x));
                    cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + min, y));
                    break;
                // Corner 4, the right-bottom one.
                default:
                    cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + min, x));
                    cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + min, y));
            }
            invalidate();
        }
        // Updated on every event, including ACTION_DOWN, so the first move measures from the
        // touch-down point.
        lastX = x;
        lastY = y;
        // Returning true claims the whole gesture, so the view keeps getting its move events.
        return true;
    }
}
