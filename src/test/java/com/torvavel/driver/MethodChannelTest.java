/*
 * Robolectric tests for the handler behind the app's Dart method channel, run against a
 * MainActivity started with an orderId extra. Each call builds an argument map and hands it to the
 * handler reached through the activity's ringtone picker. The tests then check the results, the
 * stored preferences in "driver_incoming_order", the activities and services started, and the
 * messages sent back on the channel. The calls cover ringtone picking, full-screen intent
 * permission, incoming order start, resolve and clear, session sync, and the launch order id.
 */
package com.torvavel.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity, controller
     * and channel handle built from these fields.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads; mode 0 is Context.MODE_PRIVATE. Tests seed it and
     * read it back to see what the channel stored.
     */
    final SharedPreferences prefs = app.getSharedPreferences("driver_incoming_order", 0);
    /**
     * The padded " launch-1 " lets launchOrderReachesTheFlutterSide check that the launch order id
     * is trimmed before the Dart side asks for it.
     */
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("orderId", " launch-1 ")).setup();
    final MainActivity main = controller.get();
    final Y1.o_2 channel = (Y1.o_2) main.getRingtonePicker().prefs;

    /** A call from the Dart side, with key, value pairs as its arguments. */
    G1.o_2 call(String method, Object... pairs) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating key, value pairs, so "orderId", "o-1" becomes
        // {orderId=o-1}. An odd count throws on pairs[i + 1], and a repeated key keeps its last
        // value.
        for (int i = 0; i < pairs.length; i += 2) {
            arguments.put((String) pairs[i], pairs[i + 1]);
        }
        return channel.call(method, arguments);
    }

    Intent nextServiceIntent() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * A missing entry reads as an empty JSON object, so any getString on an unstored order fails
     * the test rather than returning null.
     */
    JSONObject display(String orderId) throws Exception {
        return new JSONObject(prefs.getString("display:" + orderId, "{}"));
    }

    @Test
    public void createsTheFlutterSidesChannels() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("delivery_notes"));
        assertNotNull(manager.getNotificationChannel("customer_chat"));
    }

    @Test
    public void ringtoneMethods() {
        // Nothing is stored yet, so the first read reports the default tone.
        Map<?, ?> info = (Map<?, ?>) call("getRingtone").value;
        assertEquals(Boolean.TRUE, info.get("isDefault"));
        G1.o_2 pick = call("pickRingtone");
        // The pick call opens the system ringtone picker for a result with request code 72002, and
        // the pick stays unanswered until that result arrives.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(72002, picker.requestCode);
        // A second pick while the first is still open is answered with the "busy" error right
        // away.
        assertEquals("busy", call("pickRingtone").errorCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        // Delivering RESULT_OK with a picked URI completes the first pick. The URI is also saved
        // under "ringtone_uri", so a later getRingtone returns the same map.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        info = (Map<?, ?>) pick.value;
        assertEquals(tone.toString(), info.get("uri"));
        assertEquals(Boolean.FALSE, info.get("isDefault"));
        assertEquals("نغمة مخصصة", info.get("title"));
        assertEquals(tone.toString(), prefs.getString("ringtone_uri", null));
        assertEquals(info, call("getRingtone").value);
        // Resetting answers with the default-tone map and removes the stored URI.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("resetRingtone").value).get("isDefault"));
        assertNull(prefs.getString("ringtone_uri", null));
    }

    @Test
    public void pickerCancelledOrNonePicked() {
        // A stored tone makes a cancelled pick answer with that tone's URI rather than the
        // default.
        prefs.edit().putString("ringtone_uri", "content://tone/1").apply();
        G1.o_2 cancelled = call("pickRingtone");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("content://tone/1", ((Map<?, ?>) cancelled.value).get("uri"));
        G1.o_2 none = call("pickRingtone");
        // RESULT_OK with no picked-URI extra counts as choosing the default tone.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) none.value).get("isDefault"));
    }

    @Test
    public void fullScreenIntentMethods() {
        // This class installs no FullScreenAllowed shadow, so the permission check reports false
        // here.
        assertEquals(Boolean.FALSE, call("canUseFullScreenIntent").value);
        // Opening the settings starts the platform's full-screen-intent page, with a package: URI
        // for the app's own package.
        assertEquals(Boolean.TRUE, call("openFullScreenIntentSettings").value);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        assertEquals("package:com.torvavel.driver", settings.getDataString());
        // A method name the handler does not know is reported as not implemented rather than as an
        // error.
        assertTrue(call("noSuchMethod").notImplemented);
    }

    @Test
    public void orderMethods() throws Exception {
        // The order id is trimmed before use. Display fields such as pickupName are stored as JSON
        // under "display:" plus that id, and the START service intent carries the trimmed id.
        assertTrue(call("start", "orderId", " o-1 ", "pickupName", "Kebab").answered);
        assertEquals("Kebab", display("o-1").getString("pickupName"));
        Intent start = nextServiceIntent();
        assertEquals("com.torvavel.driver.incoming.START", start.getAction());
        assertEquals("o-1", start.getStringExtra("orderId"));

        call("resolve", "orderId", "o-1");
        assertEquals("com.torvavel.driver.incoming.RESOLVE", nextServiceIntent().getAction());
        // A resolve without an orderId is rejected with "bad_args" and starts no service.
        assertEquals("bad_args", call("resolve").errorCode);

        // The pending ids are read from the stored string set and returned as a list, two entries
        // for a two-element set.
        prefs.edit().putStringSet("pending_order_ids", Set.of("p1")).apply();
        assertEquals(List.of("p1"), call("pendingIds").value);
        prefs.edit().putStringSet("pending_order_ids", Set.of("p1", "p2")).apply();
        assertEquals(2, ((List<?>) call("pendingIds").value).size());

        CaptainIncomingOrderActivity screen = Robolectric.buildActivity(CaptainIncomingOrderActivity.class,
                new Intent().putExtra("orderId", "p1")).setup().get();
        // Building the screen starts its own START service intent, so the queue is emptied first
        // and the next intent checked is the one clearAll sends.
        shadowOf(app).clearStartedServices();
        // clearAll finishes the open incoming-order screen and sends a CLEAR intent to the
        // service.
        call("clearAll");
        assertTrue(screen.isFinishing());
        assertEquals("com.torvavel.driver.incoming.CLEAR", nextServiceIntent().getAction());
    }

    @Test
    public void startArguments() throws Exception {
        // The numeric deliveryFee and distanceKm are stored as strings: 2500 becomes "2500" and
        // 2.5 becomes "2.5".
        call("start", "orderId", "abcdefghijk", "deliveryFee", 2500, "orderTotal", "9000", "distanceKm", 2.5,
                "expiresAt", "2024-01-01T10:00:00Z");
        JSONObject shown = display("abcdefghijk");
        assertEquals("2500", shown.getString("deliveryFee"));
        assertEquals("9000", shown.getString("orderTotal"));
        assertEquals("2.5", shown.getString("distanceKm"));
        // Without a currency argument SYP is filled in. Without an actionMode, OFFER is filled in.
        assertEquals("SYP", shown.getString("currency"));
        // The order number is derived from the id: its first eight characters upper-cased,
        // "abcdefghijk" giving "ABCDEFGH".
        assertEquals("ABCDEFGH", shown.getString("orderNumber"));
        assertEquals("OFFER", shown.getString("actionMode"));
        // The ISO-8601 expiresAt instant is converted to epoch milliseconds when no
        // expiresAtEpochMs is given.
        assertEquals(1704103200000L, shown.getLong("expiresAtEpochMs"));
        // When both are given, expiresAtEpochMs wins over expiresAt, and a passed currency
        // replaces the SYP default.
        call("start", "orderId", "e", "expiresAtEpochMs", 1700000000000L, "expiresAt", "2024-01-01T10:00:00Z",
                "currency", "USD");
        assertEquals(1700000000000L, display("e").getLong("expiresAtEpochMs"));
        assertEquals("USD", display("e").getString("currency"));
        // An expiresAt made only of digits is taken as epoch milliseconds as it stands.
        call("start", "orderId", "t", "expiresAt", "1700000000000");
        assertEquals(1700000000000L, display("t").getLong("expiresAtEpochMs"));
        // An orderId that is blank after trimming is rejected.
        assertEquals("bad_args", call("start", "orderId", "  ").errorCode);
    }

    @Test
    public void sessionMethods() {
        // The base URL is stored with its surrounding spaces and trailing slashes removed.
        assertEquals(Boolean.TRUE, call("syncSession", "accessToken", "tok", "refreshToken", "ref",
                "apiBaseUrl", " https://api.example.test/v1// ").value);
        assertEquals("tok", prefs.getString("access_token", null));
        assertEquals("https://api.example.test/v1", prefs.getString("api_base_url", null));
        // A blank access token or a missing apiBaseUrl is rejected. A rejected sync leaves the
        // earlier stored token in place.
        assertEquals("bad_args", call("syncSession", "accessToken", " ", "apiBaseUrl", "https://x").errorCode);
        assertEquals("bad_args", call("syncSession", "accessToken", "tok2").errorCode);
        assertEquals("tok", prefs.getString("access_token", null));
        // clearSession removes all three session keys: access token, refresh token and base URL.
        assertEquals(Boolean.TRUE, call("clearSession").value);
        assertFalse(prefs.contains("access_token") || prefs.contains("refresh_token") || prefs.contains("api_base_url"));
    }

    @Test
    public void launchOrderReachesTheFlutterSide() {
        // The launch intent's padded order id comes back trimmed.
        assertEquals("launch-1", call("takeLaunchOrderId").value);
        // A new intent on the running activity is forwarded at once as an "opened" message
        // carrying its orderId.
        controller.newIntent(new Intent().putExtra("orderId", "later-2"));
        assertEquals("opened", channel.sent.get(0).a);
        assertEquals("later-2", channel.sent.get(0).a("orderId"));
    }
}
