/*
 * The SDK's one error type: an SDK code (1 not initialized, 2 bad input or state, 3 bad response,
 * 4 refused, 5 network, 6 superseded or closed, 7 cannot start), the message shown to the user, an
 * optional cause and the server's own code when the server gave one.
 */
package com.solrerix.sdkzy

class QCQSDKError @JvmOverloads constructor(
    val code: Int,
    message: String,
    cause: Throwable? = null,
    val serverCode: Int? = null,
) : Exception(message, cause)
