/*
 * Rotates a bitmap about its centre onto a new ARGB_8888 bitmap, swapping width and height for
 * quarter turns. After the centre rotation, the matrix's translation is replaced so that the
 * rotated image lands inside the new canvas.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapRotator {

    public Bitmap rotateBitmap(Bitmap scr, int rotate) {

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate, scr.getWidth() / 2f, scr.getHeight() / 2f);

        float translateX = 0;
        float translateY = 0;
        // Chooses where the source's top-left corner must land: x = height for 90, y = width for
        // -90 or 270, and otherwise the far corner (width, height), which fits a half turn.
        if (rotate == 90) {
            translateX = scr.getHeight();
        } else if (rotate == -90 || rotate == 270) {
            translateY = scr.getWidth();
        } else {
            translateX = scr.getWidth();
            translateY = scr.getHeight();
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float x1 = values[2];
        float y1 = values[5];
        // Subtracts the translation left by the centre rotation, so the origin maps exactly to
        // (translateX, translateY).
        matrix.postTranslate(translateX - x1, translateY - y1);

        boolean swapSides = rotate == 90 || rotate == -90 || rotate == 270;
        Bitmap target_b = swapSides
                ? Bitmap.createBitmap(scr.getHeight(), scr.getWidth(), Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(scr.getWidth(), scr.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(target_b);
        canvas.drawBitmap(scr, matrix, paint);

        return target_b;
    }
}
