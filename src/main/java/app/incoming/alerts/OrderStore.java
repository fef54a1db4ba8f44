/*
 * Keeps incoming-order data in SharedPreferences. It stores display snapshots as JSON under
 * display:<orderId> keys, a string set of pending order ids, and per-order JSON entries plus a
 * comma-terminated notification_ids list. getInstance lazily builds a singleton with the no-arg
 * constructor, so prefs stays null until getPrefs fills it from the messaging prefs file. Methods
 * that read prefs directly therefore need the Context constructor or an earlier getPrefs call.
 * Stored JSON is turned back into nested HashMaps and ArrayLists by toJsonMap and toJsonList.
 */
package app.incoming.alerts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.OrderResult;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/** Provides access to the stored driver order preferences. */
public final class OrderStore {
    /**
     * Set only by getInstance; the Context constructor does not assign it.
     */
    public static OrderStore instance;

    /**
     * Null after the no-arg constructor until getPrefs assigns it.
     */
    public SharedPreferences prefs;

    public OrderStore(Context context) {
        // Opens the app-private driver_incoming_order file through the application context.
        this.prefs = context.getApplicationContext().getSharedPreferences(
                        "driver_incoming_order", Context.MODE_PRIVATE);
    }

    public OrderStore() {}

    /**
     * Builds through the no-arg constructor, so the returned store starts with prefs null.
     */
    public static OrderStore getInstance() {
        if (instance == null) {
            instance = new OrderStore();
        }
        return instance;
    }

    public String getRingtoneUri() {
        String uri = prefs.getString("ringtone_uri", null);
        // An unset, empty or whitespace-only value returns null. Otherwise the trimmed text is
        // returned, so "  a  " gives "a".
        if (uri == null || StringsKt.trim((CharSequence) uri).toString().isEmpty()) {
            return null;
        }
        return StringsKt.trim((CharSequence) uri).toString();
    }

