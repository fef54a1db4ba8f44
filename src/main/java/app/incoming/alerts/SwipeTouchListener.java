/*
 * Turns touches on the swipe track into thumb movement. A long enough release sends one accept or
 * reservation request; the start point is kept on the activity between events.
 */
package app.incoming.alerts;

import android.view.MotionEvent;
import android.view.View;

import com.torvavel.driver.incoming.CaptainIncomingOrderActivity;

import java.util.UUID;

/**
 * Drags the thumb along the track. Let go past most of the track, it accepts the order, or
 * reserves it in RESERVE mode; short of that the thumb slides back.
 */
public final class SwipeTouchListener implements View.OnTouchListener {
    public final CaptainIncomingOrderActivity activity;

    public SwipeTouchListener(CaptainIncomingOrderActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View track, MotionEvent event) {
        View thumb = activity.swipeThumb;
        // This is the thumb's travel: a 500-pixel track with a 100-pixel thumb gives 400, so a
        // release must reach at least 320.
        float end = track.getWidth() - thumb.getWidth();
        // Clamped to 0..end so the thumb stays on the track. On ACTION_DOWN it still uses the
        // previous start and is not applied.
        float offset = Math.max(0f, Math.min(end, event.getX() - activity.swipeStartX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.swipeStartX = event.getX();
                activity.swipeStartY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
                // Requiring end > 0 keeps a track that has not been laid out from counting any
                // release as complete.
                if (end > 0 && offset >= end * 0.8f) {
                    thumb.setTranslationX(end);
                    if ("RESERVE".equalsIgnoreCase(activity.order.actionMode)) {
                        // Only the first successful release starts the reservation, so repeated
                        // swipes send one request.
                        if (activity.inProgress.compareAndSet(false, true)) {
                            activity.setLoading(true);
                            activity.executor.execute(new ImageLoadTask(activity, activity.orderId));
                        }
                    } else {
                        activity.submitAction(activity.orderId, UUID.randomUUID().toString(), true);
                    }
                    return true;
                }
                thumb.animate().translationX(0f).setDuration(160L).start();
                return true;
            case MotionEvent.ACTION_CANCEL:
                thumb.animate().translationX(0f).setDuration(160L).start();
                return true;
            default:
                return false;
        }
    }
}
