package launcher;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.torvavel.driver.incoming.CaptainIncomingOrderService;

/** Sends actions to CaptainIncomingOrderService. */
public final class IncomingOrderNotifier {
    /** Starts the service in the foreground with the action, and the order id when there is one. */
    public static void sendAction(Context context, String action, String orderId) {
        Intent intent = new Intent(context, CaptainIncomingOrderService.class).setAction(action);
        if (orderId != null) {
            intent.putExtra("orderId", orderId);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    /** The order no longer needs the alert. */
    public static void resolve(Context context, String orderId) {
        sendAction(context, "com.torvavel.driver.incoming.RESOLVE", orderId);
    }
}
