/*
 * Tests the settings screen, whose list mixes header rows with setting rows. It covers the
 * signed-out and signed-in row sets, deleting sent notes, the screens the rows open, sign-in and
 * sign-out, a failed account lookup and the license screen. Rows are addressed by position, so the
 * expected titles string also maps each position to its action. Signing in turns rows 3 and 4 from
 * Log in and Account into Account and Log out. Actions that change stored data set
 * RESULT_LIST_SHOULD_BE_REFRESHED, and the first test feeds that result to a live list screen to
 * show that it reloads.
 */
package com.dranetec.android.everform.ui;

import static com.dranetec.android.everform.TestSupport.insertForm;
import static com.dranetec.android.everform.TestSupport.insertNote;
import static com.dranetec.android.everform.TestSupport.insertNotebook;
import static com.dranetec.android.everform.TestSupport.press;
import static com.dranetec.android.everform.TestSupport.query;
import static com.dranetec.android.everform.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.TestSupport;
import com.dranetec.android.everform.entity.Form;
import com.dranetec.android.everform.entity.Setting;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.evernote.client.oauth.android.EvernoteOAuthActivity;

import localevernote.LocalEvernoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by tests that start a local Evernote server and null otherwise; tearDown passes it on as
     * it is.
     */
    private LocalEvernoteServer mServer;

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() {
        TestSupport.stopEvernote(mServer);
    }

    private static ListView rows(Activity settings) {
        return (ListView) settings.findViewById(R.id.list);
    }

    /** The titles of the rows, or the header text for a header row. */
    private static String titles(Activity settings) {
        StringBuilder titles = new StringBuilder();
        ListView rows = rows(settings);
        for (int i = 0; i < rows.getCount(); i++) {
            // Each adapter item is a Setting. A non-null header marks a header row, which is shown
            // in brackets so headers stand out in the joined string.
            Setting setting = (Setting) rows.getItemAtPosition(i);
            titles.append(i > 0 ? "," : "").append(setting.header != null
                    ? "[" + setting.header + "]" : setting.title);
        }
        return titles.toString();
    }

    private static String summary(Activity settings, int position) {
        ListView rows = rows(settings);
        // Binds a fresh row view at that position and reads its summary line.
        return text(rows.getAdapter().getView(position, null, rows), R.id.summary);
    }

    private static void tap(Activity settings, int position) {
        // A null view and id 0 are enough because the click is routed by position.
        rows(settings).performItemClick(null, position, 0);
    }

    @Test
    public void settingsRowsDeleteSentNotesAndOpenTheOtherScreens() {
        insertNote("Sent", "body", true, "2026-01-01 10:00:00");
        insertNote("Unsent", "body", false, "2026-01-01 10:00:00");
        // The list screen is opened first, so settings are reached through its menu and can return
        // a result to it.
        ListFormActivity list = Robolectric.buildActivity(ListFormActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_item_settings);
        Intent open = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open)
                .setup().get();
        assertEquals("[Forms],Delete all sent notes,[Evernote],Log in,Account,[App],Usage,"
                + "License,About,More apps", titles(settings));
        ListView rows = rows(settings);
        assertEquals("Forms", text(rows.getAdapter().getView(0, null, rows), R.id.header));
        // Row 4 is Account, whose summary says the user is not logged in.
        assertEquals("Not logged in", summary(settings, 4));
        tap(settings, 0);
        // Row 0 is the Forms header, and tapping it starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());

        tap(settings, 1);
        // Row 1 asks for confirmation; confirming removes only the sent notes and sets the refresh
        // result code.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unsent", query("SELECT title FROM notes"));
        assertEquals(SettingsActivity.RESULT_LIST_SHOULD_BE_REFRESHED,
                shadowOf(settings).getResultCode());
        // A form added after the list loaded appears only if delivering the settings result makes
        // the list reload.
        insertForm("Added meanwhile", "body", null, null, "2026-01-01 10:00:00");
        shadowOf(list).receiveResult(open, shadowOf(settings).getResultCode(), null);
        assertEquals("Added meanwhile",
                ((Form) rows(list).getItemAtPosition(0)).title);

        tap(settings, 6);
        UsageActivity usage = TestSupport.next(settings, UsageActivity.class);
        assertTrue(((TextView) ((ViewGroup) shadowOf(usage).getContentView()).getChildAt(0))
                .getText().toString().startsWith("Create a form"));
        shadowOf(usage).clickMenuItem(android.R.id.home);
        assertTrue(usage.isFinishing());
        tap(settings, 7);
        TestSupport.next(settings, LicenseActivity.class);
        tap(settings, 8);
        // The about screen's second child shows the version line.
        AboutActivity about = TestSupport.next(settings, AboutActivity.class);
        assertTrue(((TextView) ((LinearLayout) shadowOf(about).getContentView()).getChildAt(1))
                .getText().toString().startsWith("Version"));
        tap(settings, 9);
        Intent store = shadowOf(settings).getNextStartedActivity();
        // More apps opens a store search through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:example-dev", store.getDataString());
    }

    @Test
    public void signInShowsTheAccountAndSignOutClearsItsCaches() throws Exception {
        mServer = TestSupport.startEvernote("Personal", "home");
        insertNotebook("nb-Personal", "Personal");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup()
                .get();
        tap(settings, 3);
        ShadowActivity.IntentForResult signIn = shadowOf(settings)
                .getNextStartedActivityForResult();
        // Same sign-in request code as the intro uses; row 3 is Log in while signed out.
        assertEquals(10101, signIn.requestCode);
        Activity signInScreen = Robolectric.buildActivity(EvernoteOAuthActivity.class,
                signIn.intent).setup().get();
        // The sign-in screen's own result code is forwarded, so settings react to a completed
        // sign-in.
        shadowOf(settings).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(),
                null);
        assertEquals("[Forms],Delete all sent notes,[Evernote],Account,Log out,[App],Usage,"
                + "License,About,More apps", titles(settings));
        // Idling lets the account lookup finish; it fills the Account summary and saves the user
        // name under "username" in the "everform" preferences.
        TestSupport.idle();
        assertEquals("alice", summary(settings, 3));
        assertEquals("alice", settings.getSharedPreferences("everform", Context.MODE_PRIVATE)
                .getString("username", null));

        tap(settings, 4);
        // Declining the log-out confirmation leaves the session intact.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new EvernoteHelper(settings).isLoggedIn());
        tap(settings, 4);
        // Confirming logs out, drops the stored user name, empties the notebooks cache, restores
        // the signed-out rows and asks the list to refresh.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new EvernoteHelper(settings).isLoggedIn());
        assertFalse(settings.getSharedPreferences("everform", Context.MODE_PRIVATE)
                .contains("username"));
        assertEquals("0", query("SELECT COUNT(*) FROM notebooks"));
        assertEquals("[Forms],Delete all sent notes,[Evernote],Log in,Account,[App],Usage,"
                + "License,About,More apps", titles(settings));
        assertEquals(SettingsActivity.RESULT_LIST_SHOULD_BE_REFRESHED,
                shadowOf(settings).getResultCode());
    }

    @Test
    public void unreachableServiceShowsTheAccountFailureMessage() throws Exception {
        mServer = TestSupport.startEvernote("Personal", "home");
        // Stopping the server before signing in leaves the account lookup with nothing to reach.
        mServer.stop();
        TestSupport.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup()
                .get();
        TestSupport.idle();
        // The failed lookup shows a failure summary and stores no user name.
        assertEquals("Failed to get account information.", summary(settings, 3));
        assertFalse(settings.getSharedPreferences("everform", Context.MODE_PRIVATE)
                .contains("username"));
    }

    @Test
    public void licenseScreenListsTheLibrariesAndTheirLicencesWithLinks() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        LinearLayout content = (LinearLayout) license.findViewById(R.id.content);
        // The layout is an intro text, a bullet list of the four libraries, then for each library
        // a divider, a header and a text view, so 2 + 4 × 3 = 14 children.
        assertEquals(14, content.getChildCount());
        assertEquals("This app uses the following software.",
                ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("\u30fbEvernote SDK for Android\n\u30fbActionBarSherlock\n"
                + "\u30fbAndroid Action Bar Style Generator\n\u30fbAndroid Holo Colors Generator",
                ((TextView) content.getChildAt(1)).getText().toString());
        String[] headers = {"Evernote SDK for Android", "ActionBarSherlock",
                "Android Action Bar Style Generator", "Android Holo Colors Generator"};
        for (int i = 0; i < headers.length; i++) {
            // Library i's divider sits at 2 + 3i and its header at 3 + 3i; for i = 1 those are 5
            // and 6.
            View divider = content.getChildAt(2 + 3 * i);
            assertFalse(divider instanceof TextView);
            assertEquals(headers[i], ((TextView) content.getChildAt(3 + 3 * i)).getText()
                    .toString());
        }
        // Child 7 is the text view after the second library's header, and it carries a tappable
        // link.
        TextView apache = (TextView) content.getChildAt(7);
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0", apache.getUrls()[0].getURL());
    }
}