    /**
     * Writes one JSON object per order under display:<orderId>. The three core fields are always
     * put into the map; optional ones go in only when non-blank, and the expiry only when it is
     * positive.
     */
    public void saveDisplayOrder(IncomingOrderDisplay display) {
        try {
            JSONObject data = new JSONObject();

            // Insertion-ordered map sized for the three core pairs, which MapsKt.toMap copies into
            // it.
            Map<String, String> fields = new LinkedHashMap<>(MapsKt.mapCapacity(3));
            MapsKt.toMap(
                    new Pair[] {
                        new Pair<>("orderId", display.orderId),
                        new Pair<>("orderNumber", display.orderNumber),
                        new Pair<>("actionMode", display.actionMode)
                    },
                    fields);

            if (display.offerId != null && !StringsKt.isBlank(display.offerId)) {
                fields.put("offerId", display.offerId);
            }
            if (display.pickupName != null && !StringsKt.isBlank(display.pickupName)) {
                fields.put("pickupName", display.pickupName);
            }
            if (display.orderType != null && !StringsKt.isBlank(display.orderType)) {
                fields.put("orderType", display.orderType);
            }
            if (display.orderLabelAr != null && !StringsKt.isBlank(display.orderLabelAr)) {
                fields.put("orderLabelAr", display.orderLabelAr);
            }
            if (display.deliveryFee != null && !StringsKt.isBlank(display.deliveryFee)) {
                fields.put("deliveryFee", display.deliveryFee);
            }
            if (display.orderTotal != null && !StringsKt.isBlank(display.orderTotal)) {
                fields.put("orderTotal", display.orderTotal);
            }
            // Unlike the other fields, currency gets no null check, so it must be non-null here.
            if (!StringsKt.isBlank(display.currency)) {
                fields.put("currency", display.currency);
            }
            if (display.distanceKm != null && !StringsKt.isBlank(display.distanceKm)) {
                fields.put("distanceKm", display.distanceKm);
            }
            if (display.destinationArea != null && !StringsKt.isBlank(display.destinationArea)) {
                fields.put("destinationArea", display.destinationArea);
            }
            if (display.restaurantLogoUrl != null && !StringsKt.isBlank(display.restaurantLogoUrl)) {
                fields.put("restaurantLogoUrl", display.restaurantLogoUrl);
            }
            // Expiry is stored as decimal text, so 5000 becomes "5000". Null, zero and negative
            // values are left out.
            if (display.expiresAtEpochMs != null && display.expiresAtEpochMs > 0) {
                fields.put("expiresAtEpochMs", String.valueOf(display.expiresAtEpochMs));
            }

            for (Map.Entry<String, String> entry : fields.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }

            // Saving the same orderId again overwrites the earlier snapshot. The display: prefix
            // is what clearDisplayOrders matches on.
            String displayKey = "display:".concat(display.orderId);
            prefs.edit().putString(displayKey, data.toString()).apply();
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, including JSONException, without a throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    public void clearDisplayOrders() {
        // Collects every display: removal into one editor and applies them together; all other
        // keys stay.
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("display:")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Builds a message payload from the JSON stored under the given key. */
    public HashMap<String, Object> buildPendingPayload(String orderId) {
        // The key is the bare order id, with no prefix, read through getPrefs so it also works
        // after the no-arg constructor.
        String json = getPrefs().getString(orderId, null);
        if (json == null) return null;
        try {
            HashMap<String, Object> out = new HashMap<>(1);
            HashMap<String, Object> msg = toJsonMap(new JSONObject(json));
            // Gives the shape {message: {stored fields..., to: orderId}}; a stored field named to
            // is overwritten.
            msg.put("to", orderId);
            out.put("message", msg);
            return out;
        } catch (JSONException e) {
            // Malformed JSON is logged and yields null, the same result as a missing key.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recursively converts nested arrays and objects while keeping element order. Scalars,
     * including JSONObject.NULL, are added as get returns them.
     */
    public static ArrayList<Object> toJsonList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toJsonList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toJsonMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Recurses like toJsonList, but the HashMap does not keep the JSON key order.
     */
    public static HashMap<String, Object> toJsonMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toJsonList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toJsonMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Falls back to the messaging prefs file through OrderResult.appContext only when prefs is
     * null. After the Context constructor it returns driver_incoming_order instead.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs =
                    OrderResult.appContext.getSharedPreferences(
                            "io.flutter.plugins.firebase.messaging", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public LinkedHashSet<String> getPendingOrderIds() {
        // A missing key gives the empty default; a null result is also replaced with an empty set.
        Set<String> raw = prefs.getStringSet("pending_order_ids", SetsKt.emptySet());
        if (raw == null) {
            raw = SetsKt.emptySet();
        }
        Collection<String> filtered = new ArrayList<>();
        for (String id : raw) {
            // Drops blank ids. The LinkedHashSet keeps the order in which the stored set iterates.
            if (!StringsKt.isBlank(id)) {
                filtered.add(id);
            }
        }
        return new LinkedHashSet<>(filtered);
    }

    public void removeNotification(String orderId) {
        // Deletes the per-order entry first, then strips the order id from notification_ids.
        getPrefs().edit().remove(orderId).apply();
        String ids = getPrefs().getString("notification_ids", "");
        if (!ids.isEmpty()) {
            // Expects ids to be comma-terminated, as in "a,b,". Removing "a" leaves "b,"; only the
            // whole id goes, so "ba," stays.
            ids = ids.replaceAll("(?<=^|,)" + Pattern.quote(orderId) + ",", "");
            getPrefs().edit().putString("notification_ids", ids).apply();
        }
    }

    public void setPendingOrderIds(Set<String> ids) {
        // Stores a HashSet copy, so any insertion order of the ids passed in is not kept.
        prefs.edit().putStringSet("pending_order_ids", new HashSet<>(ids)).apply();
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T does nothing at run time, and the original throwable
        // propagates as is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
