/*
 * Holds one of several unrelated roles in a single final class, chosen by the int kind that each
 * constructor fixes, and reuses five untyped fields whose meaning changes with that role. The
 * kind-3 role answers channel method calls from an Activity: it opens the system ringtone picker,
 * stores incoming-order display data and session tokens in an OrderStore, and sends start, clear
 * and resolve actions through IncomingOrderNotifier. The kind-2 role picks the saved and target
 * key and storage algorithms, then builds ciphers from them. Kinds 0 and 1 are completion
 * callbacks for storage migrations through a(Object) and f(Exception). Kind 4 builds a
 * DefaultScheduler from providers in get(), and kind 5 is a string queue that createQueue loads
 * from SharedPreferences.
 */
package app.incoming.channel;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.torvavel.driver.MainActivity;

import G1.g_2;
import G1.j_2;
import G1.k_2;
import G1.r_2;
import app.incoming.alerts.IncomingOrderDisplay;
import app.incoming.alerts.OrderStore;
import launcher.IncomingOrderNotifier;
import base.OrderResult;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.inject.Provider;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import t1.x_2;

/**
 * Multi-purpose handler; what the fields hold and which members apply depends on {@link #kind}.
 */
public final class RingtonePickerSession implements r_2, Y1.m_2, Factory {
    /**
     * Set by each constructor and never changed: 0 and 1 for the two migration callbacks, 2 for
     * algorithm selection, 3 for the activity channel handler, 4 for the scheduler factory and 5
     * for the queue. a and f branch on it, and the other methods cast fields on the assumption
     * that the matching constructor ran.
     */
    public final int kind;
    /**
     * Per kind: the j_2 storage (0, 1), the k_2 options (2), the OrderStore (3), the guard
     * provider (4) or the executor (5).
     */
    public final Object store;
    /**
     * Per kind: the I1.b_2 fallback prefs (0), the authenticated Cipher (1), the saved key
     * algorithm (2), the Activity (3), the executor provider (4) or the preferences key of the
     * queue (5).
     */
    public final Object primary;
    /**
     * Per kind: the target SharedPreferences (0, 1), the saved storage algorithm (2), a Y1.o_2
     * channel read by handleIntentOrderId (3), the backends provider (4) or the queue's
     * SharedPreferences (5).
     */
    public Object prefs;
    /**
     * Per kind: the callback to complete (0, 1), the target storage algorithm (2), a launch order
     * id kept for takeLaunchOrderId (3), the event-store provider (4) or the ArrayDeque of queued
     * items (5).
     */
    public Object pending;
    /**
     * Per kind: the E.b_2 preference pair (0), the values to re-encrypt (1), the target key
     * algorithm (2), the picker's pending result (3), the scheduler provider (4) or the item
     * separator (5).
     */
    public Object extra;

    /**
     * Kind 3 leaves prefs, pending and extra null. While prefs stays null, handleIntentOrderId
     * only remembers ids and sends nothing.
     */
    public RingtonePickerSession(MainActivity activity) {
        kind = 3;
        primary = activity;
        store = new OrderStore(activity);
    }

