/*
 * The SDK's login dialog, shown by QCQSDK.display on the host activity, and the region picker of
 * QCQSDK.displayRegion. Its views are built in code over the sdfo_ art, with a word on every button
 * and title. The dialog holds one screen at a time: the entry screen (account login, Google login,
 * quick register) and the login, email register, quick register and forgotten-password screens,
 * each with a back button to the entry screen. Input goes to the SDK's account calls as typed; an
 * error's message shows in a Toast and the screen stays. A login success closes the dialog and
 * reaches the caller; cancelling reports code 6 once. Login replies are QCQSessionGuards, so a
 * reply arriving after this UI was closed installs no session.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.math.roundToInt

internal class QCQLoginUI(
    private val sdk: QCQSDK,
    private val activity: Activity,
    private val callback: QCQCallback<QCQSession>,
) {
    companion object {
        private const val TEXT_DARK = 0xFF333333.toInt()
        private const val TEXT_HINT = 0xFF999999.toInt()
        private const val TITLE_TEXT = 0xFF4A3500.toInt()
        private const val LINK_TEXT = 0xFFF2C94C.toInt()
        private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        private const val VISIBLE_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        private const val EMAIL = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        private const val RESEND_SECONDS = 60

        /**
         * Shows the region dialog. A tap stores the region with sdk.setRegion, closes the dialog
         * and then calls onSelect; closing it otherwise selects nothing.
         */
        fun selectRegion(sdk: QCQSDK, activity: Activity, onSelect: (Int) -> Unit) {
            val content = panel(activity, R.drawable.sdfo_region_bg)
            val dialog = frame(Dialog(activity), content, 300)
            content.addView(title(activity, R.drawable.sdfo_region_title, "选择区服"),
                LinearLayout.LayoutParams(dp(activity, 150), dp(activity, 36)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                })
            listOf(R.drawable.sdfo_btn_region1 to "区服一", R.drawable.sdfo_btn_region2 to "区服二",
                R.drawable.sdfo_btn_region3 to "区服三").forEachIndexed { index, (art, word) ->
                content.addView(button(activity, art, word) {
                    if (dialog.isShowing) {
                        sdk.setRegion(index + 1)
                        dialog.dismiss()
                        onSelect(index + 1)
                    }
                }, LinearLayout.LayoutParams(dp(activity, 220), dp(activity, 44)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dp(activity, 12)
                })
            }
            dialog.show()
        }

        private fun dp(context: Context, value: Int): Int =
            (value * context.resources.displayMetrics.density).roundToInt()

        /** The vertical content of a dialog, on [art]. */
        private fun panel(context: Context, art: Int) = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(art)
            val padding = dp(context, 16)
            setPadding(padding, padding, padding, padding)
        }

        /** Gives [dialog] no title and [content], [width] dp wide, as all it shows. */
        private fun frame(dialog: Dialog, content: View, width: Int) = dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(content,
                FrameLayout.LayoutParams(dp(context, width), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
        }

        private fun title(context: Context, art: Int, word: String) = TextView(context).apply {
            setBackgroundResource(art)
            text = word
            textSize = 17f
            setTextColor(TITLE_TEXT)
            gravity = Gravity.CENTER
        }

        /** A QCQSpringButton showing [word] in white over [art]. */
        private fun button(context: Context, art: Int, word: String, onClick: (QCQSpringButton) -> Unit) =
            QCQSpringButton(context).apply {
                setBackgroundResource(art)
                addView(TextView(context).apply {
                    text = word
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                setOnClickListener { onClick(this) }
            }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val root = panel(activity, R.drawable.sdfo_background)
    private val dialog: Dialog = frame(object : Dialog(activity) {
        // Back on an inner screen returns to the entry screen. On the entry screen it cancels at
        // once, not through the dialog's posted cancel message, so no reply queued before it wins.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onBackPressed() {
            if (onEntry) this@QCQLoginUI.cancel() else showEntry()
        }
    }, root, 380).apply { setOnCancelListener { this@QCQLoginUI.cancel() } }

    /** Set once by cancel or a login success; from then on replies are dropped and guards refuse. */
    private var closed = false
    private var onEntry = true
    /** Buttons whose request is still waiting for its reply; their taps are ignored. */
    private val pending = HashSet<View>()

    /** Seconds until a new code may be sent, counted down by [tick] even while another screen shows. */
    private var resendLeft = 0
    /** The send button of the forgotten-password screen while that screen shows. */
    private var sendButton: QCQSpringButton? = null
    private val tick = object : Runnable {
        override fun run() {
            resendLeft -= 1
            showResend()
            if (resendLeft > 0) handler.postDelayed(this, 1000)
        }
    }

    /**
     * Callback of one request sent from [button]. It frees the button, shows an error's message in
     * a Toast, and hands a success to [next] while this UI is open.
     */
    private inner class Reply<T>(private val button: View, private val next: (T) -> Unit) :
        QCQCallback<T>, QCQSessionGuard {
        override fun acceptsSession(): Boolean = !closed

        override fun onSuccess(value: T) {
            pending.remove(button)
            if (!closed) next(value)
        }

        override fun onError(error: QCQSDKError) {
            pending.remove(button)
            if (!closed) toast(error.message.orEmpty())
        }
    }

    /** The remembered email login opens on the login screen, anything else on the entry screen. */
    fun show() {
        if (sdk.lastLoginMethod == "email" && sdk.lastAccount.isNotEmpty()) showLogin() else showEntry()
        dialog.show()
    }

    /** Closes the dialog and reports code 6, once; does nothing after a login success. */
    fun cancel() {
        if (closed) return
        close()
        callback.onError(QCQSDKError(6, "用户取消登录"))
    }

    fun isShowing(): Boolean = dialog.isShowing

    fun isHostedBy(activity: Activity): Boolean = activity === this.activity

    private fun close() {
        closed = true
        handler.removeCallbacks(tick)
        // A destroyed activity has already dropped the dialog's window; dismissing it would throw.
        if (!activity.isDestroyed) dialog.dismiss()
    }

    private fun succeed(session: QCQSession) {
        if (closed) return
        close()
        callback.onSuccess(session)
    }

    /** Sends [call] with a [Reply] for [button], unless that button still waits for a reply. */
    private fun <T> send(button: View, next: (T) -> Unit, call: (QCQCallback<T>) -> Unit) {
        if (pending.add(button)) call(Reply(button, next))
    }

    private fun login(button: View, account: String, password: String) =
        send(button, ::succeed) { sdk.loginWithEmail(account, password, it) }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

    private fun showEntry() {
        screen()
        addButton(R.drawable.sdfo_btn_account_login, "账号登录") { showLogin() }
        addButton(R.drawable.sdfo_btn_google_login, "Google 登录") { loginGoogle(it) }
        addButton(R.drawable.sdfo_btn_quick_register, "快速注册") { showQuickRegister() }
    }

    private fun showLogin(account: String = sdk.lastAccount, password: String = sdk.lastPassword) {
        screen(R.drawable.sdfo_title_login, "登录")
        val accountField = field(R.drawable.sdfo_icon_account, "账号/邮箱", InputType.TYPE_CLASS_TEXT, account)
        val passwordField = field(R.drawable.sdfo_icon_password, "密码", PASSWORD, password)
        (passwordField.parent as ViewGroup).addView(QCQSpringImageView(activity).apply {
            setImageResource(R.drawable.sdfo_icon_password_visible)
            setOnClickListener {
                passwordField.inputType = if (passwordField.inputType == PASSWORD) VISIBLE_PASSWORD else PASSWORD
                passwordField.setSelection(passwordField.text.length)
            }
        }, LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)))
        actions(
            button(activity, R.drawable.sdfo_btn_login, "登录") {
                login(it, accountField.text.toString(), passwordField.text.toString())
            },
            button(activity, R.drawable.sdfo_btn_register, "注册") { showEmailRegister() },
        )
        root.addView(TextView(activity).apply {
            text = "忘记密码"
            textSize = 14f
            setTextColor(LINK_TEXT)
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { showForgetPassword() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
            topMargin = dp(activity, 8)
        })
    }

    private fun showEmailRegister() = showRegister(R.drawable.sdfo_title_email_register, "邮箱注册", "邮箱", EMAIL, sdk::registerWithEmail)

    private fun showQuickRegister() = showRegister(R.drawable.sdfo_title_quick_register, "快速注册", "账号", InputType.TYPE_CLASS_TEXT, sdk::quickRegister)

    /** A register screen: [register] with the typed account and password, then a login with them. */
    private fun showRegister(
        titleArt: Int, titleWord: String, accountHint: String, accountType: Int,
        register: (String, String, QCQCallback<Unit>) -> Unit,
    ) {
        screen(titleArt, titleWord)
        val accountField = field(R.drawable.sdfo_icon_account, accountHint, accountType)
        val passwordField = field(R.drawable.sdfo_icon_password, "密码", PASSWORD)
        actions(button(activity, R.drawable.sdfo_btn_register, "注册") { button ->
            val account = accountField.text.toString()
            val password = passwordField.text.toString()
            send<Unit>(button, { login(button, account, password) }) { register(account, password, it) }
        })
    }

    private fun showForgetPassword() {
        screen(R.drawable.sdfo_title_forget_password, "忘记密码")
        val emailField = field(R.drawable.sdfo_icon_account, "邮箱", EMAIL)
        val codeField = field(R.drawable.sdfo_icon_captcha, "验证码", InputType.TYPE_CLASS_TEXT)
        val sendCode = button(activity, R.drawable.sdfo_btn_send, "发送") { button ->
            if (resendLeft == 0) {
                send<Unit>(button, {
                    resendLeft = RESEND_SECONDS
                    showResend()
                    handler.postDelayed(tick, 1000)
                }) { sdk.sendForgotPasswordCode(emailField.text.toString(), it) }
            }
        }
        (codeField.parent as ViewGroup).addView(sendCode, LinearLayout.LayoutParams(dp(activity, 96), dp(activity, 32)))
        sendButton = sendCode
        showResend()
        val passwordField = field(R.drawable.sdfo_icon_password, "新密码", PASSWORD)
        actions(button(activity, R.drawable.sdfo_btn_login, "确认") { button ->
            val email = emailField.text.toString()
            send<Unit>(button, { showLogin(email, "") }) {
                sdk.modifyPassword(email, codeField.text.toString(), passwordField.text.toString(), it)
            }
        })
    }

    /** Shows the countdown on the send button, disabled and dimmed, or re-enables it at zero. */
    private fun showResend() {
        val button = sendButton ?: return
        button.isEnabled = resendLeft == 0
        button.alpha = if (resendLeft == 0) 1f else 0.5f
        (button.getChildAt(0) as TextView).text =
            if (resendLeft == 0) "发送" else activity.getString(R.string.qcq_resend_seconds, resendLeft)
    }

    /**
     * Asks Credential Manager for a Google ID token for the SDK's web client id and logs in with
     * it. A device without a credential answers onError, whose message shows in a Toast.
     */
    private fun loginGoogle(button: View) {
        if (!pending.add(button)) return
        val option = GetGoogleIdOption.Builder().setServerClientId(sdk.googleWebClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        CredentialManager.create(activity).getCredentialAsync(
            activity, request, CancellationSignal(), activity.mainExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    pending.remove(button)
                    if (closed) return
                    val credential = result.credential
                    if (credential !is CustomCredential ||
                        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        toast("Google 登录失败")
                        return
                    }
                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                    send(button, ::succeed) {
                        sdk.loginGoogle(google.id, google.idToken, google.email, google.displayName, it)
                    }
                }

                override fun onError(e: GetCredentialException) {
                    pending.remove(button)
                    if (!closed) toast(e.message ?: "Google 登录失败")
                }
            })
    }

    /**
     * Clears the dialog for a new screen. Inner screens get a header with the back button and
     * their title over [titleArt].
     */
    private fun screen(titleArt: Int? = null, titleWord: String = "") {
        root.removeAllViews()
        sendButton = null
        onEntry = titleArt == null
        if (titleArt == null) return
        root.addView(FrameLayout(activity).apply {
            addView(button(activity, R.drawable.sdfo_btn_back, "返回") { showEntry() },
                FrameLayout.LayoutParams(dp(activity, 64), dp(activity, 32), Gravity.START or Gravity.CENTER_VERTICAL))
            addView(title(activity, titleArt, titleWord),
                FrameLayout.LayoutParams(dp(activity, 150), dp(activity, 36), Gravity.CENTER))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36)).apply {
            bottomMargin = dp(activity, 4)
        })
    }

    /** Adds a centred entry-screen button. */
    private fun addButton(art: Int, word: String, onClick: (QCQSpringButton) -> Unit) {
        val params = LinearLayout.LayoutParams(dp(activity, 240), dp(activity, 46)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(activity, if (root.childCount == 0) 4 else 14)
            bottomMargin = dp(activity, 4)
        }
        root.addView(button(activity, art, word, onClick), params)
    }

    /** Adds a row on sdfo_input_bg with [icon] and an EditText, and returns the EditText. */
    private fun field(icon: Int, hint: String, type: Int, value: String = ""): EditText {
        val edit = EditText(activity).apply {
            inputType = type
            this.hint = hint
            setText(value)
            textSize = 15f
            setTextColor(TEXT_DARK)
            setHintTextColor(TEXT_HINT)
            background = null
            setPadding(dp(activity, 8), 0, dp(activity, 8), 0)
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.sdfo_input_bg)
            setPadding(dp(activity, 10), 0, dp(activity, 4), 0)
            addView(ImageView(activity).apply { setImageResource(icon) },
                LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)))
            addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40)).apply {
            topMargin = dp(activity, 10)
        })
        return edit
    }

    /** Adds a centred row of action buttons. */
    private fun actions(vararg buttons: View) {
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            buttons.forEach {
                addView(it, LinearLayout.LayoutParams(dp(activity, 120), dp(activity, 40)).apply {
                    marginStart = dp(activity, 10)
                    marginEnd = dp(activity, 10)
                })
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, 14)
        })
    }
}
