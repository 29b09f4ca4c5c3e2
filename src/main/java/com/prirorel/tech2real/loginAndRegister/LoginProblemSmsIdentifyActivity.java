/*
 * Screen that asks for an SMS code after login trouble, using the phone number and new password
 * passed in through the intent. Every request is a Pdtask queued on the application, and each
 * reply comes back to onRequestResult, which branches on the request's "method" parameter. A
 * correct code returns a privileged user, which is saved and broadcast as a login, and then sends
 * a password reset for that user. A 60-second countdown keeps the resend link disabled until it
 * runs out. A successful resend restarts the countdown, and a successful reset finishes the screen
 * with result code 1.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper.DownBack;
import com.prirorel.tech2real.ui.helper.RequestHelper.Pdtask;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.dialog.CustomDialog;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

public class LoginProblemSmsIdentifyActivity extends BaseGlideBackActivity implements DownBack {

	TextView phoneSegmentView, preFourView, postFourView;
	EditText codeInput;
	TextView nextStepView;
	TextView problemsView;
	TextView titleView;
	String phone;
	String password;
	Intent intent;
	MyCountTimer timer;
	CustomDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginandregister_reg_identifycode);

		initViews();
	}

	protected void initViews() {
		intent = getIntent();
		String phones = intent.getStringExtra("phone");
		// The "phone" extra must be present and hold at least three space-separated groups. For
		// example, "138 1234 5678" becomes "13812345678", and any groups after the third are
		// dropped.
		String[] phoneGroups = phones.split(" ");
		phone = phoneGroups[0] + phoneGroups[1] + phoneGroups[2];

		password = intent.getStringExtra("password");

		// 显示手机号
		phoneSegmentView = (TextView) findViewById(R.id.reg_show_phone_phonesegment);
		preFourView = (TextView) findViewById(R.id.reg_show_phone_prefour);
		postFourView = (TextView) findViewById(R.id.reg_show_phone_postfour);
		phoneSegmentView.setText(phoneGroups[0]);
		preFourView.setText(phoneGroups[1]);
		postFourView.setText(phoneGroups[2]);

		// 输入验证码
		codeInput = (EditText) findViewById(R.id.reg_smsidentifycode);
		nextStepView = (TextView) findViewById(R.id.reg_nextstep);
		nextStepView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code sends no request.
				if (codeInput.getText().toString().length() != 0) {
					verifyAuthCode(phone, codeInput.getText().toString());
				}
			}

		});

		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The next-step button is clickable only while the code field has text.
				if (s.length() != 0) {
					nextStepView.setClickable(true);
				} else {
					nextStepView.setClickable(false);
				}
			}
		});

		// 创建计时器
		timer = new MyCountTimer(60000, 1000);

		findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginProblemSmsIdentifyActivity.this.finish();
			}
		});

		problemsView = (TextView) findViewById(R.id.reg_problems);
		problemsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests a new code; the "sendLoginAuthCode" branch of onRequestResult restarts
				// the countdown only if the request succeeds.
				Pdtask task = new Pdtask(LoginProblemSmsIdentifyActivity.this, LoginProblemSmsIdentifyActivity.this, Constants.apiUrl, null, 5,
						null, 0, true);
				task.addParam("method", "sendLoginAuthCode");
				task.addParam("phone", phone);
				task.addParam("product_guid", Constants.productGuid);
				SOApplication.getInstance().addTask(task);
			}
		});

		// Starts the countdown as soon as the screen opens, so the resend link cannot be tapped
		// for the first 60 seconds.
		timer.start();

		titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText("填写验证码");
	}

	/**
	 * Queues the code check and shows a wait dialog; the dialog is built once and reused on later
	 * attempts, and the getPrivilegedByAuthCode branch dismisses it.
	 */
	void verifyAuthCode(String phone, String authCode) {
		Pdtask task = new Pdtask(this, this, Constants.apiUrl, null, 5, null, 0, true);
		task.addParam("method", "getPrivilegedByAuthCode");
		task.addParam("phone", phone);
		task.addParam("auth_code", authCode);
		task.addParam("product_guid", Constants.productGuid);
		SOApplication.getInstance().addTask(task);

		if (dialog == null)
			dialog = CustomDialog.showWaitDialog(this, "正在验证", false);
		dialog.show();
	}

	@Override
	public void onRequestResult(Pdtask task) {
		if (task.getParam("method").equals("getPrivilegedByAuthCode")) {
			boolean ok = false;
			// The network-error text is shown when there is no response or no "results"; a failed
			// result's "msg" replaces it.
			String message = getString(R.string.net_connect_wrong);
			JSONObject user = null;
			if (task.response != null) {
				JSONObject results = task.response.optJSONObject("results");
				if (results != null) {
					user = results.optJSONObject("user");
					if (results.optInt("success") == 1) {
						ok = true;
					} else {
						if (results.has("msg")) {
							message = results.optString("msg");
						}
					}
				}
			}
			// Success needs success == 1 and a user object that has "mobile". The saved user's
			// guid, privileged and longSession values then feed the reset request.
			if (!ok || user == null || !user.has("mobile")) {
				StrUtil.showToast(this, message);
			} else {
				UserMangerHelper.saveUser(user);
				Intent intent = new Intent();
				intent.setAction("INTENT_ACTION_USER_LOGIN");
				sendBroadcast(intent);

				resetPassword(user);
			}
			// The wait dialog is dismissed for both success and failure.
			dialog.dismiss();
		} else if (task.getParam("method").equals("resetUserPassWord")) {
			boolean ok = false;
			// This branch reads the server's failure text from "message", not "msg".
			String message = "失败";
			JSONObject user = null;
			if (task.response != null) {
				JSONObject results = task.response.optJSONObject("results");
				if (results != null) {
					user = results.optJSONObject("user");
					if (results.optInt("success") == 1) {
						ok = true;
					} else {
						if (results.has("message"))
							message = results.optString("message");
					}
				}
			}
			if (!ok || user == null) {
				StrUtil.showToast(activity, message);
			} else {
				dismissProgressDialog();
				// Result code 1 tells the calling screen that the reset worked.
				setResult(1);
				finish();
			}
			dismissProgressDialog();

		} else if (task.getParam("method").equals("sendLoginAuthCode")) {// 重新获取验证码
			boolean ok = false;
			// This default text is shown when the resend reply is missing or has no "message".
			String message = "手机号尚未注册";
			if (task.response != null) {
				JSONObject results = task.response.optJSONObject("results");
				if (results != null) {
					if (results.optInt("success") == 1) {
						ok = true;
					} else {
						if (results.has("message")) {
							message = results.optString("message");
						}
					}
				}
			}
			if (ok) {
				StrUtil.showToast(this, "验证码已发送");
				timer.start();
			} else {
				StrUtil.showToast(this, message);
			}
		}
	}

	@Override
	public void onRequestFailed(Pdtask task) {
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks no longer update the views after the screen is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Sends the password from the intent together with the verified user's values; missing keys
	 * are sent as null. The loading indicator it shows is dismissed in the resetUserPassWord
	 * branch.
	 */
	private void resetPassword(JSONObject user) {
		Pdtask task = new Pdtask(this, this, Constants.apiUrl, null, 5, null, 0, true);
		task.addParam("method", "resetUserPassWord");
		task.addParam("user_guid", user.optString("guid", null));
		task.addParam("password", password);
		task.addParam("privileged", user.optString("privileged", null));
		task.addParam("long_session", user.optString("longSession", null));
		task.addParam("product_guid", Constants.productGuid);
		SOApplication.getInstance().addTask(task);

		showLoading();
	}

	/**
	 * Controls the resend link's text and clickability: it is disabled while ticking, then
	 * restored and recolored when the countdown finishes.
	 */
	class MyCountTimer extends CountDownTimer {

		public MyCountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			problemsView.setText("收不到验证码?");
			problemsView.setClickable(true);
			problemsView.setTextColor(0xff516a8f);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the time, so a millisUntilFinished of 59999 shows 59
			// seconds.
			problemsView.setText("接收短信大约需要" + millisUntilFinished / 1000 + "秒钟");
			problemsView.setClickable(false);
		}

	}
}
