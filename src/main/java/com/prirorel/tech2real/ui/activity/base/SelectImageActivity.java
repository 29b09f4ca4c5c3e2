/*
 * Shows a full-screen CutImageView on a white RelativeLayout and loads the image path and target
 * size taken from the launching intent. The result goes back to the caller through the view's
 * listener. A non-null path becomes RESULT_OK with a "path" extra, and anything else becomes
 * RESULT_CANCELED. Either way the activity finishes, and onDestroy then releases the view.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prirorel.tech2real.ui.view.control.CutImageView;

public class SelectImageActivity extends Activity {

	Context context = null;
	CutImageView cutView;
	RelativeLayout layout;
	int width, height;
	String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(layout);
		layout.setBackgroundColor(Color.WHITE);

		cutView = new CutImageView(context);
		cutView.listener = new CutImageView.CutImageListen() {

			@Override
			public void onCutCancelled() {
				SelectImageActivity.this.setResult(RESULT_CANCELED, null);
				finish();
			}

			@Override
			public void onImageCut(String path) {
				// A null path is handled like a user cancel, so the caller only gets RESULT_OK
				// together with a path.
				if (path != null) {
					Intent data = new Intent();
					data.putExtra("path", path);
					SelectImageActivity.this.setResult(RESULT_OK, data);
					finish();
				} else
					onCutCancelled();
			}
		};
		layout.addView(cutView);

		Intent intent = getIntent();
		if (intent != null) {
			path = intent.getStringExtra("path");
			// Missing w or h extras default to 0, and those zeros are passed to the view
			// unchanged.
			width = intent.getIntExtra("w", 0);
			height = intent.getIntExtra("h", 0);
			loadImage(path);
		}
	}

	void loadImage(String path) {
		this.path = path;
		cutView.loadImage(this.path, width, height);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (cutView != null)
			cutView.release();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

}
