package app.incoming.alerts;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import base.OrderResult;

/**
 * Hands a result to the screen on the main thread. Kind 0: the answer to an accept or a
 * reservation; kind 1: the order was settled elsewhere, so it went to another captain; kind 2:
 * the answer to a decline.
 */
public final class TaskRunnable implements Runnable {
    public final CaptainIncomingOrderActivity activity;
    public final OrderResult result;
    public final String orderId;
    public final int kind;

    public TaskRunnable(CaptainIncomingOrderActivity activity, OrderResult result, String orderId, int kind) {
        this.activity = activity;
        this.result = result;
        this.orderId = orderId;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.onActionResult(result, kind == 0, orderId, kind == 1);
    }
}
