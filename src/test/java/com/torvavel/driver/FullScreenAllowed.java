package com.torvavel.driver;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The host's grant of full-screen intents, which Robolectric's notification service refuses. */
@Implements(NotificationManager.class)
public class FullScreenAllowed extends ShadowNotificationManager {
    @Implementation
    protected boolean canUseFullScreenIntent() {
        return true;
    }
}
