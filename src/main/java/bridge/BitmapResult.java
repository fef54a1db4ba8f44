/*
 * Puts a downloaded restaurant logo on the incoming-order screen, or the bundled logo when no
 * bitmap came.
 */
package bridge;

import android.graphics.Bitmap;

import com.torvavel.driver.R;
import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

/** Kind 1: the restaurant's logo arrived; a null bitmap keeps the bundled logo. */
public final class BitmapResult implements Runnable {
    public final int kind;
    public final Bitmap bitmap;
    public final CaptainIncomingOrderActivity activity;

    public BitmapResult(int kind, Bitmap bitmap, CaptainIncomingOrderActivity activity) {
        this.kind = kind;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null bitmap sets the bundled drawable again, so the view still shows a logo.
        if (bitmap != null) {
            activity.restaurantLogo.setImageBitmap(bitmap);
        } else {
            activity.restaurantLogo.setImageResource(R.drawable.captain_logo_foreground);
        }
    }
}
