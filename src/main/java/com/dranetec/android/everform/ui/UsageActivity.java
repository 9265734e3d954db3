package com.dranetec.android.everform.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dranetec.android.everform.R;

/**
 * Shows the usage text. Slides in like LicenseActivity, and Up closes it.
 */
public class UsageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

		setContentView(getLayoutId());
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The text screen to show; AboutActivity shows its own.
	 */
	protected int getLayoutId() {
		return R.layout.activity_usage;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		boolean handled;
		if (menu.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}
