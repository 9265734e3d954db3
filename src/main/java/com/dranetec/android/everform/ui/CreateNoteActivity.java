/*
 * Lets the user edit a note's title and content, keep it in the local notes table, and hand it off
 * for upload. onCreate checks the login and reads the editable flag, which the menu and Home
 * handling then follow. Save and upload each build a fresh EverFormNote from the views with
 * createNewNote and write it through saveNote, which inserts or updates by id and writes a new row
 * id back into mPassedForm so later writes update that row. Upload then wraps the form in an
 * Evernote Note with an ENML body from convertContent, starts a service by action, and finishes
 * with the form as the result.
 */
package com.dranetec.android.everform.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.EverFormNote;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateNoteActivity extends EditFormActivity {

	/**
	 * Boolean intent extra; when it is absent the screen stays editable.
	 */
	public static final String EXTRA_EDITABLE = "editable";

	/**
	 * Also serves as the log tag and as the note's source-application attribute.
	 */
	public static final String SOURCE_APPLICATION = "everform";

	/**
	 * When false, the save and create-note menu items are removed and Home does nothing here.
	 */
	private boolean mEditable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteHelper evernoteHelper = new EvernoteHelper(this);
		// The login is checked first; a user who is not logged in gets a message and the activity
		// is finished.
		if (!evernoteHelper.isLoggedIn()) {
			Toast.makeText(this, R.string.msg_not_logged_in,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		// Defaults to true, so a missing intent or extra leaves editing on.
		mEditable = true;
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(EXTRA_EDITABLE)) {
				mEditable = intent.getBooleanExtra(EXTRA_EDITABLE, true);
			}
			// A note made from a form is a new notes row; only a passed note keeps its row id.
			if (!(intent.getParcelableExtra(EXTRA_FORM) instanceof EverFormNote)) {
				mPassedForm.id = 0;
			}
		}
		LogUtils.i(SOURCE_APPLICATION, "Editable: " + mEditable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Drops any save item the parent menu added before this activity's own menu is inflated.
		menu.removeItem(R.id.menu_item_save);

		getSupportMenuInflater()
				.inflate(R.menu.activity_create_note, menu);

		// Read-only mode removes the save and create-note items after inflation, so the inflated
		// copies go too.
		if (!mEditable) {
			menu.removeItem(R.id.menu_item_save);
			menu.removeItem(R.id.menu_item_create_note);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is still reported as handled when not editable, even though nothing happens.
			if (mEditable) {
				// Show confirmation message before closing
				showDiscardConfirmDialog();
			}
			break;

		// Options menu
		case R.id.menu_item_save:
			save();
			break;

		case R.id.menu_item_upload:
			upload();
			break;

		default:
			// Any other item is reported as unhandled.
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	protected boolean shouldConvertSymbolsWhenEditing() {
		// Opts in to the parent's symbol conversion while editing.
		return true;
	}

	@Override
	protected void save() {
		// Any exception from the write is caught here and shown as a failure toast instead of
		// leaving the screen.
		EverFormNote editedForm = createNewNote();
		try {
			saveNote(editedForm);
			// Taken only after the write, so a failed save still asks before discarding.
			setLastSavedForm();
			Toast.makeText(this, R.string.msg_note_saved_temporarily, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.msg_msg_failed_to_save, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The id is copied only when positive, so 0 makes saveNote insert a new row; notebook and tags
	 * come from the passed form, title and content from the views, and uploaded starts false.
	 */
	private EverFormNote createNewNote() {
		EverFormNote editedForm = new EverFormNote();
		if (mPassedForm.id > 0) {
			editedForm.id = mPassedForm.id;
		}
		editedForm.title = ((EditText) findViewById(R.id.title))
				.getText().toString();
		editedForm.notebookGuid = mPassedForm.notebookGuid;
		editedForm.content = ((EditText) findViewById(R.id.content))
				.getText().toString();
		editedForm.tags = mPassedForm.tags;
		editedForm.uploaded = false;
		return editedForm;

	}

	/**
	 * Saves first so the form has a row id before it goes to the service; only an SQLException is
	 * turned into a toast, and on success the edited form is returned with RESULT_OK.
	 */
	private void upload() {
		LogUtils.i(SOURCE_APPLICATION, "upload");
		EverFormNote editedForm = createNewNote();
		try {
			saveNote(editedForm);
			uploadForm(editedForm);
			Intent data = new Intent();
			data.putExtra(DetailFormActivity.EXTRA_FORM, editedForm);
			setResult(Activity.RESULT_OK, data);
			finish();
		} catch (SQLException e) {
			Toast.makeText(this, R.string.msg_msg_failed_to_save, Toast.LENGTH_SHORT).show();
		}
	}

	protected void uploadForm(EverFormNote editedForm) {
		Toast.makeText(this, getString(R.string.msg_saving), Toast.LENGTH_SHORT).show();

		// The body is an ENML document: XML header and doctype, the converted lines, then the
		// closing en-note tag.
		Note note = new Note();
		note.setTitle(editedForm.title);
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">\n<en-note>\n"
				+ convertContent(editedForm.content)
				+ "</en-note>\n");

		// Notebook and tags are set only when non-empty; otherwise they are left unset on the
		// Note.
		if (!TextUtils.isEmpty(editedForm.notebookGuid)) {
			note.setNotebookGuid(editedForm.notebookGuid);
		}

		if (!TextUtils.isEmpty(editedForm.tags)) {
			List<String> tags = new ArrayList<String>();
			// Tags are split on commas without trimming, so "a, b" gives "a" and " b".
			String[] tagsStr = editedForm.tags.split(",");
			for (String tag : tagsStr) {
				tags.add(tag);
			}
			note.setTagNames(tags);
		}

		NoteAttributes attributes = new NoteAttributes();
		attributes.setSourceApplication(SOURCE_APPLICATION);
		note.setAttributes(attributes);

		// Implicit service intent matched by action; it carries both the Evernote Note and the
		// local form.
		Intent service = new Intent();
		service
				.setAction("com.dranetec.android.everform.CREATE_NOTE");
		service.putExtra("note", note);
		service.putExtra("form", editedForm);
		startService(service);
	}

	/**
	 * An id above 0 updates that row, otherwise a row is inserted; both paths reset uploaded to 0
	 * and stamp updated_at in local time, and the insert also sets created_at. Exceptions reach
	 * the caller after the statement and database are closed.
	 */
	protected void saveNote(EverFormNote note) {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;

		try {
			db = new DbHelper(this).getWritableDatabase();
			StringBuilder sb = new StringBuilder();
			if (note.id > 0) {
				LogUtils.i(SOURCE_APPLICATION, "saveNote: id=" + note.id);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: title=" + note.title);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: content=" + note.content);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: notebook_guid=" + note.notebookGuid);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: tags=" + note.tags);
				
				sb.append("UPDATE notes ");
				sb.append("SET title = ?, content = ?, notebook_guid = ?, tags = ?, ");
				sb.append("updated_at = DATETIME('now', 'localtime'), ");
				sb.append("uploaded = 0 ");
				sb.append("WHERE id = ?;");
				stmt = db.compileStatement(sb.toString());
				// The index advances with each bind so values follow the placeholders: title 1,
				// content 2, notebook 3, tags 4, id 5.
				int index = 1;
				stmt.bindString(index++, note.title);
				stmt.bindString(index++, note.content);
				// Empty notebook and tags are stored as NULL rather than as empty strings.
				if (TextUtils.isEmpty(note.notebookGuid)) {
					stmt.bindNull(index++);
				} else {
					stmt.bindString(index++, note.notebookGuid);
				}
				if (TextUtils.isEmpty(note.tags)) {
					stmt.bindNull(index++);
				} else {
					stmt.bindString(index++, note.tags);
				}
				stmt.bindLong(index++, note.id);
				stmt.execute();

				LogUtils.i(SOURCE_APPLICATION, "updated");
			} else {
				LogUtils.i(SOURCE_APPLICATION, "saveNote: id=" + note.id);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: title=" + note.title);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: content=" + note.content);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: notebook_guid=" + note.notebookGuid);
				LogUtils.i(SOURCE_APPLICATION, "saveNote: tags=" + note.tags);
				
				sb.append("INSERT INTO notes (");
				sb.append("title, content, notebook_guid, tags, updated_at, created_at, uploaded");
				sb.append(") values (?, ?, ?, ?, ");
				sb.append("DATETIME('now', 'localtime'), DATETIME('now', 'localtime'), 0);");
				stmt = db.compileStatement(sb.toString());
				int index = 1;
				stmt.bindString(index++, note.title);
				stmt.bindString(index++, note.content);
				if (TextUtils.isEmpty(note.notebookGuid)) {
					stmt.bindNull(index++);
				} else {
					stmt.bindString(index++, note.notebookGuid);
				}
				if (TextUtils.isEmpty(note.tags)) {
					stmt.bindNull(index++);
				} else {
					stmt.bindString(index++, note.tags);
				}
				// The new row id is written back as an int, and kept as the edited row's id, so a
				// later save or upload updates this row instead of inserting again.
				long id = stmt.executeInsert();
				note.id = (int) id;
				mPassedForm.id = note.id;
				LogUtils.i(SOURCE_APPLICATION, "inserted: " + id);
			}

		} finally {
			if (stmt != null) {
				stmt.close();
			}
			// db is still null when the database could not be opened.
			if (db != null) {
				db.close();
			}
		}
	}

	// Converts plain text lines (with check symbols) into ENML markup
	private String convertContent(String orig) {
		StringBuilder sb = new StringBuilder();
		String[] chunks = orig.split("\n");
		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i].startsWith("\u2611")) {
				sb.append("<div><en-todo checked=\"true\" />");
				// substring(1) removes only the single leading symbol; the rest is HTML-encoded.
				sb.append(TextUtils.htmlEncode(chunks[i].substring(1)));
				sb.append("</div>\n");
			} else if (chunks[i].startsWith("\u2610")) {
				sb.append("<div><en-todo />");
				sb.append(TextUtils.htmlEncode(chunks[i].substring(1)));
				sb.append("</div>\n");
			} else {
				if (chunks[i].length() == 0) {
					sb.append("<div><br /></div>\n");
				} else {
					sb.append("<div>");
					sb.append(TextUtils.htmlEncode(chunks[i]));
					sb.append("</div>\n");
				}
				
			}
		}
		return sb.toString();
	}
}
