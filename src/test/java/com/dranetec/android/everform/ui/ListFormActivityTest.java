/*
 * Drives the form list screen under Robolectric using rows seeded directly into the database. It
 * checks ordering, row binding, the empty state, the three navigation modes, the per-row menus and
 * dialogs, and the loading spinner. Each test seeds data before calling open(), because the
 * activity loads its list while it is being set up. showMode() switches the action bar navigation
 * and then idles, so the reload finishes before rows are read. row() builds views from the
 * adapter, so assertions see freshly bound rows rather than whatever is on screen.
 */
package com.dranetec.android.everform.ui;

import static com.dranetec.android.everform.TestSupport.insertForm;
import static com.dranetec.android.everform.TestSupport.insertNote;
import static com.dranetec.android.everform.TestSupport.insertNotebook;
import static com.dranetec.android.everform.TestSupport.latestDialog;
import static com.dranetec.android.everform.TestSupport.press;
import static com.dranetec.android.everform.TestSupport.query;
import static com.dranetec.android.everform.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListFormActivityTest {

    /**
     * The activity under test, set by open(); every helper below reads from it, so open() must run
     * first in each test.
     */
    private ListFormActivity mList;

    @Before
    public void setUp() {
        // Called before any activity is built, so whatever it arranges is in place when the list
        // starts loading.
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        // Passes null because no test in this class starts a local Evernote server of its own.
        TestSupport.stopEvernote(null);
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and that is what starts the
        // initial list load.
        mList = Robolectric.buildActivity(ListFormActivity.class).setup().get();
    }

    private ListView list() {
        return (ListView) mList.findViewById(R.id.list);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate and bind a new row on each call, so the
        // view reflects the adapter's current data at that position.
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * Navigation positions as exercised below: 0 lists forms, 1 lists unsent notes, 2 lists all
     * notes.
     */
    private void showMode(int position) {
        mList.getSupportActionBar().setSelectedNavigationItem(position);
        // Idling lets the reload started by the mode change finish before callers count or read
        // rows.
        TestSupport.idle();
    }

    @Test
    public void listShowsFormsNewestFirstWithNotebookNames() {
        insertNotebook("nb-work", "Work");
        // The form with the later update time must come first, so "New" lands at position 0 and
        // "Old" at 1.
        insertForm("Old", "old body", null, null, "2026-01-01 10:00:00");
        insertForm("New", "", "nb-work", null, "2026-02-01 10:00:00");
        open();

        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, mList.findViewById(R.id.noform).getVisibility());
        assertEquals(2, list().getCount());
        View newest = row(0);
        assertEquals("New", text(newest, R.id.title));
        // An empty body is shown as a placeholder rather than a blank line.
        assertEquals("(No content)", text(newest, R.id.content));
        assertEquals("2026-02-01 10:00:00", text(newest, R.id.updated_at));
        assertEquals("Work", text(newest, R.id.notebookName));
        View oldest = row(1);
        assertEquals("old body", text(oldest, R.id.content));
        // A null notebook guid is labelled as the default notebook, while a known guid resolves to
        // its name from the notebooks table, as "Work" does above.
        assertEquals("Default notebook", text(oldest, R.id.notebookName));
        // Proves only that the content font differs from the default, not which face is used.
        assertNotSame(Typeface.DEFAULT,
                ((TextView) oldest.findViewById(R.id.content)).getTypeface());
        // Once the screen is set up, the ad container holds an AdView as its first child.
        assertTrue(((ViewGroup) mList.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void emptyListsShowTheirMessageAndOnlyFormsOfferCreate() {
        open();
        assertEquals(View.VISIBLE, mList.findViewById(R.id.noform).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals("No forms yet. Create one to start.", text(mList, R.id.noform_description));
        assertEquals(View.VISIBLE, mList.findViewById(R.id.button_create).getVisibility());

        // Switching to unsent notes swaps the message and hides the create button, which appears
        // only in forms mode.
        showMode(1);
        assertEquals("No notes.", text(mList, R.id.noform_description));
        assertEquals(View.GONE, mList.findViewById(R.id.button_create).getVisibility());
    }

    @Test
    public void navigationSwitchesBetweenFormsUnsentNotesAndAllNotes() {
        insertForm("A form", "body", null, null, "2026-01-01 10:00:00");
        // "Sent" is older than "Unsent", so in mode 2 (newest first) "Unsent" is row 0 and "Sent"
        // row 1. Mode 1 drops the sent note, leaving a single row.
        insertNote("Sent", "body", true, "2026-01-02 10:00:00");
        insertNote("Unsent", "body", false, "2026-01-03 10:00:00");
        open();
        assertEquals("A form", text(row(0), R.id.title));

        showMode(1);
        assertEquals(1, list().getCount());
        assertEquals("Unsent", text(row(0), R.id.title));

        showMode(2);
        assertEquals(2, list().getCount());
        assertEquals("Sent", text(row(1), R.id.title));

        // Returning to mode 0 reloads the forms, showing the switch works in both directions.
        showMode(0);
        assertEquals("A form", text(row(0), R.id.title));
    }

    @Test
    public void formIsDeletedFromItemMenuAndFromLongPressAfterConfirming() {
        // "Second" has the later timestamp, so it is row 0 and is the form deleted below; "First"
        // must survive.
        insertForm("First", "body", null, null, "2026-01-01 10:00:00");
        insertForm("Second", "body", null, null, "2026-01-02 10:00:00");
        open();

        // The helper's result for a form row is expected to be 4, the same count of entries the
        // long-press menu shows below.
        assertEquals(4, TestSupport.chooseFromItemMenu(mList, 0, R.id.menu_item_delete));
        AlertDialog confirm = latestDialog();
        assertEquals("Delete this form?", shadowOf(confirm).getMessage().toString());
        // Cancelling must leave both forms in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list().getCount());

        // Clears the recorded dialogs so latestDialog() returns the long-press menu instead of the
        // earlier confirmation.
        ShadowAlertDialog.reset();
        row(0).performLongClick();
        AlertDialog menu = latestDialog();
        assertArrayEquals(new CharSequence[] {"Create note", "Show", "Edit", "Delete"},
                shadowOf(menu).getItems());
        // Index 3 is "Delete", which opens the same confirmation; the positive button then removes
        // row 0.
        shadowOf(menu).clickOnItem(3);
        press(DialogInterface.BUTTON_POSITIVE);

        // With two rows, query() would return both titles joined by "|", as the picker tests show,
        // so this also confirms that only one form is left.
        assertEquals("First", query("SELECT title FROM forms"));
        assertEquals(1, list().getCount());
        assertEquals("First", text(row(0), R.id.title));
    }

    @Test
    public void tappedFormKeepsItsRowForEditAndDelete() {
        insertForm("Bike repair", "body", null, null, "2026-01-01 10:00:00");
        // checkActivities(true) makes Robolectric fail any startActivity whose target the manifest
        // cannot resolve, so the editor launch below is checked against the manifest too.
        shadowOf((Application) TestSupport.context()).checkActivities(true);
        open();
        // Tapping the row opens a dialog that the negative button dismisses; edit and delete from
        // the item menu must still act on that same row.
        row(0).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);

        TestSupport.chooseFromItemMenu(mList, 0, R.id.menu_item_edit);
        // Saving from the editor writes back to the row it was given, so the new title replaces
        // the old one in the only forms row.
        EditFormActivity editor = TestSupport.next(mList, EditFormActivity.class);
        ((EditText) editor.findViewById(R.id.title)).setText("Bike repair shop");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("Bike repair shop", query("SELECT title FROM forms"));

        TestSupport.chooseFromItemMenu(mList, 0, R.id.menu_item_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // query() returns COUNT(*) as a string.
        assertEquals("0", query("SELECT COUNT(*) FROM forms"));
    }

    @Test
    public void noteMenusDependOnWhetherTheNoteWasSent() {
        insertNotebook("nb-work", "Work");
        insertNote("Sent", "body", true, "2026-01-02 10:00:00");
        insertNote("Unsent", "unsent body", false, "2026-01-03 10:00:00");
        TestSupport.signIn();
        open();
        // In mode 2, "Unsent" is row 0 and "Sent" row 1, by their timestamps.
        showMode(2);

        // A sent note's item menu yields 1 here, against 4 for a form, and its delete message says
        // only the app's copy is removed.
        assertEquals(1, TestSupport.chooseFromItemMenu(mList, 1, R.id.menu_item_delete));
        assertEquals("Delete this note from the app? The note in Evernote stays.",
                shadowOf(latestDialog()).getMessage().toString());

        row(0).performLongClick();
        AlertDialog menu = latestDialog();
        // An unsent note's long-press menu has just Edit and Delete; index 1 is Delete, whose
        // message warns that the note was never sent.
        assertArrayEquals(new CharSequence[] {"Edit", "Delete"}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(1);
        assertEquals("Delete this note? It has not been sent to Evernote yet.",
                shadowOf(latestDialog()).getMessage().toString());

        showMode(1);
        // In unsent mode, tapping a note opens the note editor filled with the stored body.
        row(0).performClick();
        CreateNoteActivity editor = TestSupport.next(mList, CreateNoteActivity.class);
        assertEquals("unsent body", text(editor, R.id.content));

        showMode(2);
        // Tapping a sent note starts no activity.
        row(1).performClick();
        assertNull(shadowOf(mList).getNextStartedActivity());
    }

    @Test
    public void progressCircleSpinsWhileTheListLoadsAndStopsWhenHidden() {
        // The paused executor holds back the list-loading task, so the spinner can be checked
        // while loading is still pending.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        open();
        View progress = mList.findViewById(R.id.progress);
        Animation spin = progress.getAnimation();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(spin instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, spin.getRepeatCount());

        // Running the held tasks and then idling the main looper delivers the load result, which
        // hides the spinner.
        tasks.runAll();
        TestSupport.idle();
        assertEquals(View.GONE, progress.getVisibility());
        // Animation.cancel() resets the start time to Long.MIN_VALUE, so this shows the spin was
        // cancelled and not just hidden; the view also no longer holds that animation.
        assertEquals(Long.MIN_VALUE, spin.getStartTime());
        assertNotSame(spin, progress.getAnimation());
    }
}
