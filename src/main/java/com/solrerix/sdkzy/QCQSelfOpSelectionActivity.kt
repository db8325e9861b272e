/*
 * Shows the payment-method picker for the QCQSelfOpSelection whose id arrives in the "selection"
 * intent extra, drawing everything from that object's fields. onCreate checks that the selection
 * is the active one and still owns its session, then binds views, registers back handling and
 * attaches. Row clicks change selected, the pay button hands off to the manager's confirm, and
 * back or the close button cancel the selection. onStop and onResume detect a return from a native
 * WeChat payment and, after a one-second delay, send that flow back to the picker if it is still
 * pending. onDestroy releases ownership and cancels only on a real finish.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.solrerix.sdkzy.QCQSelfOpPaymentsKt.formatAmount

internal class QCQSelfOpSelectionActivity : Activity() {
    /**
     * Ties one method to the view ids of its row, radio image and divider.
     */
    data class Binding(val method: QCQSelfOpPaymentMethod, val row: Int, val check: Int, val divider: Int)

    companion object {
        /**
         * Rows follow QCQSelfOpSelection.ORDER; HCOIN uses the bottom line as its divider.
         */
        val BINDINGS = listOf(
            Binding(QCQSelfOpPaymentMethod.ALIPAY, R.id.qcq_pay_tg_alipay_img, R.id.qcq_pay_tg_alipay_choose, R.id.qcq_pay_tg_line2),
            Binding(QCQSelfOpPaymentMethod.PAYPAL, R.id.qcq_pay_tg_paypal_img, R.id.qcq_pay_tg_paypal_choose, R.id.qcq_pay_tg_line3),
            Binding(QCQSelfOpPaymentMethod.WECHAT, R.id.qcq_pay_tg_wxpay_img, R.id.qcq_pay_tg_wx_choose, R.id.qcq_pay_tg_line4),
            Binding(QCQSelfOpPaymentMethod.CREDIT_CARD, R.id.qcq_pay_tg_web_img, R.id.qcq_pay_tg_web_choose, R.id.qcq_pay_tg_line7),
            Binding(QCQSelfOpPaymentMethod.HCOIN, R.id.qcq_pay_tg_coin_img, R.id.qcq_pay_tg_coin_choose, R.id.qcq_pay_vwLineBottom)
        )
    }

    private var selection: QCQSelfOpSelection? = null
    private var closing = false
    private val handler = Handler(Looper.getMainLooper())
    private var pendingReturn: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An activity recreated after its selection ended, or started for another one, finds no
        // match and closes at once.
        val owned = QCQSelfOpSelection.active?.takeIf {
            intent.getStringExtra("selection") == it.id
        }
        if (owned == null) {
            finish()
            return
        }
        // The session changed before this screen appeared, so the caller gets an error instead of
        // a picker.
        if (!owned.ownsSession()) {
            owned.cancel(QCQSDKError(6, "登录会话已变更"))
            finish()
            return
        }
        selection = owned
        bind(owned, true)
        // On API 33 and above back gestures go through OnBackInvokedDispatcher; older versions
        // reach onBackPressed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { dismiss() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
        }
        owned.attach(this)
        // attach may run a queued action that finishes this activity, so rendering and the balance
        // load are skipped in that case.
        if (!isFinishing) {
            render()
            owned.loadBalance()
        }
    }

    // Installs the layout and wires the back, method and pay buttons.
    private fun bind(owned: QCQSelfOpSelection, saveState: Boolean) {
        // saveState is true on first creation and false when rebuilding after a configuration
        // change.
        QCQSelfOpSelectionUI.install(this, owned, saveState)
        findViewById<View>(R.id.qcq_pay_tg_back_btn).setOnClickListener { dismiss() }
        BINDINGS.forEach { binding ->
            findViewById<View>(binding.row).setOnClickListener {
                // Clicks are ignored while busy or while a request is outstanding, and methods not
                // offered can't be chosen.
                if (!owned.busy && !owned.waiting && owned.methods.contains(binding.method)) {
                    owned.selected = binding.method
                    render()
                }
            }
        }
        findViewById<View>(R.id.qcq_pay_btnPay).setOnClickListener { owned.manager.confirm(owned, this, owned.selected) }
    }

    override fun onBackPressed() = dismiss()

    override fun onPause() {
        pendingReturn?.let(handler::removeCallbacks)
        pendingReturn = null
        super.onPause()
    }

    override fun onStop() {
        val owned = selection
        // Records that the host went to the background while a native WeChat payment was running,
        // which onResume needs to see a return; configuration changes and activities that no
        // longer own the selection are ignored.
        if (!isChangingConfigurations && owned != null && owned.owner === this) {
            QCQSelfOpFlow.active?.takeIf {
                it.method == QCQSelfOpPaymentMethod.WECHAT &&
                    it.nativeStarted &&
                    it.manager === owned.manager &&
                    it.session === owned.session
            }?.nativeHostStopped = true
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val owned = selection
        val flow = QCQSelfOpFlow.active
        // Goes on only for a WeChat flow of this manager and session whose native step started and
        // whose host was stopped.
        if (owned == null ||
            flow == null ||
            flow.method != QCQSelfOpPaymentMethod.WECHAT ||
            !flow.nativeStarted ||
            !flow.nativeHostStopped ||
            flow.manager !== owned.manager ||
            flow.session !== owned.session
        ) return
        val action = Runnable {
            pendingReturn = null
            // Everything is checked again when the delay ends, since the activity, selection or
            // flow may have ended meanwhile; onPause removes the runnable, so leaving within a
            // second cancels it.
            if (owned.owner === this &&
                !isFinishing &&
                !isDestroyed &&
                owned.ownsSession() &&
                flow.ownsSession() &&
                flow.nativeStarted &&
                flow.nativeHostStopped
            ) {
                flow.returnToPicker()
            }
        }
        pendingReturn = action
        // Return to the picker if the native WeChat flow is still pending a second after resuming.
        handler.postDelayed(action, 1_000)
    }

    override fun onDestroy() {
        pendingReturn?.let(handler::removeCallbacks)
        pendingReturn = null
        selection?.let { owned ->
            if (owned.owner === this) {
                owned.owner = null
                QCQSelfOpFlow.active?.takeIf { it.uiOwner === this }?.uiOwner = null
                // Cancels only when the user really leaves, so a configuration rebuild keeps the
                // selection open.
                if (isFinishing && !isChangingConfigurations) owned.cancel()
            }
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        selection?.let {
            // Reinstalls the layout and listeners for the new configuration, then refreshes it
            // from the selection.
            bind(it, false)
            render()
        }
    }

    override fun finish() {
        super.finish()
        // The custom exit animation plays only when dismiss set closing; other finishes keep the
        // default transition.
        if (closing) overridePendingTransition(0, R.anim.qcq_pay_popup_exit)
    }

    internal fun refreshUi() = render()

    internal fun render() {
        val owned = selection ?: return
        BINDINGS.forEach { binding ->
            val visible = owned.methods.contains(binding.method)
            val visibility = if (visible) View.VISIBLE else View.GONE
            findViewById<View>(binding.row).apply {
                this.visibility = visibility
                isSelected = binding.method == owned.selected
                isEnabled = !owned.busy && !owned.waiting
            }
            findViewById<View>(binding.divider).visibility = visibility
            findViewById<ImageView>(binding.check).apply {
                isSelected = binding.method == owned.selected
                setImageResource(if (isSelected) R.drawable.qcq_pay_radio_on else R.drawable.qcq_pay_radio_off)
            }
        }
        // The amount view is found by tag and shows a dash while the configuration is refreshing.
        window.decorView.findViewWithTag<TextView>("qcq_payment_amount")?.text =
            if (owned.configRefreshing) "—" else "${formatAmount(owned.amount)} ${owned.manager.currency()}"
        findViewById<TextView>(R.id.qcq_pay_btnPay).apply {
            // E.g. busy false and waiting true give a disabled button at alpha 0.55 with the
            // processing text; configRefreshing takes precedence for the text.
            isEnabled = !owned.busy && !owned.waiting && !owned.configRefreshing
            alpha = if (isEnabled) 1f else 0.55f
            text = when {
                owned.configRefreshing -> "正在加载…"
                owned.busy || owned.waiting -> "正在处理…"
                else -> "确认充值"
            }
        }
        // Shows the loading text, the cached value, or the unavailable text when balance is still
        // null after an error or before any load.
        findViewById<TextView>(R.id.qcq_pay_tg_coin_balance).text = when {
            owned.balanceLoading -> "余额查询中…"
            owned.balance != null -> "余额：${owned.balance}"
            else -> "余额暂不可用"
        }
    }

    private fun dismiss() {
        if (isFinishing) return
        // Set before cancel so a finish triggered by cancel also plays the exit animation.
        closing = true
        selection?.cancel()
        // Finishes here when cancel did not already close the activity, e.g. when the selection
        // was already closed.
        if (!isFinishing) finish()
    }
}
