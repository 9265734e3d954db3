package com.dranetec.android.everform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dranetec.android.everform.util.DbHelper;
import com.evernote.client.oauth.android.EvernoteOAuthActivity;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import localevernote.LocalEvernoteServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the screen tests. */
public final class TestSupport {

    private TestSupport() { }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** AsyncTasks then run at execute() and report on the next idle of the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * Starts the local Evernote replacement for the account alice, with the comma-separated
     * notebooks (the first is the default, each with the guid "nb-" and its name) and tags (guid
     * "tag-" and the name), and points the session stand-in at it.
     */
    public static LocalEvernoteServer startEvernote(String notebookNames, String tagNames)
            throws Exception {
        List<Notebook> notebooks = new ArrayList<Notebook>();
        for (String name : notebookNames.split(",")) {
            Notebook notebook = new Notebook();
            notebook.setGuid("nb-" + name);
            notebook.setName(name);
            notebook.setDefaultNotebook(notebooks.isEmpty());
            notebooks.add(notebook);
        }
        List<Tag> tags = new ArrayList<Tag>();
        for (String name : tagNames.split(",")) {
            Tag tag = new Tag();
            tag.setGuid("tag-" + name);
            tag.setName(name);
            tags.add(tag);
        }
        LocalEvernoteServer server = new LocalEvernoteServer(0, "alice", notebooks, tags);
        System.setProperty(EvernoteSession.HOST_PROPERTY, "127.0.0.1:" + server.getPort());
        return server;
    }

    public static void stopEvernote(LocalEvernoteServer server) {
        if (server != null) {
            server.stop();
        }
        System.clearProperty(EvernoteSession.HOST_PROPERTY);
    }

    /**
     * Signs in through the sign-in screen that EvernoteSession.authenticate starts. Without a
     * started replacement, Evernote calls go to a closed port on this machine.
     */
    public static void signIn() {
        if (System.getProperty(EvernoteSession.HOST_PROPERTY) == null) {
            System.setProperty(EvernoteSession.HOST_PROPERTY, "127.0.0.1:9");
        }
        Robolectric.buildActivity(EvernoteOAuthActivity.class).setup();
    }

    public static long insertForm(String title, String content, String notebookGuid,
            String tags, String updatedAt) {
        return insert("forms", "title", title, "content", content, "notebook_guid", notebookGuid,
                "tags", tags, "updated_at", updatedAt);
    }

    public static long insertNote(String title, String content, boolean uploaded,
            String updatedAt) {
        return insert("notes", "title", title, "content", content, "uploaded", uploaded ? 1 : 0,
                "updated_at", updatedAt);
    }

    public static void insertNotebook(String guid, String name) {
        insert("notebooks", "guid", guid, "id", 0, "name", name, "default_notebook", 0);
    }

    private static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("created_at", "2026-01-01 00:00:00");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        SQLiteDatabase db = new DbHelper(context()).getWritableDatabase();
        try {
            return db.insertOrThrow(table, null, values);
        } finally {
            db.close();
        }
    }

    /** Puts a folder where the app's database file goes, so that opening it fails. */
    public static void makeDatabaseUnopenable() {
        context().deleteDatabase("everform");
        assertTrue(context().getDatabasePath("everform").mkdirs());
    }

    /** The first column of each row that the query returns, joined by "|". */
    public static String query(String sql, String... args) {
        SQLiteDatabase db = new DbHelper(context()).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        StringBuilder result = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                if (result.length() > 0) {
                    result.append('|');
                }
                result.append(cursor.getString(0));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return result.toString();
    }

    /** Opens the activity that the given one started last, with the intent it started it with. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Opens a list row's item menu with its menu button and chooses the item; returns how many
     * items the menu offered.
     */
    public static int chooseFromItemMenu(Activity list, int position, int itemId) {
        ListView rows = (ListView) list.findViewById(R.id.list);
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.btn_item_pref)
                .performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(itemId));
        return popup.getMenu().size();
    }

    public static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a button of the dialog shown last; its listener runs on the main looper. */
    public static void press(int whichButton) {
        latestDialog().getButton(whichButton).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; for work on other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
