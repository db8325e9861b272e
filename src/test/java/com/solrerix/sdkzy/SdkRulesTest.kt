/*
 * Tests the SDK rules that need no backend: how the API client turns HTTP answers into data or
 * QCQSDKError, request signing, how billing config sets payment modes, the picker's method order,
 * the web helpers and the spring curve. The client test runs a plain local HttpServer whose status
 * and body come from one variable, changed before each request. The payment tests build
 * QCQSelfOpPayments and QCQSelfOpSelection directly on the shared SDK instance with a fixed
 * config.
 */
package com.solrerix.sdkzy

import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.ALIPAY
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.CREDIT_CARD
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.HCOIN
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.PAYPAL
import com.solrerix.sdkzy.QCQSelfOpPaymentMethod.WECHAT
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the SDK rests on that need no backend: answers, config, picker order, helpers. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private val config = QCQConfig("A", "S", "C", "https://127.0.0.1/")

    @Test
    fun apiClientTurnsEachAnswerIntoDataOrError() {
        // The handler reads this pair at request time, so each error call sets the answer before
        // it sends the request.
        var answer = 200 to ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = answer.second.toByteArray()
                // A length of -1 tells HttpExchange there is no body, which the empty 503 answer
                // needs.
                exchange.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val client = QCQAPIClient(config.copy(baseUrl = "http://127.0.0.1:${server.address.port}/api/"), "dev", "pkg")
            fun error(status: Int, body: String): QCQSDKError {
                answer = status to body
                return assertThrows(QCQSDKError::class.java) { client.request("login", emptyMap(), 1) }
            }
            answer = 200 to """{"code":0,"data":{"user_id":"7"}}"""
            assertEquals("7", client.request("login", emptyMap(), 1).getString("user_id"))
            answer = 200 to """{"code":0}"""
            // A code-0 answer with no data block yields an empty object, not an error.
            assertEquals(0, client.request("login", emptyMap(), 1).length())

            // For a non-200 status, the code and desc in the body become serverCode and message,
            // and the SDK code is 4.
            error(500, """{"code":9,"desc":"维护中"}""").let { assertEquals(listOf(4, 9, "维护中"), listOf(it.code, it.serverCode, it.message)) }
            // With no body, serverCode is the HTTP status and the message is a fixed fallback.
            error(503, "").let { assertEquals(listOf(4, 503, "服务器暂时不可用，请稍后重试"), listOf(it.code, it.serverCode, it.message)) }
            // A 401 always gets the fixed re-login message, and the body's code and desc are not
            // used.
            error(401, """{"code":0,"desc":"ignored"}""").let { assertEquals(listOf(401, "登录状态失效，请重新登录"), listOf(it.serverCode, it.message)) }
            // A 200 answer that has no code field, or that is not JSON at all, gives code 3.
            error(200, """{"data":{}}""").let { assertEquals(listOf(3, "响应缺少 code"), listOf(it.code, it.message)) }
            assertEquals(3, error(200, "not json").code)
            // A blank desc falls back to the message field, trimmed, so the message here is the
            // text without its spaces.
            error(200, """{"code":12,"desc":"  ","message":" 余额不足 "}""").let { assertEquals(listOf(4, 12, "余额不足"), listOf(it.code, it.serverCode, it.message)) }
            // With neither desc nor message, a fixed generic message is used.
            assertEquals("请求失败，请稍后重试", error(200, """{"code":12}""").message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun signerSignsEveryOtherFieldSortedWithTheSecret() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", QCQRequestSigner.md5(""))
        // sign adds appid, channel_id, device, package_name, region and time to the given fields.
        // It sorts them by key, joins them as k=v with '&' and appends the secret with no
        // separator, so the text ends in "time=<t>S".
        val signed = QCQRequestSigner.sign(mapOf("b" to "2", "a" to "1"), config, "dev", 3, "pkg")
        val time = signed.getValue("time")
        assertEquals(
            QCQRequestSigner.md5("a=1&appid=A&b=2&channel_id=C&device=dev&package_name=pkg&region=3&time=${time}S"),
            signed["sign"],
        )
    }

    @Test
    fun serverConfigSetsModeCurrencyAndMethods() {
        val payments = QCQSelfOpPayments(QCQSDK.instance, config)
        fun apply(billing: String) = payments.applyServerConfig(JSONObject("""{"billing":$billing}"""))
        // Before any server config, the currency is USD.
        assertEquals("USD", payments.currency())

        apply("""{"method":" Paypal ","currency":"EUR","enabledMethods":" moneris,bogus, paypal"}""")
        // The method name is trimmed and the listed order is kept: moneris becomes CREDIT_CARD,
        // the unknown name is dropped, and HCOIN is added at the end when it is not listed.
        assertEquals(listOf(CREDIT_CARD, PAYPAL, HCOIN), payments.enabledMethods())
        assertEquals("EUR", payments.currency())
        // Without a method the mode stays, and without currency the override stays.
        apply("""{"enabledMethods":"hcoin,ott_weixin"}""")
        assertEquals(listOf(HCOIN, WECHAT), payments.enabledMethods())
        // Without a method the mode stays, and without a currency the earlier EUR override stays.
        assertEquals("EUR", payments.currency())
        // A blank method is refused before anything changes.
        assertThrows(IllegalArgumentException::class.java) { apply("""{"method":" ","currency":"JPY"}""") }
        // The blank method is refused before anything changes, so JPY is never applied.
        assertEquals("EUR", payments.currency())
        apply("""{"method":"Paypal"}""")
        // A method with no enabledMethods resets the list to all five methods in this order.
        assertEquals(listOf(ALIPAY, PAYPAL, WECHAT, CREDIT_CARD, HCOIN), payments.enabledMethods())
        apply("""{"method":"Web"}""")
        assertEquals(QCQSelfOpSelection.ORDER, payments.enabledMethods())
    }

    @Test
    fun pickerKeepsItsOrderAndPrefersAlipay() {
        val session = QCQSession(QCQUser("1", "u"), "t", false)
        fun page(vararg enabled: QCQSelfOpPaymentMethod) = QCQSelfOpSelection(
            QCQSelfOpPayments(QCQSDK.instance, config), QCQSDK.instance, session, "i", "n", "1", "", "s", "n", null,
            enabled.toList(), object : QCQCallback<QCQRechargeOrder> {
                override fun onSuccess(value: QCQRechargeOrder) {}
                override fun onError(error: QCQSDKError) {}
            })
        page(HCOIN, WECHAT, WECHAT).let {
            // Duplicates are dropped, and the picker's own order puts WECHAT before HCOIN whatever
            // order it is given.
            assertEquals(listOf(WECHAT, HCOIN), it.methods)
            assertEquals(WECHAT, it.selected)
        }
        // When ALIPAY is enabled it is selected first, wherever it appears in the list.
        assertEquals(ALIPAY, page(HCOIN, ALIPAY).selected)
    }

    @Test
    fun webPaymentTypesAndAmounts() {
        assertTrue(QCQSelfOpPaymentsKt.allowedWebPaymentType(" Paypal "))
        // Only the listed types are tested; a blank type and the other names shown are refused.
        listOf("", " GooglePlay ", "alp_card", "ALPHAPAY", "unionpay").forEach {
            assertFalse(it, QCQSelfOpPaymentsKt.allowedWebPaymentType(it))
        }
        // Amounts are formatted with two decimals and no grouping, and text that is not a number
        // throws NumberFormatException.
        assertEquals("12.50", QCQSelfOpPaymentsKt.formatAmount("12.5"))
        assertEquals("1234567.89", QCQSelfOpPaymentsKt.formatAmount("1234567.89"))
        assertThrows(NumberFormatException::class.java) { QCQSelfOpPaymentsKt.formatAmount("12元") }
    }

    @Test
    fun springTimingStartsAtZeroAndEndsAtOne() {
        val timing = QCQSpringTiming(0.5, 0.5, 0.4)
        // Inputs below 0 clamp to 0, and the curve ends at exactly 1 at time 1.
        assertEquals(0f, timing.getInterpolation(-0.5f))
        assertEquals(0f, timing.getInterpolation(0f))
        assertEquals(1f, timing.getInterpolation(1f))
        assertEquals(1f, timing.getInterpolation(0.99999f), 1e-4f)
        // Between the ends the spring passes 1 at least once, so the curve must not be clamped to
        // 1.
        assertTrue((1..99).any { timing.getInterpolation(it / 100f) > 1f })
    }
}
