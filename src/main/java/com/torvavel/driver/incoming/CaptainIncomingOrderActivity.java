/*
 * Shows an incoming delivery order over the lock screen and lets the captain respond to it.
 * onCreate binds the views and the reject and swipe listeners. loadOrder then reads the order id
 * from the intent, rebuilds the display fields from JSON kept in shared preferences, fills the
 * views, starts a countdown on the main-thread handler and loads the logo on a single background
 * executor. submitAction lets only one request run at a time by using the inProgress flag, and
 * hands the work to AssignmentResponseRunnable on that executor. onActionResult handles the three
 * result kinds: accepted and error results close the screen, while an incomplete result re-enables
 * the controls so the captain can retry.
 */
package com.torvavel.driver.incoming;

import kotlin.NoWhenBranchMatchedException;

import timers.CountdownTask;

import app.incoming.alerts.ActivityLockScreenHelpers;
import app.incoming.alerts.AcceptedResult;
import app.incoming.alerts.AssignmentResponseRunnable;
import app.incoming.alerts.ErrorResult;
import app.incoming.alerts.ImageLoadTask;
import app.incoming.alerts.DisplayFields;
import app.incoming.alerts.IncomingOrderDisplay;
import app.incoming.alerts.IncompleteResult;
import app.incoming.alerts.OrderClickListener;
import app.incoming.alerts.SwipeTouchListener;

import launcher.IncomingOrderNotifier;

