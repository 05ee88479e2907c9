/*
 * Shows the logged-in user's profile, balances, service hotline and, for company accounts, a
 * company block. It also acts as a hub that opens the order, message, promotion, statement,
 * profile and settings screens. `onCreate` registers a broadcast receiver that is unregistered in
 * `onDestroy`, so both must stay paired. The screen is filled from the app's user context, both at
 * start and when the matching broadcast arrives. `checkNewMessage` fetches the server's latest
 * message and shows the unread dot when its id differs from the one stored locally.
 */
package com.solnelix.runningman.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Company;
import com.solnelix.runningman.service.pojo.User;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.FontIconDrawable;
import com.solnelix.runningman.view.SelectExitDialog;
import com.solnelix.runningman.widget.CircularImageView;
import com.solnelix.runningman.widget.FontIconView;

import org.json.JSONArray;

public class UserCenterActivity extends RequireLoginActivity
{
    /**
     * Receives the app-wide broadcast action registered in `onCreate` and dispatches on the "msg"
     * extra. Only the update-complete message triggers a redraw; any other value is ignored.
     */
    public class UserCenterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String msgName = intent.getStringExtra ("msg");
            Log.i ("rm", UserCenterActivity.this.getClass ().getName () + "收到消息:" + msgName);
            switch (msgName)
            {
                case "login_user_info_update_complete":
                    updateUI ();
                    break;
            }
        }
    }

    private TextView nameTextView;
    private TextView mobileTextView;
    private TextView creditTextView;
    private TextView amountTextView;
    private TextView serviceTelTextView;

    private CircularImageView avatarImageView;

    /**
     * These two views exist only for company accounts, because `onCreate` creates them while
     * inflating the company block. For other account types they stay null.
     */
    private TextView           companyNameTextView;
    private ImageView          businessLicenseImageView;
    private FontIconView       messageDotView;
    /**
     * Kept in a field so that `onDestroy` can unregister the same instance that was registered
     * here.
     */
    private UserCenterReceiver userCenterReceiver;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_center);

        // Registered before the views are looked up, so a broadcast delivered later always finds
        // the views already bound.
        userCenterReceiver = new UserCenterReceiver ();
        IntentFilter intentFilter = new IntentFilter ();
        intentFilter.addAction ("com.solnelix.runningman.intent.action.RUNNING_MAN");
        registerReceiver (userCenterReceiver, intentFilter, RunningManReceiver.PERMISSION, null);

        nameTextView = (TextView) findViewById (R.id.nameTextView);
        mobileTextView = (TextView) findViewById (R.id.mobileTextView);
        creditTextView = (TextView) findViewById (R.id.creditTextView);
        amountTextView = (TextView) findViewById (R.id.amountTextView);
        serviceTelTextView = (TextView) findViewById (R.id.serviceTelTextView);
        avatarImageView = (CircularImageView) findViewById (R.id.avatarImageView);
        messageDotView = (FontIconView) findViewById (R.id.messageDotView);

        // Each of these layouts routes its clicks to `onClick` below, which dispatches on the view
        // id.
        findViewById (R.id.orderLayout).setOnClickListener (this);
        findViewById (R.id.messageLayout).setOnClickListener (this);
        findViewById (R.id.promotionLayout).setOnClickListener (this);
        findViewById (R.id.serviceTelLayout).setOnClickListener (this);
        findViewById (R.id.userInfoLayout).setOnClickListener (this);
        findViewById (R.id.statementLayout).setOnClickListener (this);
        findViewById (R.id.exitButton).setOnClickListener (this);

        // The same account-type check guards `updateUI`, so the company fields it touches exist
        // exactly when that branch runs.
        if (app.getUserContext ().getType () == UserType.COMPANY)
        {
            // 添加公司信息界面
            View vi = LayoutInflater.from (this).inflate (R.layout.company_ucenter_info, null);
            companyNameTextView = (TextView) vi.findViewById (R.id.companyNameTextView);
            businessLicenseImageView = (ImageView) vi.findViewById (R.id.businessLicenseImageView);
            ((LinearLayout) findViewById (R.id.companyInfoLayout)).addView (vi);
        }

        // `onCreate` already runs on the UI thread, so the action runs immediately. It fills the
        // views from the user context and then starts the message check.
        runOnUiThread (new Runnable ()
        {
            @Override
            public void run ()
            {
                updateUI ();
                checkNewMessage ();
            }
        });
    }

    @Override
    public void onClick (View view)
    {
        switch (view.getId ())
        {
            case R.id.statementLayout:
                forwardActivity (StatementActivity.class);
                break;
            case R.id.orderLayout:
                forwardActivity (OrderActivity.class);
                break;
            case R.id.userInfoLayout:
                forwardActivity (UserInfoActivity.class);
                break;
            case R.id.messageLayout:
                // The dot is hidden as soon as the message list is opened. `updateUI` or
                // `checkNewMessage` may show it again.
                messageDotView.setVisibility (View.INVISIBLE);
                forwardActivity (MessageActivity.class);
                break;
            case R.id.promotionLayout:
                forwardActivity (PromotionActivity.class);
                break;
            case R.id.serviceTelLayout:
                // Dials whatever number is displayed, which `updateUI` took from the user context
                // hotline.
                ringUp (serviceTelTextView.getText ().toString ());
                break;
            case R.id.exitButton:
                new SelectExitDialog (this).popSelectDialog ();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater ().inflate (R.menu.menu_main, menu);
        // The settings action icon is a font-based drawable, sized and tinted from resources
        // before it replaces the menu item's icon.
        FontIconDrawable icon = FontIconDrawable.inflate (this, R.xml.icon_settings);
        icon.setTextSize (getResources ().getDimension (R.dimen.forwardIconSize));
        icon.setTextColor (ContextCompat.getColor (this, R.color.forwardIconColor));
        menu.findItem (R.id.forwardButton).setIcon (icon);
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () == R.id.forwardButton)
        {
            forwardActivity (SettingsActivity.class);
        }
        else if (item.getItemId () == android.R.id.home)
        {
            // Home and back both lead to `MainActivity` through the same call, so the two
            // navigation paths behave alike.
            backActivity (MainActivity.class, true);
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onDestroy () {
        // Unregistered before `super.onDestroy` so the receiver cannot call `updateUI` on a screen
        // that is being torn down.
        unregisterReceiver(userCenterReceiver);
        super.onDestroy();
    }

    /**
     * Redraws every field from the current user context. It is called at start and on each
     * update-complete broadcast. Credit and amount go through the `moneyUnit` string format. The
     * dot follows the stored new-message flag.
     */
    public void updateUI ()
    {
        User user = app.getUserContext ().getUser ();
        ImageLoader.getInstance ().displayImage (user.getAvatar (), avatarImageView);
        if (app.getUserContext ().getType () == UserType.COMPANY)
        {
            Company company = app.getUserContext ().getCompany ();
            companyNameTextView.setText (company.getName ());
            ImageLoader.getInstance ().displayImage (company.getBusinessLicense (), businessLicenseImageView);
        }

        nameTextView.setText (user.getName ());
        mobileTextView.setText (user.getMobile ());
        creditTextView.setText (getResources ().getString (R.string.moneyUnit, user.getCredit ()));
        amountTextView.setText (getResources ().getString (R.string.moneyUnit, user.getAmount ()));
        serviceTelTextView.setText (app.getUserContext ().getHotLine ());
        messageDotView.setVisibility (SPStorage.getNewMessage (this) ? View.VISIBLE : View.INVISIBLE);
    }

    public void checkNewMessage ()
    {
        // Passes the session token and 1 to the message API. Failures are ignored, leaving the dot
        // as `updateUI` set it.
        UserApiImpl.getInstance ().message (app.getUserContext ().getToken (), 1, new RequestCallback ()
        {
            @Override
            public void onFailure (Exception exception)
            {

            }

            @Override
            public void onSuccess (Object result)
            {
                // The first element of the returned array is treated as the newest message. An
                // empty array leaves the dot unchanged.
                JSONArray res = (JSONArray) result;
                if (res.length () > 0)
                {
                    try
                    {
                        int lastId = res.getJSONObject (0).getInt ("id");
                        int localId = SPStorage.getNewMessageId (UserCenterActivity.this);
                        Log.i ("rm", "最新的消息id：" + lastId);
                        Log.i ("rm", "本地最新的消息id：" + localId);
                        // Any difference counts as new, not only a larger id. For example, a
                        // server id of 42 against a stored 40 shows the dot, and 42 against 42
                        // leaves it as it was.
                        if (lastId != localId)
                        {
                            messageDotView.setVisibility (View.VISIBLE);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed ()
    {
        // Back always returns to `MainActivity` rather than to whatever screen came before.
        backActivity (MainActivity.class, true);
    }
}
