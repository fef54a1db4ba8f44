/*
 * Runs the app's incoming-order path once under Robolectric and prints what a driver would see. It
 * launches MainActivity, turns the JSON in the push system property into a data message, and
 * delivers it to the messaging service. If that starts the incoming-order service, the service is
 * run and its foreground notification's full-screen intent opens the order screen. The screen's
 * visible texts are then printed. The run stops with a message at the first step that produces
 * nothing.
 */
package com.torvavel.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;
import com.torvavel.driver.incoming.CaptainIncomingOrderService;
import com.torvavel.driver.incoming.DriverFirebaseMessagingService;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start, with Robolectric as its host: run by name with the push data message as JSON,
 * mvn -q test -Dtest=StartApp -Dpush='{"orderId":"...","eventType":"DRIVER_ASSIGNMENT_OFFER"}'.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Launching MainActivity first runs the app's start-up, such as setting up notification
        // channels, before any push arrives.
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        // With no push property the message has no data, which normally ends at "The message
        // started no alert."
        JSONObject push = new JSONObject(System.getProperty("push", "{}"));
        Bundle data = new Bundle();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, push.getString(key));
        }
        // The service is only created and then called directly, the way a received data message
        // reaches it.
        Robolectric.buildService(DriverFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        // The messaging service hands an alert on by starting the incoming-order service, so no
        // started service means the message raised nothing.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            System.out.println("The message started no alert.");
            return;
        }
        // startCommand(0, 1) delivers the captured intent with no flags and start id 1, just as
        // the system would.
        CaptainIncomingOrderService service =
                Robolectric.buildService(CaptainIncomingOrderService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service posts a notification without a full-screen intent when it has no order to
        // show, so that case is reported as nothing shown.
        if (notification == null || notification.fullScreenIntent == null) {
            System.out.println("No incoming order is shown.");
            return;
        }
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\n  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The screen is opened from the intent saved in the full-screen PendingIntent, so it gets
        // the same orderId the notification carries.
        CaptainIncomingOrderActivity screen = Robolectric.buildActivity(CaptainIncomingOrderActivity.class,
                shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        System.out.println("Screen:");
        for (TextView view : new TextView[] {screen.orderTypeText, screen.subtitleText, screen.orderNumberText,
                screen.pickupNameText, screen.orderTotalText, screen.deliveryFeeText, screen.distanceText,
                screen.destinationText, screen.countdownText, screen.rejectButton}) {
            // Rows the screen hides for the current order are skipped, so only the shown lines are
            // printed.
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println("  " + view.getText());
            }
        }
    }
}
