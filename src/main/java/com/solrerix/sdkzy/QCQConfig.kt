/*
 * The SDK's settings, passed to QCQSDK.initialize. defaultConfig() holds placeholders to replace;
 * the system property qcq.baseUrl, when set, replaces its backend address (it points runs and
 * tests at a backend on this machine).
 */
package com.solrerix.sdkzy

data class QCQConfig @JvmOverloads constructor(
    val appId: String,
    val signSecret: String,
    val channelId: String,
    val baseUrl: String,
    val packageName: String? = null,
    val policyUrl: String? = null,
    val googleWebClientId: String = "",
    val currency: String = "USD",
    val selfOpPaymentConfig: QCQSelfOpPaymentConfig = QCQSelfOpPaymentConfig(),
) {
    companion object {
        @JvmStatic
        fun defaultConfig(): QCQConfig = QCQConfig(
            appId = "YOUR_APP_ID",
            signSecret = "YOUR_SIGN_SECRET",
            channelId = "YOUR_CHANNEL_ID",
            baseUrl = System.getProperty("qcq.baseUrl") ?: "https://api.sdk.example/",
            policyUrl = "https://api.sdk.example/policy",
            googleWebClientId = "YOUR_GOOGLE_WEB_CLIENT_ID",
        )
    }
}
