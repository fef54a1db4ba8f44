/*
 * Holds the order fields an alert shows, all as strings except the expiry, and derives the type
 * label from them. Nothing changes after construction.
 */
package app.incoming.alerts;

import java.util.Locale;

import kotlin.text.StringsKt;

/** What the alert shows of one order. */
public final class IncomingOrderDisplay {
    /**
     * Never null when built by DisplayFields.toDisplay. There the other strings may be null,
     * except orderNumber, currency and actionMode, which get defaults.
     */
    public final String orderId;
    public final String offerId;
    public final String orderNumber;
    public final String pickupName;
    public final String orderType;
    public final String orderLabelAr;
    public final String deliveryFee;
    public final String orderTotal;
    public final String currency;
    public final String distanceKm;
    public final String destinationArea;
    public final String restaurantLogoUrl;
    public final String actionMode;
    /**
     * The offer's expiry in epoch milliseconds; null when it was absent or not a number.
     */
    public final Long expiresAtEpochMs;

    public IncomingOrderDisplay(String orderId, String offerId, String orderNumber, String pickupName,
            String orderType, String orderLabelAr, String deliveryFee, String orderTotal, String currency,
            String distanceKm, String destinationArea, String restaurantLogoUrl, String actionMode,
            Long expiresAtEpochMs) {
        this.orderId = orderId;
        this.offerId = offerId;
        this.orderNumber = orderNumber;
        this.pickupName = pickupName;
        this.orderType = orderType;
        this.orderLabelAr = orderLabelAr;
        this.deliveryFee = deliveryFee;
        this.orderTotal = orderTotal;
        this.currency = currency;
        this.distanceKm = distanceKm;
        this.destinationArea = destinationArea;
        this.restaurantLogoUrl = restaurantLogoUrl;
        this.actionMode = actionMode;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }

    /** The label shown as the order's type: the Arabic label given, else one for its type. */
    public String getOrderLabel() {
        // A blank Arabic label counts as missing, so the order type decides the label.
        if (orderLabelAr != null && !StringsKt.isBlank(orderLabelAr)) {
            return orderLabelAr;
        }
        // Upper-cased in the root locale, so "parcel" matches PARCEL; a null type becomes empty
        // and falls to the default.
        String type = orderType == null ? "" : orderType.toUpperCase(Locale.ROOT);
        switch (type) {
            case "RESTAURANT":
                return "طلب مطعم";
            case "PARCEL":
                return "طلب طرد";
            // Unknown and absent types both get the general delivery label.
            default:
                return "طلب توصيل";
        }
    }
}
