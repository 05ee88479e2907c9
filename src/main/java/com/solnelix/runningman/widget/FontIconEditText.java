/*
 * An EditText subclass with no added behavior and only the XML-inflation constructor.
 */
package com.solnelix.runningman.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框，图标符号用默认字体绘制
 */
public class FontIconEditText extends EditText {

    public FontIconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
