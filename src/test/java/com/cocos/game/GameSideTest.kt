/*
 * These tests drive AppActivity under Robolectric the way the game does: script calls go in
 * through JsbBridge.sendToNative, and results are read back from JsbBridge.sentToScript, SDKUtil's
 * static fields and the "Android_XX" log. Every test starts from a reset SDK and a newly built
 * activity that has already shown the login dialog and loaded the server config. SDKUtil and the
 * bridge keep their state in statics, so startApp clears them before the activity is built;
 * otherwise one test's login message or dialog flag would carry into the next. After every script
 * call the main looper is idled, so work the call posted has run before the assertions.
 */
package com.cocos.game

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import com.cocos.lib.JsbBridge
import com.solrerix.sdkzy.QCQSDK
import com.solrerix.sdkzy.QCQSelfOpSelectionActivity
import com.solrerix.sdkzy.QCQSession
import com.solrerix.sdkzy.TestEnv
import com.solrerix.sdkzy.TestEnv.idleUntil
import com.solrerix.sdkzy.TestEnv.sdk
import com.solrerix.sdkzy.tap
import com.solrerix.sdkzy.type
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The game's side: the app started as the launcher does, the script's calls through the bridge. */
@RunWith(RobolectricTestRunner::class)
class GameSideTest {
    private lateinit var activity: AppActivity

    /**
     * Each bridge entry is a name at index 0 and a JSON payload at index 1. Entries are filtered
     * by name and their payloads parsed, so a payload that is not JSON makes JSONObject throw.
     */
    private fun received(name: String) = JsbBridge.sentToScript.filter { it[0] == name }.map { JSONObject(it[1]) }

