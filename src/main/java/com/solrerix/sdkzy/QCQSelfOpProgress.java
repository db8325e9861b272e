/*
 * Shows at most one modal progress dialog per activity and keeps it open while any request for
 * that activity is outstanding. begin gives each request an id, notes the current generation,
 * queues the display on the main thread and returns a function that cancels that request. Each
 * Window holds the dialog, its label, a lifecycle observer and the messages of the open requests.
 * The dialog closes when the last request is cancelled, when the activity is destroyed, or when
 * clear is called. clear() also raises generation, so displays already queued but not yet run are
 * dropped.
 */
package com.solrerix.sdkzy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QCQSelfOpProgress {
    @NotNull public static final Companion Companion = new Companion(null);
    @NotNull public static final String CONNECTING = "Connecting…";
    @NotNull public static final String PAYMENT = "Processing…";
    /**
     * Posts work to the main thread; it is used only when a call comes from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gives each begin a unique, increasing request id, even when calls come from several threads.
     */
    private final AtomicLong requestCounter = new AtomicLong();
    /**
     * Read and changed only inside main-thread runs, so it needs no locking. Keys are never null,
     * because showMessage returns before inserting when activity is null.
     */
    private final Map<Activity, Window> windows = new LinkedHashMap<>();
    /**
     * Read by begin on any thread and raised only by cancelAll; volatile makes the raise visible
     * to those reads.
     */
    private volatile long generation;

    /**
     * The per-activity state. requests keeps insertion order so that the newest message can be
     * found.
     */
    private static final class Window {
        private final Dialog dialog;
        private final TextView label;
        private final QCQActivityObserver observer;
        private final LinkedHashMap<Long, String> requests;

        public Window(@NotNull Dialog dialog, @NotNull TextView label, @NotNull QCQActivityObserver observer, @NotNull LinkedHashMap<Long, String> requests) {
            Intrinsics.checkNotNullParameter(dialog, "dialog");
            Intrinsics.checkNotNullParameter(label, "label");
            Intrinsics.checkNotNullParameter(observer, "observer");
            Intrinsics.checkNotNullParameter(requests, "requests");
            this.dialog = dialog;
            this.label = label;
            this.observer = observer;
            this.requests = requests;
        }

        @NotNull
        public final Dialog getDialog() { return this.dialog; }

        @NotNull
        public final TextView getLabel() { return this.label; }

        @NotNull
        public final QCQActivityObserver getObserver() { return this.observer; }

        @NotNull
        public final LinkedHashMap<Long, String> getRequests() { return this.requests; }

        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Window)) {
                return false;
            }
            Window window = (Window) obj;
            if (Intrinsics.areEqual(this.dialog, window.dialog) && Intrinsics.areEqual(this.label, window.label) && Intrinsics.areEqual(this.observer, window.observer) && Intrinsics.areEqual(this.requests, window.requests)) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            return (((((this.dialog.hashCode() * 31) + this.label.hashCode()) * 31) + this.observer.hashCode()) * 31) + this.requests.hashCode();
        }

        @NotNull
        public String toString() {
            return "Window(dialog=" + this.dialog + ", label=" + this.label + ", observer=" + this.observer + ", requests=" + this.requests + ")";
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Dismisses this activity's dialog no matter how many requests are still open; a cancel
     * function called later finds no window and does nothing.
     */
    public final void clear(@NotNull Activity owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        runOnMainThread(() -> dismissWindow(this, owner));
    }

    public final void clear() {
        runOnMainThread(() -> cancelAll(this));
    }

    @NotNull
    public final Function0<Unit> begin(@Nullable Activity activity, @NotNull String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        long requestId = this.requestCounter.incrementAndGet();
        long observedGeneration = this.generation;
        AtomicBoolean cancelled = new AtomicBoolean();
        // The display runs on the main thread, inline if begin is already there, so a begin call
        // on the main thread shows the dialog before returning.
        runOnMainThread(() -> showMessage(activity, cancelled, observedGeneration, this, requestId, message));
        // The returned function can be called more than once; only the first call has any effect.
        return () -> cancelRequest(cancelled, this, activity, requestId);
    }

    private static final Unit showMessage(Activity activity, AtomicBoolean cancelled, long startGeneration, QCQSelfOpProgress outer, long requestId, String message) {
        // Skips the display if it was cancelled before it ran, or if clear() ran in between. For
        // example, begin notes generation 3, clear() raises it to 4, and the queued display then
        // returns without showing anything.
        if (activity == null || cancelled.get() || startGeneration != outer.generation) {
            return Unit.INSTANCE;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        Window window = outer.windows.get(activity);
        if (window == null) {
            TextView textView = new TextView(activity);
            LinearLayout linearLayout = new LinearLayout(activity);
            // Horizontal row, centred vertically, with the spinner first and the text after it.
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            // 24 dp is converted to pixels, so at density 2.0 the padding and the gap before the
            // text are 48 px.
            int padding = (int) (24 * linearLayout.getResources().getDisplayMetrics().density);
            linearLayout.setPadding(padding, padding, padding, padding);
            linearLayout.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = padding;
            linearLayout.addView(textView, layoutParams);
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(linearLayout);
            // The dialog cannot be cancelled by back or an outside tap, so only this class ever
            // closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // The observer is registered on the Application and reacts only to the destroy of its
            // own activity, so the dialog does not outlive the activity it belongs to.
            window = new Window(dialog, textView, new QCQActivityObserver() {

                @Override
                public void onActivityDestroyed(@NotNull Activity destroyedActivity) {
                    Intrinsics.checkNotNullParameter(destroyedActivity, "activity");
                    if (destroyedActivity == activity) {
                        outer.dismiss(activity);
                    }
                }
            }, new LinkedHashMap<>());
            outer.windows.put(activity, window);
            activity.getApplication().registerActivityLifecycleCallbacks(window.getObserver());
        }
        window.getRequests().put(requestId, message);
        // A PAYMENT message outranks all others. If requests hold "Connecting…" and "Processing…"
        // and a new "Connecting…" arrives, the label still shows "Processing…".
        window.getLabel().setText(window.getRequests().values().contains(PAYMENT) ? PAYMENT : message);
        if (!window.getDialog().isShowing()) {
            window.getDialog().show();
        }
        return Unit.INSTANCE;
    }

    private static final Unit cancelRequest(AtomicBoolean cancelled, QCQSelfOpProgress progress, Activity activity, long requestId) {
        // compareAndSet lets only the first call queue the removal, and it also stops a display
        // that has not run yet.
        if (cancelled.compareAndSet(false, true)) {
            progress.runOnMainThread(() -> removeRequest(progress, activity, requestId));
        }
        return Unit.INSTANCE;
    }

    private static final Unit removeRequest(QCQSelfOpProgress progress, Activity activity, long requestId) {
        Window window = progress.windows.get(activity);
        if (window != null) {
            window.getRequests().remove(requestId);
            // When the last open request is removed, the dialog closes; otherwise the label shows
            // "Processing…" if any request still has it, or else the most recently added message.
            if (window.getRequests().isEmpty()) {
                if (activity == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                progress.dismiss(activity);
            } else {
                TextView label = window.getLabel();
                Collection<String> values = window.getRequests().values();
                Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                label.setText(values.contains(PAYMENT) ? PAYMENT : CollectionsKt.last(values));
            }
        }
        return Unit.INSTANCE;
    }

    private static final Unit dismissWindow(QCQSelfOpProgress progress, Activity activity) {
        progress.dismiss(activity);
        return Unit.INSTANCE;
    }

    private static final Unit cancelAll(QCQSelfOpProgress progress) {
        progress.generation++;
        // The keys are copied to a list first, because dismiss removes entries from windows while
        // the loop runs.
        Iterator<Activity> it = CollectionsKt.toList(progress.windows.keySet()).iterator();
        while (it.hasNext()) {
            progress.dismiss(it.next());
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs inline when already on the main thread and posts otherwise, so every change to windows
     * and to the views happens on one thread.
     */
    private final void runOnMainThread(Function0<Unit> action) {
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            action.invoke();
        } else {
            this.handler.post(() -> runNow(action));
        }
    }

    /**
     * Removes the window, unregisters its observer and dismisses its dialog; does nothing if the
     * activity has no window.
     */
    final void dismiss(Activity activity) {
        Window window = this.windows.remove(activity);
        if (window != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(window.getObserver());
            window.getDialog().dismiss();
        }
    }

    private static final void runNow(Function0<Unit> action) {
        action.invoke();
    }
}
