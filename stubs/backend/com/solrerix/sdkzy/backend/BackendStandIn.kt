/*
 * A stand-in for the SDK's sign-in and billing service, not the real service. It is an HTTPS
 * server on 127.0.0.1 for tests and local runs that keeps users, codes, tokens, orders and balances
 * in memory and computes every answer from the request and that state. Each request is a signed
 * JSON POST to <baseUrl>/<path>, checked as QCQRequestSigner signs it. A reply is HTTP 200 with
 * {"code":0,"data":{...}}, or {"code":N,"desc":"..."} on a refusal; an unknown path is HTTP 404.
 * The TLS key comes from the PKCS12 file named by javax.net.ssl.trustStore, the same file the
 * client trusts. Mail is never sent: getCode prints the code to standard output.
 */
package com.solrerix.sdkzy.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class BackendStandIn(private val signSecret: String) : AutoCloseable {
    /** Plain settings returned by `config`; the code that starts the server may change them. */
    @Volatile var billingMethod = "Paypal"
    @Volatile var currency = "USD"
    @Volatile var enabledMethods = "ott_alipay,paypal,ott_weixin,moneris,hcoin"
    @Volatile var wechatAppId = "YOUR_WECHAT_APP_ID"

    private val wechatPartnerId = "1900000109"

    private val received = CopyOnWriteArrayList<JSONObject>()

    /** Every parsed request body, in the order received. */
    val requests: List<JSONObject> get() = received

    val baseUrl: String
        get() = "https://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    private class User(val id: String, val username: String, @Volatile var password: String) {
        @Volatile var token: String? = null
        val logins = AtomicInteger()
    }

    /** A refusal: answered as {"code":code,"desc":message}. */
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val usersByName = ConcurrentHashMap<String, User>()
    private val usersByGoogleUid = ConcurrentHashMap<String, User>()
    private val usersById = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    /** Order id to the id of the user who placed it. */
    private val orderOwners = ConcurrentHashMap<String, String>()
    private val balances = ConcurrentHashMap<String, BigDecimal>()
    private val nextUserId = AtomicLong(100_000)
    private val nextOrderId = AtomicLong(1)
    private val random = SecureRandom()

    @Volatile private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    private val routes: Map<String, (JSONObject) -> JSONObject> = mapOf(
        "config" to { _ -> config() },
        "register" to ::register,
        "getCode" to ::getCode,
        "modifyPwd" to ::modifyPwd,
        "login" to ::login,
        "loginGoogle" to ::loginGoogle,
        "createOrder" to { body -> createOrder(signedIn(body), body) },
        "getUserBalance" to { body -> getUserBalance(signedIn(body)) },
        "createKBOrder" to { body -> createKBOrder(signedIn(body), body) },
        "wechatpay" to { body -> wechatpay(signedIn(body), body) },
    )

    /** Binds a free port on 127.0.0.1 and starts serving on a small thread pool. */
    fun start(): BackendStandIn {
        check(server == null) { "already started" }
        val executor = Executors.newFixedThreadPool(4)
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.executor = executor
        https.createContext("/") { exchange -> exchange.use { handle(it) } }
        https.start()
        pool = executor
        server = https
        return this
    }

    /** Test code only: adds to a user's balance. */
    fun credit(userId: String, amount: Double) {
        balances.merge(userId, BigDecimal.valueOf(amount), BigDecimal::add)
    }

    fun codeFor(username: String): String? = codes[username]

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ── Transport ─────────────────────────────────────────────────────────────

    private fun sslContext(): SSLContext {
        val path = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "javax.net.ssl.trustStore is not set" }
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(path).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val route = routes[exchange.requestURI.path.trim('/')]
        if (exchange.requestMethod != "POST" || route == null) {
            return reply(exchange, 404, refusal(404, "接口不存在"))
        }
        val answer = try {
            val body = try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (error: Exception) {
                throw Refusal(1001, "请求格式错误")
            }
            received += body
            if (body.optString("sign") != sign(body)) throw Refusal(1002, "签名错误")
            JSONObject().put("code", 0).put("data", route(body))
        } catch (refused: Refusal) {
            refusal(refused.code, refused.message.orEmpty())
        } catch (error: Exception) {
            return reply(exchange, 500, refusal(500, "服务器内部错误"))
        }
        reply(exchange, 200, answer)
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun refusal(code: Int, desc: String) = JSONObject().put("code", code).put("desc", desc)

    /** Lower-case hex MD5 of every field but sign, sorted by key as k=v joined by '&', then the secret. */
    private fun sign(fields: JSONObject): String {
        val keys = fields.keys().asSequence().filter { it != "sign" }.sorted()
        return md5(keys.joinToString("&") { "$it=${fields.optString(it)}" } + signSecret)
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun need(body: JSONObject, key: String): String =
        body.optString(key).takeIf { it.isNotBlank() } ?: throw Refusal(1001, "缺少参数：$key")

    // ── Accounts ──────────────────────────────────────────────────────────────

    private fun config(): JSONObject = JSONObject().put("billing", JSONObject()
        .put("method", billingMethod)
        .put("currency", currency)
        .put("enabledMethods", enabledMethods))

    private fun newUser(username: String, password: String) =
        User(nextUserId.incrementAndGet().toString(), username, password)

    private fun register(body: JSONObject): JSONObject {
        val user = newUser(need(body, "username"), need(body, "password"))
        if (usersByName.putIfAbsent(user.username, user) != null) throw Refusal(1004, "该账号已被注册")
        usersById[user.id] = user
        return JSONObject().put("user_id", user.id)
    }

    private fun getCode(body: JSONObject): JSONObject {
        val username = need(body, "username")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[username] = code
        println("BackendStandIn: verification code for $username is $code")
        return JSONObject()
    }

    private fun modifyPwd(body: JSONObject): JSONObject {
        val username = need(body, "username")
        val password = need(body, "password")
        val user = usersByName[username] ?: throw Refusal(1005, "账号不存在")
        // remove(key, value) both checks the code and uses it up, in one step.
        if (!codes.remove(username, need(body, "validn"))) throw Refusal(1006, "验证码错误或已失效")
        user.password = password
        return JSONObject()
    }

    private fun login(body: JSONObject): JSONObject {
        val user = usersByName[need(body, "username")]
        if (user == null || user.password != need(body, "password")) throw Refusal(1007, "账号或密码错误")
        return session(user)
    }

    /** The Google token cannot be verified here, so any non-blank token is taken. */
    private fun loginGoogle(body: JSONObject): JSONObject {
        val uid = need(body, "uid")
        if (body.optString("token").isBlank()) throw Refusal(1008, "Google 凭据无效")
        val name = listOf(body.optString("email"), body.optString("nickname"), uid).first { it.isNotBlank() }
        val user = usersByGoogleUid.computeIfAbsent(uid) { newUser(name, "").also { usersById[it.id] = it } }
        return session(user)
    }

    private fun session(user: User): JSONObject {
        val token = randomHex(16)
        user.token = token
        return JSONObject()
            .put("user_id", user.id)
            .put("token", token)
            .put("username", user.username)
            .put("first_login", if (user.logins.incrementAndGet() == 1) "1" else "0")
    }

    /** The user of a request whose user_id and token match an issued token. */
    private fun signedIn(body: JSONObject): User {
        val user = usersById[body.optString("user_id")]
        val token = body.optString("token")
        if (user == null || token.isBlank() || token != user.token) throw Refusal(1009, "登录状态失效，请重新登录")
        return user
    }

    // ── Billing ───────────────────────────────────────────────────────────────

    private fun amountOf(body: JSONObject): BigDecimal =
        need(body, "amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw Refusal(1010, "金额无效")

    private fun newOrder(user: User): String {
        val id = "SO%08d".format(nextOrderId.getAndIncrement())
        orderOwners[id] = user.id
        return id
    }

    private fun createOrder(user: User, body: JSONObject): JSONObject {
        val paymentType = need(body, "payment_type")
        val amount = amountOf(body)
        val currencyCode = need(body, "currencycode")
        need(body, "product_id")
        // An HCoin order is paid from the balance at once; throwing inside compute leaves it as it was.
        if (paymentType == "HCoin") balances.compute(user.id) { _, balance ->
            val have = balance ?: BigDecimal.ZERO
            if (have < amount) throw Refusal(1011, "平台币余额不足")
            have - amount
        }
        return JSONObject().put("order_id", newOrder(user))
            .put("amount", body.getString("amount")).put("currencycode", currencyCode)
    }

    private fun getUserBalance(user: User): JSONObject =
        JSONObject().put("balance", String.format(Locale.US, "%.2f", balances[user.id] ?: BigDecimal.ZERO))

    private fun createKBOrder(user: User, body: JSONObject): JSONObject {
        need(body, "payment_type")
        amountOf(body)
        return JSONObject().put("order_id", newOrder(user))
    }

    /** The WeChat prepay id that `wechatpay` answers for [orderId]. */
    fun prepayIdOf(orderId: String) = "wx" + md5("prepay:$orderId").take(30)

    private fun wechatpay(user: User, body: JSONObject): JSONObject {
        val orderId = need(body, "order_id")
        if (orderOwners[orderId] != user.id) throw Refusal(1012, "订单不存在")
        val params = JSONObject()
            .put("appid", wechatAppId)
            .put("partnerid", wechatPartnerId)
            .put("prepayid", prepayIdOf(orderId))
            .put("package", "Sign=WXPay")
            .put("noncestr", randomHex(16))
            .put("timestamp", (System.currentTimeMillis() / 1000).toString())
        params.put("sign", sign(params).uppercase(Locale.US))
        return JSONObject().put("sdk_params", params)
    }
}
