/*
 * Square-crop view: an ImageView whose image matrix is moved by one-finger drags and pinch
 * gestures, with a shaded square frame drawn over it. onSizeChanged sizes the frame, fitImage
 * scales the bitmap to cover it, and the touch handler and scale listener edit that same matrix.
 * clip() then redraws the ImageView into a bitmap of the frame's size. setImageBitmap and
 * onSizeChanged may arrive in either order, because fitImage does nothing until both a bitmap and
 * a non-empty frame exist.
 */
package com.solnelix.runningman.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 图片裁剪控件：图片可拖动、双指缩放，上面盖一个正方形裁剪框，clip()取出框内的图片
 */
public class ClipImageLayout extends RelativeLayout {
    // 裁剪框左右边距(dp)
    private static final int FRAME_PADDING_DP = 20;

    private final ImageView imageView;
    /**
     * The one transform shared by fitImage, dragging and pinching; each change must be pushed to
     * the ImageView with setImageMatrix to show.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Crop square in this view's coordinates; it stays empty until the first onSizeChanged.
     */
    private final Rect frame = new Rect();
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Previous pointer position, so each ACTION_MOVE shifts the image by the delta since the last
     * event.
     */
    private float lastX, lastY;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        // The MATRIX scale type makes the ImageView draw with imageMatrix instead of fitting the
        // image itself.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Semi-transparent black for the area outside the frame.
        shadePaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A 2dp border converted to pixels.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // Scaling about the focal point keeps the spot between the fingers fixed; the
                // factor is relative to the previous scale event, so successive calls compound.
                matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * 设置待裁剪的图片
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        fitImage();
    }

    /**
     * 裁剪
     *
     * @return 裁剪框内的图片
     */
    public Bitmap clip() {
        // The result has the frame's exact pixel size. Translating by minus the frame's corner
        // puts that corner at the bitmap origin, so only what lies under the frame is kept, and
        // parts the image doesn't cover stay transparent. Before the first layout the frame is 0x0
        // and createBitmap throws, so call this only after layout.
        Bitmap clipped = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        canvas.translate(-frame.left, -frame.top);
        imageView.draw(canvas);
        return clipped;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1080x1920 view at density 3 gives padding 60 and size 1080 - 120 = 960, so
        // the frame is (60, 480)-(1020, 1440).
        int padding = (int) (FRAME_PADDING_DP * getResources().getDisplayMetrics().density);
        int size = Math.min(w, h) - 2 * padding;
        frame.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        // Refitting on every size change discards any pan or zoom the user made.
        fitImage();
    }

    /**
     * 图片缩放到刚好盖满裁剪框并居中
     */
    private void fitImage() {
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        // Taking the larger ratio makes the image cover the frame on both axes. A 2000x1000 bitmap
        // into a 960 frame gives max(0.48, 0.96) = 0.96, or 1920x960, which overflows the frame
        // sideways.
        float scale = Math.max((float) frame.width() / bitmap.getWidth(), (float) frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap on the frame by taking the frame centre minus half the scaled
        // size; with the example above, x = 540 - 960 = -420 and y = 960 - 480 = 480.
        matrix.postTranslate(frame.exactCenterX() - bitmap.getWidth() * scale / 2,
                frame.exactCenterY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first so it can follow the second pointer.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 单指时拖动，双指时交给缩放
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    imageView.setImageMatrix(matrix);
                }
                // The last position is updated even while pinching, so a drag that resumes after
                // zooming does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一指后以剩下那指的位置继续拖动
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Returning true claims the whole gesture, so the later MOVE and POINTER_UP events reach
        // this method.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the shade and border sit on top of the image.
        super.dispatchDraw(canvas);
        // 裁剪框外的阴影和框线
        int w = getWidth();
        int h = getHeight();
        // Four rectangles cover above, below, left and right of the frame without overlapping, so
        // the shade is evenly dark and the frame stays clear.
        canvas.drawRect(0, 0, w, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, w, h, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
        canvas.drawRect(frame, borderPaint);
    }
}
