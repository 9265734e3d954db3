package com.dranetec.android.everform.ui;

import com.dranetec.android.everform.R;

/**
 * Shows the app's name, version and a line about it, in the manner of UsageActivity.
 */
public final class AboutActivity extends UsageActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}
}
