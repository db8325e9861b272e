package com.solrerix.sdkzy

import android.app.Activity
import android.os.Looper
import com.solrerix.sdkzy.TestEnv.backend
import com.solrerix.sdkzy.TestEnv.idleUntil
import com.solrerix.sdkzy.TestEnv.initSdk
import com.solrerix.sdkzy.TestEnv.login
import com.solrerix.sdkzy.TestEnv.sdk
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The guards in front of a recharge and the balance cache the picker and getSelfOpBalance share. */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The ext argument is empty and the server id is "s1".
     */
    private fun recharge() = Got<QCQRechargeOrder>().also { sdk.recharge(host, "gold6", "金币", "6", "", "s1", it) }

    /**
     * Only requests whose product_id is present and empty are counted. The "-" default keeps
     * requests without that key out of the count.
     */
    private fun balanceRequests() = backend().requests.count { it.optString("product_id", "-") == "" }

    @Test
    fun rechargeGuards() {
        initSdk()
        // Without a login a recharge is refused with code 4 and a toast.
        assertEquals(4, recharge().error.code)
        assertEquals("登录状态失效,请重新登录", ShadowToast.getTextOfLatestToast())
        // Within a second of the last accepted call a recharge is dropped without a reply.
        val dropped = recharge()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dropped.values.isEmpty() && dropped.errors.isEmpty())

        login()
        later()
        sdk.fetchConfig(Got())
        // While a config fetch is still running, a recharge fails with code 2 instead of waiting
        // for it.
        assertEquals(listOf(2, "支付配置加载中，请稍后重试"), recharge().error.let { listOf(it.code, it.message) })
        idleUntil("the config") { !sdk.selfOpPayments!!.configLoading }

        backend().billingMethod = "Web"
        Got<JSONObject>().also { sdk.fetchConfig(it) }.value
        later()
        recharge()
        idleUntil("the cashier flow") { QCQSelfOpFlow.active != null }
        later()
        // With the Web billing method a cashier flow is open, and a second recharge is refused
        // with code 2.
        assertEquals(listOf(2, "已有支付正在进行"), recharge().error.let { listOf(it.code, it.message) })
    }

    @Test
    fun balanceIsSharedCachedAndExpired() {
        initSdk()
        val session = login()
        backend().credit(session.user.userId, 3.0)
        val payments = sdk.selfOpPayments!!
        val before = balanceRequests()

        val a = Got<String>().also { sdk.getSelfOpBalance(it) }
        val b = Got<String>().also { sdk.getSelfOpBalance(it) }
        assertEquals(listOf("3.00", "3.00"), listOf(a.value, b.value))
        // Two getSelfOpBalance calls made before the reply share one request, so the count rises
        // by one.
        assertEquals(before + 1, balanceRequests())
        assertEquals("3.00", Got<String>().also { payments.loadBalance(it) }.value)
        assertEquals(before + 1, balanceRequests())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("3.00", Got<String>().also { payments.loadBalance(it) }.value)
        // After 61 seconds the cached balance is no longer used and loadBalance sends a new
        // request.
        assertEquals(before + 2, balanceRequests())

        // A forced load replaces a pending plain one, whose waiter is told it expired.
        payments.invalidateBalanceCache()
        val plain = Got<String>().also { payments.loadBalance(it) }
        val forced = Got<String>().also { sdk.getSelfOpBalance(it) }
        assertEquals(listOf(6, "余额查询已失效"), plain.error.let { listOf(it.code, it.message) })
        assertEquals("3.00", forced.value)

        val stale = Got<String>().also { sdk.getSelfOpBalance(it) }
        sdk.logout()
        // Logout fails the waiting balance call with code 6. After that, with no session, the call
        // fails with code 4.
        assertEquals(6, stale.error.code)
        assertEquals(4, Got<String>().also { sdk.getSelfOpBalance(it) }.error.code)
        assertNull(sdk.currentSession)
    }
}
