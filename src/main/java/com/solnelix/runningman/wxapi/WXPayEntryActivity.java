/*
 * Payment screen where a logged-in user pays the amount from getNeedPayCredit through Alipay or
 * WeChat Pay, and which also receives WeChat SDK callbacks. The confirm button asks the server for
 * an order through payMargin. For WeChat, the returned JSON fills a PayReq sent through api, and
 * the result comes back through handleIntent into onResp. For Alipay, the order string goes to
 * AliPay.pay on a worker thread, and its result string is posted to payHandler. Both success paths
 * end in paySuccess.
 */
package com.solnelix.runningman.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.app.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.PayType;
import com.solnelix.runningman.service.pojo.User;
import com.solnelix.runningman.ui.MainActivity;
import com.solnelix.runningman.ui.RequireLoginActivity;
import com.solnelix.runningman.ui.UserInfoActivity;
import com.solnelix.runningman.util.AliPayResult;
import com.solnelix.runningman.widget.CircularImageView;
import com.solnelix.runningman.widget.FontIconView;

import org.json.JSONObject;

public class WXPayEntryActivity extends RequireLoginActivity implements IWXAPIEventHandler {

	protected IWXAPI api;
	
	private TextView payMoneyTextView;
	private FontIconView alipayChecked,weixinPayChecked;
	private WebView payDescriptionWebView;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread building the
	 * activity, and its messages run there.
	 */
	public PayHandler payHandler=new PayHandler();
	
	/**
	 * Stays null until one of the two options is tapped; confirm then asks the user to choose.
	 */
	private PayType payType;
	
