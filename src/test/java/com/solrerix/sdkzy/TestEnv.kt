package com.solrerix.sdkzy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solrerix.sdkzy.backend.BackendStandIn
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the backend stand-in, waiting on the main looper, callbacks that keep their results. */
object TestEnv {
    const val PASSWORD = "secret1"
    private var started: BackendStandIn? = null
    val sdk: QCQSDK get() = QCQSDK.instance

    /** This sandbox's backend stand-in, in its default billing mode, with qcq.baseUrl pointed at it. */
    fun backend(): BackendStandIn {
        val backend = started ?: BackendStandIn(QCQConfig.defaultConfig().signSecret).start().also { started = it }
        backend.billingMethod = "Paypal"
        System.setProperty("qcq.baseUrl", backend.baseUrl)
        return backend
    }

    /** Runs the main looper until [condition] holds; replies come from other threads. */
    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** Initializes the SDK against the backend stand-in, in [billingMethod], and returns the fetched config. */
    fun initSdk(billingMethod: String = "Paypal"): JSONObject {
        backend().billingMethod = billingMethod
        return Got<JSONObject>().also { sdk.initialize(RuntimeEnvironment.getApplication(), QCQConfig.defaultConfig(), it) }.value
    }

    fun newAccount(): String {
        val email = "player${System.nanoTime()}@example.com"
        Got<Unit>().also { sdk.registerWithEmail(email, PASSWORD, it) }.value
        return email
    }

    fun login(email: String = newAccount()): QCQSession =
        Got<QCQSession>().also { sdk.loginWithEmail(email, PASSWORD, it) }.value

    /** Draws [view] into target/[name].png. */
    fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Keeps every result it is given; value and error wait for the first one. */
class Got<T> : QCQCallback<T> {
    val values = mutableListOf<T>()
    val errors = mutableListOf<QCQSDKError>()
    override fun onSuccess(value: T) { values += value }
    override fun onError(error: QCQSDKError) { errors += error }

    fun await() = apply { TestEnv.idleUntil("a reply") { values.size + errors.size > 0 } }

    val value: T get() = await().run {
        check(errors.isEmpty()) { "error ${errors[0].code}: ${errors[0].message}" }
        values.single()
    }

    val error: QCQSDKError get() = await().run {
        check(values.isEmpty()) { "success ${values[0]}" }
        errors.single()
    }
}

/** The views under this one, this one first. */
fun View.all(): List<View> = listOf(this) + ((this as? android.view.ViewGroup)?.let { group ->
    (0 until group.childCount).flatMap { group.getChildAt(it).all() }
} ?: emptyList())

/** Taps the press button that shows [word]. */
fun View.tap(word: String) = all().single { it is QCQSpringButton && (it.getChildAt(0) as TextView).text == word }.performClick()

/** Types [text] into the field whose hint is [hint]. */
fun View.type(hint: String, text: String) = all().filterIsInstance<EditText>().single { it.hint == hint }.setText(text)
