/*
 * Payment settings, each defaulted: card page address, language value, WeChat app id.
 */
package com.solrerix.sdkzy

data class QCQSelfOpPaymentConfig @JvmOverloads constructor(
    val creditCardUrl: String = "https://app.payhost.example/user/pay",
    val language: String = "2", val wechatAppId: String = "YOUR_WECHAT_APP_ID",
)
