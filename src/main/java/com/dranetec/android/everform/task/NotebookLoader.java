/*
 * Supplies the notebook list to a listener, preferring the local notebooks table and refreshing it
 * from the server when the table is empty or a refresh is forced. A refresh replaces the table
 * with the fetched list and returns that list; an empty or failed fetch falls back to the stored
 * rows. The listener is called on the main thread from onPostExecute, or with null from
 * onCancelled, and hasCompleted turns true after that call.
 */
package com.dranetec.android.everform.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evernote.edam.type.Notebook;
import com.dranetec.android.everform.entity.WrappedNotebook;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NotebookLoader extends AsyncTask<Void, Void, List<WrappedNotebook>> {

    public interface OnCompleteListener {
        void onComplete(List<WrappedNotebook> notebooks);
    }

    private Context mContext;
    private OnCompleteListener mListener;
    private boolean mCompleted;
    /**
     * Read on the background thread, so it must be set before execute to take effect.
     */
    private boolean mForceUpdate;

    public NotebookLoader(Context context, OnCompleteListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public boolean hasCompleted() {
        return mCompleted;
    }

    @Override
    protected List<WrappedNotebook> doInBackground(Void... params) {
        // Example: 5 stored rows and no forced update return those five without a network call; 0
        // rows or a forced update go to the server.
        int count = count();
        if (isCancelled()) {
            return null;

        } else if (count > 0 && !mForceUpdate) {
            return load();

        } else {
            EvernoteHelper helper = new EvernoteHelper(mContext);
            List<WrappedNotebook> notebooks = new ArrayList<>();

            try {
                // Only guid, name and the default flag are copied; username is left unset here.
                List<Notebook> notebookList = helper.getNotebooks();

                if (notebookList != null) {
                    for (Notebook notebook : notebookList) {
                        WrappedNotebook wnotebook = new WrappedNotebook();
                        wnotebook.setGuid(notebook.getGuid());
                        wnotebook.setName(notebook.getName());
                        wnotebook.setDefaultNotebook(notebook.isDefaultNotebook());
                        notebooks.add(wnotebook);
                    }
                }

                // Checked again after the network call, so a cancelled task neither rewrites the
                // table nor returns data; AsyncTask then calls onCancelled, not onPostExecute.
                if (isCancelled()) {
                    return null;
                } else if (notebooks.size() == 0) {
                    // An empty remote list leaves the table untouched and returns the stored rows.
                    return load();
                } else {
                    save(notebooks);
                    // Fetched notebooks come back in server order, while load sorts by name, so
                    // the order the listener sees depends on the branch.
                    return notebooks;
                }

            } catch (Exception e) {
                // Any exception while fetching or copying falls back to the stored rows, which may
                // be an empty list.
                return load();
            }
        }
    }

    @Override
    protected void onPostExecute(List<WrappedNotebook> notebooks) {
        super.onPostExecute(notebooks);

        if (mListener != null) {
            mListener.onComplete(notebooks);
        }

        // Set after the listener returns, so hasCompleted is still false while onComplete runs.
        mCompleted = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mListener != null) {
            // Cancellation is reported as null, which listeners must tell apart from an empty list
            // returned by load.
            mListener.onComplete(null);
        }

        mCompleted = true;
    }

    private int count() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new DbHelper(mContext).getReadableDatabase();

            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(*) FROM notebooks;");

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToFirst();
            // COUNT(*) with no GROUP BY yields exactly one row, so column 0 holds the count.
            return cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    private List<WrappedNotebook> load() {
        List<WrappedNotebook> notebooks = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new DbHelper(mContext).getReadableDatabase();

            String table = "notebooks";
            String[] columns = {
                    "guid",
                    "name",
                    "default_notebook"
            };
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "name asc";
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            // Indexes follow the columns array; default_notebook is stored as 0 or 1.
            for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                WrappedNotebook notebook = new WrappedNotebook();

                int i = 0;
                notebook.setGuid(cursor.getString(i++));
                notebook.setName(cursor.getString(i++));
                notebook.setDefaultNotebook(cursor.getInt(i++) > 0);
                notebooks.add(notebook);
            }

        } finally {
            cursor.close();
            db.close();
        }

        return notebooks;
    }

    /**
     * Replaces the whole notebooks table in one transaction: delete every row, then insert each
     * notebook.
     */
    private void save(List<WrappedNotebook> notebooks) {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = new DbHelper(mContext).getWritableDatabase();

            // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back, undoing the delete; the exception is only printed, so doInBackground still
            // returns the fetched list.
            db.beginTransaction();

            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM notebooks;");
            statement = db.compileStatement(query.toString());
            statement.execute();

            for (int i = 0; i < notebooks.size(); i++) {
                WrappedNotebook notebook = notebooks.get(i);

                StringBuilder insertQuery = new StringBuilder();
                insertQuery.append("INSERT INTO notebooks ");
                insertQuery.append("(guid, id, name, default_notebook, username, created_at");
                insertQuery.append(") values (?, ?, ?, ?, ?, ");
                insertQuery.append("DATETIME('now', 'localtime'));");

                statement.close();
                // The previous compiled statement is closed before the next is compiled, so the
                // finally block has only the last one to close.
                statement = db.compileStatement(insertQuery.toString());

                int j = 1;
                statement.bindString(j++, notebook.getGuid());
                // id is the list position, so three notebooks get ids 0, 1 and 2 in server order.
                statement.bindLong(j++, i);
                statement.bindString(j++, notebook.getName());
                statement.bindLong(j++, notebook.isDefaultNotebook() ? 1 : 0);
                // A null or empty username is stored as SQL NULL.
                if (TextUtils.isEmpty(notebook.getUsername())) {
                    statement.bindNull(j++);
                } else {
                    statement.bindString(j++, notebook.getUsername());
                }

                long rowId = statement.executeInsert();
                LogUtils.i("everform", "inserted: " + rowId);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            statement.close();
            db.endTransaction();
            db.close();
        }
    }

}
