/*
 * Joins the game script and SDKUtil through the engine's script bridge. sendToScript hands a
 * message to the script; after registerScriptBridge, each script call runs, on the main thread,
 * the SDKUtil static method of its name, with its text as a JSONObject where the method takes one.
 */
package com.cocos.game;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class CQUtil {
    private static final String TAG = "Android_XX";

    public static void sendToScript(String name, JSONObject data) {
        JsbBridge.sendToScript(name, data.toString());
    }

    public static void registerScriptBridge() {
        Handler main = new Handler(Looper.getMainLooper());
        JsbBridge.setCallback((name, text) -> main.post(() -> callNative(name, text)));
    }

    /**
     * A call without text gets an empty object. An unknown name or a text that is not a JSON object
     * is logged and dropped.
     */
    static void callNative(String name, String text) {
        for (Method method : SDKUtil.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || types.length > 1 || (types.length == 1 && types[0] != JSONObject.class)) {
                continue;
            }
            try {
                if (types.length == 0) {
                    method.invoke(null);
                } else {
                    method.invoke(null, text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text));
                }
            } catch (JSONException e) {
                Log.w(TAG, "script call " + name + ": bad JSON " + text);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(TAG, "script call " + name + " failed", e);
            }
            return;
        }
        Log.w(TAG, "script call: unknown " + name);
    }
}
