package com.solrerix.sdkzy

import android.os.Looper
import com.solrerix.sdkzy.TestEnv.PASSWORD
import com.solrerix.sdkzy.TestEnv.backend
import com.solrerix.sdkzy.TestEnv.initSdk
import com.solrerix.sdkzy.TestEnv.login
import com.solrerix.sdkzy.TestEnv.newAccount
import com.solrerix.sdkzy.TestEnv.sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Config, accounts, regions and the replies that arrive too late, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SdkAccountTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun initializeFetchesAndAppliesTheServerConfig() {
        val config = initSdk("Web")
        assertEquals("Web", config.getJSONObject("billing").getString("method"))
        assertEquals(config.toString(), sdk.getServerConfig().toString())
        assertTrue(sdk.isInitialized)
        assertNull(sdk.lastConfigError)
        assertEquals(QCQConfig.defaultConfig().policyUrl, sdk.policyURL)
        // In Web billing mode the enabled methods are the picker's full default order.
        assertEquals(QCQSelfOpSelection.ORDER, sdk.selfOpPayments!!.enabledMethods())

        backend().currency = "EUR"
        try {
            sdk.initialize(app, QCQConfig.defaultConfig())
            // Initializing without a callback clears the earlier config straight away; the new one
            // arrives only after the looper runs.
            assertNull(sdk.getServerConfig())
            TestEnv.idleUntil("the config") { sdk.getServerConfig() != null }
            assertEquals("EUR", sdk.selfOpPayments!!.currency())
        } finally {
            backend().currency = "USD"
        }
        // A later call with only the application still leaves fetchConfig able to return the
        // billing block.
        sdk.initialize(app)
        assertTrue(Got<JSONObject>().also { sdk.fetchConfig(it) }.value.has("billing"))
    }

    @Test
    fun initializeRefusesBadSetupsAndRecordsConfigErrors() {
        initSdk()
        val config = QCQConfig.defaultConfig()
        // A blank appId, a plain http URL and an https URL with user info are each refused with
        // IllegalArgumentException.
        listOf(config.copy(appId = " "), config.copy(baseUrl = "http://127.0.0.1/"), config.copy(baseUrl = "https://u@127.0.0.1/"))
            .forEach { bad -> assertThrows(IllegalArgumentException::class.java) { sdk.initialize(app, bad) } }
        // The refused setups leave the config from the earlier successful start in place.
        assertTrue(sdk.getServerConfig() != null)
        var offMain: Throwable? = null
        // join makes the thread's result visible before it is checked; a call from off the main
        // thread fails with IllegalStateException.
        Thread { offMain = runCatching { sdk.initialize(app) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(offMain is IllegalStateException)

        val error = Got<JSONObject>().also { sdk.initialize(app, config.copy(baseUrl = "https://127.0.0.1:1/"), it) }.error
        assertEquals(5, error.code)
        assertEquals(5, sdk.lastConfigError?.code)
    }

    @Test
    fun accountsRegisterLogInAndChangePasswords() {
        initSdk()
        val email = newAccount()
        val session = login(email)
        assertEquals(listOf(email, PASSWORD, "email"), listOf(sdk.lastAccount, sdk.lastPassword, sdk.lastLoginMethod))
        assertTrue(session.firstLogin && session.accessToken.isNotBlank())
        login(email).let { assertEquals(listOf(session.user.userId, false), listOf(it.user.userId, it.firstLogin)) }

        val wrong = Got<QCQSession>().also { sdk.loginWithEmail(email, "nope", it) }.error
        assertEquals(listOf(4, "账号或密码错误"), listOf(wrong.code, wrong.message))
        assertEquals(2, Got<Unit>().also { sdk.registerWithEmail("not-an-email", PASSWORD, it) }.error.code)

        Got<Unit>().also { sdk.sendForgotPasswordCode(email, it) }.value
        Got<Unit>().also { sdk.modifyPassword(email, backend().codeFor(email)!!, "newpass", it) }.value
        assertEquals(4, Got<QCQSession>().also { sdk.loginWithEmail(email, PASSWORD, it) }.error.code)
        assertEquals(email, Got<QCQSession>().also { sdk.loginWithEmail(email, "newpass", it) }.value.user.username)

        val quick = "quick${System.nanoTime()}"
        Got<Unit>().also { sdk.quickRegister(quick, PASSWORD, it) }.value
        assertEquals("2", backend().requests.last().getString("type"))
        assertEquals(quick, login(quick).user.username)
        Got<Unit>().also { sdk.sendEmailCode("new@example.com", it) }.value
        assertTrue(backend().codeFor("new@example.com")!!.length == 6)

        val google = Got<QCQSession>().also { sdk.loginGoogle("g-1", "id-token", "g@example.com", "G", it) }.value
        assertEquals("g@example.com", google.user.username)
        assertEquals(listOf(google, "google"), listOf(sdk.currentSession, sdk.lastLoginMethod))
        assertEquals(2, Got<QCQSession>().also { sdk.loginGoogle("g-1", " ", null, null, it) }.error.code)
    }

    @Test
    fun regionIsStoredAndSentWithEachRequest() {
        initSdk()
        login()
        sdk.setRegion(2)
        assertEquals(2, sdk.currentRegion)
        // Changing the region also ends the current session.
        assertNull(sdk.currentSession)
        login()
        assertEquals("2", backend().requests.last().getString("region"))
        // A region of 4 is outside the accepted range.
        assertThrows(IllegalArgumentException::class.java) { sdk.setRegion(4) }
    }

    @Test
    fun repliesAfterLogoutOrRegionChangeAreRefused() {
        initSdk()
        val email = newAccount()
        val late = Got<QCQSession>().also { sdk.loginWithEmail(email, PASSWORD, it) }
        sdk.logout()
        // Logging out fails the pending login with code 6 and keeps its reply from setting a
        // session.
        assertEquals(6, late.error.code)
        assertNull(sdk.currentSession)

        val config = Got<JSONObject>().also { sdk.fetchConfig(it) }
        sdk.setRegion(3)
        // Changing the region fails a config fetch that is still pending.
        assertEquals("区服已变更", config.error.message)
        val superseded = Got<JSONObject>().also { sdk.fetchConfig(it) }
        Got<JSONObject>().also { sdk.fetchConfig(it) }.value
        // Starting a new fetch fails the pending one with code 6, while the newer one still
        // succeeds.
        assertEquals(listOf(6, "配置请求已被替代"), superseded.error.let { listOf(it.code, it.message) })
        shadowOf(Looper.getMainLooper()).idle()
        // The superseded reply must not leave the payment config marked as loading.
        assertFalse(sdk.selfOpPayments!!.configLoading)
    }
}
