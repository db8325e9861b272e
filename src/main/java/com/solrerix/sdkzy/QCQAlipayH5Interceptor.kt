package com.solrerix.sdkzy

import android.app.Activity

/** Offers a web pay page to Alipay; true where Alipay took it. onReturnUrl gets the page to load after. */
internal interface QCQAlipayH5Interceptor {
    fun intercept(activity: Activity, url: String, onReturnUrl: (String) -> Unit): Boolean
}
