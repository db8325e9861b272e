/*
 * The app's start, with Robolectric as its host: the backend stand-in on 127.0.0.1, the SDK's
 * default config pointed at it through qcq.baseUrl, then com.cocos.game.AppActivity launched as
 * the launcher would. What the game script receives is printed by the script bridge; the screen
 * with the login dialog goes to target/app-start.png. Run: mvn -q test -Dtest=AppStartRun
 */
package com.cocos.game

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cocos.lib.JsbBridge
import com.solrerix.sdkzy.TestEnv
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h450dp-land")
class AppStartRun {
    @Test
    fun start() {
        println("backend stand-in: " + TestEnv.backend().baseUrl)
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        TestEnv.idleUntil("the login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestEnv.idleUntil("the server config") { TestEnv.sdk.getServerConfig() != null }
        println("server config: " + TestEnv.sdk.getServerConfig())
        println("the game script received: " + JsbBridge.sentToScript.joinToString { it[0] }.ifEmpty { "nothing yet" })

        val screen = activity.window.decorView
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
        dialog.draw(canvas)
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/app-start.png")
    }
}
