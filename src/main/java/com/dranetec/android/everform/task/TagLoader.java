/*
 * Supplies the tag list to a listener. The list is read from the local tags table unless that
 * table is empty or a refresh is forced; in those cases it is fetched through EvernoteHelper and
 * the table is replaced. An empty or failed fetch falls back to the stored rows. Results reach the
 * listener on the main thread from onPostExecute, or as null from onCancelled, and hasCompleted
 * returns true after that.
 */
package com.dranetec.android.everform.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.evernote.edam.type.Tag;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class TagLoader extends AsyncTask<Void, Void, List<Tag>> {

    public interface OnCompleteListener {
        void onComplete(List<Tag> tags);
    }

    private Context mContext;
    private OnCompleteListener mListener;
    private boolean mCompleted;
    /**
     * Read in doInBackground, so set it before execute.
     */
    private boolean mForceUpdate;

    public TagLoader(Context context, OnCompleteListener listener) {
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
    protected List<Tag> doInBackground(Void... params) {
        // Example: 12 stored tags and no forced update return those twelve, sorted by name, with
        // no network call.
        int count = count();
        if (isCancelled()) {
            return null;

        } else if (count > 0 && !mForceUpdate) {
            return load();

        } else {
            EvernoteHelper helper = new EvernoteHelper(mContext);

            try {
                List<Tag> tags = helper.getTags();
                // Checked after the network call, so a cancelled task skips the table rewrite and
                // onCancelled reports null.
                if (isCancelled()) {
                    return null;
                } else if (tags == null || tags.size() == 0) {
                    return load();
                } else {
                    // save has no catch of its own: a database error rolls back and reaches the
                    // catch below, which returns the unchanged stored rows instead of the fetched
                    // tags.
                    save(tags);
                    // Fetched tags keep server order; load returns them sorted by name.
                    return tags;
                }

            } catch (Exception e) {
                return load();
            }
        }
    }

    @Override
    protected void onPostExecute(List<Tag> tags) {
        super.onPostExecute(tags);

        if (mListener != null) {
            mListener.onComplete(tags);
        }

        // Set after the listener call, so hasCompleted is false during onComplete.
        mCompleted = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mListener != null) {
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
            query.append("SELECT COUNT(*) FROM tags;");

            cursor = db.rawQuery(query.toString(), null);
            cursor.moveToFirst();
            // COUNT(*) yields one row, so column 0 is the count.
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

    private List<Tag> load() {
        List<Tag> tags = new ArrayList<Tag>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new DbHelper(mContext).getReadableDatabase();

            String table = "tags";
            String[] columns = {"guid", "name"};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "name asc";
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                Tag tag = new Tag();

                int i = 0;
                // Indexes follow the columns array; other Tag fields stay unset.
                tag.setGuid(cursor.getString(i++));
                tag.setName(cursor.getString(i++));
                tags.add(tag);
            }

        } finally {
            cursor.close();
            db.close();
        }

        return tags;
    }

    /**
     * Deletes every row and inserts the given tags in one transaction, with id set to each tag's
     * list position (0, 1, 2, ...).
     */
    private void save(List<Tag> tags) {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = new DbHelper(mContext).getWritableDatabase();

            // endTransaction in finally commits only if setTransactionSuccessful was reached;
            // otherwise the delete is rolled back as well.
            db.beginTransaction();

            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM tags;");
            statement = db.compileStatement(query.toString());
            statement.execute();

            for (int i = 0; i < tags.size(); i++) {
                Tag tag = tags.get(i);

                StringBuilder insertQuery = new StringBuilder();
                insertQuery.append("INSERT INTO tags ");
                insertQuery.append("(guid, id, name, created_at");
                insertQuery.append(") values (?, ?, ?, ");
                insertQuery.append("DATETIME('now', 'localtime'));");

                // Closing the previous compiled statement first keeps only one open, leaving the
                // last for the finally block.
                statement.close();
                statement = db.compileStatement(insertQuery.toString());

                int j = 1;
                statement.bindString(j++, tag.getGuid());
                statement.bindLong(j++, i);
                statement.bindString(j++, tag.getName());

                long rowId = statement.executeInsert();
                LogUtils.i("everform", "inserted: " + rowId);
            }

            db.setTransactionSuccessful();

        } finally {
            statement.close();
            db.endTransaction();
            db.close();
        }
    }

}
