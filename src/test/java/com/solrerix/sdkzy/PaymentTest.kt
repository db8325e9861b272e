package com.solrerix.sdkzy

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.HCOIN
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.PAYPAL
import com.solrerix.sdkzy.TestEnv.backend
import com.solrerix.sdkzy.TestEnv.idleUntil
import com.solrerix.sdkzy.TestEnv.initSdk
import com.solrerix.sdkzy.TestEnv.login
import com.solrerix.sdkzy.TestEnv.sdk
import com.tencent.mm.opensdk.modelpay.PayReq
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** WeChat's signing certificate, as the OpenSDK compares it. */
private const val WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

/** The payments through QCQSDK and its real screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private lateinit var host: Activity
    private lateinit var session: QCQSession
    private val paid = mutableListOf<QCQRechargeOrder>()
    private val listener = object : QCQSDKListener {
        override fun onLoginSuccess(session: QCQSession, region: Int) {}
        override fun onPaySuccess(order: QCQRechargeOrder) { paid += order }
        override fun onLogout() {}
    }

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun start(billingMethod: String = "Paypal") {
        initSdk(billingMethod)
        session = login()
        sdk.addListener(listener)
    }

    /** Launches the activity that [from] started last. */
    private fun <A : Activity> next(from: Activity, type: Class<A>): ActivityController<A> {
        // This consumes the started intent, so a second call with nothing new started fails with
        // "nothing started".
        val intent: Intent = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing started" }
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun openPicker(callback: Got<QCQRechargeOrder>, amount: String = "6"): QCQSelfOpSelectionActivity {
        // Recharges within a second of the last one are dropped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        sdk.recharge(host, "gold6", "金币", amount, "ext1", "s1", callback)
        idleUntil("the picker") { shadowOf(host).peekNextStartedActivity() != null }
        // The HCOIN balance line starts with "余额查询" until the balance request answers.
        return next(host, QCQSelfOpSelectionActivity::class.java).get().also { picker ->
            idleUntil("the balance") { !picker.text(R.id.qcq_pay_tg_coin_balance).startsWith("余额查询") }
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A row is selected first, and only then is the pay button clicked; the button pays with
     * whatever is selected.
     */
    private fun QCQSelfOpSelectionActivity.pay(row: Int) {
        findViewById<View>(row).performClick()
        findViewById<View>(R.id.qcq_pay_btnPay).performClick()
    }

    private fun webOf(activity: Activity, id: Int = R.id.qcq_pay___webview) = shadowOf(activity.findViewById<WebView>(id))

    /**
     * The web page's JavaScript reaches the SDK through the interface registered as "Android".
     */
    private fun bridge(activity: Activity) =
        webOf(activity).getJavascriptInterface("Android") as QCQSelfOpPaymentActivity.PaymentBridge

    @Test
    fun pickerOrderWebPageAndSuccessReachTheCallerOnce() {
        start()
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got)
        assertEquals(listOf(View.VISIBLE), QCQSelfOpSelectionActivity.BINDINGS.map { picker.findViewById<View>(it.row).visibility }.distinct())
        // The amount "6" is shown with two decimals and the currency, as "6.00 USD".
        assertEquals("6.00 USD", picker.window.decorView.findViewWithTag<TextView>("qcq_payment_amount").text.toString())
        assertEquals("余额：0.00", picker.text(R.id.qcq_pay_tg_coin_balance))
        TestEnv.screenshot(picker.window.decorView, "payment-picker")

        picker.pay(R.id.qcq_pay_tg_paypal_img)
        // While the order is being created, the pay button shows "正在处理…".
        assertEquals("正在处理…", picker.text(R.id.qcq_pay_btnPay))
        idleUntil("the web page") { shadowOf(picker).peekNextStartedActivity() != null }
        val page = next(picker, QCQSelfOpPaymentActivity::class.java).get()
        val url = android.net.Uri.parse(webOf(page).lastLoadedUrl)
        assertEquals("/web/", url.path)
        val orderId = url.getQueryParameter("order_id")!!
        assertTrue(orderId.isNotBlank())
        // The web page gets the new order's id and the session's access token as query parameters.
        assertEquals(session.accessToken, url.getQueryParameter("token"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.findViewById<WebView>(R.id.qcq_pay___webview).settings.mixedContentMode)
        TestEnv.screenshot(page.window.decorView, "payment-web")

        bridge(page).notifyPaymentSuccess("cb")
        // Reporting success twice must still give one callback and one listener call, as the
        // single() and the list below check.
        bridge(page).notifyPaymentSuccess("cb")
        idleUntil { got.values.isNotEmpty() }
        val order = got.values.single()
        assertEquals(listOf(orderId, "gold6", "6.00", "cb"), listOf(order.orderId, order.itemId, order.amount, order.raw!!["callback_data"]))
        assertEquals(listOf(order), paid)
        // Success closes both the web page and the picker.
        assertTrue(page.isFinishing && picker.isFinishing)
    }

    @Test
    fun freshConfigNarrowsTheOpenPicker() {
        start()
        backend().enabledMethods = "paypal"
        try {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            sdk.rechargeWithFreshConfig(host, "gold6", "金币", "6", "ext1", "s1", Got())
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val picker = next(host, QCQSelfOpSelectionActivity::class.java).get()
            idleUntil("the fresh config") { picker.text(R.id.qcq_pay_btnPay) == "确认充值" }
            // With only "paypal" enabled, the PAYPAL and HCOIN rows stay visible, and PayPal is
            // selected.
            assertEquals(listOf(PAYPAL, HCOIN), QCQSelfOpSelectionActivity.BINDINGS
                .filter { picker.findViewById<View>(it.row).visibility == View.VISIBLE }.map { it.method })
            assertTrue(picker.findViewById<View>(R.id.qcq_pay_tg_paypal_img).isSelected)
        } finally {
            backend().enabledMethods = "ott_alipay,paypal,ott_weixin,moneris,hcoin"
        }
    }

    @Test
    fun hcoinIsRefusedWhileShortAndPaidFromTheBalance() {
        start()
        val refused = Got<QCQRechargeOrder>()
        openPicker(refused).pay(R.id.qcq_pay_tg_coin_img)
        assertEquals(4, refused.error.code)
        // With a balance of 0.00, an HCOIN payment of 6 is refused with code 4 and a toast.
        assertEquals("支付失败：平台币余额不足", ShadowToast.getTextOfLatestToast())

        backend().credit(session.user.userId, 10.0)
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got)
        assertEquals("余额：10.00", picker.text(R.id.qcq_pay_tg_coin_balance))
        picker.pay(R.id.qcq_pay_tg_coin_img)
        assertEquals("6.00", got.value.amount)
        // The payment comes off the balance: 10.00 − 6.00 leaves 4.00.
        assertEquals("4.00", Got<String>().also { sdk.getSelfOpBalance(it) }.value)
    }

    @Test
    fun creditCardPageCarriesTheOrderAndBackReturnsToThePicker() {
        start()
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got, "5")
        picker.pay(R.id.qcq_pay_tg_web_img)
        val card = next(picker, QCQSelfOpCreditCardActivity::class.java).get()
        val url = android.net.Uri.parse(webOf(card, R.id.qcq_pay_moneris_web).lastLoadedUrl)
        assertEquals("https://app.payhost.example/user/pay", url.buildUpon().clearQuery().build().toString())
        // The card page's URL carries the app id, server id, user id, the amount as "5.00", the
        // product, ext and the payment type.
        assertEquals(listOf("YOUR_APP_ID", "s1", session.user.userId, "5.00", "gold6", "ext1", "moneris"),
            listOf("appid", "sid", "userid", "amount", "product_id", "ext", "ptype").map { url.getQueryParameter(it) })

        // Back closes only the card page. The flow is cleared, the picker's button is usable again
        // and the caller hears nothing.
        card.findViewById<View>(R.id.qcq_pay_tg_back).performClick()
        assertTrue(card.isFinishing)
        assertFalse(picker.isFinishing)
        assertNull(QCQSelfOpFlow.active)
        assertEquals("确认充值", picker.text(R.id.qcq_pay_btnPay))
        assertTrue(got.values.isEmpty() && got.errors.isEmpty())
    }

    @Test
    fun wechatSendsTheOrdersRequestUnderTheLocalAppId() {
        start()
        // The server's WeChat app id differs from the local one on purpose: the request below must
        // use the local id.
        backend().wechatAppId = "wx_server_app_id"
        val picker = openPicker(Got())
        picker.pay(R.id.qcq_pay_tg_wxpay_img)
        assertEquals("未安装应用程序，请先安装微信", ShadowToast.getTextOfLatestToast())
        // Without WeChat installed, the payment stops with a toast and the button returns to
        // "确认充值".
        assertEquals("确认充值", picker.text(R.id.qcq_pay_btnPay))

        // WeChat as the OpenSDK checks it: its signing certificate and the pay entry it names.
        val payEntry = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity"
        shadowOf(host.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", payEntry) }
            }
            activities = arrayOf(ActivityInfo().apply { packageName = "com.tencent.mm"; name = payEntry; exported = true })
        })
        picker.pay(R.id.qcq_pay_tg_wxpay_img)
        idleUntil("the WeChat request") { shadowOf(host).peekNextStartedActivity() != null }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", payEntry), intent.component)
        val request = PayReq().apply { fromBundle(intent.extras) }
        val flow = QCQSelfOpFlow.active!!
        assertEquals(listOf("YOUR_WECHAT_APP_ID", backend().prepayIdOf(flow.order!!.orderId), "Sign=WXPay"),
            listOf(request.appId, request.prepayId, request.packageValue))
        assertTrue(flow.nativeStarted)
    }

    @Test
    fun webModeCashierAndItsBridge() {
        // In Web mode a recharge opens the cashier page directly, with no picker.
        start("Web")
        fun cashier(got: Got<QCQRechargeOrder>): QCQSelfOpPaymentActivity {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            sdk.recharge(host, "gold6", "金币", "6", "ext1", "s1", got)
            idleUntil("the cashier") { shadowOf(host).peekNextStartedActivity() != null }
            return next(host, QCQSelfOpPaymentActivity::class.java).get()
        }
        val got = Got<QCQRechargeOrder>()
        val page = cashier(got)
        assertTrue(webOf(page).lastLoadedUrl.contains("/pay/?"))
        val bridge = bridge(page)

        bridge.webPay("Paypal", 1234567.89)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        idleUntil("the top-up page") { webOf(page).lastLoadedUrl.contains("/platformTopup/") }
        // The amount is stored as plain decimals, "1234567.89", with no exponent form.
        assertEquals("1234567.89", QCQSelfOpFlow.active!!.order!!.amount)
        // The progress dialog closes once the top-up page loads.
        assertFalse(progress.isShowing)
        bridge.gbRecharge("Paypal", 100, "PIN7")
        idleUntil("the card page") { webOf(page).lastLoadedUrl.contains("/kb_recharge_pay/") }
        // gbRecharge adds its PIN to the card page URL, while kbRecharge loads the same path
        // without one.
        assertTrue(webOf(page).lastLoadedUrl.contains("PIN=PIN7"))
        bridge.kbRecharge("Paypal", 50)
        idleUntil("the HCoin top-up page") { webOf(page).lastLoadedUrl.let { it.contains("/kb_recharge_pay/") && !it.contains("PIN=") } }
        bridge.webPay("GooglePlay", 6.0)
        // A GooglePlay request from the page is answered with an alert dialog, not a page load.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        bridge.setClipboard("ORDER-1")
        assertEquals("ORDER-1", (page.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        bridge.showToast("你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        bridge.notifyKBRechargeSuccess()
        assertEquals("平台币充值成功", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
        // A platform-coin top-up pays for no order, so the caller gets code 6 when the page
        // closes.
        assertEquals(6, got.error.code)

        // The page's other ways out close it too.
        val failed = Got<QCQRechargeOrder>()
        // Each of the page's other exits also finishes it and gives the caller code 6.
        cashier(failed).let {
            bridge(it).notifyKBRechargeFailed()
            assertEquals(listOf("平台币充值失败", true, 6), listOf(ShadowToast.getTextOfLatestToast(), it.isFinishing, failed.error.code))
        }
        val finished = Got<QCQRechargeOrder>()
        cashier(finished).let {
            bridge(it).finishActivity()
            assertEquals(listOf(true, 6), listOf(it.isFinishing, finished.error.code))
        }
    }

    @Test
    fun ordersAndBalanceWithoutAScreen() {
        start()
        val alipay = Got<QCQRechargeOrder>().also { sdk.createRechargeOrder("gold6", "金币", "6", "e", "s1", it) }.value
        // Without a method, createRechargeOrder orders with Alipay.
        assertEquals("Alipay", backend().requests.last().getString("payment_type"))
        val request = QCQSelfOpPaymentRequest("gold6", "金币", "6", "e", "s1", extraData = mapOf("k" to "v"))
        val paypal = Got<QCQRechargeOrder>().also { sdk.createRechargeOrder(QCQSelfOpPaymentMethod.PAYPAL, request, it) }.value
        assertTrue(alipay.orderId != paypal.orderId)
        // extraData reaches the server as a JSON object string.
        assertEquals("""{"k":"v"}""", backend().requests.last().getString("extra_data"))
        val hcoin = Got<QCQRechargeOrder>().also { sdk.createRechargeOrder(QCQSelfOpPaymentMethod.HCOIN, "gold6", "金币", "6", "e", "s1", it) }
        // With no platform coins, an HCOIN order fails with the message "平台币余额不足".
        assertEquals("平台币余额不足", hcoin.error.message)
        backend().credit(session.user.userId, 7.5)
        // A credit of 7.5 is reported with two decimals, as "7.50".
        assertEquals("7.50", Got<String>().also { sdk.getSelfOpBalance(it) }.value)
    }

    @Test
    fun logoutCancelsTheOpenPaymentAndTellsListeners() {
        start()
        var loggedOut = 0
        sdk.addListener(object : QCQSDKListener {
            override fun onLoginSuccess(session: QCQSession, region: Int) {}
            override fun onPaySuccess(order: QCQRechargeOrder) {}
            override fun onLogout() { loggedOut++ }
        })
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got)
        sdk.logout()
        assertEquals(1, loggedOut)
        // Logout tells each listener once, fails the open payment with code 6, closes the picker
        // and clears the session.
        assertEquals(6, got.error.code)
        assertTrue(picker.isFinishing)
        assertNull(sdk.currentSession)
    }
}
