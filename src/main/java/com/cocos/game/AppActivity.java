/*
 * The game's launcher activity. It gives SDKUtil itself before SDKUtil.onCreate starts the login,
 * has CQUtil register with the engine's script bridge and forwards each lifecycle and input
 * callback that SDKUtil has a method for. It keeps the server list of the logged-in region and
 * sends the script the app info.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {
    /** Server list URL template of the logged-in region, set by SDKUtil.applyRegionConfig. */
    public static String serverList = "";
    private OrientationEventListener orientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKUtil.appActivity = this;
        CQUtil.registerScriptBridge();
        SDKUtil.onCreate(savedInstanceState);
    }

    /** Turns the screen between landscape and reverse landscape as the device turns. */
    public void initOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation > 45 && orientation < 135) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else if (orientation > 225 && orientation < 315) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            };
        }
        orientationListener.enable();
    }

    /** Sends the script NG_AppInfo with the type, the region's server list and platform id. */
    public static void sendAppInfo(int type) {
        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
            info.put("serverList", serverList);
            info.put("platformId", SDKUtil.getSDKPlatformID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CQUtil.sendToScript("NG_AppInfo", info);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKUtil.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKUtil.onResume();
    }

    @Override
    protected void onPause() {
        SDKUtil.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SDKUtil.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SDKUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKUtil.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKUtil.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKUtil.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKUtil.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDKUtil.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        SDKUtil.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return SDKUtil.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SDKUtil.dispatchKeyEvent(event);
        // The back key is answered by SDKUtil's exit dialog alone, so it does not reach
        // onBackPressed as well.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }
}
