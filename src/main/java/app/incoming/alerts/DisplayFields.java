/*
 * Rebuilds an IncomingOrderDisplay from a map of stored string fields, trimming each value and
 * filling in defaults for the order number, currency and action mode.
 */
package app.incoming.alerts;

import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

public final class DisplayFields {
    /**
     * The display back from the fields that OrderStore.saveDisplayOrder stored; null without an
     * orderId. Blank fields count as absent, and the defaults are those of the push messages.
     */
    public static IncomingOrderDisplay toDisplay(Map<String, String> fields) {
        String orderId = field(fields, "orderId");
        // Without an order id there is nothing to show or answer, so no display is built.
        if (orderId == null) {
            return null;
        }
        String orderNumber = field(fields, "orderNumber");
        String currency = field(fields, "currency");
        String actionMode = field(fields, "actionMode");
        String expiresAt = field(fields, "expiresAtEpochMs");
        // With no orderNumber, id "a1b2c3d4e5" gives "A1B2C3D4". An expiry that is not a whole
        // number becomes null, as do absent optional fields.
        return new IncomingOrderDisplay(orderId, field(fields, "offerId"),
                orderNumber != null ? orderNumber : StringsKt.take(orderId, 8).toUpperCase(Locale.ROOT),
                field(fields, "pickupName"), field(fields, "orderType"), field(fields, "orderLabelAr"),
                field(fields, "deliveryFee"), field(fields, "orderTotal"), currency != null ? currency : "SYP",
                field(fields, "distanceKm"), field(fields, "destinationArea"), field(fields, "restaurantLogoUrl"),
                actionMode != null ? actionMode : "OFFER", expiresAt != null ? StringsKt.toLongOrNull(expiresAt) : null);
    }

    private static String field(Map<String, String> fields, String key) {
        String value = fields.get(key);
        // Null, empty and whitespace-only values all read as absent; any other value loses its
        // leading and trailing whitespace.
        return value == null || StringsKt.isBlank(value) ? null : StringsKt.trim((CharSequence) value).toString();
    }
}
