/*
 * Describes one product purchase; description defaults to productName, and extra data is optional.
 */
package com.solrerix.sdkzy

data class QCQSelfOpPaymentRequest @JvmOverloads constructor(
    val productId: String,
    val productName: String,
    val amount: String,
    val gameExtra: String,
    val serverId: String,
    val productDescription: String = productName,
    val extraData: Map<String, String>? = null,
)
