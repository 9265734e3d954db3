/*
 * Shows one saved form read-only, with actions to make a note from it, edit it, or delete it.
 * setDataFromSavedIntent fills mForm and the title and content views, first from the launching
 * intent and again when the edit screen returns RESULT_OK with a form. Delete asks for
 * confirmation, removes the forms row by id and closes the screen. finish plays a slide animation
 * opposite to the one in onCreate.
 */
package com.dranetec.android.everform.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.FormEditorUtils;

public class DetailFormActivity extends BaseActivity {

	/**
	 * Key for the incoming form, for the form sent to the edit screen, and for the form expected
	 * back from it.
	 */
	public static final String EXTRA_FORM = "form";

	/**
	 * Lets onActivityResult pick out the edit screen's result.
	 */
	private static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Set once a non-null form has been read from an intent; while false the content view is
	 * cleared in onCreate.
	 */
	private boolean mContentPassed;
	private Form mForm;

	// Activity creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		setContentView(R.layout.activity_detail_form);

		getSupportActionBar().setSubtitle(R.string.label_default_notebook);

		// The content view gets a font loaded from the app's assets.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/checks3d.ttf");
		TextView contentView = (TextView) findViewById(R.id.content);
		contentView.setTypeface(type);

		// Enable Home button in Action Bar
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set text given by intent
		Intent intent = getIntent();
		setDataFromSavedIntent(intent);

		// Without a passed form the content view starts empty.
		if (!mContentPassed) {
			contentView.setText("");

		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.activity_detail_form, menu);

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// Options menu
		case R.id.menu_item_create_note: {
			EvernoteHelper evernoteHelper = new EvernoteHelper(this);
			// The login state picks which note-creation path gets the current form.
			if (evernoteHelper.isLoggedIn()) {
				FormEditorUtils.createNote(this, mForm);
			} else {
				FormEditorUtils.createNoteByIntent(this, mForm);
			}
			break;
		}

		case R.id.menu_item_edit: {
			// Started for a result so an edited form can refresh this screen.
			Intent intent = new Intent(this, EditFormActivity.class);
			intent.putExtra(EXTRA_FORM, mForm);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
			break;
		}

		case R.id.menu_item_delete: {
			deleteForm(mForm);
			break;
		}

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after every finish, including Home and delete, so leaving always slides the other
		// way.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_EDIT:
			// A cancelled edit or missing data keeps the form already shown.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					setDataFromSavedIntent(data);
				}
			} 
			break;
		}
	}

	private void setDataFromSavedIntent(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra(EXTRA_FORM)) {
				// A null form leaves both mForm and the views unchanged.
				Form form = intent.getParcelableExtra(EXTRA_FORM);
				if (form != null) {
					mContentPassed = true;
					mForm = form;

					String title = form.title;
					TextView titleTextView = (TextView) findViewById(R.id.title);
					// Colours are set on both branches because the same views are refilled after
					// an edit; an empty value shows a grey placeholder.
					if (TextUtils.isEmpty(title)) {
						title = getString(R.string.no_title);
						titleTextView.setTextColor(Color.GRAY);
					} else {
						titleTextView.setTextColor(Color.BLACK);
					}
					titleTextView.setText(title);

					String content = form.content;
					TextView contentTextView = (TextView) findViewById(R.id.content);
					if (TextUtils.isEmpty(content)) {
						content = getString(R.string.no_content);
						contentTextView.setTextColor(Color.GRAY);
					} else {
						contentTextView.setTextColor(Color.BLACK);
					}
					contentTextView.setText(content);
				}
			}
		}
	}

	private void deleteForm(final Form form) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog title is set only below Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder.setTitle(R.string.dialog_title_confirm_delete);
		}
		builder.setMessage(R.string.msg_confirm_delete_form);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SQLiteDatabase db = null;
						SQLiteStatement stmt = null;

						// On OK the row is deleted on the calling thread, then the detail screen
						// closes; Cancel only dismisses the dialog.
						db = new DbHelper(DetailFormActivity.this)
								.getWritableDatabase();
						StringBuilder sb = new StringBuilder();
						sb.append("DELETE FROM forms WHERE id = ?;");
						stmt = db.compileStatement(sb.toString());
						stmt.bindLong(1, form.id);
						stmt.execute();
						stmt.close();
						db.close();

						finish();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

}