import base.OrderResult;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import com.torvavel.driver.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CaptainIncomingOrderActivity extends Activity {

    /**
     * Set only after a successful first load and cleared in onDestroy. It is weak so the static
     * field does not keep a destroyed activity alive, and volatile so other threads read the
     * latest instance.
     */
    public static volatile WeakReference activityRef = null;

    /**
     * The trimmed, non-empty id of the order on screen, replaced on each successful loadOrder
     * call.
     */
    public String orderId;

    /**
     * Display data for the current order, either parsed from preferences or built by the fallback
     * from the id alone.
     */
    public IncomingOrderDisplay order;

    public TextView orderNumberText;
    public TextView orderTypeText;
    public TextView subtitleText;
    public TextView pickupNameText;
    public TextView orderTotalText;
    public TextView deliveryFeeText;
    public TextView distanceText;
    public TextView destinationText;
    public TextView countdownText;
    public TextView statusMessage;

    public CountdownTask countdownTask;
    public Button rejectButton;
    public FrameLayout swipeTrack;
    public View swipeThumb;
    public ProgressBar progressBar;
    public ImageView restaurantLogo;

    /**
     * With one thread, logo loads and action requests run one after another in submission order.
     * onDestroy shuts it down, so nothing can be submitted after that.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs posted work on the main thread; the countdown task is posted here and removed from
     * here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by submitAction and cleared again only for an incomplete result, because the accepted
     * and error outcomes finish the activity instead.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    public float swipeStartX;
    public float swipeStartY;
    public boolean pending;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the offer above the lock screen and wake the display
        if(Build.VERSION.SDK_INT >= 27) {
            // On API 27 and above the helpers take the place of the window flags used in the else
            // branch.
            ActivityLockScreenHelpers.showOverLockScreen(this);
            ActivityLockScreenHelpers.turnOnScreen(this);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Added on both paths, because the API 27 branch does not set keep-screen-on itself.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_incoming_order);
        restaurantLogo = findViewById(R.id.restaurant_logo);
        orderTypeText = findViewById(R.id.order_type);
        subtitleText = findViewById(R.id.subtitle_text);
        orderNumberText = findViewById(R.id.order_number);
        pickupNameText = findViewById(R.id.pickup_name);
        orderTotalText = findViewById(R.id.order_total);
        deliveryFeeText = findViewById(R.id.delivery_fee);
        distanceText = findViewById(R.id.distance);
        destinationText = findViewById(R.id.destination);
        countdownText = findViewById(R.id.countdown);
        statusMessage = findViewById(R.id.status_message);
        swipeTrack = findViewById(R.id.swipe_track);
        swipeThumb = findViewById(R.id.swipe_thumb);
        rejectButton = findViewById(R.id.reject_button);
        progressBar = findViewById(R.id.progress);
        // Listeners are registered before the order loads, so the controls are live as soon as it
        // is shown.
        rejectButton.setOnClickListener(new OrderClickListener( this));
        swipeTrack.setOnTouchListener(new SwipeTouchListener(this));
        // Without a usable order id the activity closes at once, and activityRef is never set.
        if( !loadOrder(getIntent())) {
            finish();
            return;
        }
        activityRef = new WeakReference(this);
    }

    @Override
    public final void onDestroy() {
        // Removing the pending countdown keeps it from ticking against a destroyed activity.
        CountdownTask countdown = countdownTask;
        if (countdown != null) {
            handler.removeCallbacks(countdown);
        }
        WeakReference ref = activityRef;
        // Clears the reference only if it still points here. If instance A is replaced by a newer
        // instance B, destroying A leaves the reference to B in place.
        if ((ref != null ? (CaptainIncomingOrderActivity) ref.get() : null) == this) {
            activityRef = null;
        }
        // shutdownNow interrupts a running logo load or action request and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent makes later getIntent calls see the new order.
        setIntent(intent);
        // The result is ignored, so an intent with a blank id leaves the current order on screen
        // unchanged.
        loadOrder(intent);
    }

    public final boolean loadOrder(Intent intent) {
        String trimmedId = null;
        if (intent != null) {
            String extra = intent.getStringExtra("orderId");
            if (extra != null) {
                // Surrounding whitespace is removed, so "  ab12 " becomes "ab12" and an
                // all-whitespace id becomes empty.
                trimmedId = StringsKt.trim((CharSequence) extra).toString();
            } else {
                trimmedId = null;
            }
        }
        // A missing extra and a blank one are both treated as empty and rejected.
        String resolvedOrderId = trimmedId == null ? "" : trimmedId;
        if (resolvedOrderId.length() == 0) {
            return false;
        }
        orderId = resolvedOrderId;
        // Display details are stored as a JSON object under "display:<orderId>"
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("driver_incoming_order", Context.MODE_PRIVATE);
        String storedJson = prefs.getString("display:" + resolvedOrderId, null);
        IncomingOrderDisplay parsed = null;
        if (storedJson != null) {
            try {
                JSONObject json = new JSONObject(storedJson);
                // LinkedHashMap keeps the JSON key order, and optString turns number and boolean
                // values into their string form.
                Map fields = new LinkedHashMap();
                Iterator keys = json.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = json.optString(key);
                    fields.put(key, value);
                }

                parsed = DisplayFields.toDisplay(fields);
            } catch (Exception e) {
                parsed = null;
            }
        }

        // Fall back to a minimal display built from the order id
        if (parsed == null) {
            // Built from the id alone: a code made of its first eight characters upper-cased (for
            // example "ab12cd34ef" gives "AB12CD34"), currency "SYP" and mode "RESERVE", with the
            // other fields left null.
            parsed = new IncomingOrderDisplay(
                    resolvedOrderId, null, StringsKt.take(resolvedOrderId, 8).toUpperCase(Locale.ROOT), null, null, null, null, null, "SYP", null, null, null, "RESERVE", null);
        }

        IncomingOrderDisplay display = parsed;
        // The mode is compared case-insensitively with "RESERVE" to choose between the offer texts
        // and the assigned texts.
        String actionMode = parsed.actionMode;

        order = display;
        
        TextView typeView = orderTypeText;
        if (typeView == null) {
            // Each view field is checked before use, and an exception is thrown if onCreate never
            // assigned it.
            Intrinsics.throwUninitializedPropertyAccessException("orderTypeText");
        }
        typeView.setText(display.getOrderLabel());
        TextView numberView = orderNumberText;
        if (numberView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("orderNumberText");
        }
        numberView.setText("#" + display.orderNumber);
        
        TextView textView = pickupNameText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pickupNameText");
        }
        String pickupName = display.pickupName;
        // A blank pickup name is treated as missing and shown as a dash.
        if (pickupName != null && StringsKt.isBlank(pickupName)) {
                pickupName = null;
            }

        if (pickupName == null) {
            pickupName =  "—";
        }

        textView.setText(pickupName);
        TextView subtitleView = subtitleText;
        if (subtitleView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("subtitleText");
        }
        subtitleView.setText(actionMode.equalsIgnoreCase("RESERVE") ? R.string.captain_incoming_subtitle_offer : R.string.captain_incoming_subtitle_assigned);
        TextView rejectView = rejectButton;
        if (rejectView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rejectButton");
        }
        rejectView.setText(actionMode.equalsIgnoreCase("RESERVE") ? R.string.captain_incoming_reject : R.string.captain_incoming_decline);

        String currency = display.currency;
        String orderTotal = display.orderTotal;

        TextView amountView = orderTotalText;
        if (amountView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("orderTotalText");
        }

        String amountText;
        // Joins the amount and the currency with a space, so "12500" and "SYP" give "12500 SYP". A
        // null or blank total shows a dash.
        if (orderTotal != null && !StringsKt.isBlank(orderTotal)) {
            amountText = orderTotal + " " + currency;
        } else {
            amountText = "—";
        }

        amountView.setText(amountText);
        String deliveryFee = display.deliveryFee;
        amountView = deliveryFeeText;
        if (amountView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deliveryFeeText");
        }
        // The fee follows the same rule as the total and uses the same currency.
        if (deliveryFee != null && !StringsKt.isBlank(deliveryFee)) {
            amountText = deliveryFee + " " + currency;
        } else {
            amountText = "—";
        }
        amountView.setText(amountText);
        String distance = display.distanceKm;
        
        // A blank distance hides the view. The other branch sets it visible again, because
        // onNewIntent reuses these views and an earlier order may have hidden them.
        if (distance == null || StringsKt.isBlank(distance)) {
            textView = distanceText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distanceText");
            }
            textView.setVisibility(View.GONE);
        } else {
            TextView distanceView = distanceText;
            if (distanceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distanceText");
            }
            distanceView.setVisibility(View.VISIBLE);
            textView = distanceText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distanceText");
            }
            textView.setText(getString(R.string.captain_incoming_distance_template, distance));
        }

        String destinationArea = display.destinationArea;
        

        // Hidden or re-shown on the same terms as the distance, for the same reuse across orders.
        if (destinationArea == null || StringsKt.isBlank(destinationArea)) {
            textView = destinationText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("destinationText");
            }
            textView.setVisibility(View.GONE);
        } else {
            TextView destinationView = destinationText;
            if (destinationView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("destinationText");
            }
            destinationView.setVisibility(View.VISIBLE);
            textView = destinationText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("destinationText");
            }
            textView.setText(getString(R.string.captain_incoming_destination_template, destinationArea));
        }

        Long expiresAtEpochMs = display.expiresAtEpochMs;

        // Stops the previous order's countdown, so a replaced order never leaves two tasks running
        // on the handler.
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
        // A countdown runs only for a positive expiry time in epoch milliseconds. A null, zero or
        // negative value hides the countdown view.
        if (expiresAtEpochMs != null && expiresAtEpochMs > 0) {
            countdownTask = new CountdownTask(expiresAtEpochMs, this, display, 1);
            textView = countdownText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countdownText");
            }
            textView.setVisibility(View.VISIBLE);
            // Posting runs the first countdown step on the main thread straight after the views
            // are set.
            handler.post(countdownTask);
        } else {
            TextView countdownView = this.countdownText;
            if (countdownView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("countdownText");
            }
            countdownView.setVisibility(View.GONE);
        }


        String restaurantLogoURL = display.restaurantLogoUrl;
        
        if (restaurantLogoURL != null && !StringsKt.isBlank(restaurantLogoURL)) {
            // The logo is fetched off the main thread. The else branch sets the default drawable,
            // which also clears a logo left by an earlier order.
            ImageLoadTask imageLoadTask = new ImageLoadTask(restaurantLogoURL, this);
            executor.execute(imageLoadTask);
        } else {
            ImageView restaurantLogo = this.restaurantLogo;
            if (restaurantLogo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("restaurantLogo");
            }
            restaurantLogo.setImageResource(R.drawable.captain_logo_foreground);
        }

        // Sent on every successful load, including loads that come through onNewIntent.
        IncomingOrderNotifier.sendAction(this, "com.torvavel.driver.incoming.START", resolvedOrderId);
        return true;
    }

    /**
     * Loading disables both the reject button and the swipe track, so no second action can be
     * triggered while a request is in flight.
     */
    public final void setLoading(boolean loading) {
        ProgressBar loadingView = progressBar;
        if (loadingView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
        }

        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        Button button = rejectButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rejectButton");
        }

        boolean enabled = !loading;
        button.setEnabled(enabled);
        FrameLayout track = this.swipeTrack;
        if (track == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeTrack");
        }

        track.setEnabled(enabled);
    }

    public final void submitAction(String orderId, String idempotencyKey, boolean accept) {
        // compareAndSet lets only the first caller through. Later calls are dropped without notice
        // until an incomplete result clears the flag.
        if (inProgress.compareAndSet(false, true)) {
            setLoading(true);
            TextView messageView = statusMessage;
            if (messageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusMessage");
            }
            // Hides any message from an earlier incomplete attempt while the new request runs.
            messageView.setVisibility(View.GONE);
            AssignmentResponseRunnable runnable = new AssignmentResponseRunnable(this, accept, orderId, idempotencyKey);
            executor.execute(runnable);
        }
    }

    /**
     * countdownTitle only matters for a non-accept success. With accept false and countdownTitle
     * true the toast says another captain took the reservation; with countdownTitle false it
     * confirms the decline.
     */
    public final void onActionResult(OrderResult result, boolean accept, String orderId, boolean countdownTitle) {
        if (result instanceof AcceptedResult) {
            IncomingOrderNotifier.resolve(this, orderId);
            Toast.makeText(this, accept ? R.string.captain_incoming_accept_success : (countdownTitle ? R.string.captain_incoming_reserve_taken_by_other : R.string.captain_incoming_decline_success), Toast.LENGTH_SHORT).show();
            finish();
        } else if (result instanceof ErrorResult) {
            // An error also resolves the order and closes the screen. Because the activity
            // finishes, the long toast is what carries the message to the captain.
            IncomingOrderNotifier.resolve(this, orderId);
            TextView messageView = statusMessage;
            if (messageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusMessage");
            }

            messageView.setVisibility(View.VISIBLE);
            messageView = statusMessage;
            if (messageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusMessage");
            }

            String message = ((ErrorResult) result).message;
            messageView.setText(message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
        } else if (result instanceof IncompleteResult) {
            // Clearing the flag and re-enabling the controls lets the captain retry. The swipe
            // thumb slides back to its start over 160 ms.
            inProgress.set(false);
            setLoading(false);
            swipeThumb.animate().translationX(0.0F).setDuration(160L).start();
            TextView messageView = statusMessage;
            if (messageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusMessage");
            }

            messageView.setVisibility(View.VISIBLE);
            messageView = statusMessage;
            if (messageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusMessage");
            }
            messageView.setText(((IncompleteResult) result).message);
        } else {
            // Any other OrderResult subtype throws here rather than being silently ignored.
            throw new NoWhenBranchMatchedException();
        }
    }

}
