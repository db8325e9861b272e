/*
 * Stand-in for the Cocos engine's script bridge (com.cocos.lib.JsbBridge): the engine and the game
 * script are not here. What native code sends to the script is printed and kept in sentToScript;
 * sendToNative is what the script would call, and hands its name and text to the registered
 * callback as the engine does.
 */
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** Every message sent to the script so far, each as {name, text}. */
    public static final List<String[]> sentToScript = new CopyOnWriteArrayList<>();
    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        System.out.println("[script] " + arg0 + " " + arg1);
        sentToScript.add(new String[]{arg0, arg1});
    }

    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) callback.onScript(arg0, arg1);
    }
}