    /**
     * Builds a kind-5 session and fills its deque from the saved string under the key
     * "topic_operation_queue". Example: a saved "a,,b," yields items a and b, because empty pieces
     * are skipped. A saved "a" has no comma, so the queue stays empty even though the string is
     * not.
     */
    public static RingtonePickerSession createQueue(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        RingtonePickerSession session = new RingtonePickerSession(sharedPreferences, executor);
        // The load happens while holding the deque's own monitor, so it runs under the same lock
        // as any other code that synchronizes on that deque.
        synchronized ((ArrayDeque) session.pending) {
            ((ArrayDeque) session.pending).clear();
            String string = ((SharedPreferences) session.prefs).getString((String) session.primary, "");
            if (TextUtils.isEmpty(string) || !string.contains((String) session.extra)) {
                return session;
            }
            // A limit of -1 keeps trailing empty strings instead of dropping them, and the loop
            // below filters them out.
            String[] items = string.split((String) session.extra, -1);
            if (items.length == 0) {
                Log.e("FirebaseMessaging",
                        "Corrupted queue. Please check the queue contents and item separator provided");
            }
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    ((ArrayDeque) session.pending).add(item);
                }
            }
        }
        return session;
    }

    /**
     * Extracts and normalizes the order identifier from a method call.
     * Prefers "orderId" field, falls back to argument if it's a String.
     * Returns null if the id is missing or blank after trimming.
     */
    public static String extractOrderId(Y1.l_2 call) {
        // A named "orderId" argument wins. Only when it is absent are the raw call arguments used,
        // and only if they are a single String. Example: "  ab12 " gives "ab12", while "   " or a
        // non-String argument gives null.
        String candidate = (String) call.a("orderId");
        if (candidate == null) {
            Object arguments = call.b;
            if (arguments instanceof String) {
                candidate = (String) arguments;
            } else {
                candidate = null;
            }
        }
        String trimmed;
        if (candidate != null) {
            trimmed = StringsKt.trim((CharSequence) candidate).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return null;
        }
        return trimmed;
    }

    @Override
    public void a(Object value) {
        switch (kind) {
            case 0: {
                g_2 callback = (g_2) pending;
                SharedPreferences targetPrefs = (SharedPreferences) prefs;
                I1.b_2 encryptedPrefs = (I1.b_2) primary;
                j_2 storage = (j_2) store;
                try {
                    // storage.c switches to the target prefs only after storage.s returns. On any
                    // exception it stays on the encrypted prefs. In both cases the callback
                    // completes with null, so the caller continues either way.
                    storage.s(encryptedPrefs, targetPrefs, storage.d);
                    storage.c = targetPrefs;
                    Log.i("FlutterSecureStorage",
                            "Migration completed successfully. Now using custom cipher storage.");
                    j_2.y((E.b_2) extra);
                    callback.a(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Migration failed. Falling back to EncryptedSharedPreferences.",
                            e);
                    storage.c = encryptedPrefs;
                    callback.a(null);
                }
                return;
            }
            default: {
                // If value is a failed Kotlin result, this rethrows before the try. That exception
                // reaches whoever called a, not callback.f.
                ResultKt.throwOnFailure(value);
                x_2 callback = (x_2) pending;
                j_2 storage = (j_2) store;
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
                    H1.e_2 cipher = storage.e.createBiometricCipher(storage.b, (Cipher) primary);
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
                    // storage.d is replaced only after j_2.e has written every value with the new
                    // cipher, so a failure leaves the previous cipher in place and reports the
                    // error through callback.f.
                    j_2.e((HashMap) extra, (SharedPreferences) prefs, cipher);
                    storage.d = cipher;
                    Log.i("FlutterSecureStorage",
                            "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication.");
                    callback.a(null);
                } catch (Exception e) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
                    callback.f(e);
                }
                return;
            }
        }
    }

    /**
     * Valid for kind 2. It compares the saved key algorithm with the target one by identity, which
     * is enough because valueOf and name() show these are enum constants.
     */
    public boolean algorithmChanged() {
        return primary != extra;
    }

    /**
     * For AES_GCM_NoPadding, an H1.c_2 key provider gets an x_2 built with the passed Cipher, and
     * any other provider gets H1.g_2 mode 1. Any other algorithm needs a non-null b, or this
     * throws; it then gets H1.g_2 mode 0. The cipher argument is used only on the x_2 path.
     */
    public H1.e_2 createCipher(Context context, H1.a_2 localKeyProvider, Cipher cipher, H1.f_2 algorithm) throws Exception {
        k_2 storageKey = (k_2) store;

        if (algorithm == H1.f_2.AES_GCM_NoPadding) {
            if (localKeyProvider instanceof H1.c_2) {
                return new x_2(context, cipher, storageKey);
            }
            return new H1.g_2(context, localKeyProvider, storageKey, 1);
        }
        if (algorithm.b == null) {
            throw new Exception("No implementation available for algorithm: " + algorithm.name());
        }
        return new H1.g_2(context, localKeyProvider, storageKey, 0);
    }

    /**
     * Reads the order id from the intent; either remembers it for a later
     * "takeLaunchOrderId" call or reports it right away as "opened" on the channel.
     */
    public void handleIntentOrderId(Intent intent, boolean deliverNow) {
        String rawId;
        String orderId;
        if (intent != null && (rawId = intent.getStringExtra("orderId")) != null) {
            orderId = StringsKt.trim((CharSequence) rawId).toString();
        } else {
            orderId = null;
        }
        if (orderId == null) {
            orderId = "";
        }
        if (orderId.length() != 0) {
            if (!deliverNow) {
                pending = orderId;
                return;
            }
            Y1.o_2 channel = (Y1.o_2) prefs;
            if (channel != null) {
                try {
                    Map map = Collections.singletonMap("orderId", orderId);
                    channel.a("opened", map, null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void f(Exception e) {
        switch (kind) {
            case 0: {
                Log.e("FlutterSecureStorage",
                        "Cipher initialization failed during migration. Using EncryptedSharedPreferences.", e);
                ((j_2) store).c = (I1.b_2) primary;
                ((g_2) pending).a(null);
                return;
            }
            default: {
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e);
                ((x_2) pending).f(new Exception("Migration cancelled: Biometric authentication failed", e));
                return;
            }
        }
    }

    /**
     * Resolves the key provider for the target key algorithm.
     */
    public H1.a_2 resolveMigrationKey(Context context) throws Exception {
        // Uses the target key algorithm in extra. resolveKeyProvider does the same with the saved
        // one in primary.
        return ((H1.b_2) extra).b.b(context, (k_2) store);
    }

    @Override
    public Object get() {
        // Each call pulls fresh instances from all five providers and returns a new
        // DefaultScheduler; nothing is cached.
        Executor executor = (Executor) ((Provider) primary).get();
        BackendRegistry backends = (BackendRegistry) ((Provider) prefs).get();
        WorkScheduler scheduler = (WorkScheduler) ((g_2) extra).get();
        EventStore events = (EventStore) ((Provider) pending).get();
        SynchronizationGuard guard = (SynchronizationGuard) ((Provider) store).get();
        return new DefaultScheduler(executor, backends, scheduler, events, guard);
    }

    /**
     * Creates a cipher with the target key and storage algorithms.
     */
    public H1.e_2 createBiometricCipher(Context context, Cipher biometricCipher) throws Exception {
        // Pairs the target key provider with the target storage algorithm in pending, which the
        // kind-2 constructor may have lowered to CBC for the running SDK.
        H1.f_2 newStorage = (H1.f_2) pending;
        final H1.a_2 newSecretKey = resolveMigrationKey(context);
        return createCipher(context, newSecretKey, biometricCipher, newStorage);
    }

    /**
     * Resolves the key provider for the currently stored key algorithm.
     */
    public H1.a_2 resolveKeyProvider(Context context) throws Exception {
        return ((H1.b_2) primary).b.b(context, (k_2) store);
    }

    /**
     * Creates a cipher with the currently stored key and storage algorithms.
     */
    public H1.e_2 createCipherForKey(Context context, Cipher successCipher) throws Exception {
        // Rebuilds the cipher for data as it is stored now: the saved key algorithm in primary and
        // the saved storage algorithm in prefs.
        H1.a_2 keyProvider = resolveKeyProvider(context);
        return createCipher(context, keyProvider, successCipher, (H1.f_2) prefs);
    }

    /**
     * True when either the key or the storage algorithm differs between saved and target, meaning
     * stored data would need migrating.
     */
    public boolean anyAlgorithmChanged() {
        return primary != extra || prefs != pending;
    }

    /**
     * Returns an insertion-ordered map of uri, title and isDefault. With no saved uri, uri is
     * null, isDefault is true and the device-default title is used. Otherwise the saved title is
     * trimmed, and a missing or blank one becomes the custom-tone title.
     */
    public LinkedHashMap buildRingtoneInfo() {
        OrderStore driverStore = (OrderStore) store;
        String uri = driverStore.getRingtoneUri();
        String title;
        if (driverStore.getRingtoneUri() == null) {
            title = "نغمة الجهاز الافتراضية";
        } else {
            String string = driverStore.prefs.getString("ringtone_title", null);
            if (string != null) {
                title = StringsKt.trim((CharSequence) string).toString();
            } else {
                title = null;
            }
            if (title == null) {
                title = "";
            }
            if (title.length() == 0) {
                title = null;
            }
            if (title == null) {
                title = "نغمة مخصصة";
            }
        }
        Pair[] pairs = new Pair[3];
        pairs[0] = new Pair<>("uri", uri);
        pairs[1] = new Pair<>("title", title);
        Boolean isDefault = driverStore.getRingtoneUri() == null;
        pairs[2] = new Pair<>("isDefault", isDefault);
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(3));
        MapsKt.toMap(pairs, map);
        return map;
    }

    /**
     * Writes the target names, not the saved ones. The caller must apply or commit the editor, and
     * the parameter hides the prefs field.
     */
    public void saveAlgorithms(SharedPreferences.Editor prefs) {
        // Save new key and storage algorithm identifiers
        prefs.putString("FlutterSecureSAlgorithmKey", ((H1.b_2) extra).name());
        prefs.putString("FlutterSecureSAlgorithmStorage", ((H1.f_2) pending).name());
    }

    @Override
    public void onMethodCall(Y1.l_2 call, Y1.n_2 result) {
        OrderStore driverStore = (OrderStore) store;
        Activity activity = (Activity) primary;
        String method = call.a;
        if (method != null) {
            switch (method) {
                case "pickRingtone": {
                    // extra holds the open picker's result. Until something clears it, further
                    // pickRingtone calls get a "busy" error.
                    if (extra != null) {
                        result.c("busy", "ringtone picker already open", null);
                        return;
                    }
                    // Remember the result and launch the picker
                    extra = result;
                    String ringtoneUri = driverStore.getRingtoneUri();
                    Uri existing = null;
                    if (ringtoneUri != null) {
                        existing = Uri.parse(ringtoneUri);
                    }
                    Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_RINGTONE);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                    intent.putExtra("android.intent.extra.ringtone.TITLE", "نغمة عروض التوصيل");
                    // The picker starts on the saved tone. If none is saved, it starts on the
                    // system default ringtone, and if that is null, on
                    // Settings.System.DEFAULT_RINGTONE_URI.
                    if (existing == null) {
                        existing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        if (existing == null) {
                            existing = Settings.System.DEFAULT_RINGTONE_URI;
                        }
                    }
                    intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", existing);
                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (defaultUri == null) {
                        defaultUri = Settings.System.DEFAULT_RINGTONE_URI;
                    }
                    intent.putExtra("android.intent.extra.ringtone.DEFAULT_URI", defaultUri);
                    // The picker's reply comes back to the activity's result callback with request
                    // code 72002.
                    activity.startActivityForResult(intent, 72002);
                    return;
                }
                case "canUseFullScreenIntent": {
                    boolean canUse = false;
                    // Below API 34 the answer is true without asking the system, since
                    // NotificationManager.canUseFullScreenIntent exists only from 34. A missing
                    // manager gives false.
                    if (Build.VERSION.SDK_INT < 34) {
                        canUse = true;
                    } else {
                        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                        if (notificationManager != null) {
                            canUse = notificationManager.canUseFullScreenIntent();
                        }
                    }
                    result.b(canUse);
                    return;
                }
                case "start": {
                    // Only orderId is required. Every other field may be null in the stored
                    // IncomingOrderDisplay, apart from the defaults filled in below.
                    String orderId = extractOrderId(call);
                    if (orderId == null) {
                        result.c("bad_args", "orderId required", null);
                        return;
                    }
                    String rawOfferId = (String) call.a("offerId");
                    String offerId = null;
                    if (rawOfferId != null) {
                        offerId = StringsKt.trim((CharSequence) rawOfferId).toString();
                    }
                    if (offerId == null) {
                        offerId = "";
                    }
                    if (offerId.length() == 0) {
                        offerId = null;
                    }
                    String rawOrderNumber = (String) call.a("orderNumber");
                    String orderNumber = null;
                    if (rawOrderNumber != null) {
                        orderNumber = StringsKt.trim((CharSequence) rawOrderNumber).toString();
                    }
                    // A missing or blank orderNumber comes from the order id. Example:
                    // "a1b2c3d4e5" gives "A1B2C3D4", and ids shorter than 8 characters are used
                    // whole.
                    if (orderNumber != null && orderNumber.length() <= 0) {
                        orderNumber = null;
                    }
                    if (orderNumber == null) {
                        orderNumber = StringsKt.take(orderId, 8).toUpperCase(Locale.ROOT);
                    }
                    String pickupName = (String) call.a("pickupName");
                    String orderType = (String) call.a("orderType");
                    String orderLabelAr = (String) call.a("orderLabelAr");
                    // Numeric arguments may arrive either as text or as numbers
                    Object feeArg = call.a("deliveryFee");
                    // Text is kept as sent, and a Number is turned into text with toString.
                    // Example: an Integer 2500 gives "2500" and a Double 3.5 gives "3.5". Any
                    // other type gives null.
                    String deliveryFee = feeArg instanceof String ? (String) feeArg : null;
                    if (deliveryFee == null) {
                        Number number = feeArg instanceof Number ? (Number) feeArg : null;
                        if (number != null) {
                            deliveryFee = number.toString();
                        } else {
                            deliveryFee = null;
                        }
                    }
                    Object totalArg = call.a("orderTotal");
                    String orderTotal = totalArg instanceof String ? (String) totalArg : null;
                    if (orderTotal == null) {
                        Number number = totalArg instanceof Number ? (Number) totalArg : null;
                        if (number != null) {
                            orderTotal = number.toString();
                        } else {
                            orderTotal = null;
                        }
                    }
                    String currency = (String) call.a("currency");
                    // Defaults to "SYP" only when the argument is absent. An empty string is kept
                    // as it is.
                    String orderCurrency = currency == null ? "SYP" : currency;
                    Object distanceArg = call.a("distanceKm");
                    String distanceKm = distanceArg instanceof String ? (String) distanceArg : null;
                    if (distanceKm == null) {
                        Number number = distanceArg instanceof Number ? (Number) distanceArg : null;
                        if (number != null) {
                            distanceKm = number.toString();
                        } else {
                            distanceKm = null;
                        }
                    }
                    String destinationArea = (String) call.a("destinationArea");
                    String logoUrl = (String) call.a("restaurantLogoUrl");
                    String rawActionMode = (String) call.a("actionMode");
                    String actionMode = null;
                    if (rawActionMode != null) {
                        actionMode = StringsKt.trim((CharSequence) rawActionMode).toString();
                    }
                    // A blank actionMode counts as missing and becomes "OFFER".
                    if (actionMode != null && actionMode.length() <= 0) {
                        actionMode = null;
                    }
                    if (actionMode == null) {
                        actionMode = "OFFER";
                    }
                    // expiresAtEpochMs wins when present. Otherwise expiresAt is parsed as an
                    // ISO-8601 instant, and if that fails it is read as plain epoch milliseconds;
                    // for example "12345" gives 12345, and non-numeric text gives null.
                    Number number = (Number) call.a("expiresAtEpochMs");
                    Long expiresAt;
                    if (number != null) {
                        expiresAt = number.longValue();
                    } else {
                        String iso = (String) call.a("expiresAt");
                        if (iso != null) {
                            try {
                                expiresAt = Instant.parse(iso).toEpochMilli();
                            } catch (Exception e) {
                                expiresAt = StringsKt.toLongOrNull(iso);
                            }
                        } else {
                            expiresAt = null;
                        }
                    }
                    // The display data is saved before the START action is sent, and the call is
                    // answered with null only after both steps.
                    driverStore.saveDisplayOrder(new IncomingOrderDisplay(orderId, offerId, orderNumber, pickupName, orderType,
                            orderLabelAr, deliveryFee, orderTotal, orderCurrency, distanceKm, destinationArea, logoUrl,
                            actionMode, expiresAt));
                    IncomingOrderNotifier.sendAction(activity, "com.torvavel.driver.incoming.START", orderId);
                    result.b(null);
                    return;
                }
                case "takeLaunchOrderId": {
                    // The remembered id can be taken only once, because pending is cleared on
                    // read. The intent extra is not cleared here, so later calls can return the
                    // intent's id again.
                    String launchId = (String) pending;
                    pending = null;
                    Intent intent = activity.getIntent();
                    String rawId;
                    String intentId;
                    // A remembered launch id wins over the current intent's extra. A blank extra
                    // gives null.
                    if (intent != null && (rawId = intent.getStringExtra("orderId")) != null) {
                        intentId = StringsKt.trim((CharSequence) rawId).toString();
                    } else {
                        intentId = null;
                    }
                    if (intentId == null) {
                        intentId = "";
                    }
                    Object fromIntent = intentId.length() != 0 ? intentId : null;
                    Object orderId = launchId == null ? fromIntent : launchId;
                    result.b(orderId);
                    return;
                }
                case "syncSession": {
                    // A missing accessToken or apiBaseUrl becomes "" and so fails the blank check
                    // below.
                    String accessToken = (String) call.a("accessToken");
                    if (accessToken == null) {
                        accessToken = "";
                    }
                    String refresh = (String) call.a("refreshToken");
                    String baseUrl = (String) call.a("apiBaseUrl");
                    if (baseUrl == null) {
                        baseUrl = "";
                    }
                    // Both the token and the base URL must be non-blank; otherwise nothing is
                    // written. A null refresh token makes putString remove that key.
                    if (!StringsKt.isBlank(accessToken) && !StringsKt.isBlank(baseUrl)) {
                        driverStore.prefs
                                .edit()
                                .putString("access_token", accessToken)
                                .putString("refresh_token", refresh)
                                .putString("api_base_url",
                                        StringsKt.trimEnd(StringsKt.trim((CharSequence) baseUrl).toString(), '/'))
                                .apply();
                        result.b(Boolean.TRUE);
                        return;
                    }
                    result.c("bad_args", "accessToken and apiBaseUrl required", null);
                    return;
                }
                // From API 34 this opens the app's full-screen-intent permission page, and below
                // 34 the app details page. Any exception, such as no activity able to handle the
                // intent, is answered with false.
                case "openFullScreenIntentSettings": {
                    boolean res = false;
                    try {
                        Intent intentFSI;
                        if (Build.VERSION.SDK_INT >= 34) {
                            intentFSI = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                            intentFSI.setData(Uri.parse("package:" + activity.getPackageName()));
                        } else {
                            intentFSI = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intentFSI.setData(Uri.parse("package:" + activity.getPackageName()));
                        }
                        activity.startActivity(intentFSI);
                        res = true;
                    } catch (Exception e) {
                        res = false;
                    }
                    result.b(res);
                    return;
                }
                // Dismisses through OrderResult first, then sends the CLEAR action with no order
                // id.
                case "clearAll": {
                    OrderResult.dismiss(null);
                    IncomingOrderNotifier.sendAction(activity, "com.torvavel.driver.incoming.CLEAR", null);
                    result.b(null);
                    return;
                }
                case "getRingtone": {
                    result.b(buildRingtoneInfo());
                    return;
                }
                case "resolve": {
                    // Uses the same orderId rules as start, including the fallback to a bare
                    // String argument.
                    String orderId = extractOrderId(call);
                    if (orderId == null) {
                        result.c("bad_args", "orderId required", null);
                        return;
                    }
                    IncomingOrderNotifier.resolve(activity, orderId);
                    result.b(null);
                    return;
                }
                case "pendingIds": {
                    Iterable ids = driverStore.getPendingOrderIds();
                    // The result is always a list: an empty one, a one-element list from listOf, or a
                    // list of all ids.
                    Object v = CollectionsKt.emptyList();
                    boolean isCollection = ids instanceof Collection;
                    if (isCollection) {
                        Collection collection = (Collection) ids;
                        int size = collection.size();
                        if (size != 0) {
                            v = size != 1 ? CollectionsKt.toMutableList(collection)
                                    : CollectionsKt.listOf(ids instanceof List
                                    ? ((List) ids).get(0) : collection.iterator().next());
                        }
                    } else {
                        List collection;
                        if (isCollection) {
                            collection = CollectionsKt.toMutableList((Collection) ids);
                        } else {
                            // An Iterable that is not a Collection is copied item by item, so its
                            // size can be known.
                            ArrayList copy = new ArrayList<>();
                            for (Object item : ids) {
                                copy.add(item);
                            }
                            collection = copy;
                        }
                        int size = collection.size();
                        if (size != 0) {
                            v = size != 1 ? collection : CollectionsKt.listOf(collection.get(0));
                        }
                    }
                    result.b(v);
                    return;
                }
                case "resetRingtone": {
                    // Removing both keys makes buildRingtoneInfo report the device default with
                    // isDefault true.
                    driverStore.prefs.edit().remove("ringtone_uri").remove("ringtone_title").apply();
                    result.b(buildRingtoneInfo());
                    return;
                }
                case "clearSession": {
                    // Removes all three session keys and always answers true, even if nothing was
                    // stored.
                    driverStore.prefs.edit()
                            .remove("access_token")
                            .remove("refresh_token")
                            .remove("api_base_url")
                            .apply();
                    result.b(Boolean.TRUE);
                    return;
                }
                default:
                    break;
            }
        }
        // Reached for a null method name and for any name not handled above.
        result.a();
    }

    /**
     * Kind 2 reads the saved algorithms from the current prefs first, then from the fallback
     * prefs. Either name missing means the legacy RSA key with CBC storage. The
     * "AES_GCM_NoPadding_BIOMETRIC" name maps to the GCM constants, and any other name must be a
     * valid valueOf name or this throws.
     */
    public RingtonePickerSession(E.b_2 preferencePair, String keyAlgorithm, String storageAlgorithm, k_2 options) {
        kind = 2;
        SharedPreferences fallbackPrefs = (SharedPreferences) preferencePair.d;
        store = options;
        SharedPreferences currentPrefs = (SharedPreferences) preferencePair.c;
        String savedKey = currentPrefs.getString("FlutterSecureSAlgorithmKey", null);
        if (savedKey == null) {
            savedKey = fallbackPrefs.getString("FlutterSecureSAlgorithmKey", null);
        }
        String savedStorage = currentPrefs.getString("FlutterSecureSAlgorithmStorage", null);
        if (savedStorage == null) {
            savedStorage = fallbackPrefs.getString("FlutterSecureSAlgorithmStorage", null);
        }
        H1.f_2 gcmStorage = H1.f_2.AES_GCM_NoPadding;
        H1.b_2 gcmKey = H1.b_2.AES_GCM_NoPadding;
        H1.f_2 cbcStorage = H1.f_2.AES_CBC_PKCS7Padding;
        H1.b_2 rsaKey = H1.b_2.RSA_ECB_PKCS1Padding;
        if (savedKey != null && savedStorage != null) {
            primary = "AES_GCM_NoPadding_BIOMETRIC".equals(savedKey) ? gcmKey : H1.b_2.valueOf(savedKey);
            prefs = "AES_GCM_NoPadding_BIOMETRIC".equals(savedStorage) ? gcmStorage : H1.f_2.valueOf(savedStorage);
        } else {
            primary = rsaKey;
            prefs = cbcStorage;
        }
        H1.f_2 targetStorage = gcmStorage;
        if (!"AES_GCM_NoPadding_BIOMETRIC".equals(storageAlgorithm)) {
            targetStorage = H1.f_2.valueOf(storageAlgorithm);
        }
        int minSdk = targetStorage.c;
        int sdk = Build.VERSION.SDK_INT;
        // Fall back when the requested algorithm needs a newer SDK
        pending = minSdk <= sdk ? targetStorage : cbcStorage;
        H1.b_2 targetKey = gcmKey;
        if (!"AES_GCM_NoPadding_BIOMETRIC".equals(keyAlgorithm)) {
            targetKey = H1.b_2.valueOf(keyAlgorithm);
        }
        extra = targetKey.c <= sdk ? targetKey : rsaKey;
        // Only when nothing was saved and options.f is false are the target names written. A later
        // construction from the same prefs then reads them as the saved algorithms.
        if ((savedKey == null || savedStorage == null) && !options.f) {
            SharedPreferences.Editor editor = currentPrefs.edit();
            saveAlgorithms(editor);
            editor.apply();
        }
    }

    /**
     * Kind 4 only stores the providers. get() resolves them on each call.
     */
    public RingtonePickerSession(Provider executorProvider, Provider backendsProvider, g_2 schedulerProvider,
            Provider eventsProvider, Provider guardProvider) {
        kind = 4;
        primary = executorProvider;
        prefs = backendsProvider;
        extra = schedulerProvider;
        pending = eventsProvider;
        store = guardProvider;
    }

    /**
     * Kind 5 uses the fixed key "topic_operation_queue" and the "," separator. The executor is
     * stored, but none of the shown methods use it.
     */
    public RingtonePickerSession(SharedPreferences sharedPreferences, ScheduledThreadPoolExecutor executor) {
        kind = 5;
        pending = new ArrayDeque<>();
        prefs = sharedPreferences;
        primary = "topic_operation_queue";
        extra = ",";
        store = executor;
    }

    /**
     * Kind 0 is completed through a or f after migrating from the encrypted prefs to the target
     * prefs.
     */
    public RingtonePickerSession(j_2 storage, I1.b_2 encryptedPrefs, SharedPreferences targetPrefs, E.b_2 preferencePair,
            g_2 callback) {
        kind = 0;
        store = storage;
        primary = encryptedPrefs;
        prefs = targetPrefs;
        extra = preferencePair;
        pending = callback;
    }

    /**
     * Kind 1 re-encrypts the values in the map with a new biometric cipher in a(Object), and its
     * callback receives any failure.
     */
    public RingtonePickerSession(j_2 storage, Cipher cipher, HashMap values, SharedPreferences targetPrefs,
            x_2 callback) {
        kind = 1;
        store = storage;
        primary = cipher;
        extra = values;
        prefs = targetPrefs;
        pending = callback;
    }
}
