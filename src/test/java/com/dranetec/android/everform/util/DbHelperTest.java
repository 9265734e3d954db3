/*
 * Checks the upgrade from a hand-built schema-one database. The first DAO access opens it and the
 * helper upgrades it to version 2. Each templates row comes back as a form with its fields kept
 * and no notebook, and the notes and notebooks tables work afterwards.
 */
package com.dranetec.android.everform.util;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.dranetec.android.everform.TestSupport;
import com.dranetec.android.everform.dao.FormDao;
import com.dranetec.android.everform.dao.NoteDao;
import com.dranetec.android.everform.entity.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void schemaOneDatabaseOpensAsSchemaTwoWithItsTemplatesKeptAsForms() {
        // The file name matches the one the app's helper opens, so the helper finds this database
        // instead of creating a fresh one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                TestSupport.context().getDatabasePath("everform"), null);
        old.execSQL("CREATE TABLE templates (id integer primary key autoincrement,"
                + " title text not null, content text not null,"
                + " created_at datetime not null, updated_at datetime not null);");
        old.execSQL("INSERT INTO templates (title, content, created_at, updated_at)"
                + " VALUES (?, ?, ?, ?);", new Object[] {"Kept", "old body",
                "2012-01-01 00:00:00", "2012-01-02 00:00:00"});
        // Version 1 makes the helper run its upgrade path the next time it opens the file.
        old.setVersion(1);
        old.close();

        // This first open triggers the upgrade.
        List<Form> forms = new FormDao(TestSupport.context()).find();
        assertEquals(1, forms.size());
        assertEquals("Kept", forms.get(0).title);
        assertEquals("old body", forms.get(0).content);
        assertEquals("2012-01-02 00:00:00", forms.get(0).updatedAt);
        assertEquals(null, forms.get(0).notebookGuid);

        TestSupport.insertNote("New", "body", false, "2026-01-01 00:00:00");
        TestSupport.insertNotebook("nb-1", "Notebook");
        assertEquals(1, new NoteDao(TestSupport.context()).find(true).size());
        assertEquals("2", TestSupport.query("PRAGMA user_version"));
    }
}
