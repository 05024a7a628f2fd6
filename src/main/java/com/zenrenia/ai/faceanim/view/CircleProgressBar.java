/*
 * Custom view keeping one progress value: setProgress stores it and calls invalidate, so onDraw
 * redraws the arc from the stored value on the next frame.
 */
package com.zenrenia.ai.faceanim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the share done, 0 to 100, as an arc clockwise from the top.
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(0xFF2196F3);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the full stroke width so the 12-pixel stroke, centred on the oval's
        // edge, stays inside the view.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Start angle -90 is 12 o'clock; progress 25 sweeps 25 × 360 / 100 = 90 degrees, ending at
        // 3 o'clock.
        canvas.drawArc(oval, -90, progress * 360 / 100f, false, paint);
    }
}
