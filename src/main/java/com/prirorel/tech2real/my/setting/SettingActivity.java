/*
 * Shows the settings menu. It opens the about screen and the account settings screen, shows the
 * build label from Constants.testVersionLabel, and handles logout. Logging out clears the user
 * through UserMangerHelper.logout, sets MainActivity.RESULT_RELOGIN as this screen's result and
 * then finishes, so the starting screen receives that result.
 */
package com.prirorel.tech2real.my.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;

import prirorel.tech2real.R;

public class SettingActivity extends BaseGlideBackActivity {
	public static final int REQUEST_CODE = 6300;

	TextView titleView;
	LinearLayout aboutLayout;
	LinearLayout myAccountLayout;
	LinearLayout exitLayout;
	TextView currentVersionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		initViews();
	}

	protected void initViews() {
		findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aboutLayout = (LinearLayout) findViewById(R.id.about);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, AboutActivity.class);
				startActivityForResult(intent, 256);
			}
		});

		titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText("设置");

		myAccountLayout = (LinearLayout) findViewById(R.id.myaccountsetting);
		myAccountLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, SettingMyAccountSettingActivity.class);
				startActivityForResult(intent, 24);
			}
		});

		currentVersionText = (TextView) findViewById(R.id.current_version_type);
		// Shows the same label that AboutActivity appends to its version text.
		currentVersionText.setText(Constants.testVersionLabel);

		exitLayout = (LinearLayout) findViewById(R.id.setting_exit);
		exitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is set before finish() so that it is delivered to the caller along
				// with the close.
				UserMangerHelper.logout();
				SettingActivity.this.setResult(MainActivity.RESULT_RELOGIN);
				finish();
			}
		});
	}
}
