/*
 * Creates a RingtonePickerSession in onCreate and hands it each incoming intent, with flag false
 * at launch and true from onNewIntent. On API 26 and above, onCreate also registers two
 * notification channels. For request code 72002, onActivityResult reads the ringtone picker's
 * result and saves the chosen URI and title in the store's preferences, or removes both keys. It
 * then passes the session's current ringtone info to the pending callback.
 */
package com.torvavel.driver

import app.incoming.channel.RingtonePickerSession
import app.incoming.alerts.OrderStore
import base.BaseActivity
import base.OrderResult
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.incoming.alerts.ApiCompatHelpers
import app.incoming.alerts.IncomingAlertHelpers

class MainActivity : BaseActivity() {

    /**
     * Null until onCreate runs, and onActivityResult ignores results while it is null.
     */
    var ringtonePicker: RingtonePickerSession? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode != 72002 || ringtonePicker == null) return
        val picker = ringtonePicker!!
        val store = picker.store as OrderStore
        // With no pending callback, the result is dropped; clearing extra stops a later result
        // from reusing it.
        val callback = picker.extra as Y1.n_2? ?: return
        picker.extra = null
        // A cancelled pick leaves the saved preferences untouched but still answers the callback.
        if (resultCode != Activity.RESULT_OK) {
            callback.b(picker.buildRingtoneInfo())
            return
        }
        var pickedUri: Uri? = null
        // API 33 and above use the compat helper; older versions use the deprecated untyped extra
        // lookup.
        if (Build.VERSION.SDK_INT >= 33) {
            pickedUri = intent?.let { ApiCompatHelpers.getPickedUri(it) }
        } else if (intent != null) {
            @Suppress("DEPRECATION")
            pickedUri = intent.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        }
        if (pickedUri != null) {
            var title = "نغمة مخصصة"
            try {
                val ctx = picker.primary as Activity
                val rng = RingtoneManager.getRingtone(ctx, pickedUri)
                val rngTitle = rng?.getTitle(ctx)
                val trimmed = rngTitle?.trim()
                // A null or blank ringtone title falls back to the default title.
                title = trimmed ?: ""
                if (title.isEmpty()) title = "نغمة مخصصة"
            } catch (e: Exception) { }
            store.prefs.edit()
                .putString("ringtone_uri", pickedUri.toString())
                .putString("ringtone_title", title.trim())
                .apply()
        } else {
            // A result without a picked URI clears both saved keys.
            store.prefs.edit()
                .remove("ringtone_uri")
                .remove("ringtone_title")
                .apply()
        }
        callback.b(picker.buildRingtoneInfo())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the session is built.
        OrderResult.appContext = applicationContext
        val picker = RingtonePickerSession(this)
        picker.prefs = Y1.o_2("com.torvavel.driver/incoming_order", picker)
        ringtonePicker = picker
        picker.handleIntentOrderId(intent, false)
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        IncomingAlertHelpers.reset()
        manager.createNotificationChannel(IncomingAlertHelpers.createDeliveryNotesChannel())
        IncomingAlertHelpers.reset()
        manager.createNotificationChannel(IncomingAlertHelpers.createCustomerChatChannel())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        ringtonePicker?.handleIntentOrderId(intent, true)
    }
}
