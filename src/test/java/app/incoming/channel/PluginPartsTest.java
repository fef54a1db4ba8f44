/*
 * Robolectric tests of RingtonePickerSession's roles (algorithm set-up over two preference files,
 * migration callbacks, building a scheduler), of OrderStore's stored messages and of window
 * insets. Each test builds its objects directly over the application's SharedPreferences and
 * checks the values and entries left behind. Interfaces the tests do not exercise are filled by
 * dynamic proxies that return null from every method.
 */
package app.incoming.channel;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.view.WindowInsetsCompat;

import app.incoming.alerts.OrderStore;
import app.insets.WindowInsetsHelper;
import base.OrderResult;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs on Robolectric, so Android classes such as SharedPreferences and Build work in a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPartsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The set-up tests read algorithm choices from both files but write only to current. Both
     * start empty in each test, as Robolectric gives each test a fresh application.
     */
    final SharedPreferences current = app.getSharedPreferences("current", 0);
    final SharedPreferences old = app.getSharedPreferences("old", 0);

    /**
     * Builds a session over both files with the requested key and storage algorithm names, and the
     * keepUnsaved flag passed to G1.k_2.
     */
    RingtonePickerSession cipherSetUp(String key, String storage, boolean keepUnsaved) {
        return new RingtonePickerSession(new E.b_2(current, old), key, storage, new G1.k_2(keepUnsaved));
    }

    /**
     * Records whether a was called and answers get with a fake WorkScheduler. It serves as both
     * the completion callback and the work-scheduler provider.
     */
    static class Callback implements G1.g_2 {
        boolean called;

        @Override
        public void a(Object value) {
            called = true;
        }

        @Override
        public Object get() {
            return fake(WorkScheduler.class);
        }
    }

    static <T> T fake(Class<T> type) {
        // Every method returns null, so the proxy fits only where a result is ignored or is a
        // reference; a primitive return would fail on unboxing. Only interfaces can be proxied
        // this way.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }

    @Test
    public void queueIsRestoredFromItsStoredString() {
        // Empty entries between commas are dropped, so "S!a,,T!b," restores two operations.
        current.edit().putString("topic_operation_queue", "S!a,,T!b,").apply();
        assertEquals(List.of("S!a", "T!b"), List.copyOf((ArrayDeque<?>) RingtonePickerSession.createQueue(current, null).pending));
        // Without a trailing comma the single entry is not restored, and the queue is empty.
        current.edit().putString("topic_operation_queue", "S!a").apply();
        assertTrue(((ArrayDeque<?>) RingtonePickerSession.createQueue(current, null).pending).isEmpty());
    }

    @Test
    public void cipherSetUpTakesTheLegacyPairAndSavesTheTargets() throws Exception {
        // Nothing is stored yet, so the set-up is expected to treat the RSA and AES_CBC pair as
        // current and to report a change.
        RingtonePickerSession setUp = cipherSetUp("AES_GCM_NoPadding", "AES_GCM_NoPadding", false);
        assertEquals(H1.b_2.RSA_ECB_PKCS1Padding, setUp.primary);
        assertEquals(H1.f_2.AES_CBC_PKCS7Padding, setUp.prefs);
        assertTrue(setUp.algorithmChanged() && setUp.anyAlgorithmChanged());
        // The requested key algorithm is saved to current at once.
        assertEquals("AES_GCM_NoPadding", current.getString("FlutterSecureSAlgorithmKey", null));
        // resolveMigrationKey is expected to give an H1.c_2, and resolveKeyProvider something
        // else.
        assertFalse(setUp.resolveKeyProvider(app) instanceof H1.c_2);
        assertTrue(setUp.resolveMigrationKey(app) instanceof H1.c_2);
        assertEquals(0, ((H1.g_2) setUp.createCipherForKey(app, null)).mode);
        assertTrue(setUp.createBiometricCipher(app, null) instanceof t1.x_2);
        assertEquals(1, ((H1.g_2) setUp.createCipher(app, new H1.a_2(app, null), null, H1.f_2.AES_GCM_NoPadding)).mode);

        // A second set-up reads the saved choice, so the target is already current and nothing
        // changes.
        RingtonePickerSession again = cipherSetUp("AES_GCM_NoPadding", "AES_GCM_NoPadding", false);
        assertEquals(H1.b_2.AES_GCM_NoPadding, again.primary);
        assertFalse(again.anyAlgorithmChanged());
    }

    @Test
    public void cipherSetUpRules() {
        // Biometric names stored in old win over the requested ones: both algorithms become
        // AES_GCM, and current stays untouched.
        old.edit().putString("FlutterSecureSAlgorithmKey", "AES_GCM_NoPadding_BIOMETRIC")
                .putString("FlutterSecureSAlgorithmStorage", "AES_GCM_NoPadding_BIOMETRIC").apply();
        RingtonePickerSession biometric = cipherSetUp("RSA_ECB_PKCS1Padding", "AES_CBC_PKCS7Padding", false);
        assertEquals(H1.b_2.AES_GCM_NoPadding, biometric.primary);
        assertEquals(H1.f_2.AES_GCM_NoPadding, biometric.prefs);
        assertFalse(current.contains("FlutterSecureSAlgorithmKey"));
        old.edit().clear().apply();

        // Sets the reported SDK to 22 for the next set-up. With keepUnsaved true, that set-up
        // expects the RSA and AES_CBC pair and still writes nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        RingtonePickerSession older = cipherSetUp("AES_GCM_NoPadding_BIOMETRIC", "AES_GCM_NoPadding", true);
        assertEquals(H1.b_2.RSA_ECB_PKCS1Padding, older.extra);
        assertEquals(H1.f_2.AES_CBC_PKCS7Padding, older.pending);
        assertFalse(current.contains("FlutterSecureSAlgorithmKey"));
    }

    @Test
    public void migrationCallbacks() {
        SharedPreferences encrypted = app.getSharedPreferences("encrypted", 0);
        SharedPreferences target = app.getSharedPreferences("target", 0);
        encrypted.edit().putString("pin", "1234").apply();
        old.edit().putString("legacy", "x").apply();
        G1.j_2 storage = new G1.j_2();
        Callback done = new Callback();
        // Success copies pin into target, makes target the storage's c, clears old and calls the
        // completion callback.
        new RingtonePickerSession(storage, new I1.b_2(encrypted), target, new E.b_2(current, old), done).a(null);
        assertSame(target, storage.c);
        assertEquals("1234", target.getString("pin", null));
        assertFalse(old.contains("legacy"));
        assertTrue(done.called);
        I1.b_2 fallback = new I1.b_2(encrypted);
        new RingtonePickerSession(storage, fallback, target, null, new Callback()).f(new Exception("no key"));
        assertSame(fallback, storage.c);

        storage.b = app;
        storage.e = cipherSetUp("AES_GCM_NoPadding", "AES_GCM_NoPadding", true);
        t1.x_2 answer = new t1.x_2(app, null, null);
        HashMap<String, Object> values = new HashMap<>(Map.of("pin", "5678"));
        // The (Cipher) cast picks the constructor that takes a Cipher. Success fills target from
        // the values map and records a t1.x_2 in storage.d.
        new RingtonePickerSession(storage, (Cipher) null, values, target, answer).a(null);
        assertTrue(answer.succeeded);
        assertTrue(storage.d instanceof t1.x_2);
        assertEquals("5678", target.getString("pin", null));
        new RingtonePickerSession(storage, (Cipher) null, values, target, answer).f(new Exception("denied"));
        assertEquals("Migration cancelled: Biometric authentication failed", answer.failure.getMessage());
    }

    @Test
    public void schedulerIsBuiltFromItsProviders() {
        Executor executor = Runnable::run;
        BackendRegistry backends = fake(BackendRegistry.class);
        EventStore events = fake(EventStore.class);
        SynchronizationGuard guard = fake(SynchronizationGuard.class);
        // get() is fed by five providers and must build a DefaultScheduler holding exactly the
        // objects they provide.
        DefaultScheduler built = (DefaultScheduler) new RingtonePickerSession(() -> executor, () -> backends, new Callback(),
                () -> events, () -> guard).get();
        assertSame(executor, ReflectionHelpers.getField(built, "executor"));
        assertSame(backends, ReflectionHelpers.getField(built, "backendRegistry"));
        // Callback.get makes a new proxy on each call, so only its presence can be checked.
        assertNotNull(ReflectionHelpers.getField(built, "workScheduler"));
        assertSame(events, ReflectionHelpers.getField(built, "eventStore"));
        assertSame(guard, ReflectionHelpers.getField(built, "guard"));
    }

    @Test
    public void messagingPluginStore() throws Exception {
        OrderResult.appContext = app;
        OrderStore store = OrderStore.getInstance();
        store.getPrefs().edit().putString("m1", "{\"data\":{\"ids\":[1,[2]]},\"to\":\"x\"}")
                .putString("notification_ids", "m1,am1,m2,").apply();
        // The payload's to is expected to be the message id, not the stored x, and nested JSON
        // arrays become Lists of Integers.
        Map<?, ?> message = (Map<?, ?>) store.buildPendingPayload("m1").get("message");
        assertEquals("m1", message.get("to"));
        assertEquals(List.of(1, List.of(2)), ((Map<?, ?>) message.get("data")).get("ids"));
        assertNull(store.buildPendingPayload("none"));
        store.removeNotification("m1");
        assertFalse(store.getPrefs().contains("m1"));
        // Only the exact m1 entry is removed and am1 survives, so ids are matched whole.
        assertEquals("am1,m2,", store.getPrefs().getString("notification_ids", null));
        assertEquals(List.of("a", Map.of("b", 1)), OrderStore.toJsonList(new JSONArray("[\"a\",{\"b\":1}]")));
        assertEquals(Map.of("k", List.of()), OrderStore.toJsonMap(new JSONObject("{\"k\":[]}")));
    }

    @Test
    public void insetsOfTheCurrentWindow() {
        WindowInsetsCompat insets = WindowInsetsHelper.INSTANCE.computeInsets(app);
        // Only checks that system-bar insets exist for the application context.
        assertNotNull(insets.getInsets(WindowInsetsCompat.Type.systemBars()));
    }
}
