/*
 * Holds the state of one payment-method picker and links the payment manager, the picker activity
 * and the caller's callback. The activity attaches through attach and renders from fields such as
 * methods, selected, busy, waiting and balance. It is rendered again whenever a request starts or
 * finishes or the balance loads. Work that needs an activity is queued with whenAttached and runs
 * on the next attach. ownsSession gates every late callback, and cancel or finish close the
 * selection once, detaching it from the manager and finishing its activity.
 */
package com.solrerix.sdkzy

import android.app.Activity
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class QCQSelfOpSelection(
    val manager: QCQSelfOpPayments,
    val sdk: QCQSDK,
    val session: QCQSession,
    val itemId: String,
    val itemName: String,
    val amount: String,
    val extend: String,
    val serverId: String,
    val description: String,
    val extraData: Map<String, String>?,
    enabled: List<QCQSelfOpPaymentMethod>,
    callback: QCQCallback<QCQRechargeOrder>
) {
    val id = UUID.randomUUID().toString()
    /**
     * Keeps only the enabled methods, in ORDER's fixed sequence, so the caller's list order and
     * any duplicates in it have no effect; enabled must contain at least one ORDER method, since
     * first() below throws on an empty list.
     */
    var methods: List<QCQSelfOpPaymentMethod> = ORDER.filter { enabled.contains(it) }
    /**
     * Alipay wins when available, otherwise the first in ORDER; e.g. enabled [HCOIN, WECHAT] gives
     * methods [WECHAT, HCOIN] and selected WECHAT.
     */
    var selected = if (methods.contains(QCQSelfOpPaymentMethod.ALIPAY)) QCQSelfOpPaymentMethod.ALIPAY else methods.first()
    var busy = false
    var configRefreshing = false
    var balance: String? = null
    var balanceLoading = false
    var owner: QCQSelfOpSelectionActivity? = null
    private var closed = false
    private var requestCounter = 0L
    /**
     * Outstanding requests keyed by the id requestStarted returns; waiting stays true while any
     * entry remains.
     */
    private val waitingRequests = linkedMapOf<Long, String>()
    private val resultDelivered = AtomicBoolean(false)
    private var pendingAction: ((Activity) -> Unit)? = null
    /**
     * Passes only the first success or error on to the caller's callback and drops the rest; once
     * one is delivered, ownsSession also turns false.
     */
    val result: QCQCallback<QCQRechargeOrder> = object : QCQCallback<QCQRechargeOrder> {
        override fun onSuccess(value: QCQRechargeOrder) {
            if (resultDelivered.compareAndSet(false, true)) callback.onSuccess(value)
        }
        override fun onError(error: QCQSDKError) {
            if (resultDelivered.compareAndSet(false, true)) callback.onError(error)
        }
    }

    companion object {
        var active: QCQSelfOpSelection? = null
        val ORDER = listOf(
            QCQSelfOpPaymentMethod.ALIPAY,
            QCQSelfOpPaymentMethod.PAYPAL,
            QCQSelfOpPaymentMethod.WECHAT,
            QCQSelfOpPaymentMethod.CREDIT_CARD,
            QCQSelfOpPaymentMethod.HCOIN
        )
    }

    val waiting: Boolean get() = waitingRequests.isNotEmpty()

    fun attach(activity: QCQSelfOpSelectionActivity) {
        owner = activity
        // Gives the active flow's UI to this activity only when that flow has the same manager and
        // session and is not a credit-card flow.
        QCQSelfOpFlow.active?.let { flow ->
            if (flow.manager !== manager || flow.session !== session || flow.method == QCQSelfOpPaymentMethod.CREDIT_CARD) null
            else flow
        }?.uiOwner = activity
        activity.render()
        // Cleared before it runs so it can never run twice; it is dropped if this selection no
        // longer owns the session.
        val action = pendingAction
        pendingAction = null
        if (ownsSession() && action != null) action(activity)
    }

    fun whenAttached(action: (Activity) -> Unit) {
        if (!ownsSession()) return
        owner?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                action(activity)
                return
            }
        }
        // Only the latest action is kept; an earlier queued one is replaced.
        pendingAction = action
    }

    /**
     * True only while this selection is open, has delivered no result, is the static active one,
     * and the SDK is still on the session it was created for.
     */
    fun ownsSession(): Boolean = !closed &&
        !resultDelivered.get() &&
        active === this &&
        sdk.currentSession === session

    fun requestStarted(label: String): Long {
        // Ids start at 1 and only increase, so two requests with the same label still get separate
        // entries.
        val id = ++requestCounter
        waitingRequests[id] = label
        owner?.render()
        return id
    }

    fun requestFinished(requestId: Long) {
        waitingRequests.remove(requestId)
        if (ownsSession()) owner?.render()
    }

    fun loadBalance() {
        // Loads at most once: skipped while loading, once a value is cached, or after the session
        // is lost; an error leaves balance null, so a later call retries.
        if (balanceLoading || balance != null || !ownsSession()) return
        balanceLoading = true
        owner?.render()
        manager.loadBalance(object : QCQCallback<String> {
            override fun onSuccess(value: String) {
                // Cleared before the session check so the flag never stays set after a lost
                // session.
                balanceLoading = false
                if (!ownsSession()) return
                balance = value
                owner?.render()
            }

            override fun onError(error: QCQSDKError) {
                balanceLoading = false
                if (!ownsSession()) return
                owner?.render()
            }
        })
    }

    fun cancel(error: QCQSDKError = QCQSDKError(6, "支付选择页面已关闭")) {
        if (closed) return
        val flow = QCQSelfOpFlow.active
        // When a flow of the same session and manager is running, the error is routed to that flow
        // instead of being reported here.
        if (flow != null && flow.session === session && flow.manager === manager) {
            flow.finishError(error)
        } else {
            finish()
            result.onError(error)
        }
    }

    fun finish() {
        if (closed) return
        // Set first so any re-entrant cancel or finish returns at once.
        closed = true
        pendingAction = null
        waitingRequests.clear()
        manager.detachSelection(this)
        val activity = owner
        // Cleared before finishing the activity so its onDestroy sees it is no longer the owner
        // and does not cancel again.
        owner = null
        activity?.takeIf { !it.isFinishing }?.finish()
    }
}
