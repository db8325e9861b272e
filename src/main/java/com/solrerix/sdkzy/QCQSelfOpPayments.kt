/*
 * Runs the self-operated payment process. Server billing settings pick a mode, and recharge
 * requests are checked against them. The code then opens either a method-picker screen or a web
 * payment flow, creates orders over the network, loads the user's balance with caching and shared
 * in-flight requests, and confirms paid orders. Only one selection page and one flow exist at a
 * time. Each is held here and mirrored in a static `active` field, and `release` and
 * `detachSelection` clear both. Network entry points re-post themselves onto the main looper, so
 * all the mutable fields below are only touched on the main thread.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.solrerix.sdkzy.QCQSelfOpPaymentsKt.formatAmount
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the payment state for one SDK instance. Once `close` sets `closed`, recharge and balance
 * calls are refused.
 */
internal class QCQSelfOpPayments(
    private val sdk: QCQSDK,
    internal val config: QCQConfig
) {
    /**
     * Used to re-post calls made from background threads, so cache, selection and flow fields are
     * only read and written on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids of orders already reported through `notifySelfOpPaySuccess`, so that a repeated
     * completion does not notify twice.
     */
    private val completedOrders = HashSet<String>()
    private val progress = QCQSelfOpProgress()
    private var flow: QCQSelfOpFlow? = null
    private var selection: QCQSelfOpSelection? = null
    /**
     * Elapsed-realtime timestamp of the last accepted recharge call. It is used to drop repeated
     * taps within one second.
     */
    private var lastRechargeTime: Long? = null
    private var closed = false

    /**
     * Stays null until server config provides a method. Only "Paypal" and "Web" pass
     * `checkPaymentChannel`.
     */
    private var billingMode: String? = null
    private var enabledMethodCache: List<QCQSelfOpPaymentMethod>? = null
    internal var configLoading = false
    private var lastConfigTime: Long? = null
    private var configRegion: Int? = null
    private var balanceCache: BalanceCache? = null
    private var pendingBalanceRequest: BalanceRequest? = null
    /**
     * Incremented on every balance invalidation. A balance response whose request carries an older
     * version is reported as expired and is not cached.
     */
    private var balanceVersion = 0L
    /**
     * Server-supplied currency. When set, it takes precedence over `config.currency` in
     * `currency()`.
     */
    private var currencyOverride: String? = null

    /**
     * Balance value tagged with the session (compared by identity), the region and the time it was
     * fetched, so it is only reused for the same login and region.
     */
    private data class BalanceCache(
        val session: QCQSession,
        val region: Int,
        val value: String,
        val at: Long
    )

    /**
     * One in-flight balance query. `callbacks` collects every caller that joined it, and all of
     * them are answered together in `completeBalanceRequest`.
     */
    private data class BalanceRequest(
        val session: QCQSession,
        val region: Int,
        val version: Long,
        val forced: Boolean,
        val callbacks: MutableList<QCQCallback<String>>
    )

    private companion object {
        const val DEFAULT_ENABLED_METHODS = "ott_alipay,paypal,ott_weixin,moneris,hcoin"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, so config is considered fresh for 30 minutes.
         */
        const val CONFIG_CACHE_TTL_MS = 30 * 60 * 1000L
        const val BALANCE_CACHE_TTL_MS = 60_000L
    }

    // ── SDK 配置 ───────────────────────────────────────────────────────────────

    fun applyServerConfig(value: JSONObject) {
        // Without a `billing` object, no field is changed.
        val billing = value.optJSONObject("billing") ?: return
        // A present `method` must be a non-blank string, otherwise this throws before anything is
        // assigned. A padded value such as " Web " is trimmed to "Web".
        val mode = if (billing.has("method")) {
            (billing.get("method") as? String)?.takeIf { it.isNotBlank() }?.trim()
                ?: throw IllegalArgumentException("billing.method 无效")
        } else {
            billingMode
        }
        val currency = if (billing.has("currency")) {
            billing.getString("currency")
        } else {
            null
        }
        // The method list is only parsed in Paypal mode, and a missing key falls back to the
        // default list. In other modes the previously cached list is left as it was.
        val enabledMethods = if (mode == "Paypal") {
            parseEnabledMethods(billing.optString("enabledMethods", DEFAULT_ENABLED_METHODS))
        } else {
            null
        }
        // All three fields are assigned only after every parse above has succeeded, so a throw
        // part-way leaves the earlier config intact.
        billingMode = mode
        // An absent currency key keeps any earlier override rather than clearing it.
        currency?.let { currencyOverride = it }
        enabledMethods?.let { enabledMethodCache = it }
    }

    // ── 充值入口 ───────────────────────────────────────────────────────────────

    fun recharge(
        activity: Activity,
        itemId: String,
        itemName: String,
        amount: String,
        extend: String,
        serverId: String,
        callback: QCQCallback<QCQRechargeOrder>,
        description: String = itemName,
        extraData: Map<String, String>? = null,
        refreshConfig: Boolean = false
    ) {
        // A call within 1000 ms of the last accepted one, or while a selection page is open,
        // returns without invoking the callback.
        val now = SystemClock.elapsedRealtime()
        lastRechargeTime?.let { if (now - it <= 1000) return }
        if (selection != null) return
        // The timestamp is taken only for calls that pass the debounce. For calls at 0, 800 and
        // 1200 ms, the 800 ms call is dropped and the 1200 ms call is accepted because 1200 − 0 >
        // 1000.
        lastRechargeTime = now
        if (closed || activity.isFinishing || activity.isDestroyed) {
            sdk.fail(callback, 6, "支付页面已关闭")
            return
        }
        if (sdk.currentSession == null || sdk.currentSession?.accessToken.isNullOrBlank()) {
            val msg = "登录状态失效,请重新登录"
            Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
            sdk.fail(callback, 4, msg)
            return
        }
        if (configLoading) {
            sdk.fail(callback, 2, "支付配置加载中，请稍后重试")
            return
        }
        // Both the instance field and the static active flow are checked, so a flow started by
        // another instance also blocks this one.
        if (QCQSelfOpFlow.active != null || flow != null) {
            sdk.fail(callback, 2, "已有支付正在进行")
            return
        }

        // With `refreshConfig`, the channel check is deferred until the fetched config arrives in
        // the callback below.
        if (!refreshConfig) {
            val cfgErr = checkPaymentChannel()
            if (cfgErr != null) {
                sdk.fail(callback, cfgErr.code, cfgErr.message.orEmpty())
                return
            }
        }

        // Web mode goes straight to a web flow, skipping the amount check and the picker screen.
        if (billingMode == "Web" && !refreshConfig) {
            val flow = QCQSelfOpFlow(
                this,
                sdk,
                config,
                QCQSelfOpPaymentMethod.WEB,
                checkNotNull(sdk.currentSession),
                itemId,
                itemName,
                amount,
                extend,
                serverId,
                callback,
                description,
                extraData
            )
            this.flow = flow
            QCQSelfOpFlow.active = flow
            flow.open(activity)
            return
        }
        if (amount.toDoubleOrNull() == null) { sdk.fail(callback, 2, "商品和金额参数错误"); return }

        // During a config refresh, the picker first shows the full default order and is narrowed
        // once the new config is known.
        val methods = if (refreshConfig) QCQSelfOpSelection.ORDER else enabledMethods()
        if (methods.isEmpty()) { sdk.fail(callback, 2, "未配置自营支付方式"); return }

        val page = QCQSelfOpSelection(
            this,
            sdk,
            checkNotNull(sdk.currentSession),
            itemId,
            itemName,
            amount,
            extend,
            serverId,
            description,
            extraData,
            methods,
            callback
        )
        // While this flag is true, `confirm` ignores taps, so no order is placed against stale
        // config.
        page.configRefreshing = refreshConfig
        // The page is stored here and in the static `active` field before the activity starts, so
        // the activity can find it by the id passed in the intent.
        selection = page
        QCQSelfOpSelection.active = page
        try {
            activity.startActivity(
                Intent(activity, QCQSelfOpSelectionActivity::class.java)
                    .putExtra("selection", page.id)
            )
        } catch (error: Exception) {
            // If the picker cannot be launched, the page is cancelled with code 7.
            page.cancel(QCQSDKError(7, "无法打开支付选择页面", error))
            return
        }

        if (refreshConfig) sdk.fetchConfig(object : QCQCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                // Ignores a late config response if the page was replaced or the login session
                // changed in the meantime.
                if (selection !== page || !page.ownsSession()) return
                checkPaymentChannel()?.let { error -> page.cancel(error); return }
                if (billingMode == "Web") {
                    val flow = QCQSelfOpFlow(
                        this@QCQSelfOpPayments,
                        sdk,
                        config,
                        QCQSelfOpPaymentMethod.WEB,
                        page.session,
                        itemId,
                        itemName,
                        amount,
                        extend,
                        serverId,
                        page.result,
                        description,
                        extraData
                    )
                    // The picker is finished and the flow takes over `page.result`, so the caller
                    // still gets its result through the original callback.
                    page.finish()
                    this@QCQSelfOpPayments.flow = flow
                    QCQSelfOpFlow.active = flow
                    flow.open(activity)
                    return
                }

                // Keeps the sequence of `ORDER` while dropping disabled methods. For example,
                // ORDER [A, B, C] with enabled [C, A] gives [A, C].
                val allowed = QCQSelfOpSelection.ORDER.filter { it in enabledMethods() }
                if (page.methods != allowed) page.methods = allowed
                if (page.methods.isEmpty()) {
                    page.cancel(QCQSDKError(2, "未配置自营支付方式"))
                    return
                }
                // If the previously selected method was removed, selection falls back to the first
                // remaining one.
                if (page.selected !in page.methods) page.selected = page.methods.first()
                page.configRefreshing = false
                page.owner?.refreshUi()
            }
            override fun onError(error: QCQSDKError) { 
                // Errors are only reported while this page is still the current one for the same
                // session.
                if (selection === page && page.ownsSession()) page.cancel(error) 
            }
        })
    }

    // ── 确认支付 ───────────────────────────────────────────────────────────────

    internal fun confirm(
        page: QCQSelfOpSelection,
        activity: QCQSelfOpSelectionActivity,
        method: QCQSelfOpPaymentMethod
    ) {
        // Only the page currently held here may confirm. Taps from any other page are ignored.
        if (page !== selection) return
        if (!page.ownsSession()) {
            page.cancel(QCQSDKError(6, "登录会话已变更"))
            return
        }
        // Returns silently while an order is in progress, a response is awaited, or config is
        // refreshing.
        if (page.busy || page.waiting || page.configRefreshing) return
        // Local confirmation is only valid in Paypal mode. A config change since the picker opened
        // cancels the page with code 6.
        if (configLoading || billingMode != "Paypal") {
            page.cancel(QCQSDKError(6, "支付配置已变更，请重新发起支付"))
            return
        }
        // The chosen method must be both enabled by the current config and still listed on the
        // page.
        if (method !in enabledMethods() || method !in page.methods) {
            page.cancel(QCQSDKError(6, "支付渠道已变更，请重新发起支付"))
            return
        }
        if (flow != null || QCQSelfOpFlow.active != null) return

        // WeChat needs a configured app id, which cancels the page when blank, and an installed
        // client. A missing client only shows a toast and leaves the picker usable.
        if (method == QCQSelfOpPaymentMethod.WECHAT) {
            val appId = config.selfOpPaymentConfig.wechatAppId
            if (appId.isBlank()) {
                page.cancel(QCQSDKError(2, "未配置本地微信 App ID"))
                return
            }
            if (!QCQWechatPayment.INSTANCE.client.isInstalled(activity, appId)) {
                Toast.makeText(activity, "未安装应用程序，请先安装微信", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // `busy` is set before the flow is built, so repeated taps hit the early return above.
        page.busy = true
        activity.render()
        val flow = QCQSelfOpFlow(
            this,
            sdk,
            config,
            method,
            page.session,
            page.itemId,
            page.itemName,
            page.amount,
            page.extend,
            page.serverId,
            page.result,
            page.description,
            page.extraData
        )
        this.flow = flow
        QCQSelfOpFlow.active = flow
        flow.uiOwner = activity
        // Closing the flow also closes the picker.
        flow.onClose = { page.finish() }
        if (method == QCQSelfOpPaymentMethod.CREDIT_CARD || method == QCQSelfOpPaymentMethod.WECHAT) {
            // Lets the user come back to the picker from a credit-card or WeChat flow. It returns
            // false, so the picker is not reused, once the session has changed.
            flow.onReturnToPicker = {
                if (page.ownsSession()) {
                    page.busy = false
                    page.owner?.render()
                    true
                } else {
                    false
                }
            }
        }
        // Credit card opens the flow immediately without creating an order here.
        if (method == QCQSelfOpPaymentMethod.CREDIT_CARD) {
            Toast.makeText(activity, "跳转到示例公司官网进行信用卡付款", Toast.LENGTH_LONG).show()
            flow.open(activity)
            return
        }
        if (method == QCQSelfOpPaymentMethod.WEB) {
            // 直接打开网页支付，不在 app 内下单
            flow.open(activity)
            page.finish()
            return
        }
        // Every other method creates a server order first and hands the result to the flow.
        createOrder(
            method,
            page.itemId,
            page.itemName,
            page.amount,
            page.extend,
            page.serverId,
            object : QCQCallback<QCQRechargeOrder> {
                override fun onSuccess(result: QCQRechargeOrder) {
                    // A response arriving after a session change fails the flow instead of
                    // continuing.
                    if (!flow.ownsSession()) {
                        flow.finishError(QCQSDKError(6, "登录会话已变更"))
                        return
                    }
                    flow.order = result
                    // For HCOIN, a successfully created order is treated as paid and verified at
                    // once.
                    if (method == QCQSelfOpPaymentMethod.HCOIN) {
                        Toast.makeText(activity, "恭喜您充值成功！", Toast.LENGTH_SHORT).show()
                        flow.successVerified(result)
                    } else {
                        // Waits until the page has a host activity before starting WeChat or
                        // opening the flow.
                        page.whenAttached { host ->
                            if (method == QCQSelfOpPaymentMethod.WECHAT) {
                                QCQWechatPayment.INSTANCE.start(host, flow)
                            } else {
                                flow.open(host)
                                page.finish()
                            }
                        }
                    }
                }
                override fun onError(error: QCQSDKError) {
                    if (method == QCQSelfOpPaymentMethod.HCOIN) {
                        Toast.makeText(activity, "支付失败：${error.message}", Toast.LENGTH_SHORT).show()
                    }
                    flow.finishError(error)
                }
            },
            flow.currency,
            page.description,
            page.extraData,
            activity
        )
    }

    fun currency(): String = currencyOverride ?: config.currency

    /**
     * A null mode gives code 2, which can be retried after refreshing config. An unknown mode
     * gives code 7.
     */
    private fun checkPaymentChannel(): QCQSDKError? {
        return when (billingMode) {
            "Paypal", "Web" -> null
            null -> QCQSDKError(2, "支付模块尚未配置，请刷新 config 后重试")
            else -> QCQSDKError(7, "不支持的支付模块：$billingMode，仅支持 Paypal 和 Web")
        }
    }

    fun enabledMethods(): List<QCQSelfOpPaymentMethod> {
        // In Web mode every method in `ORDER` counts as enabled.
        if (billingMode == "Web") return QCQSelfOpSelection.ORDER
        return enabledMethodCache ?: parseEnabledMethods(DEFAULT_ENABLED_METHODS)
    }

    /**
     * Tokens are trimmed and those `fromEnabledMethod` does not map are dropped. HCOIN is always
     * present: it keeps its position if a token maps to it, and is last otherwise, since
     * `distinct` keeps the first occurrence.
     */
    private fun parseEnabledMethods(raw: String): List<QCQSelfOpPaymentMethod> {
        val order = raw.split(",")
            .mapNotNull { QCQSelfOpPaymentMethod.fromEnabledMethod(it.trim()) }
        return (order + QCQSelfOpPaymentMethod.HCOIN).distinct()
    }

    // ── 网络请求 / 收尾 ───────────────────────────────────────────────────────

    internal fun request(
        path: String,
        params: Map<String, String>,
        callback: QCQCallback<JSONObject>,
        activity: Activity? = flow?.uiOwner ?: selection?.owner,
        showProgress: Boolean = true
    ) {
        // Off-main-thread callers are re-posted with the same arguments. The default `activity`
        // was already evaluated at the original call.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { request(path, params, callback, activity, showProgress) }
            return
        }
        // Placing a KB order changes the balance, so the balance cache is dropped first.
        if (path == "createKBOrder") invalidateBalanceCache()
        val message = if (path == "getUserBalance") "Connecting…" else "Processing…"
        // When the selection page owns the target activity, progress is shown inside the page and
        // tracked by a request id. Otherwise a shared progress overlay is used.
        val page = selection?.takeIf { showProgress && it.owner === activity }
        val requestId = page?.requestStarted(message)
        // Without progress this is a no-op lambda, so both response paths can call `dismiss()`
        // unconditionally.
        val dismiss = if (showProgress && page == null) progress.begin(activity, message) else ({})
        sdk.selfOpRequest(path, params, object : QCQCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                // Progress is dismissed before the caller's callback runs, so the callback may
                // start another request that shows its own progress.
                dismiss()
                if (requestId != null) page?.requestFinished(requestId)
                callback.onSuccess(result)
            }
            override fun onError(error: QCQSDKError) {
                dismiss()
                if (requestId != null) page?.requestFinished(requestId)
                callback.onError(error)
            }
        })
    }

    /**
     * Can be called directly, so it repeats the config, channel, method and amount checks made in
     * `recharge` and `confirm`.
     */
    fun createOrder(
        method: QCQSelfOpPaymentMethod,
        itemId: String,
        itemName: String,
        amount: String,
        extend: String,
        serverId: String,
        callback: QCQCallback<QCQRechargeOrder>,
        orderCurrency: String = currency(),
        description: String = itemName,
        extraData: Map<String, String>? = null,
        activity: Activity? = null
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                createOrder(method, itemId, itemName, amount, extend, serverId, callback,
                    orderCurrency, description, extraData, activity)
            }
            return
        }
        if (configLoading) {
            sdk.fail(callback, 2, "支付配置加载中，请稍后重试")
            return
        }
        checkPaymentChannel()?.let { cfgErr ->
            sdk.fail(callback, cfgErr.code, cfgErr.message.orEmpty())
            return
        }
        if (method !in enabledMethods()) {
            sdk.fail(callback, 2, "该支付方式未启用")
            return
        }
        if (amount.toDoubleOrNull() == null) { sdk.fail(callback, 2, "商品和金额参数错误"); return }
        val formattedAmount = formatAmount(amount)
        // HCOIN spends balance, so the cached balance is invalidated before the order request.
        if (method == QCQSelfOpPaymentMethod.HCOIN) invalidateBalanceCache()

        // `extra_data` is added as one JSON string only when extra data is supplied.
        val params = linkedMapOf(
            "payment_type" to method.paymentType,
            "product_id" to itemId,
            "product_name" to itemName,
            "product_description" to description,
            "amount" to formattedAmount,
            "server_id" to serverId,
            "currencycode" to orderCurrency,
            "game_extra" to extend
        ) + if (extraData == null) emptyMap() else linkedMapOf(
            "extra_data" to JSONObject(extraData).toString()
        )

        // The progress owner is the explicit activity, else the flow's UI owner, else the picker's
        // activity.
        val owner = activity ?: flow?.uiOwner ?: selection?.owner
        request("createOrder", params, object : QCQCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                try {
                    // A missing `order_id` throws, and the catch below reports it as code 3.
                    val orderId = result.getString("order_id")
                    // Non-blank server values for amount and currency override what was sent.
                    val finalAmount = result.optString("amount").ifBlank { formattedAmount }
                    val finalCurrency = result.optString("currencycode").ifBlank { orderCurrency }
                    // Every response key is kept as a string in `raw`.
                    val raw = result.keys().asSequence().associateWith { result.optString(it) }
                    callback.onSuccess(QCQRechargeOrder(
                        orderId, itemId, finalAmount, finalCurrency, raw = raw))
                } catch (error: Exception) {
                    callback.onError(QCQSDKError(3, "订单响应无效", error))
                }
            }
            override fun onError(error: QCQSDKError) { callback.onError(error) }
        }, owner)
    }

    /** 查询品牌币余额，用于 HCoin 本地支付页展示 */
    internal fun loadBalance(callback: QCQCallback<String>, forceRefresh: Boolean = false) {
        // Callbacks always run on the main looper, even when this is called from a background
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { loadBalance(callback, forceRefresh) }
            return
        }
        if (closed) {
            sdk.fail(callback, 6, "SDK 已关闭")
            return
        }
        val session = sdk.currentSession
        if (session == null) {
            sdk.fail(callback, 4, "登录状态失效,请重新登录")
            return
        }
        val region = sdk.currentRegion
        // A forced refresh only joins a pending request that was itself forced for the same
        // session, region and version. Otherwise it invalidates and starts its own request.
        val current = pendingBalanceRequest?.takeIf {
            forceRefresh && it.forced && it.session === session &&
                it.region == region && it.version == balanceVersion
        }
        if (current != null) {
            current.callbacks.add(callback)
            return
        }
        // Invalidation bumps the version, so waiters on an earlier non-forced request are later
        // told their result has expired.
        if (forceRefresh) invalidateBalanceCache()
        // The cache is reused for up to 60 s. The `0 until` range also rejects a negative elapsed
        // time.
        val cached = balanceCache?.takeIf {
            !forceRefresh && it.session === session && it.region == region &&
                SystemClock.elapsedRealtime() - it.at in 0 until BALANCE_CACHE_TTL_MS
        }
        if (cached != null) {
            callback.onSuccess(cached.value)
            return
        }
        // A non-forced call joins any pending request for the same session, region and version
        // instead of sending a second query.
        val active = pendingBalanceRequest
        if (active != null && active.session === session && active.region == region &&
            active.version == balanceVersion) {
            active.callbacks.add(callback)
            return
        }
        val request = BalanceRequest(session, region, balanceVersion, forceRefresh, mutableListOf(callback))
        pendingBalanceRequest = request
        // Progress UI is only shown for forced refreshes. Background loads run silently.
        request("getUserBalance", mapOf("product_id" to ""), object : QCQCallback<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                val value = try {
                    val raw = result.getString("balance")
                    // A blank balance string is treated as an invalid response, code 3.
                    if (raw.isBlank()) throw JSONException("Empty balance")
                    raw
                } catch (error: JSONException) {
                    completeBalanceRequest(
                        request, session, region, null,
                        QCQSDKError(3, "余额响应无效", error)
                    )
                    return
                }
                completeBalanceRequest(request, session, region, value, null)
            }
            override fun onError(error: QCQSDKError) {
                completeBalanceRequest(request, session, region, null, error)
            }
        }, showProgress = forceRefresh)
    }

    /**
     * Answers every caller that joined `request`. The cache and the open picker are updated only
     * when the result is still current.
     */
    private fun completeBalanceRequest(
        request: BalanceRequest,
        session: QCQSession,
        region: Int,
        value: String?,
        error: QCQSDKError?
    ) {
        // Clears the pending slot only if no newer request has replaced it.
        if (pendingBalanceRequest === request) pendingBalanceRequest = null
        // A result is current only if the SDK is open and the session identity, region and balance
        // version all still match those the request was made with.
        val valid = !closed && sdk.currentSession === session &&
            sdk.currentRegion == region && balanceVersion == request.version
        // Only a current, successful value is cached and pushed into the picker for the same
        // session.
        if (error == null && valid && value != null) {
            balanceCache = BalanceCache(session, region, value, SystemClock.elapsedRealtime())
            selection?.takeIf {
                it.session === session && it.ownsSession()
            }?.let {
                it.balance = value
                it.balanceLoading = false
                it.owner?.render()
            }
        }
        // A network error takes precedence. A successful but no-longer-current result becomes code
        // 6.
        val outcome = error ?: if (!valid) QCQSDKError(6, "余额查询已失效") else null
        // Iterates over a snapshot of the callback list, so adding waiters during delivery cannot
        // disturb the loop.
        for (pending in request.callbacks.toList()) {
            if (outcome != null) pending.onError(outcome) else pending.onSuccess(checkNotNull(value))
        }
    }

    /**
     * Accepts a paid order only if the flow still owns its session and the paid order id matches
     * the order the flow created.
     */
    fun complete(flow: QCQSelfOpFlow, paid: QCQRechargeOrder) {
        val order = flow.order
        if (!flow.ownsSession() || order == null || order.orderId != paid.orderId) {
            flow.finishError(QCQSDKError(3, "支付订单或会话不匹配"))
            return
        }
        // The raw map is copied, so later changes to the flow's order do not reach the confirmed
        // one.
        val confirmed = order.copy(raw = order.raw?.toMap())
        invalidateBalanceCache()
        flow.deliver(confirmed) {
            // Notifies at most once per order id, using the flow id when the order id is blank.
            if (completedOrders.add(confirmed.orderId.ifBlank { flow.id })) {
                sdk.notifySelfOpPaySuccess(confirmed)
            }
        }
    }

    /**
     * Clears only a matching flow, so a late release from an old flow cannot wipe a newer one.
     */
    fun release(flow: QCQSelfOpFlow) {
        if (this.flow === flow) {
            this.flow = null
            progress.clear()
        }
        if (QCQSelfOpFlow.active === flow) QCQSelfOpFlow.active = null
    }

    internal fun detachSelection(page: QCQSelfOpSelection) {
        // Clears any progress tied to the page's activity before unlinking the page.
        page.owner?.let { progress.clear(it) }
        if (selection === page) selection = null
        if (QCQSelfOpSelection.active === page) QCQSelfOpSelection.active = null
    }

    /**
     * True only when config was cached for the current region less than 30 minutes ago, the SDK is
     * open, no load is running and the mode is supported. A null timestamp yields false.
     */
    internal fun hasFreshConfig() =
        lastConfigTime?.let { cachedAt ->
            val elapsed = SystemClock.elapsedRealtime() - cachedAt
            !closed && !configLoading && configRegion == sdk.currentRegion &&
                checkPaymentChannel() == null && elapsed in 0 until CONFIG_CACHE_TTL_MS
        } == true

    internal fun markConfigCached(region: Int) {
        lastConfigTime = SystemClock.elapsedRealtime()
        configRegion = region
    }

    /**
     * Forces the next config check to refetch and drops all balance state.
     */
    internal fun invalidateCaches() {
        lastConfigTime = null
        configRegion = null
        invalidateBalanceCache()
    }

    /**
     * Drops the pending request as well, so the next `loadBalance` starts a fresh query. Waiters
     * on the dropped request are still answered, as expired, when its response arrives.
     */
    internal fun invalidateBalanceCache() {
        balanceVersion++
        balanceCache = null
        pendingBalanceRequest = null
    }

    fun cancelActive() {
        // The flow is read before the selection is cancelled, so this same flow is finished even
        // if cancelling the selection changes `this.flow`.
        val currentFlow = flow
        progress.clear()
        selection?.cancel(QCQSDKError(6, "支付页面已关闭"))
        currentFlow?.finishError(QCQSDKError(6, "支付页面已关闭"))
    }

    fun close() {
        // `closed` is set first, so any balance response that arrives later is treated as expired
        // and further recharges are refused.
        closed = true
        invalidateCaches()
        cancelActive()
    }

}
