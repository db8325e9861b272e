/*
 * Holds the flow, local App ID and SDK parameters for a deferred send. When a selection later
 * supplies an Activity, c passes it to launch, which calls sendWechatRequest, so the
 * session-ownership and finishing checks run at that later moment.
 */
package com.solrerix.sdkzy;

import android.app.Activity;

import m0.o_2;

import org.json.JSONObject;

import x0.l;

import y0.j;
import y0.k;

final class QCQWechatPayment$PaymentLauncher extends j implements l {
    final String $appId;
    final QCQSelfOpFlow $active;
    final JSONObject $sdkParams;

    QCQWechatPayment$PaymentLauncher(QCQSelfOpFlow flow, String appId, JSONObject sdkParams) {
        $active = flow;
        $appId = appId;
        $sdkParams = sdkParams;
        super(1, k.a_2.class, "launch", "start$lambda$0$launch(Lcom/solrerix/sdkzy/QCQSelfOpFlow;Ljava/lang/String;Lorg/json/JSONObject;Landroid/app/Activity;)V", 0);
    }

    @Override
    public Object c(Object obj) {
        launch((Activity) obj);
        return o_2.a;
    }

    public final void launch(Activity launchActivity) {
        k.e(launchActivity, "p0");
        QCQWechatPayment.sendWechatRequest($active, $appId, $sdkParams, launchActivity);
    }
}
