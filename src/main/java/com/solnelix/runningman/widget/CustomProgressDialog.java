/*
 * Builds a loading dialog in code: an untitled dialog whose content is a vertical, centered layout
 * with an indeterminate ProgressBar above a white caption, drawn on translucent black over a
 * transparent window.
 */
package com.solnelix.runningman.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：一个转圈进度条和一行提示文字
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * 创建加载中对话框
     *
     * @param context 上下文
     * @return 对话框
     */
    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        // The title feature has to be dropped before setContentView further down, because Android
        // rejects window feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 16dp to pixels. At a density of 2.0 this is 32 px, and the int cast truncates
        // any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // The value is ARGB with an alpha of 0xCC, which is 204 of 255, so the black is about 80
        // percent opaque.
        layout.setBackgroundColor(0xCC000000);

        layout.addView(new ProgressBar(context));
        TextView messageTextView = new TextView(context);
        messageTextView.setTextColor(Color.WHITE);
        messageTextView.setText("加载中...");
        layout.addView(messageTextView);

        dialog.setContentView(layout);
        // The transparent window background leaves only the layout's own dark panel visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
