package com.dranozo.android.phone.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A canvas to draw on with the finger, over an optional picture that is fitted into the view. Each
 * stroke is a DrawShape kept in a list, so undo takes the last one off. In drag mode a finger
 * moves the picture instead of drawing. Strokes are kept in the picture's coordinates, so
 * createBitmap draws them at the picture's own size.
 */
public class PaintView extends View {

    public interface PaintViewListener {
        void onSizeChanged(int w, int h);

        void onShapesChanged(ArrayList<DrawShape> shapes);
    }

    public final ArrayList<DrawShape> shapes = new ArrayList<>();
    public PaintViewListener listener;
    public Bitmap bitmap;
    public int color = 0xFF000000;
    public int bgColor = 0xFFFFFFFF;
    public int strokeWidth = 5;
    public boolean dragModel = false;
    /**
     * Picture to view: the fit into the view, then the drag offset.
     */
    public final Matrix matrix = new Matrix();
    public float offsetX, offsetY, lastX, lastY;
    public DrawShape current;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawListener(PaintViewListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateMatrix();
    }

    public void setDragModel(boolean dragModel) {
        this.dragModel = dragModel;
    }

    public boolean isChanged() {
        return !shapes.isEmpty();
    }

    public void undo() {
        if (shapes.isEmpty()) return;
        shapes.remove(shapes.size() - 1);
        invalidate();
        if (listener != null) listener.onShapesChanged(shapes);
    }

    /**
     * The picture with the strokes at the picture's size, or, with noBackgroundImage or no
     * picture, the strokes on the background colour at the view's size.
     */
    public Bitmap createBitmap(boolean noBackgroundImage) {
        boolean withImage = bitmap != null && !noBackgroundImage;
        Bitmap result = Bitmap.createBitmap(withImage ? bitmap.getWidth() : Math.max(getWidth(), 1),
                withImage ? bitmap.getHeight() : Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(bgColor);
        if (withImage) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            canvas.concat(matrix);
        }
        for (DrawShape shape : shapes) {
            shape.draw(canvas);
        }
        return result;
    }

    public final void updateMatrix() {
        matrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        }
        matrix.postTranslate(offsetX, offsetY);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
        if (listener != null) listener.onSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        canvas.save();
        canvas.concat(matrix);
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
        for (DrawShape shape : shapes) {
            shape.draw(canvas);
        }
        if (current != null) current.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (dragModel) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                offsetX += x - lastX;
                offsetY += y - lastY;
                updateMatrix();
            }
            lastX = x;
            lastY = y;
            return true;
        }
        // The touch point in the picture's coordinates.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new DrawShape(color, strokeWidth / matrix.mapRadius(1));
                current.path.moveTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.path.lineTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(p[0], p[1]);
                    shapes.add(current);
                    current = null;
                    if (listener != null) listener.onShapesChanged(shapes);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        return true;
    }
}
