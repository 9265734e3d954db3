/*
 * Exercises the notebook and tag pickers that the form editor launches for result while signed in,
 * against a local Evernote server. Each picker first shows the names cached in the database and
 * only asks the server when refresh is chosen. mChangedServer is started mid-test with different
 * data, so a cached list can be told apart from a refreshed one. The picker's result is handed
 * back to the editor by hand through receiveResult, and saving the editor shows the choice
 * reaching the forms table.
 */
package com.dranetec.android.everform.ui;

import static com.dranetec.android.everform.TestSupport.insertForm;
import static com.dranetec.android.everform.TestSupport.press;
import static com.dranetec.android.everform.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;
import com.dranetec.android.everform.entity.Form;

import localevernote.LocalEvernoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The notebook and tag pickers that the editor opens when signed in. */
@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * Started in setUp and stopped in tearDown, together with mChangedServer.
     */
    private LocalEvernoteServer mServer;
    /**
     * Started by a test to replace the server's data; its contents appear only after a refresh.
     */
    private LocalEvernoteServer mChangedServer;
    private EditFormActivity mEditor;

    @Before
    public void setUp() throws Exception {
        TestSupport.runTasksInline();
        mServer = TestSupport.startEvernote("Personal,Work", "work,home");
        TestSupport.signIn();
        Form form = new Form();
        // insertForm returns a long row id, narrowed to the int id that Form carries, so the
        // editor saves onto that same row.
        form.id = (int) insertForm("Title", "body", "nb-Work", "home", "2026-01-01 10:00:00");
        form.title = "Title";
        form.content = "body";
        // The guid and tags match the seeded row, so the editor starts with notebook Work and tag
        // home selected.
        form.notebookGuid = "nb-Work";
        form.tags = "home";
        mEditor = Robolectric.buildActivity(EditFormActivity.class,
                new Intent().putExtra(EditFormActivity.EXTRA_FORM, form)).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        TestSupport.stopEvernote(mChangedServer);
    }

    private static String items(ListView list) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are joined by commas, in list order, using each item's string form.
            items.append(i > 0 ? "," : "").append(list.getItemAtPosition(i));
        }
        return items.toString();
    }

    private static <T extends Activity> T open(ShadowActivity.IntentForResult pick,
            Class<T> type) {
        // The picker is built from the exact intent the editor started it with, as the system
        // would deliver it.
        return Robolectric.buildActivity(type, pick.intent).setup().get();
    }

    private static ListView list(Activity picker) {
        return (ListView) picker.findViewById(R.id.list);
    }

    @Test
    public void notebookPickerReadsTheCacheOrEvernoteAndReturnsTheTappedNotebook()
            throws Exception {
        // The subtitle shows the name for the form's notebook guid, and by this point the notebook
        // cache already holds the first server's two notebooks.
        assertEquals("Work", mEditor.getSupportActionBar().getSubtitle());
        assertEquals("Personal|Work", query("SELECT name FROM notebooks ORDER BY name"));
        mChangedServer = TestSupport.startEvernote("Inbox,Work", "home");

        mEditor.findViewById(R.id.button_notebook).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mEditor).getNextStartedActivityForResult();
        ListNotebookActivity picker = open(pick, ListNotebookActivity.class);
        // The picker shows the cached names, not the changed server's, and pre-checks Work, the
        // form's current notebook, at position 1.
        assertEquals("Personal,Work", items(list(picker)));
        assertEquals(1, list(picker).getCheckedItemPosition());

        // Refresh fetches from the changed server and replaces the cache, so both the list and the
        // notebooks table now read Inbox and Work.
        shadowOf(picker).clickMenuItem(R.id.menu_item_refresh);
        TestSupport.idle();
        assertEquals("Inbox,Work", items(list(picker)));
        assertEquals("Inbox|Work", query("SELECT name FROM notebooks ORDER BY name"));

        // Tapping Inbox finishes the picker at once with its result; passed to the editor, that
        // result changes the subtitle, and saving stores the Inbox guid.
        list(picker).performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(mEditor).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("Inbox", mEditor.getSupportActionBar().getSubtitle());
        shadowOf(mEditor).clickMenuItem(R.id.menu_item_save);
        assertEquals("nb-Inbox", query("SELECT notebook_guid FROM forms"));
    }

    @Test
    public void tagPickerChecksTheFormsTagsAndReturnsTheChosenOnes() throws Exception {
        mEditor.findViewById(R.id.button_tags).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mEditor).getNextStartedActivityForResult();
        ListTagActivity picker = open(pick, ListTagActivity.class);
        ListView list = list(picker);
        // The server listed work before home, but the picker and the cache both show the tags
        // sorted by name.
        assertEquals("home,work", items(list));
        assertEquals("home|work", query("SELECT name FROM tags ORDER BY name"));
        // Only the form's existing tag starts checked.
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));

        list.performItemClick(null, 1, 1);
        // With a change pending, back asks for confirmation; the negative button keeps the picker
        // open, and list_selected then returns the checked tags.
        picker.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.list_selected).performClick();
        shadowOf(mEditor).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        shadowOf(mEditor).clickMenuItem(R.id.menu_item_save);
        // Saved tags are stored comma-joined, in name order.
        assertEquals("home,work", query("SELECT tags FROM forms"));

        mChangedServer = TestSupport.startEvernote("Personal", "home,new");
        // A reopened picker still reads the cache, so the changed server's tags appear only after
        // a refresh.
        ListTagActivity cached = open(pick, ListTagActivity.class);
        assertEquals("home,work", items(list(cached)));
        shadowOf(cached).clickMenuItem(R.id.menu_item_refresh);
        TestSupport.idle();
        assertEquals("home,new", items(list(cached)));
        // With no change pending, back finishes the picker without a dialog.
        cached.onBackPressed();
        assertTrue(cached.isFinishing());
    }
}
