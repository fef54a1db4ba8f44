package app.incoming.alerts;

import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/** What a push data message carries, and the event types and statuses the alerts act on. */
public final class NotificationPayloads {
    /** The keys that hold the order id, in the order they are read. */
    private static final Set<String> ORDER_ID_KEYS = SetsKt.setOf("orderId", "order_id");
    private static final Set<String> EVENT_TYPE_KEYS = SetsKt.setOf("eventType", "event_type");
    /** Event types that offer an order to the driver. */
    public static final Set<String> offerTypes = SetsKt.setOf("DRIVER_ASSIGNMENT_OFFER", "DRIVER_RESERVABLE_ORDER");
    /** Event types that withdraw an order from the driver. */
    public static final Set<String> cancellationTypes = SetsKt.setOf("ORDER_CANCELLED", "DRIVER_ASSIGNMENT_CANCELLED");
    /** Upper-case statuses of an order that no longer wants a driver. */
    public static final Set<String> inactiveStatuses = SetsKt.setOf("CANCELLED", "DELIVERED", "COMPLETED");

    public static String getOrderId(Map<String, String> data) {
        return first(data, ORDER_ID_KEYS);
    }

    public static String getEventType(Map<String, String> data) {
        return first(data, EVENT_TYPE_KEYS);
    }

    /** The first of the keys with a non-blank value, trimmed; null when there is none. */
    private static String first(Map<String, String> data, Set<String> keys) {
        for (String key : keys) {
            String value = data.get(key);
            if (value != null && !StringsKt.isBlank(value)) {
                return StringsKt.trim((CharSequence) value).toString();
            }
        }
        return null;
    }
}
