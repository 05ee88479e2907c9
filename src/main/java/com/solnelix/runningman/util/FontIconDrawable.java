/*
 * Draws one text glyph, centered, as a Drawable. inflate reads the first element of an XML
 * resource for the text, size and color, then builds the drawable and sets its paint. The
 * intrinsic width is the measured text width and the intrinsic height is the font's
 * ascent-to-descent span; draw centers the glyph within the bounds. The paint is the only mutable
 * state, so every size, color, alpha or filter change invalidates the drawable and takes effect on
 * the next draw.
 */
package com.solnelix.runningman.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 图标符号Drawable：用默认字体画一个符号，符号、大小和颜色来自res/xml/icon_*.xml：
 * &lt;font-icon android:text="@string/icon_x" android:textSize="24dp" android:textColor="#ff000000"/&gt;
 */
public class FontIconDrawable extends Drawable {
    // obtainAttributes要求属性id按升序排列：textSize < textColor < text
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    /**
     * This anti-aliased paint holds all drawing state: size, color, alpha and color filter.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence text;

    public FontIconDrawable(CharSequence text) {
        this.text = text;
        // Center alignment makes drawText's x coordinate the glyph's horizontal middle, which draw
        // relies on.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 从xml资源创建图标
     *
     * @param context  上下文
     * @param xmlResId R.xml.icon_*
     * @return 图标Drawable
     */
    public static FontIconDrawable inflate(Context context, int xmlResId) {
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(xmlResId);
        try {
            // Skips the prolog and other events up to the first start tag. The loop also stops at
            // END_DOCUMENT, if the resource has no element.
            int type = parser.next();
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            // The indexes follow the order of ATTRS: 2 is text, 0 is size and 1 is color.
            FontIconDrawable drawable = new FontIconDrawable(a.getText(2));
            // A missing size gives 0 and a missing color gives opaque black.
            drawable.setTextSize(a.getDimension(0, 0));
            drawable.setTextColor(a.getColor(1, 0xFF000000));
            a.recycle();
            return drawable;
        } catch (XmlPullParserException | IOException e) {
            // Parse and read failures are rethrown unchecked, keeping the original exception as
            // the cause.
            throw new RuntimeException("解析图标资源失败", e);
        } finally {
            // The parser is closed on every path, whether parsing succeeded or failed.
            parser.close();
        }
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounding the measured width up keeps the glyph from being clipped by a fractional pixel.
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full height. Example: ascent -22.3
        // and descent 5.9 give 28.2, which rounds up to 29.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 基线使文字在边界内竖直居中
        float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
        // Example: bounds center y is 50, ascent -20, descent 6. Then baseline = 50 - (-14)/2 =
        // 57, and the glyph spans 37 to 63, centered on 50.
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because anti-aliased text leaves most of the bounds transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
