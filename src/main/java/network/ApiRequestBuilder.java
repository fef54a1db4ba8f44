/*
 * Posts a driver's order action to the API and turns the HTTP answer into an OrderResult. The
 * session token and base URL come from the driver_incoming_order preferences. Each call opens and
 * closes its own connection and blocks until it gets an answer or a timeout, so it must run off
 * the main thread.
 */
package network;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.incoming.alerts.AcceptedResult;
import app.incoming.alerts.ErrorResult;
import app.incoming.alerts.IncompleteResult;
import base.OrderResult;

/** Sends the driver's answer to the platform's API with the session that syncSession stored. */
public final class ApiRequestBuilder {
    private final Context context;

    public ApiRequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * This form sends no Idempotency-Key header.
     */
    public OrderResult request(String path) {
        return request(path, null);
    }

    /**
     * POSTs to api_base_url + path. 2xx is a success with the status the body gives; 409 (taken)
     * and 410 (expired or cancelled) say that the order was already handled; any other answer is
     * a failure, retryable when the server or the network failed.
     */
    public OrderResult request(String path, String idempotencyKey) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("driver_incoming_order", Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        String baseUrl = prefs.getString("api_base_url", null);
        // Without a stored session no request is made, and the failure is not retryable because
        // retrying cannot supply a token.
        if (token == null || baseUrl == null) {
            return new IncompleteResult("لا توجد جلسة دخول، افتح التطبيق وسجّل الدخول", false);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            if (idempotencyKey != null) {
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Error codes arrive on the error stream, which may be null; readBody turns that into
            // an empty object.
            JSONObject body = readBody(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // A 204, or a body without a status, gives an AcceptedResult whose status is null.
            if (code / 100 == 2) {
                return new AcceptedResult(body.optString("status", null));
            }
            String message = body.optString("message", "");
            if (code == 409 || code == 410) {
                return new ErrorResult(message.isEmpty() ? "تم التعامل مع هذا الطلب مسبقاً" : message);
            }
            // For example, 404 with no message gives the "(404)" text and no retry, while 503 is
            // retryable. 3xx answers also end up here.
            return new IncompleteResult(message.isEmpty() ? "تعذر تنفيذ الطلب (" + code + ")" : message, code >= 500);
        } catch (Exception e) {
            // Timeouts, refused connections, a malformed URL and unreadable streams all become a
            // retryable network failure.
            return new IncompleteResult("تعذر الاتصال بالخادم", true);
        } finally {
            if (connection != null) {
                // Runs on every path, including the returns inside try.
                connection.disconnect();
            }
        }
    }

    /** The body as JSON; an empty or non-JSON body reads as an empty object. */
    private static JSONObject readBody(InputStream stream) throws Exception {
        if (stream == null) {
            return new JSONObject();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            in.transferTo(bytes);
        }
        try {
            // Text that is not a JSON object, an empty body included, yields an empty object, so
            // optString falls back to its defaults.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
