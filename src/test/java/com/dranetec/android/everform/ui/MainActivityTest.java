/*
 * Checks the app's entry flow: launching from the manifest's launcher entry, the intro's two ways
 * forward, and a second launch that skips the intro. Both ways forward record the EXPLAINED
 * preference before opening the list and finishing. Within a test that preference persists across
 * launches, which is what makes the later launch forward straight to the list.
 */
package com.dranetec.android.everform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranetec.android.everform.R;
import com.dranetec.android.everform.util.EvernoteHelper;
import com.dranetec.android.everform.util.PrefKey;
import com.dranetec.android.everform.util.PrefUtils;
import com.evernote.client.oauth.android.EvernoteOAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest names as the launcher, as a home screen would. */
    static Activity launch() throws Exception {
        // getLaunchIntentForPackage returns null when the package has no launcher entry, so this
        // name must match the manifest's package.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dranetec.android.everform");
        // Loading the class named in the intent ties the test to the manifest rather than to a
        // hardcoded activity.
        Class<?> type = Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void firstLaunchShowsIntroAndStartNowOpensTheList() throws Exception {
        Activity intro = launch();
        assertTrue(intro instanceof MainActivity);
        assertFalse(intro.isFinishing());
        TextView appName = (TextView) intro.findViewById(R.id.app_name);
        assertEquals("EverForm", appName.getText().toString());
        // Shows only that a typeface is set on the title, not which one.
        assertNotNull(appName.getTypeface());

        intro.findViewById(R.id.button_start_now).performClick();

        assertTrue(PrefUtils.get(intro, PrefKey.Boolean.EXPLAINED, false));
        assertEquals(ListFormActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // The EXPLAINED flag set above persists, so this launch finishes at once and forwards to
        // the list.
        Activity later = launch();
        assertTrue(later.isFinishing());
        assertEquals(ListFormActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFromIntroSignsInAndOpensTheListOnlyWhenTheSignInSucceeds() throws Exception {
        Activity intro = launch();
        intro.findViewById(R.id.button_login).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(intro).getNextStartedActivityForResult();
        // 10101 is the request code the sign-in is started with; the settings test expects the
        // same one.
        assertEquals(10101, signIn.requestCode);

        // A cancelled sign-in leaves the intro open and does not mark it as explained.
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(intro.isFinishing());
        assertFalse(PrefUtils.get(intro, PrefKey.Boolean.EXPLAINED, false));

        // Running the sign-in screen with the captured intent completes the login, and its
        // RESULT_OK is checked before that result is fed back.
        ActivityController<EvernoteOAuthActivity> signInScreen = Robolectric.buildActivity(
                EvernoteOAuthActivity.class, signIn.intent).setup();
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen.get()).getResultCode());
        assertTrue(new EvernoteHelper(intro).isLoggedIn());

        // Only a RESULT_OK reply marks the intro as explained, opens the list and finishes the
        // intro.
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertTrue(PrefUtils.get(intro, PrefKey.Boolean.EXPLAINED, false));
        assertEquals(ListFormActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
