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
import com.dranetec.android.everform.util.PrefKey;
import com.dranetec.android.everform.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest names as the launcher, as a home screen would. */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dranetec.android.everform");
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
        assertNotNull(appName.getTypeface());

        intro.findViewById(R.id.button_start_now).performClick();

        assertTrue(PrefUtils.get(intro, PrefKey.Boolean.EXPLAINED, false));
        assertEquals(ListFormActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        Activity later = launch();
        assertTrue(later.isFinishing());
        assertEquals(ListFormActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
