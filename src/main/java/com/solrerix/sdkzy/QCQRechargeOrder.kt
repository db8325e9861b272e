package com.solrerix.sdkzy

/** A recharge order as the server created it; raw keeps every field of its reply as text. */
data class QCQRechargeOrder @JvmOverloads constructor(
    val orderId: String,
    val itemId: String,
    val amount: String,
    val currency: String,
    val raw: Map<String, String>? = null,
)
