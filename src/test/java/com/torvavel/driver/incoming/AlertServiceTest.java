/*
 * Robolectric tests for the incoming-order foreground service, driven by START, RESOLVE and CLEAR
 * actions sent straight to onStartCommand. They check the pending order ids and display entries
 * kept in the service's store. They also check the foreground notification built from them, and
 * the ringing set up while orders are pending: a looping player, a wake lock and audio focus.
 * Finally they check the teardown when the set empties. FullScreenAllowed lets the notification
 * carry a full-screen intent.
 */
package com.torvavel.driver.incoming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import com.torvavel.driver.FullScreenAllowed;
import com.torvavel.driver.MainActivity;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAllowed.class)
public class AlertServiceTest {
    /**
     * The platform default tone, which the service falls back to whenever the stored tone cannot
     * be used.
     */
    static final Uri DEFAULT = RingtoneManager.getDefaultUri(1);
    final Application app = RuntimeEnvironment.getApplication();
    final CaptainIncomingOrderService service =
            Robolectric.buildService(CaptainIncomingOrderService.class).create().get();

    @Before
    public void playableDefault() {
        // ShadowMediaPlayer rejects data sources it has no media info for, so registering the
        // default tone before each test makes it playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, DEFAULT), new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * onStartCommand is called directly, and its return value is checked in some tests: 1,
     * Service.START_STICKY, while orders remain, and 2, START_NOT_STICKY, once the set is empty.
     */
    int send(String action, String orderId) {
        Intent intent = new Intent("com.torvavel.driver.incoming." + action);
        return service.onStartCommand(orderId == null ? intent : intent.putExtra("orderId", orderId), 0, 1);
    }

    /**
     * A copy, so later commands do not change a list already taken.
     */
    List<String> pending() {
        return List.copyOf(service.store.getPendingOrderIds());
    }

    Notification shown() {
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void startResolveAndClearKeepThePendingSet() {
        // Ids are trimmed and kept as a set, so " b " counts as "b" and a second "a" adds nothing:
        // two pending ids.
        send("START", "a");
        send("START", " b ");
        send("START", "a");
        assertEquals(2, pending().size());
        assertTrue(pending().containsAll(List.of("a", "b")));
        // RESOLVE drops the id from the pending set and also deletes its "display:" entry.
        service.store.prefs.edit().putString("display:b", "{}").apply();
        send("RESOLVE", "b");
        assertEquals(List.of("a"), pending());
        assertFalse(service.store.prefs.contains("display:b"));
        // CLEAR empties the set and deletes every display entry, but leaves unrelated keys such as
        // the ringtone title.
        service.store.prefs.edit().putString("display:a", "{}").putString("ringtone_title", "t").apply();
        send("CLEAR", null);
        assertEquals(List.of(), pending());
        assertFalse(service.store.prefs.contains("display:a"));
        assertTrue(service.store.prefs.contains("ringtone_title"));
    }

    @Test
    public void notificationOpensTheScreenForTheFirstOrder() {
        service.store.prefs.edit().putString("display:o1", "{\"orderId\":\"o1\",\"orderLabelAr\":\"وجبة\","
                + "\"pickupName\":\"Kebab\",\"deliveryFee\":\"2500\",\"currency\":\"SYP\"}").apply();
        // The notification text joins a lead phrase with the order's label, pickup name, and fee
        // plus currency, separated by " · ".
        assertEquals(1, send("START", "o1"));
        Notification notification = shown();
        assertEquals("طلب توصيل جديد", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("عرض بانتظار قبولكم · وجبة · Kebab · 2500 SYP", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(72001, shadowOf(service).getLastForegroundNotificationId());
        // The notification channel has no sound of its own. The tone is rung by the service's own
        // player instead.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getSound());
        // Both the tap intent and the full-screen intent open the incoming-order screen for the
        // first pending order.
        for (Intent opened : List.of(shadowOf(notification.contentIntent).getSavedIntent(),
                shadowOf(notification.fullScreenIntent).getSavedIntent())) {
            assertEquals(CaptainIncomingOrderActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("o1", opened.getStringExtra("orderId"));
        }
        // With no order the notification opens MainActivity and has no full-screen intent.
        service.showNotification(null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shown().fullScreenIntent);
    }

    @Test
    public void notificationCountsTheOtherOrders() {
        // With no stored display the text is the lead phrase alone.
        send("START", "one");
        assertEquals("عرض بانتظار قبولكم", shown().extras.getString(Notification.EXTRA_TEXT));
        send("START", "two");
        send("START", "three");
        // The count covers orders other than the first one shown: three pending gives "+2".
        assertTrue(shown().extras.getString(Notification.EXTRA_TEXT).endsWith(" · +2"));
    }

    @Test
    public void ringsTheStoredToneWithWakeLockAndFocus() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo());
        service.store.prefs.edit().putString("ringtone_uri", tone.toString()).apply();
        send("START", "o");
        // The tone stored under "ringtone_uri" is played, looping, with a wake lock held and audio
        // focus requested.
        assertEquals(tone, service.ringtoneUri);
        assertTrue(service.ringtonePlayer.isLooping());
        assertTrue(service.ringtonePlayer.isPlaying());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        // A player error makes the service switch to the default tone.
        shadowOf(service.ringtonePlayer).invokeErrorListener(1, 0);
        assertEquals(DEFAULT, service.ringtoneUri);

        ShadowMediaPlayer.addException(DataSource.toDataSource(app, tone), new IOException("gone"));
        // A tone whose data source throws IOException on load also ends on the default tone.
        service.playRingtone(true, tone);
        assertEquals(DEFAULT, service.ringtoneUri);
    }

    @Test
    public void storedToneWithoutASchemeFallsBackToTheDefault() {
        // A stored value without a URI scheme is not tried as a tone; the default is used.
        service.store.prefs.edit().putString("ringtone_uri", "just-a-name").apply();
        send("START", "o");
        assertEquals(DEFAULT, service.ringtoneUri);
    }

    @Test
    public void emptySetTearsDownClosesTheScreenAndStops() {
        send("START", "o");
        CaptainIncomingOrderActivity screen = Robolectric.buildActivity(CaptainIncomingOrderActivity.class,
                new Intent().putExtra("orderId", "o")).setup().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Resolving the last pending order tears everything down. The player is released and the
        // wake lock freed, audio focus is abandoned, the open screen is finished, and the service
        // leaves the foreground and stops itself.
        assertEquals(2, send("RESOLVE", "o"));
        assertNull(service.ringtonePlayer);
        assertFalse(lock.isHeld());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