	protected class PayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("rm", msg.toString());
			// msg.obj is the raw string returned by AliPay.pay in sendAliPayReq; only status
			// "9000" leads to paySuccess.
			AliPayResult result=new AliPayResult((String) msg.obj);
			if (result.getStatus().equals("9000")) {
				paySuccess();
			}else {
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, and handleIntent lets the SDK call onReq or onResp on
		// this activity for an instance that already exists.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("rm", "发起微信支付");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("rm", "微信支付结果:" + resp.toString());
		// 5: 微信支付命令
		if (resp.getType() == 5) {
			// Only codes 0, -1 and -2 are handled; any other code ends silently.
			if (resp.errCode==0) {
				paySuccess();
			}else if (resp.errCode==-1) {
				Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			}else if (resp.errCode==-2) {
				Toast.makeText(this, "操作已经取消", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_pay);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// The launching intent is also handed to the SDK, so a WeChat result that starts this
		// activity still reaches onResp.
		api.handleIntent(getIntent(), this);
		
		payMoneyTextView=(TextView) findViewById(R.id.payMoneyTextView);
		alipayChecked=(FontIconView) findViewById(R.id.alipayCheckedFontIconView);
		weixinPayChecked=(FontIconView) findViewById(R.id.weixinpayCheckedFontIconView);
		payDescriptionWebView=(WebView) findViewById(R.id.payDescriptionWebView);
		payDescriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		findViewById(R.id.userInfoLayout).setOnClickListener(this);
		findViewById(R.id.alipayCheckedFontIconLayout).setOnClickListener(this);
		findViewById(R.id.weixinpayCheckedFontIconLayout).setOnClickListener(this);
		findViewById(R.id.confirmPayButton).setOnClickListener(this);
		
		// onCreate already runs on the UI thread, so runOnUiThread runs this at once rather than
		// later.
		WXPayEntryActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				payMoneyTextView.setText(getResources().getString(R.string.moneyUnit, app.getUserContext().getNeedPayCredit()));
				payDescriptionWebView.loadUrl(UserApiImpl.getInstance().payDescription());
			}
		});
		initView();
	}
	
	@Override
	public void onBackPressed() {
		exitByTwoClick();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userInfoLayout:
			forwardActivity(UserInfoActivity.class);
			break;
		case R.id.alipayCheckedFontIconLayout:
			alipayChecked.setText(R.string.icon_checked);
			weixinPayChecked.setText(R.string.icon_unchecked);
			payType=PayType.alipay;
			break;
		case R.id.weixinpayCheckedFontIconLayout:
			alipayChecked.setText(R.string.icon_unchecked);
			weixinPayChecked.setText(R.string.icon_checked);
			payType=PayType.wxpay;
			break;
		case R.id.confirmPayButton:
			if (payType==PayType.alipay) {
				// The Alipay client must be installed before any order is requested; otherwise the
				// switch ends with only a toast.
				boolean isExist=Utils.isExistClient(this);
				if (!isExist) {
					Toast.makeText(this, "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
					break;
				}
				// The Alipay request starts on a new thread, while the WeChat request starts on
				// the UI thread behind the progress dialog.
				new Thread(){
					public void run() {
						sendAliPayReq();
					};
				}.start();
			}else if (payType==PayType.wxpay) {
				sendWeiXinPayReq();
			}else {
				Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}


	private void sendWeiXinPayReq() {
		// The dialog is hidden in both callbacks.
		progressDialog.show();
		UserApiImpl.getInstance().payMargin(app.getUserContext().getToken(), PayType.wxpay, new RequestCallback(this) {
			
			@Override
			public void onFailure(Exception e) {
				progressDialog.hide();
				Toast.makeText(WXPayEntryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.i("rm", "" + e.getMessage());
			}
			
			@Override
			public void onSuccess(Object data) {
				progressDialog.hide();
				JSONObject json=(JSONObject) data;
				Log.i("rm", "生成订单成功");
				try {
					PayReq req = new PayReq();
					// getString throws if any field is missing, and the catch below turns that
					// into a toast instead of sending a partial request.
					req.sign=json.getString("sign");
					req.appId=json.getString("app_id");	//应用ID
					req.nonceStr=json.getString("nonce_str");	//随机字符串
					req.prepayId=json.getString("prepay_id");	//预支付交易会话ID
					req.timeStamp=json.getString("timestamp"); //时间戳
					req.partnerId=json.getString("partner_id");	//商户号
					req.packageValue=json.getString("package_val");
					// The app is registered with the SDK right before each sendReq.
					api.registerApp("YOUR_WX_APP_ID");
					api.sendReq(req);
				} catch (Exception e) {
					Log.i("rm", "解析生成的订单失败");
					Toast.makeText(WXPayEntryActivity.this, "生成支付订单失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	
	protected void paySuccess() {
		// The broadcast action and the "login_user_info_update" extra tell listeners to refresh
		// the user's data before moving to MainActivity.
		Intent intent=new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
		intent.putExtra("msg", "login_user_info_update");
		sendBroadcast(intent);
		forwardActivity(MainActivity.class);
	}
	
	private void sendAliPayReq() {
		// payType is alipay here because this method is only called from that branch of onClick.
		UserApiImpl.getInstance().payMargin(app.getUserContext().getToken(),payType, new RequestCallback(this) {
			
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(WXPayEntryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(Object data) {
				Log.i("rm", "生成支付宝订单成功");
				final String result=data.toString();
				// AliPay.pay returns its result synchronously, so it runs on yet another thread
				// and hands the string to payHandler as msg.obj.
				new Thread(){
					public void run() {
						AliPay alipay=new AliPay(WXPayEntryActivity.this,payHandler);
						 String pay_result=alipay.pay(result);
						 Log.i("rm", pay_result);
						 
						 Message msg=new Message();
						 msg.obj=pay_result;
						 payHandler.sendMessage(msg);
					};
				}.start();
			}
		});
		
	}
	
	private void initView(){
		// Fills the avatar, name and mobile from the current user; ImageLoader loads the avatar
		// into the view without blocking this call.
		User user=app.getUserContext().getUser();
		ImageLoader imageLoader=ImageLoader.getInstance();
		CircularImageView avatar=(CircularImageView) findViewById(R.id.avatarImageView);
		imageLoader.displayImage(user.getAvatar(), avatar);
		((TextView)findViewById(R.id.nameTextView)).setText(user.getName());
		((TextView)findViewById(R.id.mobileEditText)).setText(user.getMobile());
	}
}
