/*
 * Loads notes from the notes table, optionally only those not yet uploaded, ordered newest
 * updated_at first. Each call opens its own readable database via DbHelper and closes it with the
 * cursor in the finally block.
 */
package com.dranetec.android.everform.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.android.everform.entity.EverFormNote;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.util.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class NoteDao extends BaseDao {

  public NoteDao(Context context) {
    super(context);
  }

  public List<Form> find(boolean limitUnsentOnly) {
    final List<Form> results = new ArrayList<>();
    Cursor cursor = null;
    SQLiteDatabase db = null;

    try {
      db = new DbHelper(getContext()).getReadableDatabase();
      // A null selection returns every row, while limitUnsentOnly keeps only rows whose uploaded
      // column is 0.
      String selection = null;
      if (limitUnsentOnly) {
        selection = "uploaded = 0";
      }
      cursor = db.query("notes", new String[]{
          "id",
          "title",
          "content",
          "notebook_guid",
          "tags",
          "updated_at",
          "uploaded_at",
          "uploaded"
      }, selection, null, null, null, "updated_at desc");

      for (boolean fetchResult = cursor.moveToFirst(); fetchResult; fetchResult = cursor.moveToNext()) {
        EverFormNote note = new EverFormNote();
        // Reads advance by position to match the eight-column projection order, so the projection
        // and these reads must change together.
        int columnIndex = 0;
        note.id = cursor.getInt(columnIndex++);
        note.title = cursor.getString(columnIndex++);
        note.content = cursor.getString(columnIndex++);
        note.notebookGuid = cursor.getString(columnIndex++);
        note.tags = cursor.getString(columnIndex++);
        note.updatedAt = cursor.getString(columnIndex++);
        note.uploadedAt = cursor.getString(columnIndex++);
        // SQLite has no boolean type, so any positive stored value maps to true: 1 gives true and
        // 0 gives false.
        note.uploaded = cursor.getInt(columnIndex++) > 0;
        results.add(note);
      }
    } finally {
      cursor.close();
      db.close();
    }

    return results;
  }
}
