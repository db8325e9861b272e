/*
 * Groups Adjust app and event tokens, the Adjust sandbox switch and the per-SDK enable flags into
 * an immutable data class. @JvmOverloads gives Java callers constructors that omit trailing
 * arguments. The companion's static factories return preset instances.
 */
package com.solrerix.sdkzy

/**
 * QCQ SDK 分析配置 — Adjust token / 事件 token / feature flag。
 */
data class QCQAnalyticsConfig @JvmOverloads constructor(
    // Adjust
    val adjustAppToken: String = "YOUR_ADJUST_APP_TOKEN",
    val adjustSandbox: Boolean = false,

    // Adjust 事件 token
    val loginEvent: String = "YOUR_LOGIN_EVENT_TOKEN",
    val registerEvent: String = "YOUR_REGISTER_EVENT_TOKEN",
    val purchaseEvent: String = "YOUR_PURCHASE_EVENT_TOKEN",
    val quickRegisterEvent: String = "YOUR_QUICK_REGISTER_EVENT_TOKEN",

    // Feature flags
    val enableAdjust: Boolean = false,
    val enableFirebase: Boolean = false,
    val enableFacebook: Boolean = false,
) {
    /**
     * production() uses every default, so all three enable flags are false. sandbox() differs only
     * by setting adjustSandbox to true, and enableAdjust stays false.
     */
    companion object {
        /** 生产环境默认配置。 */
        @JvmStatic
        fun production(): QCQAnalyticsConfig = QCQAnalyticsConfig()

        /** 开发 / QA 环境默认配置 — 用 Adjust sandbox。 */
        @JvmStatic
        fun sandbox(): QCQAnalyticsConfig = QCQAnalyticsConfig(
            adjustSandbox = true,
        )

        /** Facebook-only 配置，各开关均显式关闭。 */
        @JvmStatic
        fun facebookOnly(): QCQAnalyticsConfig = QCQAnalyticsConfig(
            enableAdjust = false,
            enableFirebase = false,
            enableFacebook = false,
        )
    }
}
