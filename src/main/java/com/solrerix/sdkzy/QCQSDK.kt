/*
 * Acts as the process-wide entry point of the SDK. One shared instance holds the configuration,
 * the API client, stored account data and the payment helper, and every public call goes through
 * it. initialize must run first, on the main thread. It resets payment, config and session state,
 * builds the API client from the config and a persisted device id, then starts a config fetch.
 * Network work runs on a single-thread worker executor, or on a cached pool for payment requests,
 * and every result is posted back to the main thread. The counters sessionGeneration and
 * configGeneration are bumped on reset, logout or region change, so late replies from superseded
 * requests become errors instead of being delivered.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class QCQSDK private constructor() {

    companion object {
        /**
         * Eagerly created singleton. The private constructor makes this the only instance, so all
         * state below is shared by every caller in the process.
         */
        @JvmStatic val instance = QCQSDK()

        private val EMAIL_PATTERN: Regex = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun isAdjustUninstallDetectionPush(data: Map<String, String>): Boolean {
            return false
        }
    }

    /**
     * Null until initialize runs, and isInitialized and every request check it. sendRequest
     * compares the instance captured at send time with the current one, so a reply from a replaced
     * client is rejected.
     */
    @Volatile private var apiClient: QCQAPIClient? = null
    /**
     * Incremented by initialize, by setRegion when the region changes, and by logout. sendRequest
     * snapshots it and turns a success that arrives after it moved into an error, unless the
     * request was sent with withHeader.
     */
    @Volatile private var sessionGeneration: Int = 0

    /**
     * Backed by the private "qcq_sdk" preferences file, which holds the device id, account,
     * login_type and region. It is null before initialize, so the getters below fall back to an
     * empty string or 0.
     */
    internal var prefs: SharedPreferences? = null
        private set

    /**
     * Built over the same preferences by initialize. It holds the password that loginWithEmail
     * saves after a successful login.
     */
    internal var credentialStore: QCQCredentialStore? = null
        private set

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Weak, so the SDK does not keep a dismissed login UI alive. display and initialize cancel
     * whatever it still points to.
     */
    private var loginUiRef: WeakReference<QCQLoginUI?>? = null
    internal var selfOpPayments: QCQSelfOpPayments? = null
        private set
    /**
     * Changed only on the main thread, by initialize and fetchConfig. fetchConfig uses the
     * incremented value as its token, so any later fetch or re-initialize makes an earlier reply
     * stale.
     */
    internal var configGeneration: Int = 0
        private set
    /**
     * Holds a copy of the last accepted config reply. getServerConfig hands out further copies.
     */
    @Volatile internal var serverConfig: JSONObject? = null
        private set
    /**
     * Serial executor for config and account requests, so they run one at a time in submission
     * order. Payment requests from selfOpRequest use paymentExecutor instead, so they do not queue
     * behind these.
     */
    private val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val paymentExecutor: ExecutorService = Executors.newCachedThreadPool()

    @Volatile
    var lastConfigError: QCQSDKError? = null
        private set

    @Volatile
    var currentSession: QCQSession? = null
        private set

    val isInitialized: Boolean
        get() = apiClient != null

    val lastAccount: String
        get() = prefs?.getString("account", "") ?: ""

    internal val lastPassword: String
        get() = credentialStore?.load() ?: ""

    internal val lastLoginMethod: String
        get() = prefs?.getString("login_type", "") ?: ""

    /**
     * 0 until setRegion stores a value in 1..3. It is snapshotted per request and passed to the
     * API client.
     */
    val currentRegion: Int
        get() = prefs?.getInt("region", 0) ?: 0

    internal val googleWebClientId: String
        get() = apiClient?.config?.googleWebClientId.orEmpty()

    var policyURL: String? = null

    var analytics: QCQAnalytics? = null

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates.
     * Every notification wraps each call in try/catch, so one throwing listener does not stop the
     * rest.
     */
    private val listeners = CopyOnWriteArraySet<QCQSDKListener>()

    fun initialize(context: Context) {
        initialize(context, QCQConfig.defaultConfig())
    }

    fun initialize(context: Context, config: QCQConfig) {
        initialize(context, config, null)
    }

    /**
     * Throws IllegalStateException off the main thread. It throws IllegalArgumentException when
     * appId, signSecret or channelId is blank, or when baseUrl is not a plain https URL with a
     * host and no user info, query or fragment. All checks run before any state is touched, so a
     * rejected call leaves the previous setup in place.
     */
    fun initialize(context: Context, config: QCQConfig, callback: QCQCallback<JSONObject>?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "initialize must run on main thread" }
        require(config.appId.isNotBlank() && config.signSecret.isNotBlank() && config.channelId.isNotBlank()) {
            "appid/signSecret/channelId required"
        }
        val resolvedBaseUrl = URI(config.baseUrl)
        require(resolvedBaseUrl.scheme == "https" && !resolvedBaseUrl.host.isNullOrEmpty() &&
            resolvedBaseUrl.userInfo == null && resolvedBaseUrl.query == null &&
            resolvedBaseUrl.fragment == null) { "baseUrl must be HTTPS" }
        // Tears down the payment, config and login-UI state of any earlier initialize. Bumping
        // configGeneration here makes an in-flight fetchConfig from the old setup report itself as
        // superseded.
        selfOpPayments?.close()
        selfOpPayments = null
        configGeneration += 1
        serverConfig = null
        lastConfigError = null
        loginUiRef?.get()?.cancel()
        loginUiRef = null
        val appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("qcq_sdk", Context.MODE_PRIVATE)
        credentialStore = QCQCredentialStore(prefs!!)
        // The device id is generated once, as a 32-character UUID string with the dashes removed,
        // and reused across launches.
        var device = prefs!!.getString("device", null)
        if (device == null) {
            device = UUID.randomUUID().toString().replace("-", "")
            prefs!!.edit().putString("device", device).apply()
        }
        // Bumping sessionGeneration and dropping the session turns any login reply still in flight
        // into a code 6 error.
        sessionGeneration += 1
        currentSession = null
        // The package name from the config wins; the host app's own package name is used only when
        // the config leaves it null.
        apiClient = QCQAPIClient(config, device!!, config.packageName ?: context.packageName)
        policyURL = config.policyUrl
        selfOpPayments = QCQSelfOpPayments(this, config)
        QCQNativeWechatClient.initialize(appContext, config.selfOpPaymentConfig.wechatAppId)
        // A no-op callback stands in when none is given, so the initial fetch still runs and
        // records lastConfigError on failure.
        fetchConfig(callback ?: object : QCQCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
            }

            override fun onError(error: QCQSDKError) {
            }
        })
    }

    fun addListener(listener: QCQSDKListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: QCQSDKListener) {
        listeners.remove(listener)
    }

    /**
     * Runs inside a posted Runnable, so the checks see the state when the post runs, not at call
     * time. A login UI already showing for the same activity is error 2. One shown for another
     * activity, or no longer showing, is cancelled and replaced.
     */
    fun display(activity: Activity, callback: QCQCallback<QCQSession>) {
        mainHandler.post(Runnable {
            if (apiClient == null) {
                callback.onError(QCQSDKError(1, "SDK 未初始化"))
                return@Runnable
            }
            if (activity.isFinishing || activity.isDestroyed) {
                callback.onError(QCQSDKError(6, "页面已关闭"))
                return@Runnable
            }
            var currentLoginUi: QCQLoginUI? = loginUiRef?.get()
            if (currentLoginUi != null && currentLoginUi.isShowing() && currentLoginUi.isHostedBy(activity)) {
                callback.onError(QCQSDKError(2, "登录界面已打开"))
                return@Runnable
            }
            currentLoginUi?.cancel()
            currentLoginUi = QCQLoginUI(this@QCQSDK, activity, callback)
            loginUiRef = WeakReference<QCQLoginUI?>(currentLoginUi)
            currentLoginUi.show()
        })
    }

    fun displayRegion(activity: Activity, callback: QCQRegionCallback) {
        mainHandler.post(Runnable { QCQLoginUI.selectRegion(this, activity) { callback.onSelect(it) } })
    }

    /**
     * Re-posts itself when called off the main thread, so configGeneration and selfOpPayments are
     * only read and written there.
     */
    fun fetchConfig(callback: QCQCallback<JSONObject>) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(Runnable { fetchConfig(callback) })
            return
        }
        val paymentsSnapshot = selfOpPayments ?: run {
            fail(callback, 1, "SDK 未初始化")
            return
        }
        // The pre-increment gives this fetch its own token. For example, if this request holds
        // token 5 and another fetch raises configGeneration to 6, this reply fails with code 6 as
        // superseded.
        val generationSnapshot = ++configGeneration
        val regionSnapshot = currentRegion
        paymentsSnapshot.configLoading = true
        // Sent with withHeader = true, so sendRequest delivers the success even after a session
        // change. The generation and region checks below decide whether it still applies.
        sendRequest("config", linkedMapOf(), object : QCQCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                if (generationSnapshot != configGeneration || paymentsSnapshot !== selfOpPayments) {
                    callback.onError(QCQSDKError(6, "配置请求已被替代"))
                    return
                }
                // A region switch during the request means the reply belongs to the old region, so
                // it is not applied.
                if (regionSnapshot != currentRegion) {
                    paymentsSnapshot.configLoading = false
                    callback.onError(QCQSDKError(6, "区服已变更"))
                    return
                }
                try {
                    // applyServerConfig runs first, so if it throws, serverConfig keeps its
                    // previous value. The failure then goes through this object's onError, which
                    // records lastConfigError while this fetch is still current.
                    paymentsSnapshot.applyServerConfig(value)
                    serverConfig = JSONObject(value.toString())
                    lastConfigError = null
                    paymentsSnapshot.configLoading = false
                    // The cache is marked for the snapshotted region only when the reply carries a
                    // billing object.
                    if (value.optJSONObject("billing") != null) paymentsSnapshot.markConfigCached(regionSnapshot)
                } catch (error: Exception) {
                    onError(QCQSDKError(3, "服务器支付配置无效", error))
                    return
                }
                // The caller gets a second, separate copy, so changes it makes do not reach
                // serverConfig.
                callback.onSuccess(JSONObject(value.toString()))
            }

            // Only a still-current fetch updates shared state; a superseded one just reports to
            // its caller.
            override fun onError(error: QCQSDKError) {
                if (generationSnapshot == configGeneration && paymentsSnapshot === selfOpPayments) {
                    paymentsSnapshot.configLoading = false
                    lastConfigError = error
                }
                callback.onError(error)
            }
        }, withHeader = true, executor = workerExecutor) { it }
    }

    /**
     * Accepts only 1, 2 or 3 and throws otherwise. An actual change cancels the active payment,
     * drops payment caches and ends the session, because requests carry the region they were sent
     * with. Setting the same region only rewrites the stored value.
     */
    fun setRegion(region: Int) {
        require(region in 1..3) { "region must be 1..3" }
        val old = currentRegion
        if (region != old) {
            // 区服变化时取消进行中的支付并使旧请求和会话失效。
            selfOpPayments?.cancelActive()
            selfOpPayments?.invalidateCaches()
            sessionGeneration += 1
            currentSession = null
        }
        prefs?.edit()?.putInt("region", region)?.apply()
    }

    @Suppress("UNUSED_PARAMETER")
    fun setPushToken(token: String) {
    }

    fun registerWithEmail(email: String, password: String, callback: QCQCallback<Unit>) {
        // Either check failing reports code 2 on the main thread without sending anything.
        if (!validEmail(email) || password.isEmpty()) {
            fail(callback, 2, "邮箱或密码格式错误")
            return
        }
        submitRegistration(email, password, false, callback)
    }

    /**
     * Unlike registerWithEmail, the account need not be an email address. submitRegistration adds
     * type 2 and skips the user_id check for it.
     */
    fun quickRegister(account: String, password: String, callback: QCQCallback<Unit>) {
        if (account.isNullOrBlank() || password.isNullOrEmpty()) {
            fail(callback, 2, "请输入账号和密码")
            return
        }
        submitRegistration(account, password, true, callback)
    }

    fun sendEmailCode(email: String, callback: QCQCallback<Unit>) {
        requestEmailCode(email, callback)
    }

    /**
     * The new password is sent as its MD5 digest, as in login and register. The email is validated
     * with the same pattern as registration.
     */
    fun modifyPassword(email: String, code: String, password: String, callback: QCQCallback<Unit>) {
        if (!validEmail(email) || code.isNullOrBlank() || password.isNullOrEmpty()) {
            fail(callback, 2, "请填写邮箱、验证码和新密码")
            return
        }
        sendRequest("modifyPwd", mapOf(
            "username" to email,
            "validn" to code,
            "password" to QCQRequestSigner.md5(password)
        ), callback, withHeader = false, executor = workerExecutor) { }
    }

    /**
     * The account is trimmed both for the request and for the stored name, while the password is
     * used exactly as typed.
     */
    fun loginWithEmail(account: String, password: String, callback: QCQCallback<QCQSession>) {
        if (account.isNullOrBlank() || password.isNullOrEmpty()) {
            fail(callback, 2, "请输入账号和密码")
            return
        }
        val requestCallback = object : QCQCallback<QCQSession> {
            override fun onSuccess(value: QCQSession) {
                // A QCQSessionGuard that no longer accepts the session gets no callback at all,
                // and nothing is saved.
                if (callback is QCQSessionGuard && !callback.acceptsSession()) return
                // 登录成功后保存密码并记住用户名。
                credentialStore?.save(password)
                prefs?.edit()?.putString("account", account.trim())?.apply()
                // sessionCallback installs the session, records login_type "email" and notifies
                // listeners.
                sessionCallback("email", callback).onSuccess(value)
            }

            override fun onError(error: QCQSDKError) = callback.onError(error)
        }

        sendRequest("login", mapOf("username" to account.trim(), "password" to QCQRequestSigner.md5(password)),
            requestCallback, withHeader = false, executor = workerExecutor, parser = this::parseSession)
    }

    /**
     * uid and token must be non-blank, and email and nickname are sent only when non-empty. The
     * reply goes through parseSession and sessionCallback with login type "google", but no
     * credentials are stored here.
     */
    fun loginGoogle(uid: String, token: String, email: String?, nickname: String?, callback: QCQCallback<QCQSession>) {
        if (uid.isBlank() || token.isBlank()) {
            fail(callback, 2, "Google 凭据为空"); return
        }
        val map = mutableMapOf("uid" to uid, "token" to token)
        if (!email.isNullOrEmpty()) map["email"] = email
        if (!nickname.isNullOrEmpty()) map["nickname"] = nickname
        sendRequest("loginGoogle", map, sessionCallback("google", callback),
            withHeader = false, workerExecutor, parser = this::parseSession)
    }

    /**
     * Refetches config only when the payment object reports that its cached config is not fresh;
     * rechargeWithFreshConfig always refetches.
     */
    fun rechargeWithCachedConfig(
        activity: Activity, itemId: String, itemName: String, amount: String,
        extend: String, serverId: String, callback: QCQCallback<QCQRechargeOrder>,
    ) {
        mainHandler.post(Runnable {
            val paymentsSnapshot = selfOpPayments
            if (paymentsSnapshot == null) {
                fail(callback, 1, "SDK 未初始化")
                return@Runnable
            }
            paymentsSnapshot.recharge(activity, itemId, itemName, amount, extend,
                serverId = serverId, callback = callback, refreshConfig = !paymentsSnapshot.hasFreshConfig())
        })
    }

    fun rechargeWithFreshConfig(
        activity: Activity, itemId: String, itemName: String, amount: String,
        extend: String, serverId: String, callback: QCQCallback<QCQRechargeOrder>,
    ) {
        mainHandler.post(Runnable {
            val paymentsSnapshot = selfOpPayments
            if (paymentsSnapshot == null) {
                fail(callback, 1, "SDK 未初始化")
                return@Runnable
            }
            paymentsSnapshot.recharge(activity, itemId, itemName, amount, extend,
                serverId = serverId, callback = callback, refreshConfig = true)
        })
    }

    /**
     * Returns a copy. It returns null before the first accepted config and again after each
     * initialize.
     */
    fun getServerConfig(): JSONObject? = serverConfig?.let { JSONObject(it.toString()) }

    /**
     * Defaults the method to ALIPAY. Unlike recharge, the order calls are not posted to the main
     * thread.
     */
    fun createRechargeOrder(
        itemId: String, itemName: String, amount: String, extend: String,
        serverId: String, callback: QCQCallback<QCQRechargeOrder>,
    ) {
        createRechargeOrder(QCQSelfOpPaymentMethod.ALIPAY, itemId, itemName, amount, extend, serverId, callback)
    }

    fun createRechargeOrder(
        method: QCQSelfOpPaymentMethod, itemId: String, itemName: String,
        amount: String, extend: String, serverId: String,
        callback: QCQCallback<QCQRechargeOrder>,
    ) {
        val paymentsSnapshot = selfOpPayments;
        if (paymentsSnapshot == null) { fail(callback, 1, "SDK 未初始化"); return }
        paymentsSnapshot.createOrder(method, itemId, itemName, amount, extend, serverId, callback)
    }

    /**
     * Always forces a reload instead of using a cached balance.
     */
    fun getSelfOpBalance(callback: QCQCallback<String>) {
        val paymentsSnapshot = selfOpPayments ?: run {
            fail(callback, 1, "SDK 未初始化")
            return
        }
        paymentsSnapshot.loadBalance(callback, forceRefresh = true)
    }

    /**
     * Leaves the config-refresh choice to the payment object's own default.
     */
    fun recharge(
        activity: Activity, itemId: String, itemName: String, amount: String,
        extend: String, serverId: String, callback: QCQCallback<QCQRechargeOrder>,
    ) {
        mainHandler.post(Runnable {
            val paymentsSnapshot = selfOpPayments
            if (paymentsSnapshot == null) { fail(callback, 1, "SDK 未初始化"); return@Runnable }
            paymentsSnapshot.recharge(activity, itemId, itemName, amount, extend, serverId, callback)
        })
    }

    fun recharge(activity: Activity, request: QCQSelfOpPaymentRequest, callback: QCQCallback<QCQRechargeOrder>) {
        mainHandler.post(Runnable {
            val paymentsSnapshot = selfOpPayments
            if (paymentsSnapshot == null) { fail(callback, 1, "SDK 未初始化"); return@Runnable }
            paymentsSnapshot.recharge(activity, request.productId, request.productName, request.amount,
                request.gameExtra, request.serverId, callback, request.productDescription, request.extraData)
        })
    }

    fun createRechargeOrder(
        method: QCQSelfOpPaymentMethod, request: QCQSelfOpPaymentRequest,
        callback: QCQCallback<QCQRechargeOrder>,
    ) {
        val paymentsSnapshot = selfOpPayments
        if (paymentsSnapshot == null) { fail(callback, 1, "SDK 未初始化"); return }
        paymentsSnapshot.createOrder(method, request.productId, request.productName, request.amount,
            request.gameExtra, request.serverId, callback,
            description = request.productDescription, extraData = request.extraData)
    }

    /**
     * Runs inline on the main thread and is posted otherwise. Listeners get onLogout even when no
     * session existed.
     */
    fun logout() {
        val action = Runnable {
            selfOpPayments?.cancelActive()
            selfOpPayments?.invalidateBalanceCache()
            sessionGeneration += 1
            currentSession = null
            for (listener in listeners) {
                try { listener.onLogout() } catch (_: Throwable) {}
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }

    internal fun publishSelfOpPurchase(order: QCQRechargeOrder) {
        notifySelfOpPaySuccess(order)
    }

    /**
     * Requires a session with a non-blank token and fails with code 4 otherwise. user_id and token
     * are added after params, so they override same-named keys. Because it is sent without
     * withHeader, a session change before the reply turns its success into code 6.
     */
    internal fun selfOpRequest(
        path: String, params: Map<String, String>, callback: QCQCallback<JSONObject>,
    ) {
        val session = currentSession?.takeIf { it.accessToken.isNotBlank() } ?: run {
            fail(callback, 4, "登录状态失效,请重新登录")
            return
        }
        val request = params + mapOf("user_id" to session.user.userId, "token" to session.accessToken)
        sendRequest(path, request, callback, withHeader = false, executor = paymentExecutor) { it }
    }

    /**
     * 发送忘记密码验证码。
     *
     * 忘记密码与注册邮箱验证码使用同一接口。
     */
    fun sendForgotPasswordCode(email: String, callback: QCQCallback<Unit>) {
        requestEmailCode(email, callback)
    }

    /**
     * Shared by both code requests. The address is validated before getCode is sent, and the reply
     * body is discarded.
     */
    private fun requestEmailCode(email: String, callback: QCQCallback<Unit>) {
        if (!validEmail(email)) {
            fail(callback, 2, "邮箱格式错误")
            return
        }
        sendRequest("getCode", mapOf("username" to email), callback, withHeader = false,
            executor = workerExecutor) { }
    }

    /**
     * 提交注册请求；quick 为 true 时按快速注册提交，不校验响应中的用户信息。
     */
    private fun submitRegistration(username: String, password: String, quick: Boolean, callback: QCQCallback<Unit>) {
        val map = mutableMapOf(
            "username" to username,
            "password" to QCQRequestSigner.md5(password)
        )
        if (quick) map["type"] = "2"

        // The parser runs on the worker thread. For normal registration, a missing user_id makes
        // getString throw JSONException, which sendRequest maps to code 3; a blank one throws code
        // 3 directly.
        sendRequest("register", map, object : QCQCallback<Unit> {
            override fun onSuccess(value: Unit) = callback.onSuccess(value)
            override fun onError(error: QCQSDKError) = callback.onError(error)
        }, withHeader = false, executor = workerExecutor, parser = {
            if (!quick && it.getString("user_id").isNullOrBlank()) {
                throw QCQSDKError(3, "注册响应缺少用户信息")
            }
        })
    }

    /**
     * The parser runs on the executor thread, so its exceptions take the same error path as
     * network failures.
     */
    private fun <T> sendRequest(
        path: String, params: Map<String, String>, callback: QCQCallback<T>,
        withHeader: Boolean, executor: Executor, parser: (JSONObject) -> T,
    ) {
        // 快照 apiClient、会话代次和区服；会话变更后旧请求的成功结果不再回调。
        val api = apiClient
        if (api == null) { fail(callback, 1, "SDK 未初始化"); return }
        val requestGeneration = sessionGeneration
        val regionSnapshot = currentRegion
        executor.execute(Runnable {
            try {
                val parsed = parser(api.request(path, params, regionSnapshot))
                mainHandler.post(Runnable {
                    // withHeader requests skip the session-generation check. Like all requests,
                    // they still fail with code 6 if initialize replaced the client meanwhile.
                    if (api === apiClient && (withHeader || requestGeneration == sessionGeneration)) callback.onSuccess(parsed)
                    else callback.onError(QCQSDKError(6, "会话已变更"))
                })
            } catch (error: Exception) {
                // A QCQSDKError, such as one thrown by a parser, passes through unchanged. A
                // JSONException, for example a field missing for getString, becomes code 3, and
                // anything else becomes code 5.
                val sdkError = when (error) {
                    is QCQSDKError -> error
                    is JSONException -> QCQSDKError(3, "响应字段不完整", error)
                    else -> QCQSDKError(5, "网络请求失败", error)
                }
                // 所有异常都转换为 QCQSDKError 并在主线程回调。
                mainHandler.post { callback.onError(sdkError) }
            }
        })
    }

    /**
     * Wraps a login callback. If a guard declines, the result is dropped silently. Otherwise it
     * clears the cached balance, installs the session, stores the login type, notifies listeners
     * with the current region, and finally calls the caller.
     */
    private fun sessionCallback(loginType: String, callback: QCQCallback<QCQSession>): QCQCallback<QCQSession> = object : QCQCallback<QCQSession> {
        override fun onSuccess(value: QCQSession) {
            if (callback is QCQSessionGuard && !callback.acceptsSession()) return
            // 新会话上线时使旧余额缓存失效。
            selfOpPayments?.invalidateBalanceCache()
            currentSession = value
            prefs?.edit()?.putString("login_type", loginType)?.apply()
            for (listener in listeners) {
                try { listener.onLoginSuccess(value, currentRegion) } catch (_: Throwable) {}
            }
            callback.onSuccess(value)
        }

        override fun onError(error: QCQSDKError) = callback.onError(error)
    }

    /**
     * user_id, token and username are required; getString throws JSONException when one is absent,
     * reported as code 3. first_login counts as true only when it reads as "1".
     */
    private fun parseSession(data: JSONObject): QCQSession {
        val userId = data.getString("user_id")
        val accessToken = data.getString("token")
        if (userId.isNullOrBlank() || accessToken.isNullOrBlank()) {
            throw QCQSDKError(3, "登录响应缺少会话")
        }
        val user = QCQUser(userId, data.getString("username"))
        return QCQSession(user, accessToken, data.optString("first_login") == "1")
    }

    /**
     * Always posts, so error callbacks arrive on the main thread and never run inside the caller's
     * own call.
     */
    internal fun <T> fail(callback: QCQCallback<T>, code: Int, message: String) {
        mainHandler.post(Runnable { callback.onError(QCQSDKError(code, message)) })
    }

    /**
     * Each listener is guarded so a throwing one cannot block the others or the payment flow that
     * called this.
     */
    internal fun notifySelfOpPaySuccess(order: QCQRechargeOrder) {
        for (listener in listeners) {
            try { listener.onPaySuccess(order) } catch (_: Throwable) {}
        }
    }

    internal fun validEmail(email: String): Boolean {
        return EMAIL_PATTERN.matches(email)
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun trackSelfOpPurchase(order: QCQRechargeOrder) {
    }

    @Suppress("UNUSED_PARAMETER")
    internal fun trackReferencePayment(method: QCQSelfOpPaymentMethod, order: QCQRechargeOrder) {
    }
}
