/*
 * Lets an activity show over the lock screen and turn the screen on, through the API 27 activity
 * calls.
 */
package app.incoming.alerts;

import android.app.Activity;

public final class ActivityLockScreenHelpers {
    /** API 27 and up. */
    public static void showOverLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    /** API 27 and up. */
    public static void turnOnScreen(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
