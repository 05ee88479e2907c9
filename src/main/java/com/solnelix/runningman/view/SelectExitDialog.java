/*
 * Shows a popup offering logout or exit, built on first use and reused for later calls. A click on
 * either option first dismisses the popup. Logout clears the stored token, stops push work,
 * finishes the app's activities and opens the login screen. Exit only finishes the activities.
 */
package com.solnelix.runningman.view;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.baidu.android.pushservice.PushManager;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.ui.BaseActivity;
import com.solnelix.runningman.ui.LoginActivity;

public class SelectExitDialog implements View.OnClickListener{
    private Dialog dialog            = null;
    private BaseActivity activity;

    public SelectExitDialog(BaseActivity activity){
        this.activity = activity;
    }

    public void popSelectDialog() {
        // The dialog and its listeners are set up once, and later calls just show it again.
        if (dialog == null) {
            this.dialog = new Dialog(this.activity, R.style.PopupDialog);
            this.dialog.setContentView(R.layout.dialog_user_exit);
            this.dialog.setCanceledOnTouchOutside(true);

            this.dialog.findViewById(R.id.logoutLayout).setOnClickListener(this);
            this.dialog.findViewById(R.id.exitLayout).setOnClickListener(this);
        }
        this.dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // The two ids are checked separately, and a view matching neither only closes the dialog.
        int id = v.getId();
        if(id == R.id.logoutLayout){
            // The token is overwritten with an empty string before push work stops and the login
            // screen opens.
            SPStorage.setToken(activity, "");
            PushManager.stopWork(this.activity.getApplicationContext());
            this.activity.app.finishActivities();
            Intent intent = new Intent();
            intent.setClass(this.activity, LoginActivity.class);
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        if(id == R.id.exitLayout){
            // Exit only finishes the tracked activities and starts no other screen.
            this.activity.app.finishActivities();
        }
    }
}
