/*
 * Stand-in for the Evernote Android SDK's OAuth sign-in screen, which can't reach Evernote from
 * here: it signs in at once by storing a new auth token for EvernoteSession and answers RESULT_OK.
 */
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class EvernoteOAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvernoteSession.prefs(this).edit()
                .putString(EvernoteSession.PREF_KEY_AUTH_TOKEN, "S=" + UUID.randomUUID())
                .commit();
        setResult(RESULT_OK);
        finish();
    }
}
