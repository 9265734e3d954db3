/*
 * Robolectric tests of the path from a saved form to an Evernote note. Tapping a form in the list
 * opens CreateNoteActivity with the title's date pattern filled in. Saving stores a notes row with
 * uploaded 0, and uploading finishes the editor and starts CreateNoteService, which the test runs
 * itself against the local Evernote server. The other tests cover a stopped server (a notification
 * that reopens the unsent note), an unopenable database (a toast, and the editor stays) and a
 * signed-out user (a share to the Evernote app, or dialogs that offer the store). setUp must make
 * AsyncTasks inline and start the server before any screen is built.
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

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;
import com.dranetec.android.everform.entity.EverFormNote;
import com.dranetec.android.everform.service.CreateNoteService;
import com.evernote.edam.type.Note;

import localevernote.LocalEvernoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CreateNoteActivityTest {

    /**
     * Started fresh for each test with the notebooks Personal (the default) and Work and the tag
     * home, and stopped in tearDown.
     */
    private LocalEvernoteServer mServer;

    @Before
    public void setUp() throws Exception {
        // Saves then finish inside execute(), so the assertions right after a menu click already
        // see the database rows.
        TestSupport.runTasksInline();
        mServer = TestSupport.startEvernote("Personal,Work", "home");
    }

    @After
    public void tearDown() {
        // Also clears the host property, so no later test can reach this server's port.
        TestSupport.stopEvernote(mServer);
    }

    /** Taps the first form of the list, which makes a note from it. */
    private static ListFormActivity tapFirstForm() {
        // setup() runs the activity through resume; with inline tasks the form rows are loaded by
        // the time it returns.
        ListFormActivity list = Robolectric.buildActivity(ListFormActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Row 0 is the only inserted form; clicking the row view runs the list's item action, the
        // same as a tap.
        rows.getAdapter().getView(0, null, rows).performClick();
        return list;
    }

    /** Opens the editor on an unsent note titled "Title", as the failed-upload notice does. */
    private static CreateNoteActivity openUnsentNote() {
        // Passed under CreateNoteService.EXTRA_FORM, the same extra that the failure
        // notification's intent carries back.
        EverFormNote form = new EverFormNote();
        form.title = "Title";
        form.content = "body";
        return Robolectric.buildActivity(CreateNoteActivity.class,
                new Intent().putExtra(CreateNoteService.EXTRA_FORM, form)).setup().get();
    }

    /** Hands the intent that the app started to the service that the manifest names for it. */
    private static void runStartedService() {
        Application app = (Application) TestSupport.context();
        // Takes the intent out of Robolectric's queue; it is null when nothing started a service.
        Intent started = shadowOf(app).getNextStartedService();
        // Checks that the manifest routes the intent the app actually sent to CreateNoteService,
        // instead of building the service intent by hand.
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertEquals(CreateNoteService.class.getName(), service.serviceInfo.name);
        // Runs onStartCommand with flags 0 and start id 1; the callers then poll with waitUntil
        // instead of idling once.
        Robolectric.buildService(CreateNoteService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void noteFromFormIsSavedThenUploadedToEvernote() throws Exception {
        // Signing in first makes the list open the in-app editor; the signed-out test shows the
        // other route.
        TestSupport.signIn();
        // The title carries a yyyy date pattern between brackets. The content mixes a checked and
        // an unchecked box, a blank line and markup-like text, so that one note exercises every
        // ENML case asserted below.
        insertForm("Log \u3018yyyy\u3019", "\u2611done\n\u2610todo\n\nplain <b>", "nb-Work",
                "work,home", "2026-01-01 10:00:00");
        CreateNoteActivity editor = TestSupport.next(tapFirstForm(), CreateNoteActivity.class);
        // In 2026 this gives "Log 2026"; it is computed when the test runs, so it cannot go stale.
        String title = "Log " + new SimpleDateFormat("yyyy").format(new Date());
        assertEquals(title, text(editor, R.id.title));

        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("The note was saved. It has not been sent yet.",
                ShadowToast.getTextOfLatestToast());
        // Saving alone only stores the note locally; nothing is sent yet.
        assertEquals("0", query("SELECT uploaded FROM notes"));

        shadowOf(editor).clickMenuItem(R.id.menu_item_upload);
        // The editor closes at once, and the upload goes on in the service.
        assertTrue(editor.isFinishing());
        runStartedService();
        // Both parts are needed: the server holds the note, and the local row is marked uploaded
        // with a timestamp.
        TestSupport.waitUntil(() -> mServer.getNotes().size() == 1
                && "1".equals(query("SELECT uploaded FROM notes WHERE uploaded_at NOT NULL")));
        TestSupport.waitUntil(() -> "The note was created in Evernote."
                .equals(ShadowToast.getTextOfLatestToast()));

        // A count of one shows that the upload updated the saved row and did not add a second one.
        assertEquals("1", query("SELECT COUNT(*) FROM notes"));
        Note note = mServer.getNotes().get(0);
        assertEquals(title, note.getTitle());
        assertTrue(note.getContent().contains("<en-note>\n"
                + "<div><en-todo checked=\"true\" />done</div>\n"
                + "<div><en-todo />todo</div>\n"
                + "<div><br /></div>\n"
                + "<div>plain &lt;b&gt;</div>\n"
                + "</en-note>"));
        assertEquals("nb-Work", note.getNotebookGuid());
        // The comma-joined "work,home" becomes the tag names in the same order.
        assertEquals(Arrays.asList("work", "home"), note.getTagNames());
        // The second guid belongs to the server's existing home tag.
        assertEquals("tag-home", note.getTagGuids().get(1));
        assertEquals("everform", note.getAttributes().getSourceApplication());
    }

    @Test
    public void failedUploadPostsNotificationThatReopensTheUnsentNote() throws Exception {
        TestSupport.signIn();
        // Stopped after signing in, so the upload fails only when it connects.
        mServer.stop();
        CreateNoteActivity editor = openUnsentNote();
        shadowOf(editor).clickMenuItem(R.id.menu_item_upload);
        runStartedService();

        NotificationManager manager = (NotificationManager) TestSupport.context()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for the single failed note.
        TestSupport.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CreateNoteActivity.class.getName(), reopen.getComponent().getClassName());
        EverFormNote unsent = reopen.getParcelableExtra(CreateNoteService.EXTRA_FORM);
        // The reopened note carries the id of the row that is still unsent, so reopening it edits
        // that row and does not create a new one.
        assertEquals(query("SELECT id FROM notes WHERE uploaded = 0"), String.valueOf(unsent.id));
        assertEquals("Title", unsent.title);
    }

    @Test
    public void noteThatCannotBeStoredSaysSoAndStaysUnsentWithItsEdits() throws Exception {
        TestSupport.signIn();
        CreateNoteActivity editor = openUnsentNote();
        ((EditText) editor.findViewById(R.id.content)).setText("body changed");
        // Broken after the editor has opened, so that only the save fails.
        TestSupport.makeDatabaseUnopenable();

        shadowOf(editor).clickMenuItem(R.id.menu_item_upload);
        // The upload stops at its save step: a toast, the editor stays open, and no service is
        // started.
        assertEquals("Failed to save.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf((Application) TestSupport.context()).getNextStartedService());
        // Clears the earlier toast, so the next assertion can only pass on a new one.
        ShadowToast.reset();
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("Failed to save.", ShadowToast.getTextOfLatestToast());
        // The edit was never stored, so going back still asks before discarding it.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals("Discard the changes you made?",
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void signedOutNoteGoesToTheEvernoteAppOrOffersTheStore() throws Exception {
        // The form has no notebook and no tags, and nobody is signed in.
        insertForm("Log \u3018yyyy\u3019", "\u2611done\n\u2610todo", null, null,
                "2026-01-01 10:00:00");
        // With this set, starting an activity that nothing resolves fails, so the Evernote-missing
        // branch really runs.
        shadowOf((Application) TestSupport.context()).checkActivities(true);

        tapFirstForm();
        assertEquals("Evernote is not installed", shadowOf(latestDialog()).getTitle().toString());
        // The positive button looks for a store, which is missing too, so a second dialog follows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Store not found", shadowOf(latestDialog()).getTitle().toString());

        ComponentName evernote = new ComponentName("com.evernote", "com.evernote.NewNote");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(TestSupport.context().getPackageManager()).addActivityIfNotPresent(evernote);
        shadowOf(TestSupport.context().getPackageManager())
                .addIntentFilterForActivity(evernote, send);
        // Clears the earlier dialogs, so a new one cannot be confused with them.
        ShadowAlertDialog.reset();
        ListFormActivity list = tapFirstForm();
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals("com.evernote", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Log " + new SimpleDateFormat("yyyy").format(new Date()),
                sent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("done\ntodo", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
