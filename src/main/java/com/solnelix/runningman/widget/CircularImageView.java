/*
 * Clips the drawn image to a circle centered in the view. The circle is a path rebuilt whenever
 * the size changes.
 */
package com.solnelix.runningman.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片控件：图片只画在控件内切圆之内
 */
public class CircularImageView extends ImageView {
    private final Path circlePath = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circlePath.reset();
        // The radius is half the smaller side. Example: a 200x100 view gets a circle of radius 50
        // centered at (100, 50).
        circlePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore confine the clip to this draw, so the canvas is unclipped again
        // afterwards.
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
