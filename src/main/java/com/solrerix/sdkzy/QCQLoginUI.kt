package com.solrerix.sdkzy

import android.app.Activity

// TEMPORARY placeholder so the tree compiles; replaced by the real login UI.
internal class QCQLoginUI(val sdk: QCQSDK, val activity: Activity, val callback: QCQCallback<QCQSession>) {
    fun show() {}
    fun cancel() {}
    fun isShowing() = false
    fun isHostedBy(activity: Activity) = activity === this.activity

    companion object {
        fun selectRegion(sdk: QCQSDK, activity: Activity, onSelect: (Int) -> Unit) {}
    }
}
