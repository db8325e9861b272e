/*
 * A RelativeLayout that takes every touch event away from its children, so the whole layout
 * behaves as a single touch target. The extra constructor with a mask and marker follows the
 * Kotlin default-argument pattern that the shorter constructors call into.
 */
package com.solrerix.sdkzy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QCQSelfOpImageButton extends RelativeLayout {
    public QCQSelfOpImageButton(@NotNull Context context) {
        this(context, null, 0, 6, null);
    }

    public QCQSelfOpImageButton(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public QCQSelfOpImageButton(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Bits in mask mark which of the trailing arguments fall back to their defaults.
    public QCQSelfOpImageButton(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // The one-argument constructor passes mask 6 (bits 2 and 4), so attributeSet becomes null
        // and defStyleAttr becomes 0; the two-argument constructor passes 4, keeping attributeSet
        // and setting defStyleAttr to 0.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(@NotNull MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Returning true for every event sends the whole gesture to this layout's own
        // onTouchEvent; child views never receive touches.
        return true;
    }
}
