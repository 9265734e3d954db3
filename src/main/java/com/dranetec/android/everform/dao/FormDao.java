/*
 * Reads every row of the forms table into Form objects, newest updated_at first, opening a fresh
 * DbHelper database on each call and closing it together with the cursor before returning.
 */
package com.dranetec.android.everform.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.util.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class FormDao extends BaseDao {

  public FormDao(Context context) {
    super(context);
  }

  public List<Form> find() {
    final List<Form> results = new ArrayList<>();
    Cursor cursor = null;
    SQLiteDatabase db = null;

    try {
      db = new DbHelper(getContext()).getReadableDatabase();
      cursor = db.query("forms", new String[]{
          "id",
          "title",
          "content",
          "notebook_guid",
          "tags",
          "updated_at"
      }, null, null, null, null, "updated_at desc");

      // moveToFirst returns false on an empty table, so the loop body never runs and an empty list
      // is returned.
      for (boolean fetchResult = cursor.moveToFirst(); fetchResult; fetchResult = cursor.moveToNext()) {
        Form form = new Form();
        // Indexes follow the projection order above, so adding or reordering a column there
        // requires matching changes to these reads.
        int columnIndex = 0;
        form.id = cursor.getInt(columnIndex++);
        form.title = cursor.getString(columnIndex++);
        form.content = cursor.getString(columnIndex++);
        form.notebookGuid = cursor.getString(columnIndex++);
        form.tags = cursor.getString(columnIndex++);
        form.updatedAt = cursor.getString(columnIndex++);
        results.add(form);
      }
    } finally {
      cursor.close();
      db.close();
    }

    return results;
  }
}
