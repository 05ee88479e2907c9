/*
 * A TextView subclass with no added behavior. Its two constructors cover creation in code and
 * inflation from XML.
 */
package com.solnelix.runningman.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示图标符号（@string/icon_*）的文本控件，符号用默认字体绘制
 */
public class FontIconView extends TextView {

    public FontIconView(Context context) {
        super(context);
    }

    public FontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
