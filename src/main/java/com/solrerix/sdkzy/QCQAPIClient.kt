/*
 * Sends a signed JSON POST to a path under the configured base URL and returns the response's data
 * object, turning transport, parse and server failures into QCQSDKError. Parameters are signed by
 * QCQRequestSigner with the device, package name and the caller's region before being written
 * as the body. Non-2xx responses are reported with code 4, and 2xx responses must still carry code
 * 0. The connection is disconnected in finally on every path.
 */
package com.solrerix.sdkzy

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class QCQAPIClient(
    val config: QCQConfig,
    private val device: String,
    private val packageName: String,
) {
    fun request(path: String, params: Map<String, String>, region: Int): JSONObject {
        // trimEnd('/') prevents a doubled slash, so base "api/" plus path "login" gives
        // "api/login".
        val url = URL(config.baseUrl.trimEnd('/') + "/$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                // Redirects are not followed, so a 3xx status goes to the non-2xx branch as an
                // error.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            val signedParams = QCQRequestSigner.sign(params, config, device, region, packageName)
            val body = JSONObject(signedParams).toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null; orEmpty then yields "", the JSON parse below fails, and the
            // HTTP-status message is used.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val json = runCatching { JSONObject(text) }.getOrNull()
                val serverCode = runCatching { json?.getInt("code") }.getOrNull()
                // A body carrying code 0 on an HTTP error is ignored for its text, so the
                // status-based message is shown instead.
                val message = if (serverCode == 0) errorMessage(status) else (extractMessage(json) ?: errorMessage(status))
                // A server code of 0 on an HTTP error falls back to the HTTP status.
                throw QCQSDKError(4, message, serverCode = serverCode?.takeIf { it != 0 } ?: status)
            }
            // On 2xx, unparseable JSON or a missing code is code 3, while a nonzero server code is
            // code 4.
            val json = try {
                JSONObject(text)
            } catch (error: Exception) {
                throw QCQSDKError(3, "无效的服务器响应", error)
            }
            if (!json.has("code")) {
                throw QCQSDKError(3, "响应缺少 code")
            }
            val serverCode = json.getInt("code")
            if (serverCode != 0) {
                throw QCQSDKError(
                    4,
                    extractMessage(json) ?: "请求失败，请稍后重试",
                    serverCode = serverCode,
                )
            }
            // A missing or non-object data field returns an empty object rather than null.
            return json.optJSONObject("data") ?: JSONObject()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks "desc" before "message" and skips non-string or blank values, returning null if
     * neither key has text.
     */
    private fun extractMessage(json: JSONObject?): String? =
        sequenceOf("desc", "message")
            .mapNotNull { key -> json?.opt(key)?.let { it as? String } }
            .map { it.trim() }
            .firstOrNull(String::isNotEmpty)

    private fun errorMessage(status: Int): String = when (status) {
        401 -> "登录状态失效，请重新登录"
        403 -> "请求被拒绝，请联系客服"
        429 -> "操作过于频繁，请稍后重试"
        in 500..599 -> "服务器暂时不可用，请稍后重试"
        else -> "请求失败，请稍后重试或联系客服"
    }
}
