/*
 * Shows the logged-in user's name, balance and avatar above a paged pull-to-refresh list of
 * account transactions. Page 1 is reloaded on resume, on pull-down, after a withdrawal, and on a
 * user-info-complete broadcast, while pull-up requests the next page. StatementCallback either
 * replaces or appends adapter rows and advances the shared page counter. A receiver that lives
 * from onCreate to onDestroy reacts to the app's broadcasts, refreshing the user context when an
 * order changes. Withdrawal takes out the whole balance after bank info checks and a confirmation
 * dialog.
 */
package com.solnelix.runningman.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.RunningManReceiver;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Bank;
import com.solnelix.runningman.service.pojo.StatementInfo;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.view.StatementViewAdapter;
import com.solnelix.runningman.widget.CircularImageView;

import org.json.JSONObject;

public class StatementActivity extends RequireLoginActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

	private TextView emptyView;
	private TextView nameTextView;
	private TextView amountTextView;
	private StatementViewAdapter adapter;
	private CircularImageView avatarImageView;
	private PullToRefreshListView transactionFlowingListView;

	/**
	 * The last page loaded successfully, starting at 0. A reset load sets it to 1, and each
	 * non-empty appended page adds 1. For example, after page 1 loads, pull-up asks for page 2,
	 * success makes it 2, and the next pull asks for page 3.
	 */
	private int page = 0;
	private StatementReceiver statementReceiver;

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Uses the default reset callback, so page 1 replaces the adapter's rows.
		UserApiImpl.getInstance().statement(app.getUserContext().getToken(), 1,
				new StatementCallback(this));
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Passes reset=false so rows are appended. Page only advances on a non-empty success, so a
		// failed or empty page is requested again on the next pull.
		UserApiImpl.getInstance().statement(app.getUserContext().getToken(),
				page + 1, new StatementCallback(this, false));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statement);

		statementReceiver = new StatementReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solnelix.runningman.intent.action.RUNNING_MAN");
		// Delivery is limited to senders holding RunningManReceiver.PERMISSION. Because the
		// receiver stays registered until onDestroy, it also receives while the activity is
		// paused.
		registerReceiver(statementReceiver, intentFilter, RunningManReceiver.PERMISSION, null);

		nameTextView = (TextView) findViewById(R.id.nameTextView);
		amountTextView = (TextView) findViewById(R.id.amountTextView);
		avatarImageView = (CircularImageView) findViewById(R.id.avatarImageView);
		// The activity itself handles the click, in onClick below.
		findViewById(R.id.withdrawButton).setOnClickListener(this);

		transactionFlowingListView = (PullToRefreshListView) findViewById(R.id.transactionFlowingListView);

		adapter = new StatementViewAdapter(this);
		transactionFlowingListView.setAdapter(adapter);
		transactionFlowingListView.setOnRefreshListener(this);

		// Added beside the list in its parent view, but attached as the list's empty view only
		// after a page returns no rows.
		emptyView = TextUtil.getEmptyView(this, "暂时没有任何资金变动");

		((ViewGroup) transactionFlowingListView.getParent()).addView(emptyView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The header shows the cached user before the fresh statement arrives.
				updateUI();

				UserApiImpl.getInstance().statement(
						app.getUserContext().getToken(), 1,
						new StatementCallback(StatementActivity.this));
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.withdrawButton:
			withdraw();
			break;
		}
	}

	private void withdraw() {
		Bank bank = app.getUserContext().getBank();

		// Withdrawal needs both the bank name and the bank id, then a positive balance. Either
		// check failing shows only a toast.
		if (bank.getBankName().isEmpty() || bank.getBankId().isEmpty()) {
			Toast.makeText(this, "请到个人信息页完善提现银行账号信息",
					Toast.LENGTH_SHORT).show();
		} else if (app.getUserContext().getUser().getAmount() <= 0) {
			Toast.makeText(this, "您没有余额可提现", Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("您确定要将所有余额提现吗？");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog covers the request and is hidden in both callbacks.
					progressDialog.show();

					// The amount sent is the full balance currently cached in the user context.
					UserApiImpl.getInstance().takeOutMoney(
							app.getUserContext().getToken(),
							app.getUserContext().getUser().getAmount(),
							new RequestCallback(StatementActivity.this) {
								@Override
								public void onFailure(Exception exception) {
									progressDialog.hide();
									Toast.makeText(StatementActivity.this,
											exception.getMessage(),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess(Object result) {
									progressDialog.hide();
									// The user refresh has empty callbacks, and the statement
									// reload below is issued at once without waiting for it.
									app.getUserContext().update(
											new RequestCallback(
													StatementActivity.this) {
												@Override
												public void onFailure(
														Exception exception) {

												}

												@Override
												public void onSuccess(
														Object result) {

												}
											});

									UserApiImpl.getInstance().statement(
											app.getUserContext().getToken(), 1,
											new StatementCallback(
													StatementActivity.this));

									Toast.makeText(StatementActivity.this,
											"提现申请成功", Toast.LENGTH_SHORT)
											.show();
								}
							});
				}
			});
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();

		}
	}

	/**
	 * Reads only the cached user. The moneyUnit string resource formats the amount.
	 */
	public void updateUI() {
		nameTextView.setText(app.getUserContext().getUser().getName());
		amountTextView.setText(getResources().getString(
				R.string.moneyUnit, app.getUserContext().getUser().getAmount()));
		ImageLoader.getInstance().displayImage(
				app.getUserContext().getUser().getAvatar(), avatarImageView);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, matching its registration in
		// onCreate.
		unregisterReceiver(statementReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * reset defaults to true (replace rows and set page to 1); false appends rows and increments
	 * page.
	 */
	public class StatementCallback extends RequestCallback {
		private boolean reset = true;

		public StatementCallback(Context context) {
			super(context);
		}

		public StatementCallback(Context context, boolean reset) {
			super(context);
			this.reset = reset;
		}

		@Override
		public void onFailure(Exception exception) {
			// The refresh spinner is stopped on failure as well as success.
			transactionFlowingListView.onRefreshComplete();
			Toast.makeText(StatementActivity.this, exception.getMessage(),
					Toast.LENGTH_SHORT).show();
			Log.i("rm", "" + exception.getMessage());
		}

		@Override
		public void onSuccess(Object result) {
			StatementInfo statementInfo = new StatementInfo();
			statementInfo.load((JSONObject) result);

			// An empty result leaves page and the adapter's existing rows untouched and only
			// attaches the empty view.
			if (statementInfo.getStatements().size() == 0) {
				transactionFlowingListView.setEmptyView(emptyView);
				transactionFlowingListView.onRefreshComplete();
			} else {
				if (reset) {
					page = 1;
					adapter.setData(statementInfo.getStatements());
				} else {
					page++;
					adapter.add(statementInfo.getStatements());
				}

				// The balance label uses the amount from the statement response, not the cached
				// user.
				amountTextView.setText(getResources().getString(
						R.string.moneyUnit, statementInfo.getAmount()));

				transactionFlowingListView.onRefreshComplete();
			}
		}
	}

	public class StatementReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgName = intent.getStringExtra("msg");
			// Any msg value other than the two cases below is ignored.
			switch (msgName) {
			case "login_user_info_update_complete":
				// Redraws the header from the updated user context and reloads page 1.
				updateUI();
				UserApiImpl.getInstance().statement(
						StatementActivity.this.app.getUserContext().getToken(),
						1, new StatementCallback(StatementActivity.this));
				break;
			case "order_change":
				// Refreshes the user context. On success it broadcasts "login_user_info_update" on
				// the same action, which this switch does not handle; on failure it only logs.
				StatementActivity.this.app.getUserContext().update(
						new RequestCallback() {
							@Override
							public void onFailure(Exception exception) {
								Log.i("rm",
										"资金流水更新用户失败:"
												+ exception.toString());
							}

							@Override
							public void onSuccess(Object result) {
								Intent i = new Intent("com.solnelix.runningman.intent.action.RUNNING_MAN");
								i.putExtra("msg", "login_user_info_update");
								StatementActivity.this.sendBroadcast(i);
							}
						});
				break;
			}
		}
	}
}
