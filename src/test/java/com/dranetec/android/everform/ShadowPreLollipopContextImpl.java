package com.dranetec.android.everform;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android refuses implicit service intents only for apps that target SDK 21 or later, while
 * Robolectric refuses them for all; this restores Android's rule for the app's target of 17.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowPreLollipopContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
