/*
 * Shows the license notices of the bundled libraries as TextViews built in code: an intro, a
 * dotted list of library names, then a bold header and HTML license text for each library, with
 * inflated dividers between sections. The home button finishes the screen, and finish plays the
 * reverse of the slide animation started in onCreate.
 */
package com.dranetec.android.everform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dranetec.android.everform.R;

public final class LicenseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

		setContentView(R.layout.activity_license);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		createContent();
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

	private Activity getActivity() {
		return this;
	}

	/**
	 * The order of addView calls is the on-screen order; each library's header must come right
	 * before its license text.
	 */
	private void createContent() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout content = (LinearLayout) findViewById(R.id.content);

		content.addView(createHtmlText(R.string.msg_license));
		content.addView(createItemsText(R.string.software_evernote_sdk_android, 
				R.string.software_abs, R.string.software_actionbarstylegenerator, R.string.software_androidholocolors));
		content.addView(createDivider(inflater));
		
		content.addView(createHeader(R.string.software_evernote_sdk_android));
		content.addView(createHtmlText(R.string.license_evernote_sdk_android));
		content.addView(createDivider(inflater));
		
		content.addView(createHeader(R.string.software_abs));
		content.addView(createHtmlText(R.string.license_abs));
		content.addView(createDivider(inflater));
		
		content.addView(createHeader(R.string.software_actionbarstylegenerator));
		content.addView(createHtmlText(R.string.license_actionbarstylegenerator));
		content.addView(createDivider(inflater));
		
		content.addView(createHeader(R.string.software_androidholocolors));
		content.addView(createHtmlText(R.string.license_androidholocolors));
	}

	/**
	 * Wraps the name in big and bold HTML tags, with the same 8 dip margins as the body text.
	 */
	private TextView createHeader(int strRes) {
		String s = getResources().getString(strRes);
		return createHtmlText("<big><b>"+s+"</b></big>", 8);
	}
	
	/**
	 * Joins the names with line breaks, each prefixed by the dot character and with no break
	 * before the first; two names give dot A, break, dot B.
	 */
	private TextView createItemsText(int... resources) {
		StringBuilder s = new StringBuilder();
		for (int resource : resources) {
			if (s.length() > 0) {
				s.append("<br>");
			}
			s.append("\u30fb");
			s.append(getResources().getString(resource));
		}
		return createHtmlText(s.toString(), 8);
	}

	private TextView createHtmlText(int strRes) {
		String s = getResources().getString(strRes);
		return createHtmlText(s, 8);
	}

	/**
	 * Parses the string as HTML, turns web URLs into links and sets black text at full width. The
	 * dip margin is converted to pixels for the top and bottom only.
	 */
	private TextView createHtmlText(String s, int dipMargin) {
		TextView tv = new TextView(getActivity());
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText(Html.fromHtml(s));
		tv.setTextColor(getResources().getColor(android.R.color.black));
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipMargin, getResources().getDisplayMetrics());
		llp.setMargins(0, dp, 0, dp);
		tv.setLayoutParams(llp);
		return tv;
	}

	/**
	 * 0.6 dip is truncated to whole pixels: 0 at density 1.0, so it is raised to 1, and 1 at
	 * density 2.0 (1.2 truncated).
	 */
	private View createDivider(LayoutInflater inflater) {
		// Inflated without a parent, so the layout params are set explicitly below.
		View divider = inflater.inflate(R.layout.divider, null);
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				0.6f, getResources().getDisplayMetrics());
		if (dp < 1) {
			dp = 1;
		}
		divider.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp));
		return divider;
	}
}
