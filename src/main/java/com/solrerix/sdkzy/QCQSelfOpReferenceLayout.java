/*
 * A singleton that makes a shared frame layout the activity's content and places the given layout
 * inside its container.
 */
package com.solrerix.sdkzy;

import android.app.Activity;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class QCQSelfOpReferenceLayout {
    public static final QCQSelfOpReferenceLayout INSTANCE = new QCQSelfOpReferenceLayout();

    private QCQSelfOpReferenceLayout() {
    }

    public final void install(@NotNull Activity activity, int resId) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.setContentView(R.layout.qcq_pay_tg_activity_hfragment);
        FrameLayout frameLayout = activity.findViewById(R.id.qcq_pay_tg_hfragmentact_container);
        // Inflating with the container as parent but without attaching keeps the correct
        // layout-param type; the explicit MATCH_PARENT params then make the child fill the
        // container whatever size its own root declares.
        frameLayout.addView(activity.getLayoutInflater().inflate(resId, frameLayout, false), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
