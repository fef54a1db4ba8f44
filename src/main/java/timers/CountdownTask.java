/*
 * Ticks a mm:ss countdown on the incoming-order screen by reposting itself on the activity's
 * handler until the offer's expiry passes. It then resolves the alert and closes the screen.
 */
package timers;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import java.util.Locale;

import app.incoming.alerts.IncomingOrderDisplay;
import launcher.IncomingOrderNotifier;

/**
 * Shows the time left on the offer, every intervalSeconds; at zero the offer has lapsed, so its
 * alert stops and the screen closes.
 */
public final class CountdownTask implements Runnable {
    public final long expiresAtEpochMs;
    public final CaptainIncomingOrderActivity activity;
    public final IncomingOrderDisplay display;
    public final int intervalSeconds;

    public CountdownTask(long expiresAtEpochMs, CaptainIncomingOrderActivity activity, IncomingOrderDisplay display,
            int intervalSeconds) {
        this.expiresAtEpochMs = expiresAtEpochMs;
        this.activity = activity;
        this.display = display;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public void run() {
        // Rounds up: 1500 ms left shows 2 seconds and 1 ms shows 1, while zero or a past expiry
        // gives 0.
        long seconds = Math.max((expiresAtEpochMs - System.currentTimeMillis() + 999) / 1000, 0);
        // 125 seconds shows as 02:05.
        activity.countdownText.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        if (seconds == 0) {
            IncomingOrderNotifier.resolve(activity, display.orderId);
            activity.finish();
        } else {
            // There is no repost after zero, so the loop stops by itself.
            activity.handler.postDelayed(this, intervalSeconds * 1000L);
        }
    }
}
