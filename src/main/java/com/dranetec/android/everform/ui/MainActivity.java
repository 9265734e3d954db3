/*
 * Entry screen that either skips straight to the form list or shows a one-time introduction. A
 * stored EXPLAINED preference decides which; it is set when the user taps start now or when an
 * OAuth login returns RESULT_OK, and in both cases ListFormActivity is opened and this activity
 * finishes.
 */
package com.dranetec.android.everform.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evernote.client.oauth.android.EvernoteSession;
import com.dranetec.android.everform.R;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.PrefKey;
import com.dranetec.android.everform.util.PrefUtils;

public final class MainActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is added, so it comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Defaults to false, so a first run always shows the introduction.
        boolean explained = PrefUtils.get(this, PrefKey.Boolean.EXPLAINED, false);
        if (explained) {
            startMain();
        } else {
            setContentView(R.layout.activity_main);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GoudyBookletter1911.otf");
            TextView appname = (TextView) findViewById(R.id.app_name);
            appname.setTypeface(typeface);

            findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginToEvernote();
                }
            });

            findViewById(R.id.button_start_now).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setExplained();
                    startMain();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful OAuth result moves on; a cancelled or failed login leaves the
        // introduction showing.
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH &&
                resultCode == Activity.RESULT_OK) {
            setExplained();
            startMain();
        }
    }

    private void startMain() {
        Intent intent = new Intent(this, ListFormActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the form list does not
        // return here.
        finish();
    }

    private void loginToEvernote() {
        EvernoteHelper helper = new EvernoteHelper(this);
        if (!helper.isLoggedIn()) {
            helper.login();
        }
    }

    private void setExplained() {
        PrefUtils.put(this, PrefKey.Boolean.EXPLAINED, true);
    }
}
