/*
 * Handles incoming push messages for the driver app. An order offer becomes an
 * IncomingOrderDisplay, which is stored through OrderStore and handed to
 * CaptainIncomingOrderService with a START intent. A message that marks an order as finished
 * resolves that order and sends a RESOLVE intent to the same service. Each message is first read
 * through NotificationPayloads for its order id and event type. The offer branch runs first, and
 * if its status checks reject the message, control falls through to the terminal check. New push
 * tokens go to the shared PushTokenStore instance.
 */
package com.torvavel.driver.incoming;

import app.incoming.alerts.IncomingOrderDisplay;
import app.incoming.alerts.NotificationPayloads;
import app.incoming.alerts.OrderStore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import base.OrderResult;

/**
 * Runs as a FirebaseMessagingService, so the platform calls onMessageReceived for each data
 * message and onNewToken when the registration token changes.
 */
public final class DriverFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // The payload is a flat map of string keys to string values, so every field below is read
        // as text and parsed or trimmed here.
        Map<String, String> data = remoteMessage.getData();
        String orderId = NotificationPayloads.getOrderId(data);
        // A message with no order id is ignored entirely: it reaches neither the offer path nor
        // the terminal path.
        if (orderId == null) {
            return;
        }
        String eventType = NotificationPayloads.getEventType(data);
        // Labelled block: a `break offer` inside it skips display building and the START intent,
        // and continues with the terminal check below. A rejected offer can still resolve a
        // pending order that way.
        offer:
        {
            if (eventType != null && NotificationPayloads.offerTypes.contains(eventType)
                    && NotificationPayloads.getOrderId(data) != null) {
                // The status is only trimmed here. It is upper-cased only for the set lookup, and
                // a blank or missing status never blocks the offer.
                String rawStatus = data.get("status");
                String status = rawStatus != null ? StringsKt.trim((CharSequence) rawStatus).toString() : null;
                if (status == null) {
                    status = "";
                }
                if (status.length() > 0
                        && NotificationPayloads.inactiveStatuses.contains(status.toUpperCase(Locale.ROOT))) {
                    break offer;
                }
                // Only assignment offers check offerStatus. A missing or blank value is treated
                // like PENDING, and the comparison ignores case, so "pending" passes while
                // "EXPIRED" breaks out to the terminal check.
                if (eventType.equals("DRIVER_ASSIGNMENT_OFFER")) {
                    String rawOfferStatus = data.get("offerStatus");
                    String offerStatus = rawOfferStatus != null
                            ? StringsKt.trim((CharSequence) rawOfferStatus).toString().toUpperCase(Locale.ROOT)
                            : null;
                    if (offerStatus == null) {
                        offerStatus = "";
                    }
                    if (offerStatus.length() > 0 && !offerStatus.equals("PENDING")) {
                        break offer;
                    }
                }

                String displayOrderId = NotificationPayloads.getOrderId(data);
                IncomingOrderDisplay display;
                if (displayOrderId == null) {
                    display = null;
                } else {
                    // The order number comes from "orderNumber", then "order_number", then the
                    // order id. At each step a blank value counts as absent.
                    String orderNumber = null;
                    String rawOrderNumber = data.get("orderNumber");
                    if (rawOrderNumber != null) {
                        orderNumber = StringsKt.trim((CharSequence) rawOrderNumber).toString();
                        if (orderNumber.length() <= 0) {
                            orderNumber = null;
                        }
                    }
                    if (orderNumber == null) {
                        String fallbackOrderNumber = data.get("order_number");
                        if (fallbackOrderNumber != null) {
                            orderNumber = StringsKt.trim((CharSequence) fallbackOrderNumber).toString();
                            if (orderNumber.length() <= 0) {
                                orderNumber = null;
                            }
                        }
                        if (orderNumber == null) {
                            // Short order number derived from the first characters of the order id
                            orderNumber = displayOrderId.substring(0, Math.min(displayOrderId.length(), 8))
                                    .toUpperCase(Locale.ROOT);
                        }
                    }

                    // The order type comes from "orderType", or from "orderSourceType" when that
                    // key is missing or blank. With neither present, it stays null.
                    String orderType = null;
                    String rawOrderType = data.get("orderType");
                    if (rawOrderType != null) {
                        orderType = StringsKt.trim((CharSequence) rawOrderType).toString();
                        if (orderType.length() <= 0) {
                            orderType = null;
                        }
                    }
                    if (orderType == null) {
                        String sourceType = data.get("orderSourceType");
                        if (sourceType != null) {
                            orderType = StringsKt.trim((CharSequence) sourceType).toString();
                            if (orderType.length() <= 0) {
                                orderType = null;
                            }
                        }
                    }

                    // The first of the four deadline keys that is present wins. A present but
                    // blank value still stops the chain, and it then yields a null deadline rather
                    // than trying the next key.
                    String expiresAt = data.get("expiresAt");
                    if (expiresAt == null) {
                        expiresAt = data.get("expires_at");
                        if (expiresAt == null) {
                            expiresAt = data.get("responseDeadline");
                            if (expiresAt == null) {
                                expiresAt = data.get("response_deadline");
                            }
                        }
                    }
                    Long expiresAtMillis;
                    if (expiresAt != null && !StringsKt.isBlank(expiresAt)) {
                        // A plain integer is read as a Unix timestamp. Any other text is tried as
                        // an ISO-8601 instant.
                        Long parsed = StringsKt.toLongOrNull(expiresAt);
                        if (parsed != null) {
                            long value = parsed.longValue();
                            // Values below 10^10 are epoch seconds, larger ones are milliseconds
                            expiresAtMillis = value < 10000000000L ? value * 1000L : value;
                        } else {
                            try {
                                // Instant.parse accepts ISO-8601 text in UTC form ending in Z.
                                // Text it cannot parse leaves the deadline null instead of failing
                                // the whole message.
                                expiresAtMillis = Instant.parse(expiresAt).toEpochMilli();
                            } catch (Exception e) {
                                expiresAtMillis = null;
                            }
                        }
                    } else {
                        expiresAtMillis = null;
                    }

                    // The delivery fee, order total and distance are kept as trimmed text, not
                    // numbers. Each reads its camelCase key first, then its alternate key, and
                    // stays null when both are absent or blank.
                    String deliveryFee = null;
                    String rawDeliveryFee = data.get("deliveryFee");
                    if (rawDeliveryFee != null) {
                        deliveryFee = StringsKt.trim((CharSequence) rawDeliveryFee).toString();
                        if (deliveryFee.length() <= 0) {
                            deliveryFee = null;
                        }
                    }
                    if (deliveryFee == null) {
                        String fallbackFee = data.get("delivery_fee");
                        if (fallbackFee != null) {
                            deliveryFee = StringsKt.trim((CharSequence) fallbackFee).toString();
                            if (deliveryFee.length() <= 0) {
                                deliveryFee = null;
                            }
                        }
                    }

                    String orderTotal = null;
                    String rawOrderTotal = data.get("orderTotal");
                    if (rawOrderTotal != null) {
                        orderTotal = StringsKt.trim((CharSequence) rawOrderTotal).toString();
                        if (orderTotal.length() <= 0) {
                            orderTotal = null;
                        }
                    }
                    if (orderTotal == null) {
                        String fallbackTotal = data.get("total");
                        if (fallbackTotal != null) {
                            orderTotal = StringsKt.trim((CharSequence) fallbackTotal).toString();
                            if (orderTotal.length() <= 0) {
                                orderTotal = null;
                            }
                        }
                    }

                    String distanceKm = null;
                    String rawDistance = data.get("distanceKm");
                    if (rawDistance != null) {
                        distanceKm = StringsKt.trim((CharSequence) rawDistance).toString();
                        if (distanceKm.length() <= 0) {
                            distanceKm = null;
                        }
                    }
                    if (distanceKm == null) {
                        String fallbackDistance = data.get("deliveryDistanceKm");
                        if (fallbackDistance != null) {
                            distanceKm = StringsKt.trim((CharSequence) fallbackDistance).toString();
                            if (distanceKm.length() <= 0) {
                                distanceKm = null;
                            }
                        }
                    }

                    // An explicit actionMode wins. Otherwise DRIVER_RESERVABLE_ORDER events
                    // default to RESERVE and every other offer type defaults to OFFER.
                    String actionMode = null;
                    String rawActionMode = data.get("actionMode");
                    if (rawActionMode != null) {
                        actionMode = StringsKt.trim((CharSequence) rawActionMode).toString();
                        if (actionMode.length() <= 0) {
                            actionMode = null;
                        }
                    }
                    if (actionMode == null) {
                        String currentType = NotificationPayloads.getEventType(data);
                        if (currentType == null ? false : currentType.equals("DRIVER_RESERVABLE_ORDER")) {
                            actionMode = "RESERVE";
                        } else {
                            actionMode = "OFFER";
                        }
                    }

                    // A blank offerId does not fall back to offer_id
                    String offerId;
                    String rawOfferId = data.get("offerId");
                    // The condition groups as (both keys null) or (trimmed value empty). When both
                    // keys are missing, the trim is skipped and offerId is set to null directly.
                    // When a key is present, its trimmed text is assigned inside the condition and
                    // kept unless it is empty.
                    if (rawOfferId == null && (rawOfferId = data.get("offer_id")) == null
                            || (offerId = StringsKt.trim((CharSequence) rawOfferId).toString()).length() == 0) {
                        offerId = null;
                    }

                    // The pickup name uses "pickupName" first, then "restaurantName".
                    String pickupName = null;
                    String rawPickupName = data.get("pickupName");
                    if (rawPickupName != null) {
                        pickupName = StringsKt.trim((CharSequence) rawPickupName).toString();
                        if (pickupName.length() <= 0) {
                            pickupName = null;
                        }
                    }
                    if (pickupName == null) {
                        String restaurantName = data.get("restaurantName");
                        if (restaurantName != null) {
                            pickupName = StringsKt.trim((CharSequence) restaurantName).toString();
                            if (pickupName.length() <= 0) {
                                pickupName = null;
                            }
                        }
                    }

                    // The order label has no alternate key, so a missing or blank "orderLabelAr"
                    // leaves it null.
                    String orderLabel = null;
                    String rawOrderLabel = data.get("orderLabelAr");
                    if (rawOrderLabel != null) {
                        orderLabel = StringsKt.trim((CharSequence) rawOrderLabel).toString();
                        if (orderLabel.length() <= 0) {
                            orderLabel = null;
                        }
                    }

                    String currency = null;
                    String rawCurrency = data.get("currency");
                    if (rawCurrency != null) {
                        currency = StringsKt.trim((CharSequence) rawCurrency).toString();
                        if (currency.length() <= 0) {
                            currency = null;
                        }
                    }
                    // When the currency is missing or blank, it defaults to "SYP", so the display
                    // never carries a null currency.
                    if (currency == null) {
                        currency = "SYP";
                    }

                    // The destination area reads "destinationArea", then "deliveryArea". The logo
                    // URL below reads "restaurantLogoUrl", then "logoUrl".
                    String destinationArea = null;
                    String rawDestinationArea = data.get("destinationArea");
                    if (rawDestinationArea != null) {
                        destinationArea = StringsKt.trim((CharSequence) rawDestinationArea).toString();
                        if (destinationArea.length() <= 0) {
                            destinationArea = null;
                        }
                    }
                    if (destinationArea == null) {
                        String deliveryArea = data.get("deliveryArea");
                        if (deliveryArea != null) {
                            destinationArea = StringsKt.trim((CharSequence) deliveryArea).toString();
                            if (destinationArea.length() <= 0) {
                                destinationArea = null;
                            }
                        }
                    }

                    String logoUrl = null;
                    String rawLogoUrl = data.get("restaurantLogoUrl");
                    if (rawLogoUrl != null) {
                        logoUrl = StringsKt.trim((CharSequence) rawLogoUrl).toString();
                        if (logoUrl.length() <= 0) {
                            logoUrl = null;
                        }
                    }
                    if (logoUrl == null) {
                        String fallbackLogoUrl = data.get("logoUrl");
                        if (fallbackLogoUrl != null) {
                            logoUrl = StringsKt.trim((CharSequence) fallbackLogoUrl).toString();
                            if (logoUrl.length() <= 0) {
                                logoUrl = null;
                            }
                        }
                    }

                    // Upper-casing makes a payload value such as "reserve" match the defaults, so
                    // the display always holds an upper-case mode.
                    String upperActionMode = actionMode.toUpperCase(Locale.ROOT);
                    display = new IncomingOrderDisplay(displayOrderId, offerId, orderNumber, pickupName, orderType,
                            orderLabel, deliveryFee, orderTotal, currency, distanceKm, destinationArea, logoUrl,
                            upperActionMode, expiresAtMillis);
                }
                if (display != null) {
                    // The display is stored before the START intent is sent. The intent itself
                    // carries only the order id.
                    new OrderStore(this).saveDisplayOrder(display);
                }
                Intent intent = new Intent(this, CaptainIncomingOrderService.class);
                intent.setAction("com.torvavel.driver.incoming.START");
                // The order id is trimmed for the extra. A blank id is left out, so the service
                // receives START with no orderId.
                if (!StringsKt.isBlank(orderId)) {
                    intent.putExtra("orderId", StringsKt.trim((CharSequence) orderId).toString());
                }
                // On Android 8.0 and later this starts the service in the foreground state, and
                // the service must then call startForeground within the platform's time limit.
                ContextCompat.startForegroundService(this, intent);
                // A shown offer ends handling here, so an accepted offer is never also checked as
                // terminal.
                return;
            }
        }

        // An order counts as finished when the event is a cancellation type, the upper-cased
        // status is an inactive status, or offerStatus is EXPIRED, REJECTED, ACCEPTED or
        // CANCELLED.
        boolean terminal;
        if (NotificationPayloads.getOrderId(data) == null) {
            terminal = false;
        } else {
            String currentType = NotificationPayloads.getEventType(data);
            if (currentType == null || !NotificationPayloads.cancellationTypes.contains(currentType)) {
                String rawStatus = data.get("status");
                String status = rawStatus != null
                        ? StringsKt.trim((CharSequence) rawStatus).toString().toUpperCase(Locale.ROOT)
                        : null;
                if (status == null) {
                    status = "";
                }
                if (!NotificationPayloads.inactiveStatuses.contains(status)) {
                    String rawOfferStatus = data.get("offerStatus");
                    String offerStatus = rawOfferStatus != null
                            ? StringsKt.trim((CharSequence) rawOfferStatus).toString().toUpperCase(Locale.ROOT)
                            : null;
                    if (offerStatus == null) {
                        // A missing offer status never counts as terminal.
                        offerStatus = "";
                    }
                    // The check ignores case, so "accepted" in the payload also ends the order.
                    terminal = SetsKt.setOf("EXPIRED", "REJECTED", "ACCEPTED", "CANCELLED").contains(offerStatus);
                } else {
                    terminal = true;
                }
            } else {
                terminal = true;
            }
        }
        if (terminal) {
            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences("driver_incoming_order", Context.MODE_PRIVATE);
            Set<String> emptyIds = SetsKt.emptySet();
            // A missing key yields the empty default. The set is copied into a list instead of
            // being changed, since Android does not allow changes to a set returned by
            // getStringSet.
            Set<String> pending = sharedPreferences.getStringSet("pending_order_ids", emptyIds);
            Set<String> pendingIds = pending != null ? pending : emptyIds;
            ArrayList<String> list = new ArrayList<>();
            Iterator<String> iterator = pendingIds.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                // Blank ids are skipped, and the LinkedHashSet below drops duplicates before the
                // lookup.
                if (!StringsKt.isBlank(id)) {
                    list.add(id);
                }
            }
            // The lookup uses the untrimmed order id from the payload. A terminal message for an
            // order that is not pending has no effect.
            if (new LinkedHashSet<>(list).contains(orderId)) {
                // OrderResult.resolve runs before the RESOLVE intent is sent, passing the same
                // order id.
                OrderResult.resolve(orderId);
                Intent intent = new Intent(this, CaptainIncomingOrderService.class);
                intent.setAction("com.torvavel.driver.incoming.RESOLVE");
                if (!StringsKt.isBlank(orderId)) {
                    intent.putExtra("orderId", StringsKt.trim((CharSequence) orderId).toString());
                }
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The shared PushTokenStore instance is created on the first token if it does not exist
        // yet, then every new token is handed to it.
        if (PushTokenStore.instance == null) {
            PushTokenStore.instance = new PushTokenStore();
        }
        PushTokenStore.instance.setToken(token);
    }
}
