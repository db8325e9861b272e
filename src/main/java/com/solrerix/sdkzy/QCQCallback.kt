/*
 * Receives the result of one SDK call: onSuccess with its value, or onError with a QCQSDKError.
 */
package com.solrerix.sdkzy

interface QCQCallback<T> {
    fun onSuccess(value: T)
    fun onError(error: QCQSDKError)
}