    /**
     * text defaults to "{}". Null and "" are sent as they are, which the logout test relies on.
     */
    private fun script(name: String, text: String? = "{}") {
        JsbBridge.sendToNative(name, text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logs() = ShadowLog.getLogsForTag("Android_XX").map { it.msg }

    /**
     * The back-key confirmation is an AlertDialog, so it is excluded here. This returns null once
     * the latest dialog is closed.
     */
    private fun loginDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !is AlertDialog }

    @Before
    fun startApp() {
        // A fresh process: the SDK, cleared of earlier tests' screens, is not initialized and nothing is cached.
        TestEnv.initSdk()
        // apiClient is reached by reflection because it is not accessible from here. Renaming the
        // field makes getDeclaredField throw in every test.
        QCQSDK::class.java.getDeclaredField("apiClient").apply { isAccessible = true }.set(sdk, null)
        SDKUtil.loginMsg = null
        SDKUtil.loginShowing = false
        JsbBridge.sentToScript.clear()
        // setup() takes the activity through create, start and resume, as a launch from the
        // launcher does.
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        idleUntil("the login dialog") { loginDialog() != null }
        idleUntil("the server config") { sdk.getServerConfig() != null }
    }

    /** Logs a new account in through the login dialog, as the player does. */
    private fun login(): QCQSession {
        val email = TestEnv.newAccount()
        loginDialog()!!.window!!.decorView.apply {
            // The account fields only exist after "账号登录" switches the dialog to the account
            // screen, so that tap must come before type.
            tap("账号登录")
            type("账号/邮箱", email)
            type("密码", TestEnv.PASSWORD)
            tap("登录")
        }
        idleUntil("NG_SDKLoginCB") { received("NG_SDKLoginCB").isNotEmpty() }
        // A successful login must also close the dialog, which loginDialog reports as null.
        assertEquals(null, loginDialog())
        return sdk.currentSession!!
    }

    @Test
    fun startInitializesTheSdkAndShowsTheLogin() {
        assertSame(activity, SDKUtil.appActivity)
        assertTrue(sdk.isInitialized)
        assertTrue(SDKUtil.loginShowing)
    }

    @Test
    fun loginReachesTheScriptAndIsReplayed() {
        val session = login()
        val message = received("NG_SDKLoginCB").single()
        // The login message puts the user id under "userName" and the access token under
        // "sessionId", with state 1.
        assertEquals(listOf(1, session.user.userId, session.accessToken),
            listOf(message.getInt("state"), message.getString("userName"), message.getString("sessionId")))
        val info = received("NG_AppInfo").single()
        // Region 1 reports the default server list and platform "101".
        assertEquals(listOf(1, SDKUtil.SERVER_LIST_URL, "101"),
            listOf(info.getInt("type"), info.getString("serverList"), info.getString("platformId")))
        assertEquals(SDKUtil.SERVER_LIST_URL, SDKUtil.getSDKSlvList())

        script("GN_accountLogin")
        // Once logged in, GN_accountLogin sends the stored message again instead of opening a
        // dialog, so the script receives two identical copies.
        assertEquals(listOf(message.toString(), message.toString()), received("NG_SDKLoginCB").map { it.toString() })
    }

    @Test
    fun logoutTellsTheScriptAndTheNextLoginShowsTheDialog() {
        login()
        // An empty string and, further down, a null payload both log out. NG_Logout carries "{}".
        script("GN_accountLogout", "")
        assertEquals(listOf("{}"), received("NG_Logout").map { it.toString() })
        assertEquals(null, sdk.currentSession)
        val before = ShadowDialog.getLatestDialog()
        script("GN_accountLogin")
        idleUntil("a new login dialog") { loginDialog()?.let { it !== before } == true }
        // Opening the new dialog must not send a login callback by itself.
        assertEquals(1, received("NG_SDKLoginCB").size)
        // The dialog opens on the remembered account.
        loginDialog()!!.window!!.decorView.tap("登录")
        idleUntil("the second login") { received("NG_SDKLoginCB").size == 2 }
        script("GN_accountLogout", null)
        assertEquals(2, received("NG_Logout").size)
        assertEquals(null, sdk.currentSession)

        SDKUtil.loginMsg = JSONObject()
        script("GN_deleteAccount")
        // GN_deleteAccount clears the stored login message.
        assertEquals(null, SDKUtil.loginMsg)
    }

    @Test
    fun roleReportsKeepTheStateThatRechargeUses() {
        login()
        script("GN_onEnterGame", """{"zoneId":"7","zoneName":"七区","roleId":"r1","roleName":"阿","roleCTime":100,"roleLevel":"3","roleVIPLev":"1","roleBalance":"50","roleGuild":"g"}""")
        script("GN_onLevelChanged", """{"currLevel":37}""")
        script("GN_onSelectServer", """{"userId":"u9","zoneId":"8","zoneName":"八区"}""")
        script("GN_onUserIDUpdated", """{"userID":"u10"}""")
        // Later calls overwrite fields one by one. currLevel 37 arrives as a number and is kept as
        // the string "37", and GN_onUserIDUpdated's "userID" gives "u10".
        assertEquals(listOf("8", "八区", "r1", "阿", 100L, "37", "1", "50", "g", "u10"),
            listOf(SDKUtil.serverID, SDKUtil.serverName, SDKUtil.roleId, SDKUtil.roleName, SDKUtil.roleCTime, SDKUtil.roleLevel,
                SDKUtil.roleVIP, SDKUtil.roleBalance, SDKUtil.roleGuild, SDKUtil.userId))
        script("GN_onNewRole", """{"zoneId":"9","zoneName":"九区","roleId":"r2","roleName":"乙","roleCTime":5,"roleLevel":"1","roleVIPLev":"0","roleBalance":"0","roleGuild":""}""")
        assertEquals(listOf("9", "r2", "1"), listOf(SDKUtil.serverID, SDKUtil.roleId, SDKUtil.roleLevel))

        script("GN_onCallOF", """{"productName":"金币","productPrice":"6"}""")
        // A GN_onCallOF payload without productId and the other order keys produces no PAY line.
        assertTrue(logs().none { it.startsWith("PAY-----") })
        script("GN_onCallOF", """{"productName":"金币","productId":"p6","productPrice":"6","roleName":"乙","roleId":"r2","serverId":"9","serverName":"九区","userId":"u10","srvDomain":"d","ext":"x","order":"o","pid":"p","channelId":"c","purchaseId":"gold6"}""")
        // The PAY line lists ext, price, purchaseId, productName, roleId, the stored role level,
        // roleName and serverId. The "1" comes from GN_onNewRole, because the payload has no
        // level.
        assertTrue(logs().contains("PAY-----: x,6,gold6,金币,r2,1,乙,9"))
        // A valid recharge call ends with the SDK starting its payment picker from the game
        // activity.
        idleUntil("the payment picker") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(QCQSelfOpSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun backKeyAsksBeforeLeaving() {
        // Both the down and the up event are sent, as a real key press would; the count below
        // shows only one confirmation dialog results.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("返回", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { it is AlertDialog })
    }

    @Test
    fun loggingCallsAreReachedByName() {
        script("GN_buyItemWithYB", """{"itemName":"剑","itemCount":2,"itemPrice":10}""")
        script("GN_roleNewName", """{"roleNewName":"丙"}""")
        listOf("GN_onQuestIDChanged", "GN_showSDKAgreement", "GN_selectGameMod", "GN_initNativeFunc").forEach { script(it) }
        script("GN_noSuchCall")
        script("GN_onLevelChanged", "not json")
        assertTrue(logs().containsAll(listOf("buyItemInMall:剑 ,count:2", "GN_roleNewName:丙", "showAgreementDialog: ",
            "script call: unknown GN_noSuchCall", "script call GN_onLevelChanged: bad JSON not json")))
        // Exactly two "script call" lines appear: one for the unknown name and one for the bad
        // JSON. None of the named logging calls adds one.
        assertEquals(2, logs().count { it.startsWith("script call") })
    }

    @Test
    fun regionsGiveTheirServerListsAndPlatform() {
        // Regions 0 and 5 are not 2 or 3, so like region 1 they fall back to the default list and
        // platform "101".
        mapOf(1 to SDKUtil.SERVER_LIST_URL, 2 to SDKUtil.SERVER_LIST_URL_OZ, 3 to SDKUtil.SERVER_LIST_URL_RH, 0 to SDKUtil.SERVER_LIST_URL, 5 to SDKUtil.SERVER_LIST_URL)
            .forEach { (region, list) ->
                SDKUtil.applyRegionConfig(region)
                assertEquals(list, SDKUtil.getSDKSlvList())
                assertEquals(if (region in 2..3) "1" else "101", SDKUtil.getSDKPlatformID())
            }
        // The second server list is empty in every case.
        assertEquals("", SDKUtil.getSDKSlvList2())
    }

    @Test
    fun roleCallsKeepWhatCameBeforeAMissingKey() {
        SDKUtil.roleVIP = "old"
        SDKUtil.roleLevel = "5"
        SDKUtil.serverID = "0"
        script("GN_onEnterGame", """{"zoneId":"1","zoneName":"一区","roleId":"r","roleName":"n","roleCTime":1,"roleLevel":"6","roleBalance":"9"}""")
        // zoneId and roleLevel are in the payload, yet serverID, roleLevel and roleVIP keep their
        // earlier values, because the payload lacks roleVIPLev and roleGuild.
        assertEquals(listOf("0", "5", "old"), listOf(SDKUtil.serverID, SDKUtil.roleLevel, SDKUtil.roleVIP))
        script("GN_onLevelChanged", """{"currLevel":"high"}""")
        // A currLevel that is not a number leaves the stored level unchanged.
        assertEquals("5", SDKUtil.roleLevel)
        SDKUtil.userId = "before"
        script("GN_onSelectServer", """{"userID":"x","zoneId":"2","zoneName":"二区"}""")
        // Under GN_onSelectServer the key "userID" does not change userId, while the zone id and
        // zone name are still taken.
        assertEquals(listOf("before", "2", "二区"), listOf(SDKUtil.userId, SDKUtil.serverID, SDKUtil.serverName))
    }
}
