/*
 * Sends a driver's accept or decline for one order, then hands the result to the screen's handler
 * for the main thread.
 */
package app.incoming.alerts;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import network.ApiRequestBuilder;

/** On the executor: sends the accept or the decline, and posts the result to the screen. */
public final class AssignmentResponseRunnable implements Runnable {
    public final CaptainIncomingOrderActivity activity;
    public final boolean accept;
    public final String orderId;
    public final String idempotencyKey;

    public AssignmentResponseRunnable(CaptainIncomingOrderActivity activity, boolean accept, String orderId,
            String idempotencyKey) {
        this.activity = activity;
        this.accept = accept;
        this.orderId = orderId;
        this.idempotencyKey = idempotencyKey;
    }

    @Override
    public void run() {
        // For order id "42" and accept, the path is /drivers/orders/42/accept; a decline ends in
        // /decline instead.
        String path = "/drivers/orders/" + orderId + (accept ? "/accept" : "/decline");
        base.OrderResult result = new ApiRequestBuilder(activity).request(path, idempotencyKey);
        // Kind 0 marks TaskRunnable's answer as one to an accept, kind 2 as one to a decline.
        activity.handler.post(new TaskRunnable(activity, result, orderId, accept ? 0 : 2));
    }
}
