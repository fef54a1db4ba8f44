/*
 * As a Runnable, either fetches and decodes a bitmap from a URL or sends a reserve request for an
 * order, then reports back by posting a runnable to the activity's handler. The caller picks the
 * mode only through constructor argument order: activity first gives mode 1, orderId first gives
 * mode 0.
 */
package app.incoming.alerts

import android.graphics.BitmapFactory
import com.torvavel.driver.incoming.CaptainIncomingOrderActivity
import network.ApiRequestBuilder
import bridge.BitmapResult
import java.net.HttpURLConnection
import java.net.URL

// Mode 0 downloads an image from the URL held in orderId; mode 1 reserves the order with that id.
class ImageLoadTask private constructor(
    val mode: Int,
    val activity: CaptainIncomingOrderActivity,
    val orderId: String
) : Runnable {

    constructor(activity: CaptainIncomingOrderActivity, orderId: String) : this(1, activity, orderId)
    constructor(orderId: String, activity: CaptainIncomingOrderActivity) : this(0, activity, orderId)

    override fun run() {
        when (mode) {
            0 -> {
                val handler = activity.handler
                try {
                    val connection = URL(orderId).openConnection() as HttpURLConnection
                    // Connect and read each give up after 8000 ms, which lands in the catch below.
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    connection.instanceFollowRedirects = true
                    connection.inputStream.use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream)
                        // BitmapFactory.decodeStream returns null for data it cannot decode, so
                        // the bitmap posted with code 1 may be null.
                        handler.post(BitmapResult(1, bitmap, activity))
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    // Any exception, including a malformed URL or timeout, posts ActivityRunnable
                    // with 0 instead of a bitmap result.
                    handler.post(ActivityRunnable(activity, 0))
                }
            }
            else -> {
                // The reserve path is built directly from orderId.
                val result = ApiRequestBuilder(activity).request("/drivers/orders/$orderId/reserve")
                activity.handler.post(TaskRunnable(activity, result, orderId, 0))
            }
        }
    }
}
