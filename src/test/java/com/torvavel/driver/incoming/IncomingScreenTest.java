/*
 * Robolectric tests for the incoming-order screen, run against a PlatformApiServer whose base URL
 * and token are synced through MainActivity's channel before each test. Each test stores an
 * order's display JSON in preferences, then opens the screen for that id. It then drives the
 * screen by swipe, button, new intent or elapsed expiry. Background requests run on the screen's
 * executor, and their results are posted to the main looper, so settle waits on both before
 * checking the server's taken map, toasts, status text and whether the screen finished. The final
 * test calls ApiRequestBuilder directly to map each kind of answer to a result type.
 */
package com.torvavel.driver.incoming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torvavel.driver.MainActivity;
import com.torvavel.driver.R;

import app.incoming.alerts.AcceptedResult;
import app.incoming.alerts.ErrorResult;
import app.incoming.alerts.IncompleteResult;
import network.ApiRequestBuilder;
import platform.PlatformApiServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncomingScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    PlatformApiServer api;

    @Before
    public void signIn() throws Exception {
        // A new server each test, with the same token the session sync stores. Its taken map
        // records what each order ended as.
        api = new PlatformApiServer(0, "driver-token", "other-driver");
        syncSession(api.baseUrl());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * The session is stored the same way the app does it, through a fresh MainActivity's channel.
     * The screen's requests then use this token and base URL.
     */
    void syncSession(String baseUrl) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Y1.o_2) main.getRingtonePicker().prefs).call("syncSession",
                Map.of("accessToken", "driver-token", "apiBaseUrl", baseUrl));
    }

    /**
     * The display JSON must be stored before the activity is built, since the screen reads it
     * during setup. Passing null leaves the order unknown.
     */
    CaptainIncomingOrderActivity open(String orderId, String displayJson) {
        if (displayJson != null) {
            app.getSharedPreferences("driver_incoming_order", 0).edit()
                    .putString("display:" + orderId, displayJson).apply();
        }
        // Setting up the screen also starts a START service intent for the order, which some tests
        // read or clear.
        return Robolectric.buildActivity(CaptainIncomingOrderActivity.class,
                new Intent().putExtra("orderId", orderId)).setup().get();
    }

    /** Waits for the screen's background work, then runs what it posted. */
    static void settle(CaptainIncomingOrderActivity screen) throws Exception {
        // get() blocks until the no-op task has run on the screen's executor. Idling the main
        // looper then runs whatever the background work posted, such as toasts and finishing.
        screen.executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void swipe(CaptainIncomingOrderActivity screen, float to) {
        // Each swipe is a down, a move and an up, sent to the track.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The finger goes down at x 10 and moves and lifts at 10 + to. A distance of 100
            // therefore ends at x 110, and 1000 ends at x 1010.
            float x = action == MotionEvent.ACTION_DOWN ? 10 : 10 + to;
            // Down time 0, event time now, y fixed at 30, and no meta state.
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 30, 0);
            screen.swipeTrack.dispatchTouchEvent(event);
        }
    }

    @Test
    public void showsTheStoredOrder() {
        // The stored fields are shown formatted: the number with a "#" prefix, amounts joined to
        // their currency, the distance in a localized line, and RESTAURANT given its own type
        // label.
        CaptainIncomingOrderActivity screen = open("o1", "{\"orderId\":\"o1\",\"orderNumber\":\"1042\","
                + "\"pickupName\":\"Kebab\",\"orderType\":\"RESTAURANT\",\"orderTotal\":\"15000\",\"deliveryFee\":\"2500\","
                + "\"currency\":\"SYP\",\"distanceKm\":\"3.5\",\"actionMode\":\"OFFER\"}");
        assertEquals("طلب مطعم", screen.orderTypeText.getText().toString());
        assertEquals("#1042", screen.orderNumberText.getText().toString());
        assertEquals("Kebab", screen.pickupNameText.getText().toString());
        assertEquals("15000 SYP", screen.orderTotalText.getText().toString());
        assertEquals("2500 SYP", screen.deliveryFeeText.getText().toString());
        assertEquals("المسافة: 3.5 كم", screen.distanceText.getText().toString());
        assertEquals(View.GONE, screen.destinationText.getVisibility());
        assertEquals(View.GONE, screen.countdownText.getVisibility());
        // OFFER mode uses the assigned subtitle and the decline label. Destination and countdown
        // stay hidden because the JSON has no destination or expiry.
        assertEquals(screen.getString(R.string.captain_incoming_subtitle_assigned), screen.subtitleText.getText().toString());
        assertEquals(screen.getString(R.string.captain_incoming_decline), screen.rejectButton.getText().toString());
        // Without a logo URL the bundled logo is shown.
        assertEquals(R.drawable.captain_logo_foreground, shadowOf(screen.restaurantLogo.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());
        // Opening the screen starts the service for its order and sets the static activityRef to
        // this screen.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.torvavel.driver.incoming.START", started.getAction());
        assertEquals("o1", started.getStringExtra("orderId"));
        assertSame(screen, CaptainIncomingOrderActivity.activityRef.get());
    }

    @Test
    public void logoLoadsFromItsUrlAndAFailedOneKeepsTheBundledOne() throws Exception {
        // Port 0 lets the system pick a free port, so the test needs no fixed port.
        HttpServer logos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The bundled logo is read from the source tree, a path relative to the working directory,
        // and served as the remote logo.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/captain_logo_foreground.png"));
        logos.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        logos.start();
        String url = "http://127.0.0.1:" + logos.getAddress().getPort();
        try {
            CaptainIncomingOrderActivity screen = open("o2", "{\"orderId\":\"o2\",\"restaurantLogoUrl\":\"" + url + "/logo.png\"}");
            settle(screen);
            // The loaded bitmap's width of 96 shows the served file replaced the bundled drawable.
            assertEquals(96, ((BitmapDrawable) screen.restaurantLogo.getDrawable()).getBitmap().getWidth());
            app.getSharedPreferences("driver_incoming_order", 0).edit().putString("display:o2",
                    "{\"orderId\":\"o2\",\"restaurantLogoUrl\":\"" + url + "/missing.png\"}").apply();
            // Only /logo.png has a handler, so /missing.png gets a 404 from HttpServer and the
            // screen goes back to the bundled logo.
            screen.onNewIntent(new Intent().putExtra("orderId", "o2"));
            settle(screen);
            assertEquals(R.drawable.captain_logo_foreground, shadowOf(screen.restaurantLogo.getDrawable()).getCreatedFromResId());
        } finally {
            logos.stop(0);
        }
    }

    @Test
    public void countdownShowsTimeLeftAndClosesAtZero() {
        // 125,000 ms is 2 minutes 5 seconds, shown as 02:05, or 02:04 if a second passes. The
        // check therefore only matches the "02:0" prefix.
        long inTwoMinutes = System.currentTimeMillis() + 125_000;
        CaptainIncomingOrderActivity screen = open("o3", "{\"orderId\":\"o3\",\"actionMode\":\"OFFER\","
                + "\"expiresAtEpochMs\":\"" + inTwoMinutes + "\"}");
        assertTrue(screen.countdownText.getText().toString().startsWith("02:0"));
        assertFalse(screen.isFinishing());
        // Clearing keeps the first screen's START intent out of the check on the lapsed screen.
        shadowOf(app).clearStartedServices();
        CaptainIncomingOrderActivity lapsed = open("o4", "{\"orderId\":\"o4\",\"actionMode\":\"OFFER\","
                + "\"expiresAtEpochMs\":\"" + (System.currentTimeMillis() - 1000) + "\"}");
        assertEquals("00:00", lapsed.countdownText.getText().toString());
        assertTrue(lapsed.isFinishing());
        // The lapsed screen first sends its START intent, skipped here. An expiry already past
        // then shows 00:00, finishes the screen and sends RESOLVE.
        shadowOf(app).getNextStartedService();
        assertEquals("com.torvavel.driver.incoming.RESOLVE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void swipeAcceptsTheOrder() throws Exception {
        CaptainIncomingOrderActivity screen = open("o5", "{\"orderId\":\"o5\",\"actionMode\":\"OFFER\"}");
        // A 100-pixel swipe is too short to act. After a second of animation the thumb is back at
        // 0 and no request is in progress.
        swipe(screen, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, screen.swipeThumb.getTranslationX(), 0.01f);
        assertFalse(screen.inProgress.get());
        // A swipe far past the end starts the accept request and shows the progress bar until
        // settle.
        swipe(screen, 1000);
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());
        settle(screen);
        assertEquals("ACCEPTED", api.taken.get("o5"));
        assertEquals(screen.getString(R.string.captain_incoming_accept_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swipeReservesAReservableOrder() throws Exception {
        CaptainIncomingOrderActivity screen = open("o6", "{\"orderId\":\"o6\",\"actionMode\":\"RESERVE\"}");
        // In RESERVE mode the same swipe reserves the order instead of accepting it, and the
        // server records RESERVED.
        swipe(screen, 1000);
        settle(screen);
        assertEquals("RESERVED", api.taken.get("o6"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonDeclinesAndATakenOrderSaysSo() throws Exception {
        CaptainIncomingOrderActivity screen = open("o7", "{\"orderId\":\"o7\",\"actionMode\":\"OFFER\"}");
        screen.rejectButton.performClick();
        settle(screen);
        // Declining records nothing in the server's taken map. It shows the decline toast and
        // closes the screen.
        assertNull(api.taken.get("o7"));
        assertEquals(screen.getString(R.string.captain_incoming_decline_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Marking o8 as taken makes the server answer the decline with its taken-order error.
        api.taken.put("o8", "ACCEPTED");
        CaptainIncomingOrderActivity taken = open("o8", "{\"orderId\":\"o8\",\"actionMode\":\"OFFER\"}");
        taken.rejectButton.performClick();
        settle(taken);
        // That error text is shown in the status line, and the screen still finishes.
        assertEquals("الطلب مأخوذ من كابتن آخر", taken.statusMessage.getText().toString());
        assertTrue(taken.isFinishing());
    }

    @Test
    public void failureLetsTheDriverSwipeAgain() throws Exception {
        // With the server stopped the request cannot connect.
        api.stop();
        CaptainIncomingOrderActivity screen = open("o9", "{\"orderId\":\"o9\",\"actionMode\":\"OFFER\"}");
        swipe(screen, 1000);
        settle(screen);
        // After a connection failure the screen stays open. It clears inProgress, re-enables the
        // track for another swipe and shows the connection error.
        assertFalse(screen.isFinishing());
        assertFalse(screen.inProgress.get());
        assertTrue(screen.swipeTrack.isEnabled());
        assertEquals(View.VISIBLE, screen.statusMessage.getVisibility());
        assertEquals("تعذر الاتصال بالخادم", screen.statusMessage.getText().toString());
    }

    @Test
    public void secondTapWhileARequestRunsIsIgnored() throws Exception {
        CaptainIncomingOrderActivity screen = open("o10", "{\"orderId\":\"o10\",\"actionMode\":\"OFFER\"}");
        // The second submit comes while the first is still in progress and is dropped, even with a
        // different key.
        screen.submitAction("o10", "k1", true);
        screen.submitAction("o10", "k2", true);
        settle(screen);
        assertEquals(screen.getString(R.string.captain_incoming_accept_success), ShadowToast.getTextOfLatestToast());
        // A single toast confirms that only one request ran.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void unknownOrderGetsAMinimalDisplay() {
        // With no stored display the number comes from the id's first eight characters
        // upper-cased: "abcdefghijk" gives "#ABCDEFGH". Missing values show "—".
        CaptainIncomingOrderActivity screen = open("abcdefghijk", null);
        assertEquals("#ABCDEFGH", screen.orderNumberText.getText().toString());
        assertEquals("—", screen.pickupNameText.getText().toString());
        assertEquals("—", screen.orderTotalText.getText().toString());
        // Without an actionMode the button reads reject rather than the OFFER decline label, and
        // the type label is the generic one.
        assertEquals(screen.getString(R.string.captain_incoming_reject), screen.rejectButton.getText().toString());
        assertEquals("طلب توصيل", screen.orderTypeText.getText().toString());
    }

    @Test
    public void reusedScreenHidesAndShowsRowsForEachOrder() {
        // Each order's rows are shown or hidden from its own data, so a row shown for one order
        // does not stay visible for the next.
        CaptainIncomingOrderActivity screen = open("r1", "{\"orderId\":\"r1\",\"destinationArea\":\"Mezzeh\"}");
        assertEquals(View.VISIBLE, screen.destinationText.getVisibility());
        app.getSharedPreferences("driver_incoming_order", 0).edit()
                .putString("display:r2", "{\"orderId\":\"r2\",\"distanceKm\":\"2\"}").apply();
        // onNewIntent switches the screen to the new order id and reloads its display.
        screen.onNewIntent(new Intent().putExtra("orderId", "r2"));
        assertEquals(View.GONE, screen.destinationText.getVisibility());
        assertEquals(View.VISIBLE, screen.distanceText.getVisibility());
        assertEquals("r2", screen.orderId);
        screen.onNewIntent(new Intent().putExtra("orderId", "r1"));
        assertEquals(View.VISIBLE, screen.destinationText.getVisibility());
        assertEquals(View.GONE, screen.distanceText.getVisibility());
    }

    @Test
    public void eachAnswerMapsToAResult() throws Exception {
        // The builder reads the stored session, so its requests go to the test server with the
        // driver token.
        ApiRequestBuilder api = new ApiRequestBuilder(app);
        assertEquals(new AcceptedResult("ACCEPTED"), api.request("/drivers/orders/m1/accept", "key"));
        // This reserve answer comes back as the taken-order error text.
        assertEquals(new ErrorResult("الطلب مأخوذ من كابتن آخر"), api.request("/drivers/orders/m1/reserve"));
        // A path the server does not serve gives an incomplete result that is not retryable.
        IncompleteResult failure = (IncompleteResult) api.request("/drivers/orders/m1/unknown");
        assertFalse(failure.retryable);
        // Pointing the session at port 1 makes the request fail to connect, which is marked
        // retryable.
        syncSession("http://127.0.0.1:1");
        assertTrue(((IncompleteResult) api.request("/drivers/orders/m1/accept")).retryable);
        // Without a stored access token the request is not retryable.
        app.getSharedPreferences("driver_incoming_order", 0).edit().remove("access_token").apply();
        assertFalse(((IncompleteResult) api.request("/drivers/orders/m1/accept")).retryable);
    }
}
