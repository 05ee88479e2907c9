/*
 * Shows the remaining duration in a TextView as hours and minutes, refreshed once a minute. When
 * the countdown ends, the view is set to a string resource. An empty string resource is used
 * unless the caller passes another one.
 */
package com.solnelix.runningman.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.solnelix.runningman.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OrderTimer extends CountDownTimer {

    private TextView view;
    private int endStrRid;

    // time is given in seconds
    public OrderTimer(TextView view, long time) {
        // Seconds become milliseconds plus one extra second, so a limit of 3600 runs for 3601000
        // ms. The one-minute interval means the text can lag by up to a minute.
        super((time+1) * 1000, 60000);
        this.view = view;
        this.endStrRid = R.string.emptyString;
    }

    public OrderTimer(TextView view, long time, int endStrRid) {
        super((time+1) * 1000, 60000);
        this.view = view;
        this.endStrRid = endStrRid;
    }

    @Override
    public void onFinish() {
        view.setText(endStrRid);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        SimpleDateFormat format = new SimpleDateFormat("H小时mm分");
        // remaining duration, not a wall-clock time
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The remaining milliseconds are formatted as if they were a time of day. For example,
        // 5400000 ms gives 1 hour and 30 minutes.
        view.setText(format.format(new Date(millisUntilFinished)));
    }
}
