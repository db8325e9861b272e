/*
 * Holds the flow, local App ID and SDK parameters for a deferred send. When a selection later
 * supplies an Activity, invoke passes it to launch, which calls sendWechatRequest, so the
 * session-ownership and finishing checks run at that later moment.
 */
package com.solrerix.sdkzy;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

final class QCQWechatPayment$PaymentLauncher extends FunctionReferenceImpl implements Function1 {
    final String $appId;
    final QCQSelfOpFlow $active;
    final JSONObject $sdkParams;

    QCQWechatPayment$PaymentLauncher(QCQSelfOpFlow flow, String appId, JSONObject sdkParams) {
        super(1, QCQWechatPayment.class, "launch", "start$lambda$0$launch(Lcom/solrerix/sdkzy/QCQSelfOpFlow;Ljava/lang/String;Lorg/json/JSONObject;Landroid/app/Activity;)V", 0);
        $active = flow;
        $appId = appId;
        $sdkParams = sdkParams;
    }

    @Override
    public Object invoke(Object obj) {
        launch((Activity) obj);
        return Unit.INSTANCE;
    }

    public final void launch(Activity launchActivity) {
        Intrinsics.checkNotNullParameter(launchActivity, "p0");
        QCQWechatPayment.sendWechatRequest($active, $appId, $sdkParams, launchActivity);
    }
}
