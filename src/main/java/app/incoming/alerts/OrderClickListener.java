package app.incoming.alerts;

import android.view.View;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import java.util.UUID;

/** The reject or decline button: sends the decline, with a fresh idempotency key. */
public final class OrderClickListener implements View.OnClickListener {
    public final CaptainIncomingOrderActivity activity;

    public OrderClickListener(CaptainIncomingOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.submitAction(activity.orderId, UUID.randomUUID().toString(), false);
    }
}
