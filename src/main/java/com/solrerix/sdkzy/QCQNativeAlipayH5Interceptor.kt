/*
 * Hands each http(s) pay page to Alipay's H5 pay interception, passing the return URL of its result
 * on.
 */
package com.solrerix.sdkzy

import android.app.Activity
import com.alipay.sdk.app.PayTask

internal object QCQNativeAlipayH5Interceptor : QCQAlipayH5Interceptor {
    override fun intercept(activity: Activity, url: String, onReturnUrl: (String) -> Unit): Boolean =
        PayTask(activity).payInterceptorWithUrl(url, true) { result -> result?.returnUrl?.let(onReturnUrl) }
}
