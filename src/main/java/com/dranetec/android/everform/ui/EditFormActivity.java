/*
 * Edits a form's title and body and stores it as a row in the local SQLite forms table. onCreate
 * fills the fields from a parcelled Form extra or from shared subject, title and text extras. It
 * shows the notebook, tag and checkbox tools only when an Evernote login exists, then snapshots
 * the fields with setLastSavedForm. mPassedForm holds the record id, notebook GUID and tags, which
 * the notebook and tag list screens update through onActivityResult, and createNewForm merges it
 * with the text fields. Saving writes an UPDATE or INSERT and returns the Form as the activity
 * result; back and home compare against the snapshot before leaving.
 */
package com.dranetec.android.everform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.entity.WrappedNotebook;
import com.dranetec.android.everform.task.NotebookLoader;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditFormActivity extends BaseActivity {
	public static final String EXTRA_FORM = "form";

	private final static int REQUEST_CODE_SELECT_NOTEBOOK = 1;
	private final static int REQUEST_CODE_SELECT_TAG = 2;

	private List<WrappedNotebook> mNotebooks;
	private NotebookLoader mNotebookLoader;
	/**
	 * Holds the record id, notebook GUID and tags of the form being edited; save treats an id
	 * above 0 as an existing row to update rather than a new insert.
	 */
	protected Form mPassedForm;
	/** form at the point of the last save event */
	protected Form mLastSavedForm;
	/** true when content was passed in via the intent */
	private boolean mContentPassed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

		setContentView(R.layout.activity_edit_form);
		getSupportActionBar().setSubtitle(R.string.label_default_notebook);

		Typeface customTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/checks3d.ttf");
		((EditText) findViewById(R.id.content)).setTypeface(customTypeface);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must exist before setDataFromSavedIntent copies into it and before the notebook loader
		// and tool buttons read it.
		mPassedForm = new Form();
		// content passed as a saved form
		Intent intent = getIntent();
		// The saved form is read first, so subject, title or text extras from another app
		// overwrite its fields when both are present.
		setDataFromSavedIntent(intent);
		// content passed via external app
		setDataFromExternalApp(intent);

		// content is not passed from internal/external
		if (!mContentPassed) {
			((EditText) findViewById(R.id.content)).setText("");
		}

		// Notebook loading and all four tool buttons depend on the login; without it, the notebook
		// stays unset and tags cannot be picked from this screen.
		if (new EvernoteHelper(this).isLoggedIn()) {
			refreshNotebook(false);
			findViewById(R.id.button_notebook).setVisibility(View.VISIBLE);
			findViewById(R.id.button_tags).setVisibility(View.VISIBLE);
			findViewById(R.id.button_checkbox).setVisibility(View.VISIBLE);
			findViewById(R.id.button_checkbox_off).setVisibility(View.VISIBLE);
			findViewById(R.id.button_notebook).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							selectNotebook();
						}
					});
			findViewById(R.id.button_tags).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							selectTags();
						}
					});
			findViewById(R.id.button_checkbox).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							addTodo(true);
						}
					});
			findViewById(R.id.button_checkbox_off).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							addTodo(false);
						}
					});
		} else {
			findViewById(R.id.button_notebook).setVisibility(View.GONE);
			findViewById(R.id.button_tags).setVisibility(View.GONE);
			findViewById(R.id.button_checkbox).setVisibility(View.GONE);
			findViewById(R.id.button_checkbox_off).setVisibility(View.GONE);
		}
		findViewById(R.id.button_datetime).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						insertDateTimeVar();
					}
				});

		// Applies the orientation-dependent toolbar height once at start; onConfigurationChanged
		// repeats it on each rotation.
		setToolbarHeightWithOrientation(getResources().getConfiguration());
		// Taken after the intent data is filled in, so pre-filled text does not count as an
		// unsaved change and an untouched form closes without a prompt.
		setLastSavedForm();
	}

	@Override
	protected void onDestroy() {
		// Cancels a notebook load that has not completed yet before the activity goes away.
		stopRefreshingNotebook();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_edit_form, menu);
		return true;
	}

	@Override
	public final void onBackPressed() {
		showDiscardConfirmDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		boolean handled;
		switch (menu.getItemId()) {
		case android.R.id.home:
			showDiscardConfirmDialog();
			handled = true;
			break;
		case R.id.menu_item_save:
			save();
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setToolbarHeightWithOrientation(newConfig);
	}

	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Only the GUID is stored for the next save; the name is used just for the subtitle and is
		// not kept in the form.
		case REQUEST_CODE_SELECT_NOTEBOOK:
			if (resultCode == RESULT_OK && data != null) {
				if (data.hasExtra("selectedNotebookGuid")) {
					mPassedForm.notebookGuid = data
							.getStringExtra("selectedNotebookGuid");
				}
				if (data.hasExtra("selectedNotebookName")) {
					String notebookName = data
							.getStringExtra("selectedNotebookName");
					getSupportActionBar().setSubtitle(notebookName);
				}
			}
			break;
		case REQUEST_CODE_SELECT_TAG:
			if (resultCode == RESULT_OK && data != null) {
				// Tags come back as one string and are stored as is; saveForm writes an empty
				// string as NULL.
				if (data.hasExtra("selectedTags")) {
					mPassedForm.tags = data
							.getStringExtra("selectedTags");
				}
			}
			break;
		}
	}

	/**
	 * Subclasses return true to have bracketed date patterns expanded into current date text on
	 * load and on insert.
	 */
	protected boolean shouldConvertSymbolsWhenEditing() {
		return false;
	}

	/**
	 * Sets the tools row to 36 dip in landscape and 48 dip in portrait; at density 2.0, 48 dip
	 * gives 96 px. Any other orientation value keeps the current height.
	 */
	private void setToolbarHeightWithOrientation(Configuration newConfig) {
		LinearLayout tools = (LinearLayout) findViewById(R.id.tools);
		ViewGroup.LayoutParams l = tools.getLayoutParams();
		DisplayMetrics m = getResources().getDisplayMetrics();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			l.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 36, m);
			tools.setLayoutParams(l);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			l.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 48, m);
			tools.setLayoutParams(l);
		}
		tools.requestLayout();
	}

	/**
	 * A missing or null Form extra leaves mContentPassed false, and onCreate then clears the
	 * content field.
	 */
	private void setDataFromSavedIntent(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra(EXTRA_FORM)) {
				Form passedForm = intent.getParcelableExtra(EXTRA_FORM);
				if (passedForm != null) {
					mContentPassed = true;
					mPassedForm.id = passedForm.id;
					mPassedForm.notebookGuid = passedForm.notebookGuid;
					mPassedForm.tags = passedForm.tags;

					String title;
					if (shouldConvertSymbolsWhenEditing()) {
						title = convertSymbols(passedForm.title);
					} else {
						title = passedForm.title;
					}
					((EditText) findViewById(R.id.title)).setText(title);

					EditText et = ((EditText) findViewById(R.id.content));
					// Null content is normalized to an empty string before being shown or
					// converted.
					if (TextUtils.isEmpty(passedForm.content)) {
						passedForm.content = "";
					}
					et.setText(shouldConvertSymbolsWhenEditing() ? convertSymbols(passedForm.content)
							: passedForm.content);
				}
			}
		}
	}

	/**
	 * On a non-null result, stores the list and shows as subtitle the notebook whose GUID matches
	 * the form's; with no match the default notebook label set in onCreate remains. A null result
	 * leaves mNotebooks and the subtitle unchanged.
	 */
	private void refreshNotebook(boolean forceUpdate) {
		mNotebookLoader = new NotebookLoader(this,
				new NotebookLoader.OnCompleteListener() {

					@Override
					public void onComplete(List<WrappedNotebook> result) {
						if (result != null) {
							mNotebooks = result;

							ArrayList<String> notebookNames = new ArrayList<String>();
							int selectedIndex = -1;
							for (int i = 0; i < mNotebooks.size(); i++) {
								WrappedNotebook notebook = mNotebooks.get(i);
								notebookNames.add(notebook.getName());
								if (!TextUtils.isEmpty(mPassedForm.notebookGuid)
										&& mPassedForm.notebookGuid
												.equals(notebook.getGuid())) {
									selectedIndex = i;
								}
							}
							if (selectedIndex > -1) {
								String notebookName = mNotebooks.get(
										selectedIndex).getName();
								getSupportActionBar()
										.setSubtitle(notebookName);
							}
							stopRefreshingNotebook();
						}
					}
				});
		mNotebookLoader.setForceUpdate(forceUpdate);
		mNotebookLoader.execute((Void) null);
	}

	private void stopRefreshingNotebook() {
		if (mNotebookLoader != null && !mNotebookLoader.hasCompleted()) {
			mNotebookLoader.cancel(true);
		}
	}

	/**
	 * EXTRA_TITLE is read after EXTRA_SUBJECT, so the title wins when both are sent. Only
	 * EXTRA_TEXT marks content as passed; a title alone leaves the content cleared.
	 */
	private void setDataFromExternalApp(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
				((EditText) findViewById(R.id.title)).setText(intent
						.getStringExtra(Intent.EXTRA_SUBJECT));
			}
			if (intent.hasExtra(Intent.EXTRA_TITLE)) {
				((EditText) findViewById(R.id.title)).setText(intent
						.getStringExtra(Intent.EXTRA_TITLE));
			}
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				mContentPassed = true;
				((EditText) findViewById(R.id.content)).setText(intent
						.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	/**
	 * Inserts the locale's medium date-time pattern, wrapped in the two bracket characters, at the
	 * cursor of the focused text field; convertSymbols later turns such a placeholder into date
	 * text. With no cursor it appends, and when focus is not a text field it does nothing.
	 */
	private void insertDateTimeVar() {
		View focusedView = getCurrentFocus();
		if (focusedView != null && focusedView instanceof EditText) {
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
					.getDateTimeInstance(DateFormat.MEDIUM,
							DateFormat.MEDIUM, Locale.getDefault());
			String f = sdf.toPattern();
			String dv = "\u3018" + f + "\u3019";
			if (shouldConvertSymbolsWhenEditing()) {
				dv = convertSymbols(dv);
			}

			EditText editText = (EditText) focusedView;
			int selectionStart = editText.getSelectionStart();
			if (selectionStart < 0) {
				editText.getText().append(dv);
			} else {
				editText.getText().insert(selectionStart, dv);
			}
		}
	}

	/**
	 * Keeps the existing id so an edit becomes an UPDATE. On success the snapshot is reset, the
	 * form is returned as the result extra and the screen closes; an SQLException only shows a
	 * toast and leaves the screen open with the edits intact.
	 */
	protected void save() {
		Form form = createNewForm();

		// preserve existing record id while editing
		if (mPassedForm.id > 0) {
			form.id = mPassedForm.id;
		}

		try {
			saveForm(form);
			setLastSavedForm();
			Intent data = new Intent();
			data.putExtra(EXTRA_FORM, form);
			setResult(RESULT_OK, data);
			finish();
		} catch (SQLException e) {
			Toast.makeText(this, R.string.msg_msg_failed_to_save,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets no id; the same snapshot of the fields serves saving, the last-saved copy and the
	 * change check.
	 */
	protected Form createNewForm() {
		Form form = new Form();
		form.title = ((EditText) findViewById(R.id.title)).getText().toString();
		form.notebookGuid = mPassedForm.notebookGuid;
		form.content = ((EditText) findViewById(R.id.content)).getText()
				.toString();
		form.tags = mPassedForm.tags;
		return form;
	}

	/**
	 * An id above 0 updates that row and refreshes updated_at to local time; otherwise both
	 * timestamps are set on insert. Empty notebook GUID or tags are bound as SQL NULL. The
	 * statement and database are closed in finally, and an SQLException propagates to save.
	 */
	protected void saveForm(Form form) {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {
			DbHelper helper = new DbHelper(this);
			db = helper.getWritableDatabase();

			StringBuilder sb = new StringBuilder();
			if (form.id > 0) {
				sb.append("UPDATE forms ");
				sb.append("SET title = ?, content = ?, notebook_guid = ?, tags = ?, ");
				sb.append("updated_at =  DATETIME('now', 'localtime') ");
				sb.append("WHERE id = ?;");
				stmt = db.compileStatement(sb.toString());

				// Binding order must match the placeholders: title, content, notebook, tags, then
				// the id for the WHERE clause.
				int idx = 1;
				stmt.bindString(idx++, form.title);
				stmt.bindString(idx++, form.content);
				if (TextUtils.isEmpty(form.notebookGuid)) {
					stmt.bindNull(idx++);
				} else {
					stmt.bindString(idx++, form.notebookGuid);
				}
				if (TextUtils.isEmpty(form.tags)) {
					stmt.bindNull(idx++);
				} else {
					stmt.bindString(idx++, form.tags);
				}
				stmt.bindLong(idx++, form.id);

				stmt.execute();
			} else {
				sb.append("INSERT INTO forms (");
				sb.append("title, content, notebook_guid, tags, updated_at, created_at");
				sb.append(") values (?, ?, ?, ?, ");
				sb.append("DATETIME('now', 'localtime'), DATETIME('now', 'localtime'));");
				stmt = db.compileStatement(sb.toString());

				int idx = 1;
				stmt.bindString(idx++, form.title);
				stmt.bindString(idx++, form.content);
				if (TextUtils.isEmpty(form.notebookGuid)) {
					stmt.bindNull(idx++);
				} else {
					stmt.bindString(idx++, form.notebookGuid);
				}
				if (TextUtils.isEmpty(form.tags)) {
					stmt.bindNull(idx++);
				} else {
					stmt.bindString(idx++, form.tags);
				}
				long id = stmt.executeInsert();
				LogUtils.i("everform", "inserted: " + id);
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private void selectNotebook() {
		Intent intent = new Intent(this, ListNotebookActivity.class);
		// Passes the current GUID so the list screen can show the current choice.
		intent.putExtra("selectedNotebookGuid",
				mPassedForm.notebookGuid);
		startActivityForResult(intent, REQUEST_CODE_SELECT_NOTEBOOK);
	}

	private void selectTags() {
		Intent intent = new Intent(this, ListTagActivity.class);
		// Null tags become an empty string before being sent, and the field keeps that value
		// afterwards.
		if (mPassedForm.tags == null) {
			mPassedForm.tags = "";
		}
		intent.putExtra("selectedTags", mPassedForm.tags);
		startActivityForResult(intent, REQUEST_CODE_SELECT_TAG);
	}

	/**
	 * If the title has focus, the box goes into the content instead. A box is placed on its own
	 * line: when the character before the cursor is not a newline, a newline is added first, so
	 * with content milk and the cursor at 4 the text becomes milk, a newline, then the box.
	 */
	private void addTodo(boolean checked) {
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			if (focusedView.getId() == R.id.title) {
				focusedView = findViewById(R.id.content);
				focusedView.requestFocus();
			}

			if (focusedView instanceof EditText) {
				EditText editText = (EditText) focusedView;
				int selectionStart = editText.getSelectionStart();
				String check = "\u2611";
				String uncheck = "\u2610";
				String todo = checked ? check : uncheck;
				// A cursor at 0 or with no selection appends the box at the end of the text, not
				// at its start.
				if (selectionStart > 0) {
					String lastChar = editText
							.getText()
							.toString()
							.substring(selectionStart - 1, selectionStart);
					if (lastChar.equals("\n")) {
						editText.getText().insert(selectionStart, todo);
					} else {
						editText.getText().insert(selectionStart, "\n" + todo);
					}
				} else {
					editText.getText().append(todo);
				}
			}
			// Focus on a tool button (keyboard or D-pad navigation) adds nothing, as in
			// insertDateTimeVar.
		}
	}

	/**
	 * Prompts only when a field differs from the snapshot; OK closes the screen and Cancel just
	 * dismisses the dialog. The dialog title is set only below Honeycomb.
	 */
	protected void showDiscardConfirmDialog() {
		if (formChangedSinceLastSave()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder.setTitle(R.string.dialog_title_confirm_discarding_changes);
			}
			builder.setMessage(R.string.msg_confirm_discarding_changes);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		} else {
			finish();
		}
	}

	/**
	 * Each bracketed segment is used as a SimpleDateFormat pattern and replaced by the current
	 * time in that format, e.g. yyyy in brackets becomes the four-digit year. One Date serves
	 * every match so all placeholders agree. An invalid pattern gives an empty replacement, and
	 * text outside brackets is copied unchanged.
	 */
	private String convertSymbols(String base) {
		String result;
		if (TextUtils.isEmpty(base)) {
			result = "";
		} else {
			Pattern p = Pattern.compile("\u3018([^\u3019]*)\u3019");
			StringBuilder sb = new StringBuilder();
			int idx = 0;
			Date now = new Date();

			Matcher m = p.matcher(base);
			// An opening bracket without a closing one never matches and stays in the text
			// literally.
			while (m.find()) {
				String pattern = m.group(1);
				String replace = "";
				try {
					replace = (new SimpleDateFormat(pattern, Locale
							.getDefault())).format(now);
				} catch (Exception e) {
				}

				sb.append(base.subSequence(idx, m.start()));
				sb.append(replace);
				idx = m.end();
			}
			// Copies the text after the last placeholder, or the whole string when nothing
			// matched.
			if (idx != base.length()) {
				sb.append(base.subSequence(idx, base.length()));
			}
			result = sb.toString();
		}
		return result;
	}

	protected void setLastSavedForm() {
		mLastSavedForm = createNewForm();
	}

	/**
	 * Compares the four fields one by one; an empty snapshot field counts as changed only when the
	 * current one is non-empty, so null and an empty string are treated as equal.
	 */
	protected boolean formChangedSinceLastSave() {
		boolean result = false;
		Form currentForm = createNewForm();

		if (TextUtils.isEmpty(mLastSavedForm.title)) {
			result |= !TextUtils.isEmpty(currentForm.title);
		} else {
			result |= !currentForm.title.equals(mLastSavedForm.title);
		}
		if (TextUtils.isEmpty(mLastSavedForm.content)) {
			result |= !TextUtils.isEmpty(currentForm.content);
		} else {
			result |= !currentForm.content.equals(mLastSavedForm.content);
		}
		if (TextUtils.isEmpty(mLastSavedForm.notebookGuid)) {
			result |= !TextUtils.isEmpty(currentForm.notebookGuid);
		} else {
			result |= !currentForm.notebookGuid
					.equals(mLastSavedForm.notebookGuid);
		}
		if (TextUtils.isEmpty(mLastSavedForm.tags)) {
			result |= !TextUtils.isEmpty(currentForm.tags);
		} else {
			result |= !currentForm.tags.equals(mLastSavedForm.tags);
		}
		return result;
	}
}
