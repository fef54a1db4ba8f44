package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import checks.NullCheckKt;
import compat.InsetsCompat;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    public final InsetsCompat computeInsets(Context context) {
        NullCheckKt.checkNotNullParameter(context, "context");
        // WindowMetrics needs API 30 or later, and a missing WindowManager service would throw
        // here.
        WindowMetrics metrics =
                context.getSystemService(WindowManager.class).getCurrentWindowMetrics();
        WindowInsets windowInsets = metrics.getWindowInsets();
        NullCheckKt.checkNotNullExpressionValue(
                windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        // Passes null as the first argument and relies on fromPlatform accepting it.
        return InsetsCompat.fromPlatform(null, windowInsets);
    }
}
