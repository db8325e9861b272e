/*
 * Starts a WeChat payment for a recharge flow in two steps. start asks the backend, through the
 * flow's wechatpay api call, for parameters for the flow's order, and the callback hands the JSON
 * reply to startWechatPay. That method checks the reply and then either sends at once or waits
 * until a matching selection supplies an Activity. Every send goes through sendWechatRequest and
 * the one static client.
 */
package com.solrerix.sdkzy;

import android.app.Activity;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class QCQWechatPayment {
    public static final QCQWechatPayment INSTANCE = new QCQWechatPayment();

    /**
     * Shared by every flow. setClient replaces it for the whole process, and sends read it when
     * they run, so deferred sends also use the newest client.
     */
    private static QCQWechatClient client = QCQNativeWechatClient.INSTANCE;

    private QCQWechatPayment() {
    }

    public final QCQWechatClient getClient() {
        return client;
    }

    public final void setClient(QCQWechatClient wechatClient) {
        Intrinsics.checkNotNullParameter(wechatClient, "<set-?>");
        client = wechatClient;
    }

    public final void start(Activity activity, QCQSelfOpFlow active) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(active, "active");
        QCQRechargeOrder order = active.getOrder();
        // Without an order there is nothing to ask the backend for, so the flow ends with error
        // code 3 instead.
        if (order != null) {
            active.api("wechatpay", MapsKt.mapOf(TuplesKt.to("order_id", order.getOrderId())),
                    result -> {
                        startWechatPay(active, activity, (JSONObject) result);
                        return Unit.INSTANCE;
                    });
            return;
        }
        active.finishError(new QCQSDKError(3, "订单号缺失"));
    }

    private static final Unit startWechatPay(final QCQSelfOpFlow active, final Activity activity, JSONObject response) {
        try {
            Intrinsics.checkNotNullParameter(response, "response");
            // Accepts both reply shapes: parameters nested under sdk_params, or placed directly at
            // the top level of the reply.
            JSONObject sdkParams = response.optJSONObject("sdk_params");
            if (sdkParams == null) {
                sdkParams = response;
            }
            // getString throws JSONException when appid is absent, and the catch below rethrows it
            // unchanged. The server's appid is only checked here; the send itself uses localAppId.
            String appId = sdkParams.getString("appid");
            String localAppId = active.getConfig().getSelfOpPaymentConfig().getWechatAppId();
            Intrinsics.checkNotNull(appId);
            if (StringsKt.isBlank(appId)) {
                throw new IllegalArgumentException("Missing WeChat payment App ID");
            }
            if (StringsKt.isBlank(localAppId)) {
                throw new IllegalArgumentException("Missing local WeChat App ID");
            }
            QCQSelfOpSelection selection = QCQSelfOpSelection.Companion.getActive();
            // A selection is reused only when both its manager and its session are the same
            // objects as this flow's, compared by reference. Otherwise the request is sent now,
            // through the flow's UI owner or, if that is null, the given activity.
            if (selection != null && selection.getManager() != active.getManager() || selection != null && selection.getSession() != active.getSession()) {
                selection = null;
            }
            if (selection != null) {
                selection.whenAttached(new PaymentLauncher(active, localAppId, sdkParams));
            } else {
                Activity uiOwner = active.getUiOwner();
                if (uiOwner == null) {
                    uiOwner = activity;
                }
                sendWechatRequest(active, localAppId, sdkParams, uiOwner);
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Passes checked exceptions from the JSON parsing on without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    static final void sendWechatRequest(QCQSelfOpFlow active, String appId, JSONObject sdkParams, Activity launchActivity) {
        // Does nothing when the flow no longer owns its session. Native-started is set before
        // sending, so it stays true even when send returns false (error 7) or throws (error 5).
        if (active.ownsSession()) {
            if (launchActivity.isFinishing() || launchActivity.isDestroyed()) {
                active.finishError(new QCQSDKError(6, "支付页面已关闭"));
                return;
            }
            active.setNativeStarted(true);
            try {
                if (!client.send(launchActivity, appId, sdkParams)) {
                    active.finishError(new QCQSDKError(7, "无法发起微信支付"));
                }
            } catch (Exception e) {
                active.finishError(new QCQSDKError(5, "微信支付调用失败", e));
            }
        }
    }

    /**
     * Never returns. The cast is unchecked and erased, so the original throwable leaves unchanged,
     * and the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the flow, local App ID and SDK parameters for a deferred send. When a selection later
     * supplies an Activity, invoke passes it to launch, which calls sendWechatRequest, so the
     * session-ownership and finishing checks run at that later moment.
     */
    static final class PaymentLauncher extends FunctionReferenceImpl implements Function1 {
        final String appId;
        final QCQSelfOpFlow active;
        final JSONObject sdkParams;

        PaymentLauncher(QCQSelfOpFlow flow, String appId, JSONObject sdkParams) {
            super(1, QCQWechatPayment.class, "launch", "start$lambda$0$launch(Lcom/solrerix/sdkzy/QCQSelfOpFlow;Ljava/lang/String;Lorg/json/JSONObject;Landroid/app/Activity;)V", 0);
            active = flow;
            this.appId = appId;
            this.sdkParams = sdkParams;
        }

        @Override
        public Object invoke(Object activity) {
            launch((Activity) activity);
            return Unit.INSTANCE;
        }

        public final void launch(Activity launchActivity) {
            Intrinsics.checkNotNullParameter(launchActivity, "p0");
            QCQWechatPayment.sendWechatRequest(active, appId, sdkParams, launchActivity);
        }
    }
}
