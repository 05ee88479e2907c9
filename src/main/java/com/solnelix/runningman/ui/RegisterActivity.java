/*
 * Registers a new account through one of two forms, a personal one and a company one, shown as
 * pages of a ViewPager with two tab buttons above it. Tab clicks change the page, and
 * onPageSelected keeps the title, `isUserRegister` and the tab styling in step with the shown
 * page. Each form can request an SMS code, which starts a countdown on that form's button. Each
 * form also has a register button that checks its fields in order before calling
 * UserApiImpl.signUp. A successful sign-up loads the user context, remembers the mobile number,
 * starts push and opens RegisterResultActivity.
 */
package com.solnelix.runningman.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.BaiduPushMessageReceiver;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.MSMSendTimer;
import com.solnelix.runningman.util.SmsContentUtil;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.view.RegisterViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Page list in pager order: index 0 is the personal form and index 1 the company form,
     * matching the tab clicks and the check in onPageSelected.
     */
    private List<View> views;
    private Button userRegisterTabButton, companyRegisterTabButton, getCompanyValidateCodeButton, getValidateCodeButton;
    /**
     * Assigned while the two form views are inflated in onCreate, so they are set before any click
     * handler reads them. Being public, they are reachable from other classes.
     */
    public EditText validateCodeEditText, mobileEditText, passwordEditText, nameEditText, companyMobileEditText, companyPasswordEditText, companyValidateCodeEditText, companyNameEditText;
    private ViewPager viewPager;
    /**
     * Starts true to match page 0 and is changed only in onPageSelected.
     */
    public boolean isUserRegister = true;
    private ColorStateList tabButtonTextColor, tabButtonActiveTextColor;
    /**
     * Left and right tab backgrounds in plain and active form. onPageSelected swaps them so the
     * tab of the shown page is the active one.
     */
    private Drawable twoButtonLeftDrawable, twoButtonRightDrawable, twoButtonLeftActiveDrawable, twoButtonRightActiveDrawable;
    private CheckBox userAgreementCheckBox, companyAgreementCheckBox;
    private SmsContentUtil smsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        userRegisterTabButton = (Button) findViewById(R.id.userRegisterTabButton);
        userRegisterTabButton.setOnClickListener(this);
        companyRegisterTabButton = (Button) findViewById(R.id.companyRegisterTabButton);
        companyRegisterTabButton.setOnClickListener(this);
        views = new ArrayList<View>();
        // Inflating the forms also assigns the EditText, button and checkbox fields, so these
        // calls must come before anything reads those fields.
        views.add(userRegisterView());
        views.add(companyRegisterView());
        viewPager = (ViewPager) findViewById(R.id.registerPager);
        viewPager.setAdapter(new RegisterViewPagerAdapter(views));
        // The listener is added after setAdapter, so the initial page's tab look comes from the
        // layout rather than from onPageSelected.
        viewPager.addOnPageChangeListener(this);
        // With only two pages, a limit of 2 keeps both forms held by the pager while the other one
        // is shown.
        viewPager.setOffscreenPageLimit(2);
        tabButtonTextColor = getColorStateListCompat(R.color.twoButtonTextColor);
        tabButtonActiveTextColor = getColorStateListCompat(R.color.twoButtonActiveTextColor);
        twoButtonLeftDrawable = getDrawableCompat(R.drawable.two_button_left_rounded);
        twoButtonLeftActiveDrawable = getDrawableCompat(R.drawable.two_button_left_active_rounded);
        twoButtonRightDrawable = getDrawableCompat(R.drawable.two_button_right_rounded);
        twoButtonRightActiveDrawable = getDrawableCompat(R.drawable.two_button_right_active_rounded);

        // The SMS observer is created once but only watches the SMS provider between onResume and
        // onPause.
        smsListener = new SmsContentUtil(this, new Handler(), SmsContentUtil.REGISTER);
    }

    public Drawable getDrawableCompat(int id) {
        // From API 21 the drawable is resolved against the activity theme; older versions use the
        // one-argument lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(id, getTheme());
        }
        return getResources().getDrawable(id);
    }

    public ColorStateList getColorStateListCompat(int id) {
        // The themed overload needs API 23, a higher level than the drawable lookup above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColorStateList(id, getTheme());
        }
        return getResources().getColorStateList(id);
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; the cases below handle only this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.registerButton:
                // Only the mobile is trimmed, so " 138 " becomes "138". The password and code are
                // sent exactly as typed, spaces included.
                String mobile = mobileEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                String captcha = validateCodeEditText.getText().toString();
                // Checks run in the order mobile, code, password, agreement. The first one that
                // fails shows its message and stops the click.
                if (mobile.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (captcha.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputValidateCode, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputPassword, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!userAgreementCheckBox.isChecked()) {
                    Toast.makeText(this, R.string.requireAgreement, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A personal sign-up sends no company name or contact name.
                signUp(mobile, password, captcha, UserType.USER, null, null);
                break;
            case R.id.getValidateCodeButton:
                getValidateCode(true);
                break;
            case R.id.userRegisterTabButton:
                viewPager.setCurrentItem(0);
                break;
            case R.id.companyRegisterTabButton:
                viewPager.setCurrentItem(1);
                break;
            case R.id.getCompanyValidateCodeButton:
                getValidateCode(false);
                break;
            case R.id.userAgreementCheckBox:
            case R.id.companyAgreementCheckBox:
                // Tapping either agreement checkbox opens the agreement screen, and the tap also
                // toggles the box as a CheckBox normally does.
                forwardActivity(AgreementActivity.class);
                break;
            case R.id.companyRegisterButton:
                String companyMobile = companyMobileEditText.getText().toString().trim();
                String companyPassword = companyPasswordEditText.getText().toString();
                String companyCaptcha = companyValidateCodeEditText.getText().toString();
                String companyName = companyNameEditText.getText().toString();
                String name = nameEditText.getText().toString();
                // Company checks run in the order company name, contact name, mobile, code,
                // password, agreement, and only the first missing item is reported.
                if (companyName.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputCompanyName, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputContactName, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (companyMobile.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputContactMobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (companyCaptcha.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputValidateCode, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (companyPassword.isEmpty()) {
                    Toast.makeText(this, R.string.pleaseInputPassword, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!companyAgreementCheckBox.isChecked()) {
                    Toast.makeText(this, R.string.requireAgreement, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The contact mobile serves as the account mobile, and both names go with the
                // request.
                signUp(companyMobile, companyPassword, companyCaptcha, UserType.COMPANY, companyName, name);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backActivity(LoginAndRegisterActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(LoginAndRegisterActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * `isUser` true means the personal form and false means the company form. It picks both the
     * mobile field that is read and the button that gets the countdown.
     */
    private void getValidateCode(boolean isUser) {
        String mobile;
        if (isUser) {
            mobile = mobileEditText.getText().toString().trim();
        } else {
            mobile = companyMobileEditText.getText().toString().trim();
        }
        // An empty mobile stops here, before the countdown starts or any request is made.
        if (mobile.isEmpty()) {
            Toast.makeText(this, R.string.pleaseInputMobile, Toast.LENGTH_SHORT).show();
            return;
        }
        // The countdown starts before the request is sent, and neither callback stops it.
        new MSMSendTimer(isUser ? getValidateCodeButton : getCompanyValidateCodeButton).start();
        // The shared progress dialog from the base class is hidden in both callbacks.
        progressDialog.show();
        UserApiImpl.getInstance().getValidateCode(mobile, new RequestCallback(this) {
            @Override
            public void onFailure(Exception exception) {
                progressDialog.hide();
                Toast.makeText(RegisterActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object result) {
                progressDialog.hide();
                Toast.makeText(RegisterActivity.this, R.string.validateCodeSend, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void signUp(final String mobile, final String password, final String captcha, final UserType userType, final String companyName, final String name) {
        // The progress dialog stays up until one of the callbacks hides it.
        progressDialog.show();
        UserApiImpl.getInstance().signUp(mobile, password, captcha, userType, companyName, name, new RequestCallback(this) {
            @Override
            public void onFailure(Exception exception) {
                progressDialog.hide();
                Toast.makeText(RegisterActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Object result) {
                progressDialog.hide();
                // The response is cast to a JSONObject and loaded into the app's user context
                // before the mobile is saved, push is started and the result screen is opened.
                app.getUserContext().load((JSONObject) result);
                // The saved mobile is the one passed in, that is, the trimmed value from whichever
                // form was submitted.
                SPStorage.setMobile(RegisterActivity.this, mobile);
                BaiduPushMessageReceiver.startPush(RegisterActivity.this);
                forwardActivity(RegisterResultActivity.class, true);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 is treated as the company page.
        if (position == 0) {
            actionBar.setTitle(R.string.userSignUp);
            isUserRegister = true;
            // setBackground exists from API 16; older versions fall back to setBackgroundDrawable
            // with the same drawables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                userRegisterTabButton.setBackground(twoButtonLeftActiveDrawable);
                companyRegisterTabButton.setBackground(twoButtonRightDrawable);
            } else {
                userRegisterTabButton.setBackgroundDrawable(twoButtonLeftActiveDrawable);
                companyRegisterTabButton.setBackgroundDrawable(twoButtonRightDrawable);
            }
            userRegisterTabButton.setTextColor(tabButtonActiveTextColor);
            companyRegisterTabButton.setTextColor(tabButtonTextColor);
        } else {
            actionBar.setTitle(R.string.companySignUp);
            isUserRegister = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                userRegisterTabButton.setBackground(twoButtonLeftDrawable);
                companyRegisterTabButton.setBackground(twoButtonRightActiveDrawable);
            } else {
                userRegisterTabButton.setBackgroundDrawable(twoButtonLeftDrawable);
                companyRegisterTabButton.setBackgroundDrawable(twoButtonRightActiveDrawable);
            }
            userRegisterTabButton.setTextColor(tabButtonTextColor);
            companyRegisterTabButton.setTextColor(tabButtonActiveTextColor);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public View userRegisterView() {
        // Inflated without a parent; the pager adapter attaches the view later.
        View view = LayoutInflater.from(this).inflate(R.layout.register_user, null);
        mobileEditText = (EditText) view.findViewById(R.id.mobileEditText);
        // TextUtil builds each hint from a fixed label for that field.
        mobileEditText.setHint(TextUtil.getEditHint("手机号码"));
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        passwordEditText.setHint(TextUtil.getEditHint("登录密码"));
        validateCodeEditText = (EditText) view.findViewById(R.id.validateCodeEditText);
        validateCodeEditText.setHint(TextUtil.getEditHint("短信验证码"));
        // The register button is wired here but not kept in a field; onClick recognises it by its
        // id.
        view.findViewById(R.id.registerButton).setOnClickListener(this);
        getValidateCodeButton = (Button) view.findViewById(R.id.getValidateCodeButton);
        getValidateCodeButton.setOnClickListener(this);
        userAgreementCheckBox = (CheckBox) view.findViewById(R.id.userAgreementCheckBox);
        userAgreementCheckBox.setOnClickListener(this);
        return view;
    }

    public View companyRegisterView() {
        View view = LayoutInflater.from(this).inflate(R.layout.register_company, null);
        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        nameEditText.setHint(TextUtil.getEditHint("联系人姓名"));
        companyMobileEditText = (EditText) view.findViewById(R.id.companyMobileEditText);
        companyMobileEditText.setHint(TextUtil.getEditHint("联系人手机号码"));
        companyPasswordEditText = (EditText) view.findViewById(R.id.companyPasswordEditText);
        companyPasswordEditText.setHint(TextUtil.getEditHint("登录密码"));
        companyNameEditText = (EditText) view.findViewById(R.id.companyNameEditText);
        companyNameEditText.setHint(TextUtil.getEditHint("企业名称"));
        companyValidateCodeEditText = (EditText) view.findViewById(R.id.companyValidateCodeEditText);
        companyValidateCodeEditText.setHint(TextUtil.getEditHint("短信验证码"));
        view.findViewById(R.id.companyRegisterButton).setOnClickListener(this);
        getCompanyValidateCodeButton = (Button) view.findViewById(R.id.getCompanyValidateCodeButton);
        getCompanyValidateCodeButton.setOnClickListener(this);
        companyAgreementCheckBox = (CheckBox) view.findViewById(R.id.companyAgreementCheckBox);
        companyAgreementCheckBox.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering in onPause balances the registration made in onResume.
        getContentResolver().unregisterContentObserver(smsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes under child URIs of the SMS provider also reach
        // smsListener.
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsListener);
    }
}
