/*
 * Static builders for small UI pieces. They make a hint text sized to 12 density-independent
 * pixels, a centred empty-state TextView that starts hidden, and a small star icon view. Each call
 * returns a new object with no shared state.
 */
package com.solnelix.runningman.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnelix.runningman.R;
import com.solnelix.runningman.widget.FontIconView;

public class TextUtil {


    public static SpannedString getEditHint(String hint) {
        SpannableString ss = new SpannableString(hint);
        // The true argument makes the size 12dp rather than 12 pixels. The span covers the whole
        // hint from index 0 to its length.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // An immutable copy of the styled text is returned, so callers cannot change its spans.
        return new SpannedString(ss);
    }

    public static TextView getEmptyView(Context context,String emptyString){
        TextView emptyView = new TextView(context);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(emptyString);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The view starts hidden, so callers must make it visible themselves, for instance when a
        // list has nothing to show.
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }

    public static FontIconView getStarView(Context context){
        FontIconView star = new FontIconView(context);
        star.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The glyph comes from the icon_star string, drawn by FontIconView at 10sp.
        star.setText(R.string.icon_star);
        star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        return star;
    }
}
