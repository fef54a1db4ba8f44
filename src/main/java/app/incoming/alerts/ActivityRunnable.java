package app.incoming.alerts;

import com.torvavel.driver.R;
import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

/** Kind 0: the restaurant's logo could not be loaded; the bundled logo stays. */
public final class ActivityRunnable implements Runnable {
    public final CaptainIncomingOrderActivity activity;
    public final int kind;

    public ActivityRunnable(CaptainIncomingOrderActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.restaurantLogo.setImageResource(R.drawable.captain_logo_foreground);
    }
}
