/*
 * Adds the common fields to a request's parameters and signs them: sign is the lower-case hex MD5
 * of every other field sorted by key as k=v joined by '&', followed by the config's sign secret.
 */
package com.solrerix.sdkzy

import java.security.MessageDigest

object QCQRequestSigner {
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun sign(
        params: Map<String, String>, config: QCQConfig, device: String, region: Int, packageName: String,
    ): Map<String, String> {
        val fields = params + mapOf(
            "appid" to config.appId,
            "channel_id" to config.channelId,
            "device" to device,
            "package_name" to packageName,
            "region" to region.toString(),
            "time" to (System.currentTimeMillis() / 1000).toString(),
        )
        val text = fields.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return fields + ("sign" to md5(text + config.signSecret))
    }
}
