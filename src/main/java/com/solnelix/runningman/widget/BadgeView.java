/*
 * A small rounded red label pinned to the top-right corner of a target view. The constructor
 * styles the badge and hides it, then replaces the target in its parent with a FrameLayout that
 * holds both the target and the badge. show() only makes it visible.
 */
package com.solnelix.runningman.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 徽章控件：目标控件右上角的小红底数字，创建后隐藏，show()后显示
 */
public class BadgeView extends TextView {

    /**
     * 目标控件在父布局中的位置换成一个FrameLayout，目标控件和徽章都放进去
     *
     * @param context 上下文
     * @param target  目标控件，须已在父布局中
     */
    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        // Converts 4dp to pixels. Example: at density 2 this gives 8px padding, 32px minimum width
        // and height, and a 16px corner radius.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setMinWidth(padding * 4);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // The radius is half of the 4x height, so a badge at minimum width is a circle and a wider
        // one becomes a pill.
        background.setCornerRadius(padding * 2);
        setBackgroundDrawable(background);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        // The target's index and layout params are saved before removal, so the container takes
        // exactly the target's old slot and size.
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(context);
        // The target fills the container, which now has the target's former layout params.
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, padding * 4, Gravity.TOP | Gravity.RIGHT));
        parent.addView(container, index, targetParams);
    }

    /**
     * 显示徽章
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }
}
