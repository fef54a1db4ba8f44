/*
 * Runs a foreground service that keeps the pending order ids in an OrderStore, shows an ongoing
 * notification for the first of them, and loops a ringtone while any remain. onStartCommand first
 * applies a CLEAR, START or RESOLVE action to the pending set under a lock on the store. If the
 * set is then empty, it tears down the player, wake lock and audio focus and stops the service.
 * Otherwise it refreshes the notification and restarts the ringtone when needed. The fields
 * ringtonePlayer, ringtoneUri, wakeLock and focusRequest are shared by playRingtone, stopRingtone,
 * releaseAudioFocus and onDestroy, and store must be created in onCreate before any other method
 * runs.
 */
package com.torvavel.driver.incoming;

import app.incoming.alerts.IncomingAlertHelpers;
import app.incoming.alerts.WindowInsetHelpers;
import app.incoming.alerts.RingtoneErrorListener;
import app.incoming.alerts.AudioFocusListener;
import app.incoming.alerts.DisplayFields;
import app.incoming.alerts.IncomingOrderDisplay;
import app.incoming.alerts.OrderStore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.torvavel.driver.MainActivity;
import com.torvavel.driver.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import base.OrderResult;

import kotlin.text.StringsKt;

import foreground.ForegroundNotifier;

import channels.ChannelRegistrar;

public final class CaptainIncomingOrderService extends Service {
   /**
    * Created in onCreate; showNotification and onStartCommand dereference it with no null check.
    */
   public OrderStore store;
   /**
    * Set together with ringtoneUri only after playback has started, and cleared together in
    * stopRingtone; onStartCommand compares ringtoneUri to decide whether a restart is needed.
    */
   public MediaPlayer ringtonePlayer;
   public Uri ringtoneUri;
   /**
    * A partial, non-reference-counted lock acquired in playRingtone and released once the pending
    * set empties or the service is destroyed.
    */
   public PowerManager.WakeLock wakeLock;
   /**
    * The API 26+ focus request from playRingtone, kept so that the same request can later be
    * abandoned.
    */
   public AudioFocusRequest focusRequest;

   /**
    * Clears focusRequest before abandoning focus so the same request is not abandoned twice; with
    * no saved request, or below API 26, it falls back to the legacy abandonAudioFocus(null).
    */
   public final void releaseAudioFocus() {
      AudioManager audioManager = this.getSystemService(AudioManager.class);
      if (audioManager == null) {
         return;
      }

      AudioFocusRequest request = this.focusRequest;
      this.focusRequest = null;
      if (Build.VERSION.SDK_INT >= 26 && request != null) {
         IncomingAlertHelpers.abandonAudioFocusFor(audioManager, request);
         return;
      }

      audioManager.abandonAudioFocus(null);
   }

