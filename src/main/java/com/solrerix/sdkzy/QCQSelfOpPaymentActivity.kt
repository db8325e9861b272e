/*
 * Shows the payment page of the currently active QCQSelfOpFlow in a WebView and passes events
 * between that page and the flow. onCreate checks that the intent's "flow" extra matches
 * QCQSelfOpFlow.active and that it still owns its session, then registers itself as the flow's
 * uiOwner and onClose target. It then either starts the WECHAT native payment or loads a web URL
 * built by the flow's uri method with auth parameters. Page navigations go through
 * handleNavigation, and page scripts call PaymentBridge; bridge methods run on the UI thread and
 * most act only while the flow owns its session.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.solrerix.sdkzy.QCQSelfOpPaymentsKt.allowedWebPaymentType

import java.net.URLDecoder

internal class QCQSelfOpPaymentActivity : Activity() {
    private var flow: QCQSelfOpFlow? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var secondProgressBar: ProgressBar? = null
    /**
     * Saved in the instance state so that a recreated activity does not start the WECHAT payment a
     * second time.
     */
    private var nativeStarted = false
    /**
     * Pending WebView chooser callback, or null when none is pending; each callback is answered
     * exactly once, with the picked image or with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Decides http and https navigations; its boolean becomes the result of
     * shouldOverrideUrlLoading, so true stops the WebView from loading the URL itself.
     */
    internal var alipayH5Interceptor: QCQAlipayH5Interceptor = QCQNativeAlipayH5Interceptor

    /**
     * System back, the back button and the API 33+ back callback all take this same path, which
     * closes the flow's page and then finishes.
     */
    override fun onBackPressed() = closePaymentPage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = QCQSelfOpFlow.active
        // A stale or mismatched intent finishes at once, before the flow's uiOwner and onClose are
        // touched, so another activity's hooks stay intact.
        if (current == null || intent.getStringExtra("flow") != current.id || !current.ownsSession()) {
            finish()
            return
        }
        flow = current
        current.uiOwner = this
        // Lets the flow finish this activity when it closes; onDestroy clears both hooks only if
        // this instance is still the owner.
        current.onClose = ::finishIfActive
        QCQSelfOpReferenceLayout.INSTANCE.install(this, R.layout.qcq_pay_tg_fragment_commonweb)
        findViewById<View>(R.id.qcq_pay_tg_back_btn).setOnClickListener(::handleBackClick)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { handleBackInvoked() }

        progressBar = findViewById(R.id.qcq_pay___pb1)
        secondProgressBar = findViewById(R.id.qcq_pay___pb2)
        webView = findViewById<WebView>(R.id.qcq_pay___webview).also {
            it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            it.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                defaultTextEncodingName = "UTF-8"
                allowFileAccess = true
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = true
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(it, true)
            // Exposes PaymentBridge to page scripts as window.Android; onDestroy removes it before
            // the WebView is destroyed.
            it.addJavascriptInterface(PaymentBridge(), "Android")
            it.webViewClient = object : WebViewClient() {
                // Returning true cancels the WebView's own load; handleNavigation returns true for
                // everything except what the interceptor lets through.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = handleNavigation(request.url)
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleNavigation(Uri.parse(url))
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Cancelling refuses the certificate, so the page is never shown over a failed
                    // TLS check; the user sees an alert instead.
                    handler.cancel()
                    showAlert("支付页面证书校验失败")
                }
            }
            it.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    // The dialog cannot be dismissed without its button, so the script's alert
                    // always gets confirm() and never hangs.
                    AlertDialog.Builder(this@QCQSelfOpPaymentActivity).setMessage(message).setPositiveButton("确定") { _, _ -> result.confirm() }.setCancelable(false).show()
                    return true
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progressBar?.progress = newProgress
                    // At 100 both bars are hidden; any lower value shows both again.
                    val visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                    progressBar?.visibility = visibility
                    secondProgressBar?.visibility = visibility
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    callback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams,
                ): Boolean {
                    // A chooser opened while another is pending first answers the old callback
                    // with null.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = callback
                    try {
                        startActivityForResult(
                            Intent.createChooser(
                                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
                                "选择图片",
                            ),
                            REQUEST_FILE_PICKER,
                        )
                    } catch (_: Exception) {
                        // If no activity can handle the chooser, the callback is cleared and
                        // answered with null right away, so the page is not left waiting.
                        filePathCallback = null
                        callback.onReceiveValue(null)
                        showAlert("无法打开图片选择器")
                    }
                    return true
                }
            }
        }

        nativeStarted = savedInstanceState?.getBoolean("nativeStarted") ?: false
        // ALIPAY and PAYPAL are locked to portrait; the other methods keep the default
        // orientation.
        if (current.method in listOf(QCQSelfOpPaymentMethod.ALIPAY, QCQSelfOpPaymentMethod.PAYPAL)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        when (current.method) {
            QCQSelfOpPaymentMethod.WECHAT -> {
                if (!nativeStarted) {
                    nativeStarted = true
                    showWechatHint()
                    QCQWechatPayment.INSTANCE.start(this, current)
                } else {
                    showWechatHint()
                    return
                }
            }

            QCQSelfOpPaymentMethod.ALIPAY, QCQSelfOpPaymentMethod.PAYPAL -> {
                val order = current.order
                if (order == null) {
                    // Without an order the flow ends with error code 3 and trackWebOpen is
                    // skipped.
                    current.finishError(QCQSDKError(3, "订单号缺失"))
                    return
                } else loadPaymentUrl(
                    current.uri("web/", current.auth() + mapOf(
                        "order_id" to order.orderId,
                        "sdklang" to current.config.selfOpPaymentConfig.language,
                    ))
                )
            }

            QCQSelfOpPaymentMethod.WEB -> loadPaymentUrl(
                current.uri("pay/", current.auth() + mapOf(
                    "appid" to current.config.appId,
                    "server_id" to current.serverId,
                )),
            )

            // There is no return in these two branches, so trackWebOpen below still runs after
            // finishError.
            QCQSelfOpPaymentMethod.CREDIT_CARD ->
                current.finishError(QCQSDKError(3, "信用卡应使用独立支付页面"))

            QCQSelfOpPaymentMethod.HCOIN ->
                current.finishError(QCQSDKError(3, "平台币订单不需要网页支付"))
        }
        current.trackWebOpen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("nativeStarted", nativeStarted)
        super.onSaveInstanceState(outState)
    }

    private fun finishIfActive() {
        // The flow's onClose can fire after the activity has already begun finishing, and this
        // guard avoids a second finish call.
        if (!isFinishing) finish()
    }

    private fun handleBackClick(v: View) = closePaymentPage()

    private fun closePaymentPage() {
        flow?.closePage()
        finish()
    }

    private fun closeActivity() {
        closePaymentPage()
    }

    private fun handleBackInvoked() = closePaymentPage()

    private fun handleNavigation(uri: Uri): Boolean {
        // The whole URL is percent-decoded once so that a scheme link hidden in an encoded query
        // is also found; a decoding failure gives null.
        val raw = runCatching { Uri.parse(URLDecoder.decode(uri.toString(), "UTF-8")) }.getOrNull()
        val scheme = extractSchemeUri(uri) ?: raw?.let(::extractSchemeUri)
            ?: raw?.takeIf { it.scheme in listOf("alipays", "alipay") } ?: uri
        if (scheme.scheme in listOf("alipays", "alipay")) {
            try {
                // If no app handles the link, the exception opens a dialog that offers an install
                // page or cancel.
                startActivity(Intent(Intent.ACTION_VIEW, scheme))
            } catch (_: Exception) {
                AlertDialog.Builder(this)
                    .setMessage("未检测到支付宝客户端，请安装后重试。")
                    .setPositiveButton("立即安装") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://d.alipay.com"))) }
                    .setNegativeButton("取消", null)
                    .show()
            }
            // App-scheme links are always consumed, so the WebView never tries to load them.
            return true
        }
        // Only the original URL's scheme is checked here; the decoded form matters only for the
        // app-scheme case above.
        if (uri.scheme in listOf("http", "https")) {
            return alipayH5Interceptor.intercept(this, uri.toString(), ::handleReturnUrl)
        }
        // Any other scheme, such as tel: or a custom one, is swallowed with no action.
        return true
    }

    private fun handleReturnUrl(returnUrl: String) {
        if (returnUrl.isBlank()) return
        // Posted to the UI thread, where the WebView must be used.
        runOnUiThread { loadReturnUrl(returnUrl) }
    }

    private fun loadReturnUrl(returnUrl: String) {
        // A return URL that arrives after the flow lost its session or while the activity is
        // finishing is dropped.
        flow?.takeIf { it.ownsSession() && !isFinishing } ?: return
        loadPaymentUrl(Uri.parse(returnUrl))
    }

    private fun loadPaymentUrl(uri: Uri) {
        if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
            flow?.finishError(QCQSDKError(3, "支付地址无效"))
            return
        }
        webView?.loadUrl(uri.toString())
    }

    // Alipay H5 redirect pages carry the app link in their "scheme" query parameter.
    private fun extractSchemeUri(uri: Uri): Uri? {
        // The path is trimmed so that "/p/s/i/" also matches; getQueryParameter returns the
        // decoded value, and a missing parameter gives null so the caller falls through.
        if (uri.host == "render.alipay.com" && uri.path?.trimEnd('/') == "/p/s/i") {
            return uri.getQueryParameter("scheme")?.let(Uri::parse)
        }
        return null
    }

    private fun showWechatHint() {
        webView?.loadData("<html><meta charset='utf-8'><body>请在微信完成支付。</body></html>", "text/html", "UTF-8")
    }

    private fun postRechargeRequest(paymentType: String, amount: Int, pin: String?) {
        // JavascriptInterface methods run on a WebView background thread, so the order is built on
        // the UI thread.
        runOnUiThread { submitKbOrder(paymentType, amount, pin) }
    }

    private fun submitKbOrder(paymentType: String, amount: Int, pin: String?) {
        val current = flow?.takeIf { it.ownsSession() } ?: return
        // The payment type is checked before any server request is made.
        if (!allowedWebPaymentType(paymentType)) {
            showAlert("该支付方式不支持")
            return
        }
        current.api("createKBOrder", mapOf("payment_type" to paymentType, "amount" to amount.toString())) {
            // order_id is taken from the createKBOrder response with optString; PIN is added only
            // when pin is not null, which holds only on the gbRecharge path.
            val input = current.uri("kb_recharge_pay/", current.auth() + mapOf(
                "order_id" to it.optString("order_id"),
                "appid" to current.config.appId,
                "sdklang" to current.config.selfOpPaymentConfig.language,
            ) + (pin?.let { mapOf("PIN" to it) } ?: emptyMap()))
            loadPaymentUrl(input)
        }
    }

    /**
     * Methods called by page script; each hops to the UI thread before touching views or the flow.
     */
    inner class PaymentBridge {
        @JavascriptInterface
        fun showToast(message: String) = runOnUiThread {
            flow?.takeIf(QCQSelfOpFlow::ownsSession)?.let {
                Toast.makeText(this@QCQSelfOpPaymentActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun webPay(method: String, amount: Double) = runOnUiThread {
            val current = flow?.takeIf(QCQSelfOpFlow::ownsSession) ?: return@runOnUiThread
            if (!allowedWebPaymentType(method)) {
                showAlert("该支付方式不支持")
                return@runOnUiThread
            }
            // NaN and infinities are rejected before an order is created.
            if (!amount.isFinite()) {
                showAlert("支付金额无效")
                return@runOnUiThread
            }
            // The amount is sent as Double.toString, so 6 becomes "6.0"; the same string is stored
            // on the order.
            current.api("createOrder", current.productParameters() + mapOf("payment_type" to method, "amount" to amount.toString())) {
                val order = QCQRechargeOrder(it.optString("order_id"), current.itemId, amount.toString(), current.currency)
                // The created order is saved on the flow before the platformTopup/ page is loaded
                // for it.
                current.order = order
                loadPaymentUrl(current.uri("platformTopup/", current.auth() + mapOf("order_id" to order.orderId)))
            }
        }

        @JavascriptInterface
        fun gbRecharge(method: String, amount: Int, pin: String) = postRechargeRequest(method, amount, pin)

        @JavascriptInterface
        fun kbRecharge(method: String, amount: Int) = postRechargeRequest(method, amount, null)

        @JavascriptInterface
        fun setClipboard(text: String) = runOnUiThread {
            flow?.takeIf(QCQSelfOpFlow::ownsSession) ?: return@runOnUiThread
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", text))
        }

        @JavascriptInterface
        fun finishActivity() = runOnUiThread { closeActivity() }

        @JavascriptInterface
        fun notifyKBRechargeSuccess() = runOnUiThread {
            val current = flow?.takeIf(QCQSelfOpFlow::ownsSession) ?: return@runOnUiThread
            // manager may be null; the cache is invalidated before the toast and the close.
            current.manager?.invalidateBalanceCache()
            Toast.makeText(this@QCQSelfOpPaymentActivity, "平台币充值成功", Toast.LENGTH_SHORT).show()
            closeActivity()
        }

        @JavascriptInterface
        fun notifyKBRechargeFailed() = runOnUiThread {
            flow?.takeIf(QCQSelfOpFlow::ownsSession)?.let {
                Toast.makeText(this@QCQSelfOpPaymentActivity, "平台币充值失败", Toast.LENGTH_SHORT).show()
                closeActivity()
            }
        }

        @JavascriptInterface
        fun notifyPaymentSuccess(data: String) = runOnUiThread {
            // The page stays open here; reportSuccess gets the page's data unchanged.
            flow?.takeIf(QCQSelfOpFlow::ownsSession)?.reportSuccess(data)
        }

        @JavascriptInterface
        fun notifyPaymentFailed() = runOnUiThread {
            flow?.takeIf(QCQSelfOpFlow::ownsSession)?.finishError(QCQSDKError(4, "支付未完成"))
        }
    }

    private fun showAlert(message: String) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the alert is skipped
        // then.
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_FILE_PICKER) return
        val callback = filePathCallback ?: return
        // Cleared before answering so that a later result cannot answer the same callback again.
        filePathCallback = null
        val uri = if (resultCode == RESULT_OK) data?.data else null
        if (uri == null) {
            callback.onReceiveValue(null)
            return
        }
        // The picked image is accepted only if it can be read and does not exceed the size limit.
        val readable = runCatching {
            // The stream is counted in 8192-byte reads and reading stops as soon as the total
            // passes the limit; for example, a 3,200,000-byte image fails mid-read. A null stream
            // or any exception also counts as unreadable.
            val size = contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(8192)
                var total = 0
                var count = input.read(buffer)
                while (count != -1) {
                    total += count
                    if (total > MAX_UPLOAD_IMAGE_BYTES) return@runCatching false
                    count = input.read(buffer)
                }
                total
            } ?: return@runCatching false
            size <= MAX_UPLOAD_IMAGE_BYTES
        }.getOrDefault(false)
        if (!readable) Toast.makeText(this, "图片无法读取或超过 3MB", Toast.LENGTH_SHORT).show()
        // A null result rejects the selection in the page.
        callback.onReceiveValue(if (readable) arrayOf(uri) else null)
    }

    override fun onDestroy() {
        // Cleanup happens only if this instance still owns the flow's UI, so a newer activity's
        // hooks survive.
        flow?.takeIf { it.uiOwner === this }?.apply {
            uiOwner = null
            onClose = null
            // The page is closed only on a real finish, not when the activity is destroyed for a
            // configuration change.
            if (isFinishing && !isChangingConfigurations) closePage()
        }
        // A chooser still open at destruction is answered with null.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        webView?.removeJavascriptInterface("Android")
        webView?.stopLoading()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_FILE_PICKER = 12717
        /**
         * 3 × 1024 × 1024 bytes, the limit named in the rejection toast.
         */
        private const val MAX_UPLOAD_IMAGE_BYTES = 3145728
    }
}
