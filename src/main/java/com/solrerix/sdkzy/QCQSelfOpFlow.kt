/*
 * Runs one self-operated payment attempt from opening a payment screen, through server calls, to a
 * single final result. The launched activity finds this flow by the random id passed as the "flow"
 * extra, and the manager tracks and releases it. Every entry point first calls ownsSession, so a
 * flow that has ended, been replaced as active, or outlived its login session stops acting. Ending
 * paths (finishError, deliver, returnToPicker) race on the atomic finished flag, so only one of
 * them releases the flow, runs onClose and clears the UI hooks.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.solrerix.sdkzy.QCQSelfOpPaymentsKt.formatAmount
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class QCQSelfOpFlow(
    val manager: QCQSelfOpPayments,
    val sdk: QCQSDK,
    val config: QCQConfig,
    val method: QCQSelfOpPaymentMethod,
    val session: QCQSession,
    val itemId: String,
    val itemName: String,
    val amount: String,
    val extend: String,
    val serverId: String,
    private val callback: QCQCallback<QCQRechargeOrder>,
    val description: String = itemName, val extraData: Map<String, String>? = null,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    val id: String = UUID.randomUUID().toString()
    val currency = manager.currency()
    /**
     * Set once by compareAndSet, so exactly one ending path wins, even when several threads try at
     * the same moment.
     */
    private val finished = AtomicBoolean(false)
    private var webOpenTracked = false
    var order: QCQRechargeOrder? = null
    var nativeStarted = false
    var nativeHostStopped = false
    var onClose: (() -> Unit)? = null
    var onReturnToPicker: (() -> Boolean)? = null
    var uiOwner: Activity? = null

    companion object {
        /** The flow that currently owns the payment session. */
        var active: QCQSelfOpFlow? = null
    }

    fun open(activity: Activity) {
        if (!ownsSession()) {
            return finishError(QCQSDKError(6, "登录会话已变更"))
        }
        // A host that is closing cannot start the payment screen, so the flow ends with an error
        // here.
        if (activity.isFinishing || activity.isDestroyed) {
            finishError(QCQSDKError(6, "支付宿主已关闭"))
            return
        }
        try {
            activity.startActivity(
                Intent(
                    activity,
                    if (method == QCQSelfOpPaymentMethod.CREDIT_CARD)
                        QCQSelfOpCreditCardActivity::class.java
                    else QCQSelfOpPaymentActivity::class.java,
                ).putExtra("flow", id),
            )
        } catch (e: Exception) {
            // A failure to start the screen also ends the flow through finishError.
            finishError(QCQSDKError(7, "无法打开支付页面", e))
        }
    }

    fun api(path: String, params: Map<String, String>, success: (JSONObject) -> Unit) {
        if (!ownsSession()) return finishError(
            QCQSDKError(6, "登录会话已变更"),
        )
        manager.request(path, params, object : QCQCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                // Responses that arrive after the flow lost ownership are dropped and report
                // nothing.
                if (!ownsSession()) return
                try {
                    success(value)
                } catch (e: Exception) {
                    // If the success handler throws, for example while parsing the JSON, the flow
                    // ends with an error.
                    finishError(QCQSDKError(3, "支付响应无效", e))
                }
            }

            // This does not check ownership, so a request error still ends a flow that has not
            // finished yet.
            override fun onError(error: QCQSDKError) = finishError(error)
        }, uiOwner)
    }

    fun returnToPicker() {
        if (!ownsSession()) return
        // The picker takes over: release the flow without reporting a result.
        if (onReturnToPicker?.invoke() == true) {
            // The picker took over, so the flow is released without calling the callback;
            // otherwise closePage reports a closed page.
            if (!finished.compareAndSet(false, true)) return
            manager.release(this)
            onClose = null; onReturnToPicker = null; uiOwner = null
        } else closePage()
    }

    private fun runOnMain(action: () -> Unit) {
        // On the main thread the action runs inline; otherwise it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    fun auth(): Map<String, String> = mapOf("user_id" to session.user.userId, "token" to session.accessToken)

    fun productParameters(): Map<String, String> = mapOf(
        "product_id" to itemId, "product_name" to itemName,
        "product_description" to description, "amount" to displayAmount(),
        "server_id" to serverId, "currencycode" to currency, "game_extra" to extend,
    ) + (extraData?.let {
        // Extra data is sent as one JSON string under extra_data; when it is null, the key is left
        // out.
        mapOf("extra_data" to JSONObject(it).toString())
    }.orEmpty())

    fun closePage() = finishError(QCQSDKError(6, "已关闭支付页面"))

    fun trackWebOpen() {
        if ((method != QCQSelfOpPaymentMethod.WEB &&
                method != QCQSelfOpPaymentMethod.ALIPAY &&
                method != QCQSelfOpPaymentMethod.PAYPAL) || webOpenTracked
        ) return
        webOpenTracked = true
    }

    fun reportSuccess(callbackData: String? = null) = runOnMain {
        if (!ownsSession()) return@runOnMain
        // If the server gave no order, a local one is built from the item, the displayed amount
        // and the currency.
        var paid = order ?: QCQRechargeOrder("", itemId, displayAmount(), currency)
        if (callbackData != null) {
            // callback_data is merged into the existing raw map and replaces any earlier value
            // under that key.
            paid = paid.copy(raw = (paid.raw ?: emptyMap()) + mapOf("callback_data" to callbackData))
        }
        order = paid; successVerified(paid)
    }

    fun successVerified(paid: QCQRechargeOrder) = runOnMain {
        if (ownsSession()) {
            manager.complete(
                this,
                paid,
            )
        } else finishError(QCQSDKError(6, "登录会话已变更"))
    }

    fun ownsSession() = !finished.get() && active === this && sdk.currentSession === session

    fun finishError(error: QCQSDKError) = runOnMain {
        if (finished.compareAndSet(false, true)) {
            manager.release(this)
            // onClose runs before the hooks are cleared and before the error is reported.
            onClose?.invoke(); onClose = null; onReturnToPicker = null; uiOwner = null
            callback.onError(error)
        }
    }

    fun deliver(
        paid: QCQRechargeOrder,
        beforeCallback: () -> Unit = {},
    ) {
        // Only the finished flag guards this path, without an ownership check, and it runs on the
        // caller's thread; beforeCallback runs after release and before onSuccess.
        if (!finished.compareAndSet(false, true)) return
        manager.release(this)
        onClose?.invoke(); onClose = null; uiOwner = null; onReturnToPicker = null
        beforeCallback(); callback.onSuccess(paid)
    }

    private fun displayAmount() =
        if (method == QCQSelfOpPaymentMethod.WEB) amount.toDoubleOrNull()
            ?.let { formatAmount(amount) } ?: "0.00"
        else formatAmount(amount)

    fun uri(path: String, params: Map<String, String>): Uri {
        // Trimming both sides leaves exactly one slash, so a base ending "/api/" plus "/pay" gives
        // ".../api/pay".
        val builder = Uri.parse("${config.baseUrl.trimEnd('/')}/${path.trimStart('/')}").buildUpon()
        // Each parameter is encoded and appended in map iteration order.
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }; return builder.build()
    }
}
