/*
 * Shows the hosted credit-card payment page in a WebView for the active self-operated payment
 * flow. onCreate only proceeds when the active flow uses CREDIT_CARD, its id matches the "flow"
 * intent extra and it still owns the session. The activity then registers itself as the flow's UI
 * owner and wraps the flow's close callback so that closing the flow also finishes this screen;
 * onDestroy restores the earlier callback.
 * The configured credit-card URL must be https with a non-blank host; order and user parameters
 * are appended to it before loading. Every back route ends in returnToPicker, and onDestroy hands
 * control back to the picker when the activity finishes for good.
 */
package com.solrerix.sdkzy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.util.Map;

import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class QCQSelfOpCreditCardActivity extends Activity {
    private QCQSelfOpFlow flow;
    private WebView webView;
    private Function0<Unit> previousClose;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QCQSelfOpFlow current = QCQSelfOpFlow.Companion.getActive();
        // All four checks must pass. Finishing before flow is assigned leaves it null, so
        // onDestroy later skips the owner reset and picker hand-back and touches no flow state.
        if (current == null || current.getMethod() != QCQSelfOpPaymentMethod.CREDIT_CARD ||
                !Intrinsics.areEqual(getIntent().getStringExtra("flow"), current.getId()) ||
                !current.ownsSession()) {
            finish();
            return;
        }
        flow = current;
        current.setUiOwner(this);
        // The earlier close callback is captured before it is replaced, so closeOnFlowClose can
        // still run it first and then finish this activity. onDestroy puts it back.
        previousClose = current.getOnClose();
        current.setOnClose(() -> closeOnFlowClose(previousClose, this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.qcq_pay_tg_activity_moneris_web);
        findViewById(R.id.qcq_pay_tg_back).setOnClickListener(v -> onBackClick(this, v));
        WebView web = findViewById(R.id.qcq_pay_moneris_web);
        webView = web;
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Both overrides send every link to handleNavigation; the String overload covers platform
        // versions that still call the deprecated method.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                String url = request.getUrl().toString();
                Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
                return QCQSelfOpCreditCardActivity.this.handleNavigation(view, url);
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                return QCQSelfOpCreditCardActivity.this.handleNavigation(view, url);
            }
        });
        // On API 33 and above, predictive back goes through this callback; older versions reach
        // onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> onBackInvoked(this));
        }
        Uri uri = Uri.parse(current.getConfig().getSelfOpPaymentConfig().getCreditCardUrl());
        // On a bad scheme or host, finishError is reported and nothing is loaded; this method does
        // not itself call finish here.
        if (!Intrinsics.areEqual(uri.getScheme(), "https")) {
            current.finishError(new QCQSDKError(2, "信用卡支付地址必须是 HTTPS"));
            return;
        }
        String host = uri.getHost();
        if (host == null || StringsKt.isBlank(host)) {
            current.finishError(new QCQSDKError(2, "信用卡支付地址必须是 HTTPS"));
            return;
        }
        Uri.Builder builder = uri.buildUpon();
        // mapOf with several pairs keeps insertion order, so the parameters are appended in this
        // order. The amount passes through formatAmount, so "5" becomes "5.00".
        Map<String, String> values = MapsKt.mapOf(
                TuplesKt.to("appid", current.getConfig().getAppId()),
                TuplesKt.to("sid", current.getServerId()),
                TuplesKt.to("userid", current.getSession().getUser().getUserId()),
                TuplesKt.to("amount", QCQSelfOpPaymentsKt.formatAmount(current.getAmount())),
                TuplesKt.to("product_id", current.getItemId()),
                TuplesKt.to("ext", current.getExtend()),
                TuplesKt.to("channel_id", current.getConfig().getChannelId()),
                TuplesKt.to("device", "android"),
                TuplesKt.to("ptype", "moneris"));
        // appendQueryParameter encodes each key and value, so user ids or ext strings containing
        // '&' or spaces cannot break the query.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        web.loadUrl(builder.build().toString());
    }

    @Override protected void onDestroy() {
        // Only the activity currently registered as UI owner clears it, so a newer owner is never
        // unset by an older one being destroyed.
        if (flow != null && flow.getUiOwner() == this) {
            flow.setUiOwner(null);
            // The flow keeps no callback that holds this destroyed activity, and a recreated one
            // wraps the same earlier callback again.
            flow.setOnClose(previousClose);
            // The flow returns to the picker only on a real finish that is not a configuration
            // change, and only while it still owns the session.
            if (isFinishing() && !isChangingConfigurations() && flow.ownsSession()) {
                flow.returnToPicker();
            }
        }
        // stopLoading runs before destroy, and the field is nulled so that no later call reaches a
        // destroyed WebView.
        if (webView != null) webView.stopLoading();
        if (webView != null) webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override public void onBackPressed() { returnToPicker(); }

    /**
     * Compares the target with the configured credit-card URL, ignoring case. That URL is the bare
     * start address without the appended query, so a page that navigates back to exactly that
     * address is treated as leaving. If flow, config or payment config is null, callback is null,
     * the comparison is false, and the link loads normally.
     */
    private boolean handleNavigation(WebView view, String url) {
        String callback = flow != null && flow.getConfig() != null &&
                flow.getConfig().getSelfOpPaymentConfig() != null ?
                flow.getConfig().getSelfOpPaymentConfig().getCreditCardUrl() : null;
        // On a match, returning false lets the WebView continue, but the activity is already
        // finishing.
        if (StringsKt.equals(url, callback, true)) {
            returnToPicker();
            return false;
        }
        // Any other URL is loaded into the same WebView, and true cancels the original navigation
        // so no external handler takes it.
        view.loadUrl(url);
        return true;
    }

    /**
     * Shared by the back button, system back and predictive back. It notifies the flow, when there
     * is one, before finishing.
     */
    private void returnToPicker() {
        if (flow != null) flow.returnToPicker();
        finish();
    }

    /**
     * Runs the previous close callback first, if any, and then finishes the activity unless it is
     * already finishing, so the activity is never finished twice.
     */
    private static Unit closeOnFlowClose(Function0<Unit> previous, QCQSelfOpCreditCardActivity activity) {
        if (previous != null) previous.invoke();
        if (!activity.isFinishing()) activity.finish();
        return Unit.INSTANCE;
    }

    private static void onBackClick(QCQSelfOpCreditCardActivity activity, View view) {
        activity.returnToPicker();
    }

    private static void onBackInvoked(QCQSelfOpCreditCardActivity activity) {
        activity.returnToPicker();
    }
}
