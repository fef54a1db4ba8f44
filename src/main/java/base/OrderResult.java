package base;

import android.content.Context;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import java.lang.ref.WeakReference;

import app.incoming.alerts.AcceptedResult;
import app.incoming.alerts.TaskRunnable;

/**
 * The answer to a driver's action on an order; its static members close the incoming-order screen
 * from outside it.
 */
public abstract class OrderResult {
    /** The application context, set by MainActivity when it is created. */
    public static Context appContext;

    private static CaptainIncomingOrderActivity showing() {
        WeakReference ref = CaptainIncomingOrderActivity.activityRef;
        return ref != null ? (CaptainIncomingOrderActivity) ref.get() : null;
    }

    /**
     * The order was settled elsewhere: the screen, when it shows this order, tells the driver that
     * another captain took it and closes. Posted, as a push message arrives off the main thread.
     */
    public static void resolve(String orderId) {
        CaptainIncomingOrderActivity activity = showing();
        if (activity != null && orderId.equals(activity.orderId)) {
            activity.handler.post(new TaskRunnable(activity, new AcceptedResult(null), orderId, 1));
        }
    }

    /** Closes the given incoming-order screen, or the one showing when null. */
    public static void clear(CaptainIncomingOrderActivity activity) {
        CaptainIncomingOrderActivity screen = activity != null ? activity : showing();
        if (screen != null) {
            screen.finish();
        }
    }

    public static void dismiss(CaptainIncomingOrderActivity activity) {
        clear(activity);
    }
}
