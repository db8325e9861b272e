/*
 * A two-method contract for a WeChat payment client: isInstalled checks availability for an app
 * id, and send takes the payment token as JSON and may throw JSONException.
 */
package com.solrerix.sdkzy;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public interface QCQWechatClient {
    boolean isInstalled(Activity activity, String appId);
    boolean send(Activity activity, String appId, JSONObject token) throws JSONException;
}
