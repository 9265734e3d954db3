/*
 * Robolectric tests of EditFormActivity. It opens blank from the list's create button or menu,
 * filled from an existing form through a row's item menu, or filled from a text share from another
 * app. On save it stores the form, finishes with RESULT_OK and returns the saved Form under
 * EXTRA_FORM, which the list or detail screen reads through onActivityResult. The tests also cover
 * when leaving asks to discard, and the date and checkbox buttons that insert text into the
 * content field. The database is reached through TestSupport, with tasks running inline.
 */
package com.dranetec.android.everform.ui;

import static com.dranetec.android.everform.TestSupport.insertForm;
import static com.dranetec.android.everform.TestSupport.latestDialog;
import static com.dranetec.android.everform.TestSupport.press;
import static com.dranetec.android.everform.TestSupport.query;
import static com.dranetec.android.everform.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;
import com.dranetec.android.everform.entity.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditFormActivityTest {

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        TestSupport.stopEvernote(null);
    }

    /**
     * setup() runs create, start and resume, so the fields are filled from the intent before the
     * test reads them.
     */
    private static EditFormActivity open(Intent intent) {
        return Robolectric.buildActivity(EditFormActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Puts the cursor at the given place of a field, as a tap there would. */
    private static void tapAt(Activity activity, EditText field, int position) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setSelection(position);
    }

    /**
     * The editor must have finished with RESULT_OK; the form comes from the result intent.
     */
    private static Form savedForm(Activity editor) {
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getParcelableExtra(EditFormActivity.EXTRA_FORM);
    }

    @Test
    public void formCreatedFromMenuOrCreateButtonIsSavedAndListed() {
        ListFormActivity list = Robolectric.buildActivity(ListFormActivity.class).setup().get();
        // Both the create button and the menu item start the editor for a result; the second one
        // is the one that is opened.
        list.findViewById(R.id.button_create).performClick();
        assertEquals(EditFormActivity.class.getName(), shadowOf(list)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_item_create_form);
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();

        EditFormActivity editor = open(create.intent);
        field(editor, R.id.title).setText("Daily");
        EditText content = field(editor, R.id.content);
        content.setText("Done at ");
        // Position 8 is the end of "Done at ".
        tapAt(editor, content, 8);
        editor.findViewById(R.id.button_datetime).performClick();
        // The date button inserts the current date and time between the brackets at the cursor;
        // the pattern checks for non-empty text inside them.
        assertTrue(content.getText().toString().matches("Done at \u3018[^\u3019]+\u3019"));
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        assertEquals("Daily", savedForm(editor).title);
        assertEquals(content.getText().toString(), query("SELECT content FROM forms"));
        // A new form is saved with a null notebook and null tags.
        assertEquals("", query("SELECT id FROM forms WHERE notebook_guid IS NOT NULL"
                + " OR tags IS NOT NULL"));
        // Handing the result back makes the list show the new form at row 0.
        shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        ListView rows = (ListView) list.findViewById(R.id.list);
        assertEquals("Daily", ((Form) rows.getItemAtPosition(0)).title);
    }

    @Test
    public void formEditedFromItemMenuUpdatesTheSameRow() {
        long id = insertForm("Old title", "body", "nb-1", "a,b", "2026-01-01 10:00:00");
        ListFormActivity list = Robolectric.buildActivity(ListFormActivity.class).setup().get();
        TestSupport.chooseFromItemMenu(list, 0, R.id.menu_item_edit);

        EditFormActivity editor = TestSupport.next(list, EditFormActivity.class);
        assertEquals("Old title", text(editor, R.id.title));
        assertEquals("body", text(editor, R.id.content));
        field(editor, R.id.title).setText("New title");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        // An edit keeps the form's id. If the id were 1, the row would read "1,New
        // title,nb-1,a,b": the notebook and tags survive an edit of the title alone.
        assertEquals(id, savedForm(editor).id);
        assertEquals(id + ",New title,nb-1,a,b",
                query("SELECT id || ',' || title || ',' || notebook_guid || ',' || tags"
                        + " FROM forms"));
    }

    @Test
    public void leavingAsksToDiscardOnlyWhenTheFormChanged() {
        // This form was never stored (id 0); it only serves to fill the fields.
        Form form = new Form();
        form.title = "Title";
        form.content = "body";
        Intent intent = new Intent().putExtra(EditFormActivity.EXTRA_FORM, form);

        EditFormActivity unchanged = open(intent);
        // With nothing changed, going back closes the editor without a dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        EditFormActivity changed = open(intent);
        field(changed, R.id.content).setText("body changed");
        changed.onBackPressed();
        assertEquals("Discard the changes you made?",
                shadowOf(latestDialog()).getMessage().toString());
        // The negative button keeps editing; Up asks the same question, and the positive button
        // discards without saving, so the forms table stays empty.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(changed.isFinishing());
        shadowOf(changed).clickMenuItem(android.R.id.home);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(changed.isFinishing());
        assertEquals("", query("SELECT id FROM forms"));

        // Signing in enables the tags button; opening it without changing anything still counts as
        // unchanged.
        TestSupport.signIn();
        ShadowAlertDialog.reset();
        EditFormActivity tagsOpened = open(intent);
        tagsOpened.findViewById(R.id.button_tags).performClick();
        tagsOpened.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(tagsOpened.isFinishing());

        EditFormActivity unsaved = open(intent);
        field(unsaved, R.id.content).setText("body changed");
        // Broken after the editor has opened, so the save fails; the changes then still count as
        // unsaved when going back.
        TestSupport.makeDatabaseUnopenable();
        shadowOf(unsaved).clickMenuItem(R.id.menu_item_save);
        assertEquals("Failed to save.", ShadowToast.getTextOfLatestToast());
        assertFalse(unsaved.isFinishing());
        ShadowAlertDialog.reset();
        unsaved.onBackPressed();
        assertFalse(unsaved.isFinishing());
        assertEquals("Discard the changes you made?",
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void todoButtonsShowWhenSignedInAndPutBoxesAtLineStarts() {
        // Signed out, both checkbox buttons are hidden.
        EditFormActivity signedOut = open(new Intent());
        assertEquals(View.GONE, signedOut.findViewById(R.id.button_checkbox).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.button_checkbox_off).getVisibility());

        TestSupport.signIn();
        EditFormActivity editor = open(new Intent());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_checkbox).getVisibility());
        EditText content = field(editor, R.id.content);
        content.setText("line");
        // With the cursor at the end of "line", the box goes onto a new line: "line\n☑".
        tapAt(editor, content, 4);
        editor.findViewById(R.id.button_checkbox).performClick();
        assertEquals("line\n\u2611", content.getText().toString());

        // The cursor already starts an empty line after "x\n", so no newline is added: "x\n☐". The
        // title has focus, yet the box goes into the content and the title stays empty.
        content.setText("x\n");
        tapAt(editor, field(editor, R.id.title), 0);
        content.setSelection(2);
        editor.findViewById(R.id.button_checkbox_off).performClick();
        assertEquals("x\n\u2610", content.getText().toString());
        assertEquals("", text(editor, R.id.title));

        // With keyboard navigation the focus can sit on the button itself: nothing is added.
        shadowOf(editor).setCurrentFocus(editor.findViewById(R.id.button_checkbox));
        editor.findViewById(R.id.button_checkbox).performClick();
        assertEquals("x\n\u2610", content.getText().toString());
    }

    @Test
    public void textSharedFromAnotherAppOpensTheEditorAndIsSavedAsAForm() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shared subject")
                .putExtra(Intent.EXTRA_TEXT, "Shared text");
        // The manifest must send a plain-text share to the editor.
        ResolveInfo target = TestSupport.context().getPackageManager().resolveActivity(send, 0);
        assertEquals(EditFormActivity.class.getName(), target.activityInfo.name);
        send.setClassName(target.activityInfo.packageName, target.activityInfo.name);

        EditFormActivity editor = open(send);
        // With no EXTRA_TITLE, the subject becomes the title.
        assertEquals("Shared subject", text(editor, R.id.title));
        assertEquals("Shared text", text(editor, R.id.content));
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("Shared subject,Shared text",
                query("SELECT title || ',' || content FROM forms"));

        // When EXTRA_TITLE is present, it is used instead of the subject.
        EditFormActivity titled = open(new Intent(send).putExtra(Intent.EXTRA_TITLE, "Title"));
        assertEquals("Title", text(titled, R.id.title));
    }
}
