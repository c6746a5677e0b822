package com.dranozo.android.phone.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of the pen, in the coordinates of the picture, with its own paint.
 */
public class DrawShape {
    public final Path path = new Path();
    public final Paint paint;

    public DrawShape(int color, float strokeWidth) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
