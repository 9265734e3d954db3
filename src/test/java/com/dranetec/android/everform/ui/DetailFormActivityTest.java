/*
 * Robolectric tests of DetailFormActivity, opened through the Show item of a row's menu in the
 * form list. They check the gray placeholders for an empty title or content, an edit made in
 * EditFormActivity whose result is handed back to the detail screen, deletion after confirming,
 * and making a note from the form, which shares to the Evernote app when signed out and opens
 * CreateNoteActivity when signed in. Tasks run inline, so database work is done before each
 * assertion.
 */
package com.dranetec.android.everform.ui;

import static com.dranetec.android.everform.TestSupport.insertForm;
import static com.dranetec.android.everform.TestSupport.insertNote;
import static com.dranetec.android.everform.TestSupport.press;
import static com.dranetec.android.everform.TestSupport.query;
import static com.dranetec.android.everform.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailFormActivityTest {

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        // There is no server; this only clears the host property that signIn may have set.
        TestSupport.stopEvernote(null);
    }

    /** Shows the first form of the list through its item menu. */
    private static DetailFormActivity showFirstForm() {
        ListFormActivity list = Robolectric.buildActivity(ListFormActivity.class).setup().get();
        // Opens row 0's item menu and chooses Show, which starts the detail screen.
        TestSupport.chooseFromItemMenu(list, 0, R.id.menu_item_show);
        return TestSupport.next(list, DetailFormActivity.class);
    }

    /**
     * Reads the text color, which tells the gray placeholders from real text in black.
     */
    private static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void formIsShownEditedAndMadeIntoANote() {
        // An empty title is shown as "(No title)" in gray.
        insertForm("", "body", null, null, "2026-01-01 10:00:00");
        DetailFormActivity detail = showFirstForm();
        assertEquals("(No title)", text(detail, R.id.title));
        assertEquals(Color.GRAY, color(detail, R.id.title));
        assertEquals("body", text(detail, R.id.content));
        assertEquals(Color.BLACK, color(detail, R.id.content));

        shadowOf(detail).clickMenuItem(R.id.menu_item_edit);
        // The editor is started for a result. The test builds it from that intent and hands its
        // result back itself, since Robolectric does not link the two activities.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        EditFormActivity editor = Robolectric.buildActivity(EditFormActivity.class, edit.intent)
                .setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Now titled");
        ((EditText) editor.findViewById(R.id.content)).setText("");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // Delivers the editor's result to the detail screen, which redraws from the returned form.
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        assertEquals("Now titled", text(detail, R.id.title));
        assertEquals(Color.BLACK, color(detail, R.id.title));
        // Content emptied in the editor turns into the gray "(No content)" placeholder.
        assertEquals("(No content)", text(detail, R.id.content));
        assertEquals(Color.GRAY, color(detail, R.id.content));

        // Signed out, so this shares the form; the title shows that the detail screen uses the
        // edited form.
        shadowOf(detail).clickMenuItem(R.id.menu_item_create_note);
        Intent note = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, note.getAction());
        assertEquals("Now titled", note.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void formIsDeletedAfterConfirmingAndTheScreenCloses() {
        insertForm("Title", "body", null, null, "2026-01-01 10:00:00");
        DetailFormActivity detail = showFirstForm();

        shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
        // The negative button leaves the form and the screen alone; only the positive one deletes
        // and closes.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(detail.isFinishing());
        shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals("0", query("SELECT COUNT(*) FROM forms"));
    }

    @Test
    public void noteMadeFromTheDetailScreenIsANewNotesRow() {
        // Signing in makes the menu item open CreateNoteActivity instead of sharing.
        TestSupport.signIn();
        // An existing note makes sure that saving adds a second row; ordered by id, the titles
        // read "Gym|Reading".
        insertNote("Gym", "sets", false, "2026-01-01 10:00:00");
        insertForm("Reading", "chapter 3", null, null, "2026-01-01 10:00:00");
        DetailFormActivity detail = showFirstForm();

        shadowOf(detail).clickMenuItem(R.id.menu_item_create_note);
        CreateNoteActivity editor = TestSupport.next(detail, CreateNoteActivity.class);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("Gym|Reading", query("SELECT title FROM notes ORDER BY id"));
    }
}
