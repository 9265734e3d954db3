/*
 * Builds the app settings screen as one list of section headers and clickable items, then routes
 * taps by each item's numeric id. The Evernote section changes with login state: a login item
 * appears when logged out, a logout item when logged in, and the account item's summary is filled
 * later by a background username lookup. Deleting sent notes and logging out both ask for
 * confirmation first and then set a result telling the caller its list should be refreshed. The
 * list is rebuilt from scratch after a successful OAuth login and after logout.
 */
package com.dranetec.android.everform.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.evernote.client.oauth.android.EvernoteSession;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.entity.Setting;
import com.dranetec.android.everform.util.DbHelper;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.widget.SettingAdapter;

import java.util.ArrayList;
import java.util.List;

public final class SettingsActivity extends BaseActivity {
    /**
     * Ids are grouped by hundreds to match the sections: 1xx forms, 2xx Evernote account, 3xx app.
     */
    private final static int SETTING_ID_DELETE_ALL_SENT_NOTES = 101;
    private final static int SETTING_ID_LOGIN = 201;
    private final static int SETTING_ID_ACCOUNT = 202;
    private final static int SETTING_ID_LOGOUT = 203;
    private final static int SETTING_ID_USAGE = 304;
    private final static int SETTING_ID_LICENSE = 305;
    private final static int SETTING_ID_ABOUT = 306;
    private final static int SETTING_ID_MORE_APPS = 307;
    /**
     * Custom result code; RESULT_FIRST_USER is 1, so this is 2. Set after sent notes are deleted
     * or after logout.
     */
    public static final int RESULT_LIST_SHOULD_BE_REFRESHED = RESULT_FIRST_USER + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH &&
                resultCode == Activity.RESULT_OK) {
            // Rebuilding swaps the login item for the logout item and starts the username fetch.
            init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean handled = true;

        switch (menu.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Makes a fresh list and a fresh SettingAdapter on every call, so repeated calls replace the
     * whole screen rather than editing rows. Header rows only set header; item rows set id and
     * title, plus summary where one is shown.
     */
    private void init() {
        EvernoteHelper helper = new EvernoteHelper(this);

        List<Setting> settings = new ArrayList<>();
        Setting setting;

        setting = new Setting();
        setting.header = getString(R.string.setting_header_forms);
        settings.add(setting);

        setting = new Setting();
        setting.id = SETTING_ID_DELETE_ALL_SENT_NOTES;
        setting.title = getString(R.string.setting_delete_all_sent_notes_title);
        settings.add(setting);

        setting = new Setting();
        setting.header = getString(R.string.setting_header_evernote);
        settings.add(setting);

        // Logged out: the login item shows and logout does not; logged in: the reverse. The
        // account item is present in both states.
        if (!helper.isLoggedIn()) {
            setting = new Setting();
            setting.id = SETTING_ID_LOGIN;
            setting.title = getString(R.string.setting_login_title);
            setting.summary = getString(R.string.setting_login_summary);
            settings.add(setting);
        }

        setting = new Setting();
        setting.id = SETTING_ID_ACCOUNT;
        setting.title = getString(R.string.setting_account_title);
        if (helper.isLoggedIn()) {
            setting.summary = getString(R.string.msg_getting_account_info);
            // The placeholder summary above is replaced when the loader finishes. Its
            // onPostExecute runs on the main thread after this method returns, so by then the
            // adapter set below is in place for it to find.
            fetchAccount();
        } else {
            setting.summary = getString(R.string.setting_account_summary);
        }
        settings.add(setting);

        if (helper.isLoggedIn()) {
            setting = new Setting();
            setting.id = SETTING_ID_LOGOUT;
            setting.title = getString(R.string.setting_logout_title);
            settings.add(setting);
        }

        setting = new Setting();
        setting.header = getString(R.string.setting_header_app);
        settings.add(setting);

        setting = new Setting();
        setting.id = SETTING_ID_USAGE;
        setting.title = getString(R.string.setting_usage_title);
        settings.add(setting);

        setting = new Setting();
        setting.id = SETTING_ID_LICENSE;
        setting.title = getString(R.string.setting_license_title);
        settings.add(setting);

        setting = new Setting();
        setting.id = SETTING_ID_ABOUT;
        setting.title = getString(R.string.setting_about_title);
        settings.add(setting);
        
        setting = new Setting();
        setting.id = SETTING_ID_MORE_APPS;
        setting.title = getString(R.string.setting_more_apps);
        settings.add(setting);

        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SettingAdapter(this, settings));
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up by position but routed by their id, so adding or hiding rows
                // does not shift which action a row triggers.
                Setting setting = (Setting) listView.getItemAtPosition(position);
                onSettingClicked(setting);
            }
        });
    }

    private void onSettingClicked(Setting setting) {
        // Ids with no case here, such as the account item, do nothing when tapped.
        switch (setting.id) {
            case SETTING_ID_LOGIN:
                loginToEvernote();
                break;
            case SETTING_ID_LOGOUT:
                confirmLogoutFromEvernote();
                break;
            case SETTING_ID_DELETE_ALL_SENT_NOTES:
                confirmDeleteAllSentNotes();
                break;
            case SETTING_ID_USAGE:
                startActivity(new Intent(this, UsageActivity.class));
                break;
            case SETTING_ID_LICENSE:
                startActivity(new Intent(this, LicenseActivity.class));
                break;
            case SETTING_ID_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case SETTING_ID_MORE_APPS:
                 showMoreApps();
                 break;
        }
    }

    private void loginToEvernote() {
        EvernoteHelper helper = new EvernoteHelper(this);
        if (!helper.isLoggedIn()) {
            helper.login();
        }
    }

    private void confirmDeleteAllSentNotes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                R.string.msg_confirm_delete_all_sent_notes);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAllSentNotes();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void confirmLogoutFromEvernote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                R.string.msg_confirm_logout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutFromEvernote();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void deleteAllSentNotes() {
        SQLiteDatabase db = null;

        try {
            DbHelper dbHelper = new DbHelper(this);
            db = dbHelper.getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            // Only rows flagged uploaded = 1 are removed; notes not yet sent remain.
            builder.append("DELETE FROM notes WHERE uploaded = 1;");
            SQLiteStatement statement = db.compileStatement(builder.toString());
            statement.execute();
            statement.close();

            // The result is set only when the delete ran without an exception; the screen stays
            // open either way.
            setResult(RESULT_LIST_SHOULD_BE_REFRESHED);
        } catch (Exception e) {
            Toast.makeText(
                    getApplicationContext(),
                    R.string.msg_msg_failed_to_delete,
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (db != null) db.close();
        }
    }

    private void logoutFromEvernote() {
        EvernoteHelper helper = new EvernoteHelper(this);
        // Does nothing when already logged out. After logout the cached notebooks are cleared, the
        // list is rebuilt without the logout item, and the caller is told to refresh.
        if (helper.isLoggedIn()) {
            helper.logout();
            clearCache();
            init();
            setResult(RESULT_LIST_SHOULD_BE_REFRESHED);
        }
    }

    private void clearCache() {
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;

        try {
            DbHelper dbHelper = new DbHelper(this);
            db = dbHelper.getWritableDatabase();
            // The delete runs in a transaction that commits only if setTransactionSuccessful is
            // reached before endTransaction.
            db.beginTransaction();
            StringBuilder builder = new StringBuilder();
            builder.append("DELETE FROM notebooks;");
            statement = db.compileStatement(builder.toString());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            statement.close();
            db.endTransaction();
            db.close();
        }
    }

    private void fetchAccount() {
        EvernoteAccountLoader loader = new EvernoteAccountLoader();
        loader.execute((Void) null);
    }
    
    private void showMoreApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens a store search by publisher through ACTION_VIEW.
        intent.setData(Uri.parse("market://search?q=pub:example-dev"));
        startActivity(intent);
    }

    /**
     * Fetches the username off the main thread and writes it into the account row's summary.
     */
    private class EvernoteAccountLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            EvernoteHelper helper = new EvernoteHelper(SettingsActivity.this);
            return helper.getUsername();
        }

        @Override
        protected void onPostExecute(String username) {
            super.onPostExecute(username);
            ListView listView = (ListView) findViewById(R.id.list);
            SettingAdapter adapter = (SettingAdapter) listView.getAdapter();
            // Scans rows for the account id and stops at the first match; a null username shows
            // the failure message instead. The Setting object is changed in place, so
            // notifyDataSetChanged is needed to redraw it.
            for (int i = 0; i < adapter.getCount(); i++) {
                Setting s = adapter.getItem(i);
                if (s.id == SETTING_ID_ACCOUNT) {
                    if (username == null) {
                        s.summary =
                                getString(R.string.msg_failed_to_get_account_info);
                    } else {
                        s.summary = username;
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
