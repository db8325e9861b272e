/*
 * The WeChat client over the WeChat OpenSDK: initialize registers the app id, isInstalled asks the
 * OpenSDK, and send turns the server's pay token into a PayReq under the app id it is handed and
 * sends it.
 */
package com.solrerix.sdkzy

import android.app.Activity
import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object QCQNativeWechatClient : QCQWechatClient {
    private lateinit var api: IWXAPI

    fun initialize(context: Context, appId: String) {
        api = WXAPIFactory.createWXAPI(context, appId, true).also { it.registerApp(appId) }
    }

    override fun isInstalled(activity: Activity, appId: String): Boolean = api.isWXAppInstalled

    override fun send(activity: Activity, appId: String, token: JSONObject): Boolean {
        val request = PayReq().apply {
            this.appId = appId
            partnerId = token.getString("partnerid")
            prepayId = token.getString("prepayid")
            packageValue = token.getString("package")
            nonceStr = token.getString("noncestr")
            timeStamp = token.getString("timestamp")
            sign = token.getString("sign")
        }
        return api.sendReq(request)
    }
}