   /**
    * A non-blank id opens the incoming-order screen with that id as an extra; a null or blank id
    * opens the main activity and gets no full-screen intent.
    */
   public final void showNotification(String firstOrderId) {
      Intent targetIntent;
      if (firstOrderId != null && !StringsKt.isBlank(firstOrderId)) {
         Intent intent = new Intent(this, CaptainIncomingOrderActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         intent.putExtra("orderId", firstOrderId);
         targetIntent = intent;
      } else {
         targetIntent = new Intent(this, MainActivity.class);
         targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }

      // Each order gets its own request code so its PendingIntents don't overwrite each other.
      int requestCode;
      if (firstOrderId != null && !StringsKt.isBlank(firstOrderId)) {
         // Worked example: "A".hashCode() is 65, the mask keeps 0x41 and the OR sets the high
         // half, giving 0x44520041; the full-screen intent below uses this value plus one.
         requestCode = firstOrderId.hashCode() & 0xffff | 0x44520000;
      } else {
         requestCode = 72001;
      }

      PendingIntent contentPendingIntent = PendingIntent.getActivity(this, requestCode, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Using requestCode + 1 keeps the full-screen PendingIntent distinct from the content one,
      // and FLAG_UPDATE_CURRENT replaces the extras when the notification is posted again.
      PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, requestCode + 1, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      IncomingOrderDisplay display = null;
      if (firstOrderId != null) {
         OrderStore orderStore = this.store;
         // Details come from the preference key "display:" plus the id, and every JSON key is
         // copied as a string; a parse failure or a missing entry leaves display null, so only the
         // plain text is shown.
         String displayJson = orderStore.prefs.getString("display:".concat(firstOrderId), null);
         if (displayJson != null) {
            try {
               JSONObject displayObject = new JSONObject(displayJson);
               Map<String, String> displayFields = new LinkedHashMap<>();
               Iterator<String> keysIterator = displayObject.keys();

               while(keysIterator.hasNext()) {
                  String key = keysIterator.next();
                  displayFields.put(key, displayObject.optString(key));
               }

               display = DisplayFields.toDisplay(displayFields);
            } catch (Exception e) {
               display = null;
            }
         }
      }

      OrderStore pendingStore = this.store;

      // Counts the other pending orders: with 3 pending the body ends in " · +2"; with 0 or 1
      // nothing is appended, and max keeps the empty case from giving -1.
      int additional = Math.max(pendingStore.getPendingOrderIds().size() - 1, 0);
      StringBuilder sb = new StringBuilder();
      sb.append("عرض بانتظار قبولكم");
      // The label is always appended when details exist, while a blank pickup name or fee is
      // skipped; the fee is followed by a space and the currency.
      if (display != null) {
         String fee = display.deliveryFee;
         String pickup = display.pickupName;
         sb.append(" · ").append(display.getOrderLabel());
         if (pickup != null && !StringsKt.isBlank(pickup)) {
            sb.append(" · ").append(pickup);
         }

         if (fee != null && !StringsKt.isBlank(fee)) {
            sb.append(" · ").append(fee).append(' ').append(display.currency);
         }
      }

      if (additional > 0) {
         sb.append(" · +").append(additional);
      }

      String contentBody = sb.toString();
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? IncomingAlertHelpers.createNotificationBuilder(this) : new Notification.Builder(this);
      builder.setContentTitle("طلب توصيل جديد").setContentText(contentBody).setStyle(new Notification.BigTextStyle().bigText(contentBody)).setSmallIcon(R.drawable.ic_stat_incoming_order).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(contentPendingIntent).setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PUBLIC);
      // The notification itself stays silent because the looping MediaPlayer supplies the sound,
      // and setOnlyAlertOnce stops repeated posts from alerting again.
      builder.setSound(null);
      if (Build.VERSION.SDK_INT >= 31) {
         WindowInsetHelpers.applyForegroundBehavior(builder);
      }

      boolean canUseFullScreen = true;
      // On API 34+ a full-screen intent needs the system grant, and a missing NotificationManager
      // counts as not granted; below 34 it is assumed allowed.
      if (Build.VERSION.SDK_INT >= 34) {
         NotificationManager manager = this.getSystemService(NotificationManager.class);
         canUseFullScreen = manager == null ? false : manager.canUseFullScreenIntent();
      }

      if (canUseFullScreen && !(firstOrderId == null || StringsKt.isBlank(firstOrderId))) {
         builder.setFullScreenIntent(fullScreenPendingIntent, true);
      }

      Notification notification = builder.build();
      // Posting the notification again through startForeground replaces the current one; below API
      // 34 the id 72001 is used.
      if (Build.VERSION.SDK_INT >= 34) {
         ForegroundNotifier.startForeground(this, notification);
      } else {
         this.startForeground(72001, notification);
      }
   }

   /**
    * Nulls the fields before touching the player, and wraps stop, reset and release in separate
    * try blocks so a failure in one does not skip the rest; with no player it only clears the
    * fields.
    */
   public final void stopRingtone() {
      MediaPlayer player = this.ringtonePlayer;
      this.ringtonePlayer = null;
      this.ringtoneUri = null;
      if (player != null) {
         try {
            if (player.isPlaying()) {
               player.stop();
            }
         } catch (Exception e) {
         }

         try {
            player.reset();
         } catch (Exception e) {
         }

         try {
            player.release();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stops any current player, takes a wake lock if none is held, takes audio focus, and then
    * prepares and starts a looping player on the ringtone usage.
    */
   public final void playRingtone(boolean allowFallback, Uri soundUri) {
      this.stopRingtone();
      PowerManager.WakeLock currentLock = this.wakeLock;
      if (currentLock == null || !currentLock.isHeld()) {
         PowerManager pm = this.getSystemService(PowerManager.class);
         if (pm != null) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "driver:incoming-order");
            // Non-reference-counted, so the single release in onStartCommand or onDestroy frees it
            // no matter how often it was acquired.
            wl.setReferenceCounted(false);
            wl.acquire();
            this.wakeLock = wl;
         }
      }

      AudioManager audioManager = this.getSystemService(AudioManager.class);
      if (audioManager != null) {
         if (Build.VERSION.SDK_INT >= 26) {
            // Abandons the previous request before building a new one, so focusRequest only ever
            // records the latest request.
            if (this.focusRequest != null) {
               IncomingAlertHelpers.abandonAudioFocusFor(audioManager, this.focusRequest);
            }
            AudioFocusRequest.Builder requestBuilder = IncomingAlertHelpers.createAudioFocusRequestBuilder();
            this.focusRequest = requestBuilder.setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setOnAudioFocusChangeListener(new AudioFocusListener()).build();
            IncomingAlertHelpers.requestAudioFocusFor(audioManager, this.focusRequest);
         } else {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
         }
      }

      MediaPlayer player = null;
      try {
         player = new MediaPlayer();
         player.setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
         player.setDataSource(this.getApplicationContext(), soundUri);
         player.setLooping(true);
         // Errors during playback go to RingtoneErrorListener with the same allowFallback flag and
         // this service.
         player.setOnErrorListener(new RingtoneErrorListener(allowFallback, this));
         player.prepare();
         player.start();
         // The fields are set only after start succeeds; a failed attempt releases its own player.
         this.ringtonePlayer = player;
         this.ringtoneUri = soundUri;
      } catch (Exception e) {
         Log.w("CaptainIncomingOrder", "Failed to play ringtone uri=" + soundUri, e);
         // If setup fails, the player is released here because the fields never held it;
         // ringtoneFailed then decides whether the default ringtone is tried.
         if (player != null) {
            player.release();
         }
         this.ringtoneFailed(allowFallback, soundUri);
      }

   }

   /** Stops the ringtone; when allowFallback, the default ringtone plays once in its place. */
   public final void ringtoneFailed(boolean allowFallback, Uri soundUri) {
      this.stopRingtone();
      Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      if (fallback == null) {
         fallback = Settings.System.DEFAULT_RINGTONE_URI;
      }

      // Passing false limits the fallback to one attempt: if the default ringtone also fails,
      // ringtoneFailed is called with allowFallback false and only stops. The equals check skips a
      // retry when the failed uri is already the default.
      if (allowFallback && !fallback.equals(soundUri)) {
         this.playRingtone(false, fallback);
      }
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      this.store = new OrderStore(this);
      // The channel is configured with a description, vibration, public lock-screen visibility and
      // a badge before createNotificationChannel, since most channel settings cannot be changed by
      // the app once the channel exists.
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationManager mgr = this.getSystemService(NotificationManager.class);
         if (mgr != null) {
            IncomingAlertHelpers.reset();
            NotificationChannel channel = IncomingAlertHelpers.createOrderOffersChannel();
            IncomingAlertHelpers.setChannelDescription(channel);
            ChannelRegistrar.register(channel);
            IncomingAlertHelpers.enableVibration(channel);
            IncomingAlertHelpers.makeLockscreenPublic(channel);
            IncomingAlertHelpers.enableBadge(channel);
            mgr.createNotificationChannel(channel);
         }

      }
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      // A sticky restart can deliver a null intent; it then has no action and an empty orderId, so
      // only the stored pending set drives the rest of the method.
      String action = intent != null ? intent.getAction() : null;
      String orderId;
      String extra;
      if (intent != null && (extra = intent.getStringExtra("orderId")) != null) {
         orderId = StringsKt.trim((CharSequence)extra).toString();
      } else {
         orderId = null;
      }

      if (orderId == null) {
         orderId = "";
      }

      if (action != null) {
         switch (action) {
         case "com.torvavel.driver.incoming.CLEAR": {
               OrderStore clearStore = this.store;
               // Holding the store's monitor makes each read-modify-write of the pending set
               // atomic against other code that locks the same store.
               synchronized (clearStore) {
                  clearStore.setPendingOrderIds(EmptySet.INSTANCE);
                  clearStore.clearDisplayOrders();
               }
            }
            break;
         case "com.torvavel.driver.incoming.START":
            if (orderId.length() > 0) {
               OrderStore startStore = this.store;
               synchronized (startStore) {
                  Set<String> pendingIds = startStore.getPendingOrderIds();
                  String trimmedId = StringsKt.trim((CharSequence)orderId).toString();
                  if (trimmedId.length() != 0) {
                     // Appends the id after the existing ones; a duplicate id leaves the set
                     // unchanged. Example: {a, b} plus c gives {a, b, c}, and the notification
                     // stays on a with "+2".
                     LinkedHashSet<String> updated = new LinkedHashSet<>(MapsKt.mapCapacity(pendingIds.size() + 1));
                     updated.addAll(pendingIds);
                     updated.add(trimmedId);
                     pendingIds = updated;
                  }

                  startStore.setPendingOrderIds(pendingIds);
               }
            }
            break;
         case "com.torvavel.driver.incoming.RESOLVE":
            if (orderId.length() > 0) {
               OrderStore resolveStore = this.store;
               synchronized (resolveStore) {
                  Set<String> pendingIds = resolveStore.getPendingOrderIds();
                  String trimmedId = StringsKt.trim((CharSequence)orderId).toString();
                  if (trimmedId.length() != 0) {
                     // Example: resolving a from {a, b, c} leaves {b, c}, so the notification
                     // below switches to b.
                     LinkedHashSet<String> remaining = new LinkedHashSet<>(MapsKt.mapCapacity(pendingIds.size()));
                     Iterator<String> iterator = pendingIds.iterator();
                     boolean removed = false;
                     // Drops only the first matching id.
                     while (iterator.hasNext()) {
                        String existing = iterator.next();
                        boolean keep;
                        if (!removed && Intrinsics.areEqual(existing, trimmedId)) {
                           keep = false;
                           removed = true;
                        } else {
                           keep = true;
                        }

                        if (keep) {
                           remaining.add(existing);
                        }
                     }

                     pendingIds = remaining;
                  }

                  resolveStore.setPendingOrderIds(pendingIds);
                  // Also deletes that order's stored display details so they cannot be reused.
                  resolveStore.prefs.edit().remove("display:" + orderId).apply();
               }
            }
            break;
         }
      }

      OrderStore pendingStore = this.store;

      Set<String> pending = pendingStore.getPendingOrderIds();
      // The generic notification is posted before teardown, so startForeground is still called for
      // this start; then the ringtone, wake lock and focus are released and START_NOT_STICKY keeps
      // the system from recreating the service.
      if (pending.isEmpty()) {
         this.showNotification(null);
         this.stopRingtone();
         PowerManager.WakeLock heldLock = this.wakeLock;
         if (heldLock != null) {
            this.wakeLock = null;
            if (heldLock.isHeld()) {
               try {
                  heldLock.release();
               } catch (Exception e) {
               }
            }
         }

         this.releaseAudioFocus();
         OrderResult.clear(null);
         this.stopForeground(Service.STOP_FOREGROUND_REMOVE);
         this.stopSelf();
         return Service.START_NOT_STICKY;
      } else {
         Object first;
         // Picks the first element in the set's iteration order; the empty checks cannot trigger
         // because this branch runs only for a non-empty set.
         if (pending instanceof List) {
            List list = (List)pending;
            if (list.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }

            first = list.get(0);
         } else {
            Iterator<String> iterator = pending.iterator();
            if (!iterator.hasNext()) {
               throw new NoSuchElementException("Collection is empty.");
            }

            first = iterator.next();
         }

         this.showNotification((String)first);

         Uri soundUri;
         try {
            OrderStore ringtoneStore = this.store;

            // A null value, an unparseable string or a uri without a scheme (for example "abc")
            // falls back to the system default ringtone, and then to
            // Settings.System.DEFAULT_RINGTONE_URI if no default exists.
            String uriStr = ringtoneStore.getRingtoneUri();
            if (uriStr == null) {
               soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
               if (soundUri == null) {
                  soundUri = Settings.System.DEFAULT_RINGTONE_URI;
               }
            } else {
               try {
                  soundUri = Uri.parse(uriStr);
                  String scheme = soundUri.getScheme();
                  if (scheme == null || StringsKt.isBlank(scheme)) {
                     soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                     if (soundUri == null) {
                        soundUri = Settings.System.DEFAULT_RINGTONE_URI;
                     }
                  }
               } catch (Exception e) {
                  soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                  if (soundUri == null) {
                     soundUri = Settings.System.DEFAULT_RINGTONE_URI;
                  }
               }
            }
         } catch (Exception e) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri == null) {
               soundUri = Settings.System.DEFAULT_RINGTONE_URI;
            }
         }

         MediaPlayer player = this.ringtonePlayer;
         // A repeated start for the same orders keeps the current ring uninterrupted; it restarts
         // only when nothing is playing or the chosen uri has changed.
         if (player == null || !player.isPlaying() || !Intrinsics.areEqual(this.ringtoneUri, soundUri)) {
            this.playRingtone(true, soundUri);
         }

         // START_STICKY lets the system recreate the service while orders remain; the null-intent
         // restart then rebuilds the alert from the stored ids.
         return Service.START_STICKY;
      }
   }

   @Override
   public final void onDestroy() {
      // Releases the same resources as the empty-set path, but leaves the notification and
      // OrderResult as they are.
      this.stopRingtone();
      PowerManager.WakeLock heldLock = this.wakeLock;
      if (heldLock != null) {
         this.wakeLock = null;
         if (heldLock.isHeld()) {
            try {
               heldLock.release();
            } catch (Exception e) {
            }
         }
      }

      this.releaseAudioFocus();
      super.onDestroy();
   }

   @Override
   public final void onTaskRemoved(Intent rootIntent) {
   }

   @Override
   public final IBinder onBind(Intent intent) {
      // Returning null means the service only runs when started and no client can bind to it.
      return null;
   }

   public CaptainIncomingOrderService() {
   }
}
