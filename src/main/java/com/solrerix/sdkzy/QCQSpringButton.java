/*
 * A FrameLayout that shrinks while pressed and springs back when released, using QCQSpringTiming
 * for the rebound.
 */
package com.solrerix.sdkzy;

import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class QCQSpringButton extends FrameLayout {
    @Override public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // A disabled button plays no animation, but the event still goes to super.
        if (isEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                // On press it scales to 0.88 over 120 ms with an ease-in curve; on release or
                // cancel it returns to 1 over 400 ms with an overshooting spring. Each animate()
                // call replaces any scale animation already running, so a quick tap reverses
                // smoothly.
                animate().scaleX(action == MotionEvent.ACTION_DOWN ? 0.88f : 1f)
                        .scaleY(action == MotionEvent.ACTION_DOWN ? 0.88f : 1f)
                        .setDuration(action == MotionEvent.ACTION_DOWN ? 120 : 400)
                        .setInterpolator(action == MotionEvent.ACTION_DOWN ? new PathInterpolator(0.42f, 0f, 1f, 1f) :
                                new QCQSpringTiming(0.5, 0.5, 0.4))
                        .start();
            }
        }
        // Click detection and performClick stay with the framework; the animation only adds to
        // that handling.
        return super.onTouchEvent(event);
    }

    public QCQSpringButton(Context context) { super(context); }
    @Override public boolean performClick() { return super.performClick(); }
}
