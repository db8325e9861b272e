/*
 * An ImageView with the same press feedback as QCQSpringButton: it shrinks on touch down and
 * springs back on release.
 */
package com.solrerix.sdkzy;

import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public final class QCQSpringImageView extends ImageView {
    @Override public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Touches while disabled skip the scaling but are still passed to the base ImageView
        // handling.
        if (isEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                // Press scales to 0.88 over 120 ms, easing in. Release or cancel animates back to
                // 1 over 400 ms with QCQSpringTiming(0.5, 0.5, 0.4), which overshoots slightly
                // before settling. Each new animate() replaces the running one.
                animate().scaleX(action == MotionEvent.ACTION_DOWN ? 0.88f : 1f)
                        .scaleY(action == MotionEvent.ACTION_DOWN ? 0.88f : 1f)
                        .setDuration(action == MotionEvent.ACTION_DOWN ? 120 : 400)
                        .setInterpolator(action == MotionEvent.ACTION_DOWN ? new PathInterpolator(0.42f, 0f, 1f, 1f) :
                                new QCQSpringTiming(0.5, 0.5, 0.4))
                        .start();
            }
        }
        // Returning the base result keeps click and long-press behaviour unchanged.
        return super.onTouchEvent(event);
    }

    public QCQSpringImageView(Context context) { super(context); }
    @Override public boolean performClick() { return super.performClick(); }
}
