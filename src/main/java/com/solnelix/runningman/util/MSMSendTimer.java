/*
 * Runs a countdown of about 60 seconds on a button. Each one-second tick disables the button and
 * shows the seconds left. When the countdown finishes, the button shows the given string resource
 * again and is enabled. Nothing happens until the caller calls start().
 */
package com.solnelix.runningman.util;

import android.os.CountDownTimer;
import android.widget.Button;

import com.solnelix.runningman.R;

public class MSMSendTimer extends CountDownTimer {

    /**
     * The extra 1000 ms makes the first tick, which arrives just under 61000 ms, show 60s after
     * integer division.
     */
    public static final int TIME_COUNT = 61000;
    private Button btn;
    private int     endStrRid;

    public MSMSendTimer(Button btn) {
        super(TIME_COUNT, 1000);
        this.btn = btn;
        // The one-argument form always restores the getMsmValidateCode string when the countdown
        // ends.
        endStrRid = R.string.getMsmValidateCode;
    }

    public MSMSendTimer(Button btn, int endStrRid) {
        super(TIME_COUNT, 1000);
        this.btn = btn;
        this.endStrRid = endStrRid;
    }

    @Override
    public void onFinish() {
        btn.setText(endStrRid);
        btn.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        btn.setEnabled(false);
        btn.setText((millisUntilFinished / 1000) + "s后获取");
    }
}
