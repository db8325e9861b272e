package com.solrerix.sdkzy

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.HCOIN
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.PAYPAL
import com.solrerix.sdkzy.TestEnv.backend
import com.solrerix.sdkzy.TestEnv.idleUntil
import com.solrerix.sdkzy.TestEnv.initSdk
import com.solrerix.sdkzy.TestEnv.login
import com.solrerix.sdkzy.TestEnv.sdk
import java.time.Duration
import org.json.JSONObject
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

/** The payment jobs through QCQSDK and its real screens, against the backend stand-in. */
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
        val intent: Intent = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing started" }
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun openPicker(callback: Got<QCQRechargeOrder>, amount: String = "6"): QCQSelfOpSelectionActivity {
        // Recharges within a second of the last one are dropped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        sdk.recharge(host, "gold6", "金币", amount, "ext1", "s1", callback)
        idleUntil("the picker") { shadowOf(host).peekNextStartedActivity() != null }
        return next(host, QCQSelfOpSelectionActivity::class.java).get().also { picker ->
            idleUntil("the balance") { !picker.text(R.id.qcq_pay_tg_coin_balance).startsWith("余额查询") }
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun QCQSelfOpSelectionActivity.pay(row: Int) {
        findViewById<View>(row).performClick()
        findViewById<View>(R.id.qcq_pay_btnPay).performClick()
    }

    private fun webOf(activity: Activity, id: Int = R.id.qcq_pay___webview) = shadowOf(activity.findViewById<WebView>(id))

    private fun bridge(activity: Activity) =
        webOf(activity).getJavascriptInterface("Android") as QCQSelfOpPaymentActivity.PaymentBridge

    @Test
    fun pickerOrderWebPageAndSuccessReachTheCallerOnce() {
        start()
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got)
        assertEquals(listOf(View.VISIBLE), QCQSelfOpSelectionActivity.BINDINGS.map { picker.findViewById<View>(it.row).visibility }.distinct())
        assertEquals("6.00 USD", picker.window.decorView.findViewWithTag<TextView>("qcq_payment_amount").text.toString())
        assertEquals("余额：0.00", picker.text(R.id.qcq_pay_tg_coin_balance))
        TestEnv.screenshot(picker.window.decorView, "payment-picker")

        picker.pay(R.id.qcq_pay_tg_paypal_img)
        assertEquals("正在处理…", picker.text(R.id.qcq_pay_btnPay))
        idleUntil("the web page") { shadowOf(picker).peekNextStartedActivity() != null }
        val page = next(picker, QCQSelfOpPaymentActivity::class.java).get()
        val url = android.net.Uri.parse(webOf(page).lastLoadedUrl)
        assertEquals("/web/", url.path)
        val orderId = url.getQueryParameter("order_id")!!
        assertTrue(orderId.isNotBlank())
        assertEquals(session.accessToken, url.getQueryParameter("token"))
        TestEnv.screenshot(page.window.decorView, "payment-web")

        bridge(page).notifyPaymentSuccess("cb")
        bridge(page).notifyPaymentSuccess("cb")
        idleUntil { got.values.isNotEmpty() }
        val order = got.values.single()
        assertEquals(listOf(orderId, "gold6", "6.00", "cb"), listOf(order.orderId, order.itemId, order.amount, order.raw!!["callback_data"]))
        assertEquals(listOf(order), paid)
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
        assertEquals("支付失败：平台币余额不足", ShadowToast.getTextOfLatestToast())

        backend().credit(session.user.userId, 10.0)
        val got = Got<QCQRechargeOrder>()
        val picker = openPicker(got)
        assertEquals("余额：10.00", picker.text(R.id.qcq_pay_tg_coin_balance))
        picker.pay(R.id.qcq_pay_tg_coin_img)
        assertEquals("6.00", got.value.amount)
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
        assertEquals(listOf("YOUR_APP_ID", "s1", session.user.userId, "5.00", "gold6", "ext1", "moneris"),
            listOf("appid", "sid", "userid", "amount", "product_id", "ext", "ptype").map { url.getQueryParameter(it) })

        card.findViewById<View>(R.id.qcq_pay_tg_back).performClick()
        assertTrue(card.isFinishing)
        assertFalse(picker.isFinishing)
        assertNull(QCQSelfOpFlow.active)
        assertEquals("确认充值", picker.text(R.id.qcq_pay_btnPay))
        assertTrue(got.values.isEmpty() && got.errors.isEmpty())
    }

    @Test
    fun wechatSendsTheServersParametersThroughTheClient() {
        start()
        val picker = openPicker(Got())
        picker.pay(R.id.qcq_pay_tg_wxpay_img)
        assertEquals("未安装应用程序，请先安装微信", ShadowToast.getTextOfLatestToast())
        assertEquals("确认充值", picker.text(R.id.qcq_pay_btnPay))

        val sent = mutableListOf<JSONObject>()
        QCQWechatPayment.INSTANCE.client = object : QCQWechatClient {
            override fun isInstalled(activity: Activity, appId: String) = true
            override fun send(activity: Activity, appId: String, token: JSONObject) = sent.add(token)
        }
        try {
            picker.pay(R.id.qcq_pay_tg_wxpay_img)
            idleUntil("the WeChat request") { sent.isNotEmpty() }
        } finally {
            QCQWechatPayment.INSTANCE.client = QCQNativeWechatClient
        }
        val token = sent.single()
        assertEquals("Sign=WXPay", token.getString("package"))
        assertTrue(token.getString("prepayid").startsWith("wx"))
        assertTrue(QCQSelfOpFlow.active!!.nativeStarted)
    }

    @Test
    fun webModeCashierAndItsBridge() {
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

        bridge.webPay("Paypal", 6f)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        idleUntil("the top-up page") { webOf(page).lastLoadedUrl.contains("/platformTopup/") }
        assertFalse(progress.isShowing)
        bridge.gbRecharge("Paypal", 100, "PIN7")
        idleUntil("the card page") { webOf(page).lastLoadedUrl.contains("/kb_recharge_pay/") }
        assertTrue(webOf(page).lastLoadedUrl.contains("PIN=PIN7"))
        bridge.kbRecharge("Paypal", 50)
        idleUntil("the HCoin top-up page") { webOf(page).lastLoadedUrl.let { it.contains("/kb_recharge_pay/") && !it.contains("PIN=") } }
        bridge.webPay("GooglePlay", 6f)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        bridge.setClipboard("ORDER-1")
        assertEquals("ORDER-1", (page.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        bridge.showToast("你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        bridge.notifyKBRechargeSuccess()
        assertEquals("平台币充值成功", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
        assertEquals(6, got.error.code)

        // The page's other ways out close it too.
        val failed = Got<QCQRechargeOrder>()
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
        assertEquals("Alipay", backend().requests.last().getString("payment_type"))
        val request = QCQSelfOpPaymentRequest("gold6", "金币", "6", "e", "s1", extraData = mapOf("k" to "v"))
        val paypal = Got<QCQRechargeOrder>().also { sdk.createRechargeOrder(QCQSelfOpPaymentMethod.PAYPAL, request, it) }.value
        assertTrue(alipay.orderId != paypal.orderId)
        assertEquals("""{"k":"v"}""", backend().requests.last().getString("extra_data"))
        val hcoin = Got<QCQRechargeOrder>().also { sdk.createRechargeOrder(QCQSelfOpPaymentMethod.HCOIN, "gold6", "金币", "6", "e", "s1", it) }
        assertEquals("平台币余额不足", hcoin.error.message)
        backend().credit(session.user.userId, 7.5)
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
        assertEquals(6, got.error.code)
        assertTrue(picker.isFinishing)
        assertNull(sdk.currentSession)
    }
}
