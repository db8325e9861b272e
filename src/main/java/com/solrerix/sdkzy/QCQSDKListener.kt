package com.solrerix.sdkzy

/** Told of every login, every completed self-operated payment and every logout. */
interface QCQSDKListener {
    fun onLoginSuccess(session: QCQSession, region: Int)
    fun onPaySuccess(order: QCQRechargeOrder)
    fun onLogout()
}
