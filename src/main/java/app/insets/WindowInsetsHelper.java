/*
 * Stateless singleton that reads the current window's insets from WindowManager metrics and wraps
 * them as WindowInsetsCompat.
 */
package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    public final WindowInsetsCompat computeInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics exists only from API level 30, so callers must run on that level
        // or later.
        WindowMetrics metrics =
                context.getSystemService(WindowManager.class).getCurrentWindowMetrics();
        WindowInsets windowInsets = metrics.getWindowInsets();
        // Throws if the platform returns null insets, instead of passing null on.
        Intrinsics.checkNotNullExpressionValue(
                windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        // No view is given, so the insets are not tied to a view's root.
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
