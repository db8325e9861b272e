/*
 * Stand-in for Alipay's PayTask (a billing SDK that no registry serves): its H5 pay interception
 * takes no page, so every page stays in the WebView.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Returns whether Alipay took the page; the stand-in never does and never calls back. */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        return false;
    }
}
