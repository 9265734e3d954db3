/*
 * Defines and migrates the app's SQLite schema of four tables: forms, notes, notebooks and tags.
 * SQLiteOpenHelper calls onCreate for a database that does not exist yet, and calls onUpgrade when
 * the stored version is below the one passed to the constructor. onUpgrade must leave a version 1
 * database with the same tables that onCreate builds, so the two methods have to change together.
 */
package com.dranetec.android.everform.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DbHelper extends SQLiteOpenHelper {
    
    /**
     * Name of the database file that SQLiteOpenHelper opens or creates.
     */
    private static final String DB_NAME = "everform";
    
    public DbHelper(Context context) {
        // Schema version 2 is compared with the version stored in the file to choose between
        // onCreate and onUpgrade; the null factory selects the default cursor factory.
        super(context, DB_NAME, null, 2);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // An upgraded database gets this table by renaming templates and adding notebook_guid and
        // tags, so a column change here also needs a matching step in onUpgrade.
        StringBuilder formsSql = new StringBuilder();
        formsSql.append("CREATE TABLE forms (");
        formsSql.append(" id integer primary key autoincrement, ");
        formsSql.append(" title text not null, ");
        formsSql.append(" content text not null, ");
        formsSql.append(" notebook_guid text, ");
        formsSql.append(" tags text, ");
        formsSql.append(" created_at datetime not null, ");
        formsSql.append(" updated_at datetime not null");
        formsSql.append(");");
        db.execSQL(formsSql.toString());
        
        // Adds a not-null uploaded flag, stored as an integer because SQLite has no boolean type,
        // and a nullable uploaded_at next to the form-like columns.
        StringBuilder notesSql = new StringBuilder();
        notesSql.append("CREATE TABLE notes (");
        notesSql.append(" id integer primary key autoincrement, ");
        notesSql.append(" title text not null, ");
        notesSql.append(" content text not null, ");
        notesSql.append(" notebook_guid text, ");
        notesSql.append(" tags text, ");
        notesSql.append(" created_at datetime not null, ");
        notesSql.append(" updated_at datetime not null, ");
        notesSql.append(" uploaded integer not null, ");
        notesSql.append(" uploaded_at datetime");
        notesSql.append(");");
        db.execSQL(notesSql.toString());
        
        // Notebooks are keyed by the text guid rather than an autoincrement id; default_notebook
        // is another integer flag, and username may be null.
        StringBuilder notebooksSql = new StringBuilder();
        notebooksSql.append("CREATE TABLE notebooks (");
        notebooksSql.append(" guid text primary key, ");
        notebooksSql.append(" id integer not null, ");
        notebooksSql.append(" name text not null, ");
        notebooksSql.append(" default_notebook integer not null, ");
        notebooksSql.append(" username text, ");
        notebooksSql.append(" created_at datetime not null");
        notebooksSql.append(");");
        db.execSQL(notebooksSql.toString());
        
        // Tags use the same guid key as notebooks but have no flag or username columns.
        StringBuilder tagsSql = new StringBuilder();
        tagsSql.append("CREATE TABLE tags (");
        tagsSql.append(" guid text primary key, ");
        tagsSql.append(" id integer not null, ");
        tagsSql.append(" name text not null, ");
        tagsSql.append(" created_at datetime not null");
        tagsSql.append(");");
        db.execSQL(tagsSql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact 1-to-2 pair runs any statements; every other version pair leaves the
        // database untouched.
        if (oldVersion == 1 && newVersion == 2) {
            // The rename must come first because the next two statements already refer to the
            // table as forms.
            db.execSQL("ALTER TABLE templates RENAME TO forms;");
            // The added columns are nullable so existing rows stay valid; SQLite rejects an added
            // NOT NULL column that has no non-null default.
            db.execSQL("ALTER TABLE forms ADD COLUMN notebook_guid text;");
            db.execSQL("ALTER TABLE forms ADD COLUMN tags text;");
            
            // The three CREATE statements below repeat onCreate word for word, and must stay
            // identical to it.
            StringBuilder notesSql = new StringBuilder();
            notesSql.append("CREATE TABLE notes (");
            notesSql.append(" id integer primary key autoincrement, ");
            notesSql.append(" title text not null, ");
            notesSql.append(" content text not null, ");
            notesSql.append(" notebook_guid text, ");
            notesSql.append(" tags text, ");
            notesSql.append(" created_at datetime not null, ");
            notesSql.append(" updated_at datetime not null, ");
            notesSql.append(" uploaded integer not null, ");
            notesSql.append(" uploaded_at datetime");
            notesSql.append(");");
            db.execSQL(notesSql.toString());
            
            StringBuilder notebooksSql = new StringBuilder();
            notebooksSql.append("CREATE TABLE notebooks (");
            notebooksSql.append(" guid text primary key, ");
            notebooksSql.append(" id integer not null, ");
            notebooksSql.append(" name text not null, ");
            notebooksSql.append(" default_notebook integer not null, ");
            notebooksSql.append(" username text, ");
            notebooksSql.append(" created_at datetime not null");
            notebooksSql.append(");");
            db.execSQL(notebooksSql.toString());
            
            StringBuilder tagsSql = new StringBuilder();
            tagsSql.append("CREATE TABLE tags (");
            tagsSql.append(" guid text primary key, ");
            tagsSql.append(" id integer not null, ");
            tagsSql.append(" name text not null, ");
            tagsSql.append(" created_at datetime not null");
            tagsSql.append(");");
            db.execSQL(tagsSql.toString());
        }
    }
}
