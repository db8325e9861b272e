package com.solrerix.sdkzy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solrerix.sdkzy.TestEnv.PASSWORD
import com.solrerix.sdkzy.TestEnv.backend
import com.solrerix.sdkzy.TestEnv.idleUntil
import com.solrerix.sdkzy.TestEnv.initSdk
import com.solrerix.sdkzy.TestEnv.newAccount
import com.solrerix.sdkzy.TestEnv.sdk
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login dialog and the region picker, driven as a player does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class LoginUiTest {
    private lateinit var host: Activity
    private val got = Got<QCQSession>()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk()
    }

    private fun display(): View {
        sdk.display(host, got)
        // The dialog is shown through posted work, so the test idles until it is showing before it
        // reads the view tree.
        idleUntil("the login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Passing null counts as closed, so a missing dialog and a dismissed one satisfy the same
     * check.
     */
    private fun Dialog?.closed() = this == null || !isShowing

    @Test
    fun loginScreenLogsInWithTheTypedAccount() {
        val email = newAccount()
        val dialog = display()
        dialog.tap("账号登录")
        val sent = backend().requests.size
        dialog.tap("登录")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast())
        // With empty fields the dialog only shows a toast, and the request count stays where it
        // was.
        assertEquals(sent, backend().requests.size)

        dialog.type("账号/邮箱", email)
        dialog.type("密码", "wrong1")
        dialog.tap("登录")
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        dialog.type("密码", PASSWORD)
        TestEnv.screenshot(dialog, "login-screen")
        dialog.tap("登录")
        dialog.tap("登录")
        assertEquals(email, got.value.user.username)
        // The count is two: one request for the wrong password and one for the right one. The
        // second tap on "登录" sends nothing.
        assertEquals(sent + 2, backend().requests.size)
        assertTrue(ShadowDialog.getLatestDialog().closed())
        // Exactly one session reached the callback, and it is the one the SDK keeps as current.
        assertEquals(got.values.single(), sdk.currentSession)

        // The remembered account opens on the login screen, filled in.
        val again = display()
        assertEquals(listOf(email, PASSWORD), again.fields().map { it.text.toString() })
    }

    private fun View.fields() = all().filterIsInstance<EditText>()

    @Test
    fun registerScreensRegisterThenLogIn() {
        // nanoTime makes the address new on every run, so registration never meets an existing
        // account.
        val email = "new${System.nanoTime()}@example.com"
        display().apply {
            tap("账号登录")
            tap("注册")
            type("邮箱", email)
            type("密码", PASSWORD)
            tap("注册")
        }
        assertEquals(email, got.value.user.username)

        val quick = Got<QCQSession>()
        // After logout, display shows the dialog again instead of reusing the session.
        sdk.logout()
        sdk.display(host, quick)
        idleUntil("the login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.apply {
            tap("返回")
            tap("快速注册")
            type("账号", "quick${System.nanoTime()}")
            type("密码", PASSWORD)
            tap("注册")
        }
        assertTrue(quick.value.user.username.startsWith("quick"))
    }

    @Test
    fun forgottenPasswordSendsACodeCountsDownAndChangesThePassword() {
        val email = newAccount()
        val dialog = display()
        dialog.tap("账号登录")
        // The text "忘记密码" appears more than once, so the link is the one that has a click listener
        // and is not the label inside a QCQSpringButton.
        dialog.all().filterIsInstance<TextView>().single { it.text == "忘记密码" && it.parent !is QCQSpringButton && it.hasOnClickListeners() }.performClick()
        dialog.type("邮箱", email)
        dialog.tap("发送")
        idleUntil("the countdown") { dialog.all().any { it is TextView && it.text == "60秒后重发" } }
        val send = dialog.all().single { it is QCQSpringButton && !it.isEnabled }
        send.performClick()
        // One second of looper time takes the label from 60 to 59, and the click on the disabled
        // send button did not restart it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59秒后重发", ((send as QCQSpringButton).getChildAt(0) as TextView).text)

        dialog.type("验证码", backend().codeFor(email)!!)
        dialog.type("新密码", "changed1")
        dialog.tap("确认")
        idleUntil("the login screen") { dialog.fields().size == 2 }
        // After a password change the dialog goes back to the login screen with the email filled
        // in and the password empty.
        assertEquals(listOf(email, ""), dialog.fields().map { it.text.toString() })
        dialog.type("密码", "changed1")
        dialog.tap("登录")
        assertEquals(email, got.value.user.username)
    }

    @Test
    fun cancelReportsOnceAndALateReplyInstallsNoSession() {
        val email = newAccount()
        display().apply {
            tap("账号登录")
            type("账号/邮箱", email)
            type("密码", PASSWORD)
            tap("登录")
        }
        ShadowDialog.getLatestDialog().onBackPressed()
        ShadowDialog.getLatestDialog().onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The second back press adds no report. The error has code 6, and the reply that arrives
        // during the two idle seconds is not delivered as a value.
        assertEquals(listOf(6), got.await().errors.map { it.code })
        assertTrue(got.values.isEmpty())
        assertNull(sdk.currentSession)
        assertTrue(ShadowDialog.getLatestDialog().closed())
    }

    @Test
    fun googleWithoutACredentialShowsTheError() {
        // A device whose credential service is absent: Credential Manager answers with an error.
        Shadow.extract<ShadowContextImpl>(host.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        val dialog = display()
        dialog.tap("Google 登录")
        idleUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("provider"))
        // A failed Google sign-in shows a toast and leaves the dialog open for another try.
        assertFalse(ShadowDialog.getLatestDialog().closed())
    }

    @Test
    fun regionPickerStoresTheTappedRegion() {
        var picked = 0
        sdk.displayRegion(host) { picked = it }
        idleUntil("the region dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.tap("区服二")
        // The tapped region reaches both the callback and sdk.currentRegion.
        assertEquals(listOf(2, 2), listOf(picked, sdk.currentRegion))
        assertTrue(ShadowDialog.getLatestDialog().closed())
    }
}
