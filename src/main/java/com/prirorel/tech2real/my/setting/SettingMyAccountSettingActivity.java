/*
 * Shows the signed-in user's account name, mobile and email, and links to screens that change each
 * of them. On create it queues a getUserInfoByGuid request and shows the locally stored values at
 * once. onRequestResult either stores the returned user and redraws, or logs out and finishes with
 * MainActivity.RESULT_RELOGIN. refreshUserInfo reads every value from UserMangerHelper and runs
 * again on resume and whenever a child screen returns, so edits made there appear here.
 */
package com.prirorel.tech2real.my.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

public class SettingMyAccountSettingActivity extends BaseGlideBackActivity {
	TextView titleView;

	LinearLayout modifyAccountNameLayout;
	LinearLayout modifyMobileLayout;
	LinearLayout modifyEmailLayout;
	LinearLayout modifyPasswordLayout;
	ImageView accountNameArrow;
	TextView accountNameText;
	TextView phoneText;
	TextView emailText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_account);

		initViews();

		requestUserInfo();
		// Runs before the reply arrives so the stored values appear immediately. They are replaced
		// once the server answers.
		refreshUserInfo();
	}

	@Override
	protected void onResume() {
		refreshUserInfo();
		super.onResume();
	}

	protected void initViews() {
		findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText("我的账号");

		accountNameArrow = (ImageView) findViewById(R.id.account_name_right);
		accountNameText = (TextView) findViewById(R.id.accountName);
		phoneText = (TextView) findViewById(R.id.phone);
		emailText = (TextView) findViewById(R.id.email);

		modifyAccountNameLayout = (LinearLayout) findViewById(R.id.setting_modify_accountName);
		modifyAccountNameLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The check reads the label text, which refreshUserInfo sets to the placeholder
				// only when the stored account name is empty. As a result, the account name can be
				// set once from here and never changed afterwards.
				if (accountNameText.getText().toString().equals("未设置")) {
					Intent intent = new Intent();
					intent.setClass(SettingMyAccountSettingActivity.this, UpdateHiMakerIdActivity.class);
					startActivityForResult(intent, 127);
				} else {
					StrUtil.showToast(activity, "用户已设置过硬见号，不能再次设置");
				}
			}
		});

		modifyMobileLayout = (LinearLayout) findViewById(R.id.setting_modify_mobile);
		modifyMobileLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingMyAccountSettingActivity.this, UpdateMobileActivity.class);
				startActivityForResult(intent, 131);
			}
		});

		modifyEmailLayout = (LinearLayout) findViewById(R.id.setting_modify_email);
		modifyEmailLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingMyAccountSettingActivity.this, UpdateEmailActivity.class);
				startActivityForResult(intent, 132);
			}
		});

		modifyPasswordLayout = (LinearLayout) findViewById(R.id.setting_modify_password);
		modifyPasswordLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingMyAccountSettingActivity.this, UpdatePasswordActivity.class);
				startActivityForResult(intent, UpdatePasswordActivity.REQUEST_CODE);
			}
		});
	}

	/**
	 * Posts its work to the UI thread, so it can be called from any thread. An empty stored
	 * account name shows the placeholder and the arrow, while a set name hides the arrow.
	 */
	void refreshUserInfo() {
		runOnUiThread(new Runnable() {
			public void run() {
				String accountName = UserMangerHelper.getAccountName();
				if (accountName.isEmpty()) {
					accountName = "未设置";
					accountNameArrow.setVisibility(View.VISIBLE);
				} else {
					accountNameArrow.setVisibility(View.GONE);
				}
				accountNameText.setText(accountName);

				phoneText.setText(UserMangerHelper.getUserMobile());
				emailText.setText(UserMangerHelper.getEmail());
			}
		});
	}

	/**
	 * Identifies the user by the stored user guid and session guid. The reply reaches
	 * onRequestResult, which ends with dismissProgressDialog.
	 */
	void requestUserInfo() {
		RequestHelper.Pdtask task = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 4, null, 0L, true);
		task.addParam("method", "getUserInfoByGuid");
		task.addParam("user_guid", UserMangerHelper.getUserGuid());
		task.addParam("user_session_guid", UserMangerHelper.getUserSessionGuid());
		SOApplication.getInstance().addTask(task);

		showLoading();
	}

	@Override
	public void onRequestResult(RequestHelper.Pdtask request) {
		JSONObject user = null;
		JSONObject jo = null;
		String msg = "获取个人信息失败";
		boolean success = false;
		if (request.response != null && (jo = request.response.optJSONObject("results")) != null) {
			user = jo.optJSONObject("user");
			if (jo.optInt("success") == 1) {
				success = true;
			} else {
				if (jo.has("message")) {
					msg = jo.optString("message");
				}
			}
		}

		if (request.getParam("method").equals("getUserInfoByGuid")) {
			if (request.response == null) {
				// No reply at all, e.g. no network: the stored user stays shown and logged in.
				StrUtil.showToast(this, msg);
			} else if (!success || user == null || !user.has("mobile")) {
				StrUtil.showToast(this, msg);
				UserMangerHelper.logout();
				this.setResult(MainActivity.RESULT_RELOGIN);
				finish();
			} else {
				// The server user is stored first so that refreshUserInfo reads the new values.
				UserMangerHelper.updateUser(user);
				refreshUserInfo();
			}
		}
		dismissProgressDialog();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Refreshes whatever the request or result code is, since any of the child screens may
		// have changed the stored user.
		super.onActivityResult(reqCode, resCode, data);
		refreshUserInfo();
	}
}
