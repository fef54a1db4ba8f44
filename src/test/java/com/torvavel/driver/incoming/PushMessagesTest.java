/*
 * Robolectric tests that feed data messages to DriverFirebaseMessagingService and check two
 * results: the intent it starts for CaptainIncomingOrderService, and the JSON it saves under
 * "display:<orderId>" in the "driver_incoming_order" preferences. push turns key/value pairs into
 * a RemoteMessage and hands back the started intent, and display reads the saved JSON back. Offers
 * should start the alert and save a display. Terminal updates should resolve only ids already in
 * "pending_order_ids", and new tokens should land in PushTokenStore.instance.
 */
package com.torvavel.driver.incoming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;


import com.google.firebase.messaging.RemoteMessage;
import com.torvavel.driver.R;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own service built
     * through create().
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("driver_incoming_order", 0);
    final DriverFirebaseMessagingService service =
            Robolectric.buildService(DriverFirebaseMessagingService.class).create().get();

    /** Sends a data message of key, value pairs; gives the intent it started, or null. */
    Intent push(String... pairs) {
        Bundle data = new Bundle();
        // Pairs must come as key then value; an odd count throws ArrayIndexOutOfBoundsException at
        // pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        // Takes the oldest started intent off Robolectric's queue, so each push sees only what it
        // started; null means the message started nothing.
        return shadowOf(app).getNextStartedService();
    }

    JSONObject display(String orderId) throws Exception {
        // Falls back to "{}" so an order with no saved display reads as an empty object rather
        // than failing.
        return new JSONObject(prefs.getString("display:" + orderId, "{}"));
    }

    @Test
    public void offerSavesItsDisplayAndStartsTheAlert() throws Exception {
        // The order id is padded with spaces, and the extra is expected trimmed to "o-1".
        Intent intent = push("orderId", " o-1 ", "eventType", "DRIVER_RESERVABLE_ORDER", "pickupName", "Shawarma");
        assertEquals("com.torvavel.driver.incoming.START", intent.getAction());
        assertEquals("o-1", intent.getStringExtra("orderId"));
        assertEquals(CaptainIncomingOrderService.class.getName(), intent.getComponent().getClassName());
        JSONObject shown = display("o-1");
        assertEquals("Shawarma", shown.getString("pickupName"));
        assertEquals("RESERVE", shown.getString("actionMode"));
        // No currency is sent here, so "SYP" is the expected default.
        assertEquals("SYP", shown.getString("currency"));
    }

    @Test
    public void terminalUpdateResolvesAPendingOrderAndClosesItsScreen() {
        // Seeding the pending set makes o-2 count as pending, so ORDER_CANCELLED must resolve it.
        prefs.edit().putStringSet("pending_order_ids", Set.of("o-2")).apply();
        CaptainIncomingOrderActivity screen = Robolectric.buildActivity(CaptainIncomingOrderActivity.class,
                new Intent().putExtra("orderId", "o-2")).setup().get();
        // Clears anything the activity's setup started, so push returns only the intent from this
        // message.
        shadowOf(app).clearStartedServices();
        Intent intent = push("orderId", "o-2", "eventType", "ORDER_CANCELLED");
        assertEquals("com.torvavel.driver.incoming.RESOLVE", intent.getAction());
        assertEquals("o-2", intent.getStringExtra("orderId"));
        // Runs the main-looper work posted by the resolve, so the finish and the toast happen
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.captain_incoming_reserve_taken_by_other), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTokenReplacesTheOneBefore() {
        service.onNewToken("first");
        service.onNewToken("second");
        assertEquals("second", PushTokenStore.instance.token);
    }

    @Test
    public void expiryIsReadAsSecondsMillisecondsOrIsoText() throws Exception {
        // Ten digits are read as seconds and multiplied by 1000, thirteen digits are kept as
        // milliseconds, ISO text is parsed, and unparseable text leaves the key out, which
        // optString reports as null.
        String[][] cases = {{"1700000000", "1700000000000"}, {"1700000000123", "1700000000123"},
                {"2024-01-01T10:00:00Z", "1704103200000"}, {"soon", null}};
        for (String[] c : cases) {
            push("orderId", "e", "eventType", "DRIVER_ASSIGNMENT_OFFER", "expires_at", c[0]);
            // c[0] is the assertion message, naming the case that failed.
            assertEquals(c[0], c[1], display("e").optString("expiresAtEpochMs", null));
        }
    }

    @Test
    public void fallbackKeysFillTheDisplay() throws Exception {
        // Snake-case keys such as order_id, event_type, delivery_fee and offer_id stand in for
        // their camel-case forms.
        push("order_id", "abcdefghij", "event_type", "DRIVER_ASSIGNMENT_OFFER", "delivery_fee", "500",
                "total", "9000", "restaurantName", "Falafel", "logoUrl", "http://logo", "deliveryArea", "Mezzeh",
                "deliveryDistanceKm", "3", "offer_id", "of-1", "orderSourceType", "PARCEL", "currency", "USD");
        JSONObject shown = display("abcdefghij");
        // The order number is the id's first eight characters in upper case: "abcdefghij" gives
        // "ABCDEFGH".
        assertEquals("ABCDEFGH", shown.getString("orderNumber"));
        assertEquals("500", shown.getString("deliveryFee"));
        assertEquals("9000", shown.getString("orderTotal"));
        assertEquals("Falafel", shown.getString("pickupName"));
        assertEquals("http://logo", shown.getString("restaurantLogoUrl"));
        assertEquals("Mezzeh", shown.getString("destinationArea"));
        assertEquals("3", shown.getString("distanceKm"));
        assertEquals("of-1", shown.getString("offerId"));
        assertEquals("PARCEL", shown.getString("orderType"));
        assertEquals("USD", shown.getString("currency"));
        // DRIVER_ASSIGNMENT_OFFER maps to "OFFER", and DRIVER_RESERVABLE_ORDER to "RESERVE".
        assertEquals("OFFER", shown.getString("actionMode"));
    }

    @Test
    public void inactiveOrNoLongerPendingOffersShowNothing() {
        // Status is compared after trimming and ignoring case, so " cancelled " still suppresses
        // the alert.
        assertNull(push("orderId", "x", "eventType", "DRIVER_RESERVABLE_ORDER", "status", " cancelled "));
        assertNull(push("orderId", "x", "eventType", "DRIVER_ASSIGNMENT_OFFER", "offerStatus", "expired"));
        assertNotNull(push("orderId", "x", "eventType", "DRIVER_ASSIGNMENT_OFFER", "offerStatus", "pending"));
        // A message without any order id starts nothing.
        assertNull(push("eventType", "DRIVER_ASSIGNMENT_OFFER"));
    }

    @Test
    public void terminalUpdatesForOrdersNotPendingAreIgnored() {
        prefs.edit().putStringSet("pending_order_ids", Set.of("mine")).apply();
        // Only ids in the pending set are resolved, and a non-terminal status like ON_THE_WAY is
        // ignored.
        assertNull(push("orderId", "other", "eventType", "ORDER_CANCELLED"));
        assertNull(push("orderId", "mine", "status", "ON_THE_WAY"));
        // An offerStatus of "accepted" counts as terminal even without an eventType.
        assertEquals("com.torvavel.driver.incoming.RESOLVE",
                push("orderId", "mine", "offerStatus", "accepted").getAction());
    }
}
