/*
 * Connects the game script and the Android activity to an external login and payment SDK, with all
 * state kept in static fields. Activity lifecycle hooks forward here, and onCreate starts login().
 * login() initializes the SDK if needed, registers the listener once and shows the SDK login UI. A
 * session from either the display callback or the listener goes to onSdkLoginSuccess, which
 * applies the region config, caches the result in loginMsg and sends it to the script. The GN_
 * methods handle script calls by copying role and server fields into the shared statics, and
 * logout paths clear loginMsg so the next GN_accountLogin reopens the SDK UI.
 */
package com.cocos.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.solrerix.sdkzy.QCQCallback;
import com.solrerix.sdkzy.QCQConfig;
import com.solrerix.sdkzy.QCQRechargeOrder;
import com.solrerix.sdkzy.QCQSDKError;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtil {
    /**
     * Context for the exit dialog, finish() and the SDK calls; login() returns early while this is
     * null, so it must be assigned before onCreate runs.
     */
    static AppActivity appActivity = null;


    /**
     * Cached login payload sent to the script; while it is non-null, onSdkLoginSuccess ignores
     * further sessions and GN_accountLogin replays it instead of showing the SDK UI.
     */
    static JSONObject loginMsg = null;
    private static Bundle savedInstanceState;

    public static void onCreate(Bundle savedInstanceState) {
       // Login starts as soon as the activity is created; the passed bundle is not used.
       login();
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }

    public static void onNewIntent(Intent intent) {

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public static void onBackPressed() {
        // Back presses open the exit confirmation instead of letting the activity close.
        exitGame();
    }

    public static void onStart() {
    }

    public static void onPause() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void onRestart() {
    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event unconsumed.
        return false;
    }

    public static void dispatchKeyEvent(KeyEvent event) {
        // Requiring ACTION_DOWN with repeat count zero opens one dialog per press, not one per
        // key-up or per auto-repeat while the key is held.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN &&event.getRepeatCount()==0){
            exitGame(); // back key pressed: ask before leaving the game
        }
    }


    public static void onResume() {
    }

    public static void restartGame(){
        Log.d("Android_XX","restartGame - begin");
        // No restart happens here: the script receives NG_Logout with an empty payload and handles
        // the return to login itself.
        CQUtil.sendToScript("NG_Logout", new JSONObject());
    }


    public static void exitGame(){
        // The dialog uses the activity as its context, so appActivity must be non-null and this
        // must run on the main thread.
        AlertDialog.Builder builder  = new AlertDialog.Builder(appActivity);
        builder.setTitle("确定退出游戏吗" ) ;
        builder.setCancelable(true);
        // The empty handler still closes the dialog, because dialog buttons dismiss by default;
        // setCancelable(true) also lets back or an outside tap close it.
        builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finish() alone would leave the process and these statics alive; System.exit(0)
                // ends the process.
                appActivity.finish();
                System.exit(0);
            }
        });

        final AlertDialog exitDialog = builder.create();
        exitDialog.show();
    }
    /**
     * Templates with a %s placeholder; applyRegionConfig copies the chosen template into
     * AppActivity.serverList without formatting it.
     */
    static  final String SERVER_LIST_URL = "https://list.default.example/%s/list.txt";
    static  final String SERVER_LIST_URL_RH = "https://list-rh.example/%s/list.txt";
    static  final String SERVER_LIST_URL_OZ = "https://list-oz.example/%s/list.txt";
    static  final String PLATFORM_ID_DEFAULT = "101";
    static  final  String PLATFORM_ID_OVERSEA = "1";


    static String srvlist = "";
    static String srvlistPlanB = "";
    /**
     * Set by applyRegionConfig on each login success; getSDKPlatformID returns "" until then.
     */
    static String platformId = "";
    static String orderId = "";
    static int rechargeAmount = 0;
    static int UserId = 0;
    static String userId = "";
    static String serverID = "";
    static String roleId = "";
    static String roleName = "";
    static long roleCTime = 0;
    /**
     * Kept as a string; GN_onLevelChanged turns the integer level into decimal text, e.g. 37
     * becomes "37".
     */
    static String roleLevel = "0";
    static String serverName = "";
    static String roleVIP = "";
    static String roleBalance = "";
    static String roleGuild = "";
    static String platformSData;

    /**
     * One SDK instance, fetched when the class loads; the local sdk in login() refers to this same
     * object.
     */
    private static  final com.solrerix.sdkzy.QCQSDK sdk = com.solrerix.sdkzy.QCQSDK.getInstance();

    public static String getSDKSlvList(){
        return AppActivity.serverList;
    };
    public static String getSDKSlvList2(){
        return srvlistPlanB;
    };
    public static String getSDKPlatformID(){
        return platformId;
    };

    public static void onSaveInstanceState(Bundle outState) {

    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

   public static void GN_accountLogout(JSONObject jsobj) {
        // Clearing the cache first means the next GN_accountLogin opens the SDK UI instead of
        // replaying the old session.
        loginMsg = null;
        sdk.logout();
   }

    public static void GN_buyItemWithYB(JSONObject jsobj) {
        try {
            // A missing key makes getString or getInt throw, and the catch only prints the stack
            // trace.
            String itemName = jsobj.getString("itemName");
            int itemCount = jsobj.getInt("itemCount");
            jsobj.getInt("itemPrice");
            Log.d("Android_XX", "buyItemInMall:" + itemName + " ,count:" + itemCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_deleteAccount(JSONObject jsobj) {
        Log.d("Android_XX", "deleteAccount");
        loginMsg = null;
    }

    public static void GN_initNativeFunc() {

    }

    static JSONObject rechargeJsonParam = null;
   public static void GN_onCallOF(JSONObject jsobj) {
        // Keeps the raw recharge request in a static field.
        rechargeJsonParam  = jsobj;
        String productName = "nullProductName";
        String productPrice = "nullProductPrice";
        String roleId = "";
        String ext = "";
        String roleName = "NoName";
        String serverId = "NoSrvID";
        String purchaseId = "";

        Log.d("Android_XX", "rechargeMoney parameters:" + jsobj.toString());
        // Keys are read in order and the first missing one ends the block; the request is then
        // dropped, so no recharge starts with the locals' defaults.
        try {
            productName = jsobj.getString("productName");
            jsobj.getString("productId");
            productPrice = jsobj.getString("productPrice");
            roleName = jsobj.getString("roleName");
            roleId = jsobj.getString("roleId");
            serverId = jsobj.getString("serverId");
            jsobj.getString("serverName");
            jsobj.getString("userId");
            jsobj.getString("srvDomain");
            ext = jsobj.getString("ext");
            jsobj.getString("order");
            jsobj.getString("pid");
            jsobj.getString("channelId");
            purchaseId = jsobj.getString("purchaseId");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // roleLevel here is the static field set by GN_onEnterGame, GN_onNewRole or
        // GN_onLevelChanged, not a value from this payload.
        Log.d("Android_XX", "PAY-----: "+ext+","+productPrice+ "," + purchaseId+","+productName+","+roleId+","+roleLevel+","+roleName+","+serverId );


        // The recharge runs only when every key was read. Neither callback reports anything back
        // to the script.
        sdk.rechargeWithCachedConfig(
                appActivity,
                purchaseId,
                productName,
                productPrice,
                ext,
                serverId,
                new QCQCallback<QCQRechargeOrder>() {
                    @Override
                    public void onSuccess(QCQRechargeOrder order) {
                    }

                    @Override
                    public void onError(QCQSDKError error) {
                    }
                }
        );
    }

    public static void GN_onEnterGame(JSONObject jsobj) {
        // Logs the previous role state before it is overwritten.
        Log.d("Android_XX", "onEnterGame: "+serverID+","+serverName+","+roleId+","+roleName+","+roleCTime+","+roleLevel+","+roleBalance+","+roleGuild);
        try {

            // Every key is read before any static is assigned, so a missing key leaves all of them
            // unchanged, and the exception is printed.
            checkRoleKeys(jsobj);
            serverID = jsobj.getString("zoneId");
            serverName = jsobj.getString("zoneName");
            roleId = jsobj.getString("roleId");
            roleName = jsobj.getString("roleName");
            // Read as an int and widened into the long field.
            roleCTime = jsobj.getInt("roleCTime");
            roleLevel = jsobj.getString("roleLevel");
            roleVIP = jsobj.getString("roleVIPLev");
            roleBalance = jsobj.getString("roleBalance");
            roleGuild = jsobj.getString("roleGuild");
            Log.d("Android_XX", "onEnterGame: "+serverID+","+serverName+","+roleId+","+roleName+","+roleCTime+","+roleLevel+","+roleBalance+","+roleGuild);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_onLevelChanged(JSONObject jsobj) {
        Log.d("Android_XX", "onLevelChanged: "+serverID+","+serverName+","+roleId+","+roleName+","+roleCTime+","+roleLevel+","+roleBalance+","+roleGuild);
        Log.d("Android_XX", "onLevelChanged");
        try {

            // A missing or non-numeric "currLevel" throws before roleLevel is assigned, so the old
            // level stays.
            int level = jsobj.getInt("currLevel");
            roleLevel = level+"";
            Log.d("Android_XX", "onLevelChanged: "+serverID+","+serverName+","+roleId+","+roleName+","+roleCTime+","+roleLevel+","+roleBalance+","+roleGuild);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_onNewRole(JSONObject jsobj) {
        try {
            // Updates the same fields as GN_onEnterGame, and likewise none of them when a key is
            // missing.
            checkRoleKeys(jsobj);
            serverID = jsobj.getString("zoneId");
            serverName = jsobj.getString("zoneName");
            roleId = jsobj.getString("roleId");
            roleName = jsobj.getString("roleName");
            roleCTime = jsobj.getInt("roleCTime");
            roleLevel = jsobj.getString("roleLevel");
            roleVIP = jsobj.getString("roleVIPLev");
            roleBalance = jsobj.getString("roleBalance");
            roleGuild = jsobj.getString("roleGuild");
            Log.d("Android_XX", "onNewRole: "+serverID+","+serverName+","+roleId+","+roleName+","+roleCTime+","+roleLevel+","+roleBalance+","+roleGuild);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Throws when a role report lacks a key that GN_onEnterGame and GN_onNewRole read. */
    private static void checkRoleKeys(JSONObject jsobj) throws JSONException {
        jsobj.getInt("roleCTime");
        for (String key : new String[]{"zoneId", "zoneName", "roleId", "roleName", "roleLevel", "roleVIPLev", "roleBalance", "roleGuild"}) jsobj.getString(key);
    }

    public static void GN_onQuestIDChanged(JSONObject jsobj) {
        try {
            jsobj.getInt("quest_id_end");
            jsobj.getInt("quest_id_begin");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_onSelectServer(JSONObject jsobj) {
        Log.d("Android_XX", "onSelectServer: "+jsobj.toString());


        try {

            // The key here is "userId"; GN_onUserIDUpdated reads "userID", and both write the same
            // static. Without it userId stays and the server is still updated.
            userId = jsobj.optString("userId", userId);
            serverID = jsobj.getString("zoneId");
            serverName = jsobj.getString("zoneName");
            Log.d("Android_XX", "onSelectServer: "+serverID+","+serverName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_onUserIDUpdated(JSONObject jsobj) {
        try {
            userId = jsobj.getString("userID");
            Log.d("Android_XX", "userIDUpdated:" + userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_roleNewName(JSONObject jsobj) {
        try {
            String newRoleName = jsobj.getString("roleNewName");
            Log.d("Android_XX", "GN_roleNewName:" + newRoleName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GN_selectGameMod(JSONObject jsobj) {

    }

    public static void GN_showSDKAgreement(JSONObject jsobj) {
        // The runnable is posted to the main thread's looper and only writes a log line.
        new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d("Android_XX", "showAgreementDialog: ");
                }
            );
    }

    /**
     * Set true by onSDKInitSuccess and never reset in this class.
     */
    static boolean initSDKSuccess = false;


    /** Sets the server list and platform id for the region code from QCQSDK.getCurrentRegion(). */
    static void applyRegionConfig(int region) {
        // Region 2 gives the OZ list and region 3 the RH list, both with platform "1". Region 1
        // and any other value, e.g. 0 or 5, give the default list and platform "101".
        switch (region) {
            case 2:
                AppActivity.serverList = SERVER_LIST_URL_OZ;
                platformId = PLATFORM_ID_OVERSEA;
                break;

            case 3:
                AppActivity.serverList = SERVER_LIST_URL_RH;
                platformId = PLATFORM_ID_OVERSEA;
                break;
            case 1: // default
            default:
                AppActivity.serverList = SERVER_LIST_URL;
                platformId = PLATFORM_ID_DEFAULT;
                break;
        }
        Log.d("Android_XX", "applyRegionConfig: region=" + region
                + ", srvlist=" + AppActivity.serverList
                + ", platformId=" + platformId);
    }


    /**
     * Registered at most once, through the listenerAdded check in login(); the region passed to
     * onLoginSuccess is only logged, since onSdkLoginSuccess reads sdk.getCurrentRegion() itself.
     */
    private static final com.solrerix.sdkzy.QCQSDKListener sdkListener = new com.solrerix.sdkzy.QCQSDKListener() {
        @Override
        public void onLoginSuccess(com.solrerix.sdkzy.QCQSession session, int region) {
            Log.d("Android_XX", "QCQSDKListener.onLoginSuccess: region=" + region);
            onSdkLoginSuccess(session);
        }

        @Override
        public void onPaySuccess(com.solrerix.sdkzy.QCQRechargeOrder order) { }

        @Override
        public void onLogout() {
            onSDKLogout();
        }
    };

    /**
     * Blocks a second display call while the SDK login UI is open; every exit from login() after
     * it is set resets it: display success, display error, or a thrown exception.
     */
    static boolean loginShowing = false;
    static boolean listenerAdded = false;


    /**
     * Runs on each accepted login, not from the SDK initialize callback, so the orientation
     * listener and sendAppInfo(1) run once per login cycle.
     */
    public static void onSDKInitSuccess() {
        initSDKSuccess = true;
        appActivity.initOrientationListener();
        AppActivity.sendAppInfo(1);
    }

    /** Completes login after QCQSDK produces a session. */
    private static synchronized void onSdkLoginSuccess(com.solrerix.sdkzy.QCQSession session) {
        // Sessions can arrive from both the display callback and the listener; the method is
        // synchronized, so checking and then setting loginMsg lets only the first one through.
        if (loginMsg != null) {
            Log.d("Android_XX", "onSdkLoginSuccess: loginMsg already set, skip");
            return;
        }
        // This local shadows the static userId, which is left unchanged.
        String userId = session.getUser().getUserId();
        String token = session.getAccessToken();

        // Apply region-based platformId/srvlist before passing to game
        applyRegionConfig(sdk.getCurrentRegion());
        onSDKInitSuccess();
        JSONObject jsonObj = new JSONObject();
        try {
            // Resulting payload shape: {"state":1,"userName":<user id>,"sessionId":<access
            // token>}.
            jsonObj.put("state", 1);
            jsonObj.put("userName", userId);
            jsonObj.put("sessionId", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("login success:", "userName=" + userId);
        // Cached before sending, so a later GN_accountLogin replays it without opening the SDK UI.
        loginMsg = jsonObj;
        CQUtil.sendToScript("NG_SDKLoginCB", jsonObj);

    }

    /** Clears the cached login and tells the script to log out. */
    public static void onSDKLogout() {
        loginMsg = null;
        // Clears the cache first, so the script's logout flow can trigger a fresh SDK login
        // through GN_accountLogin.
        restartGame();
    }

    /** Sends the cached login result to the script, or shows the SDK login. */
    public static void GN_accountLogin() {

        // Replays the cached payload under the same NG_SDKLoginCB callback the first login used.
        if (loginMsg != null) {
            CQUtil.sendToScript("NG_SDKLoginCB", loginMsg);
        }else{
           login();
        }
    }



    public static void login()
    {
        if (appActivity == null) {
            Log.d("Android_XX", "login: appActivity is null, skip");
            return;
        }
        if (loginShowing) {
            Log.d("Android_XX", "login: SDK login ui is showing, skip");
            return;
        }
        // Set before any SDK call, so repeated calls return early until a display callback or the
        // catch clears it.
        loginShowing = true;
        try {
            com.solrerix.sdkzy.QCQSDK sdk = SDKUtil.sdk;
            // display is called right after initialize returns, not from initialize's callback.
            if (!sdk.isInitialized()) {
                sdk.initialize(appActivity.getApplicationContext(), QCQConfig.defaultConfig(), new QCQCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject r) {
                        onInitResult(r);
                    }
                    @Override
                    public void onError(QCQSDKError err) {
                    }

                    protected void onInitResult(JSONObject result) {
                    }
                });
            }

            // The static flag keeps the listener from being added again on later logins.
            if (!listenerAdded) {
                sdk.addListener(sdkListener);
                listenerAdded = true;
            }

            sdk.display(appActivity, new QCQCallback<com.solrerix.sdkzy.QCQSession>() {
                @Override
                public void onSuccess(com.solrerix.sdkzy.QCQSession session) {
                    onDisplayResult(session);
                }
                @Override
                public void onError(QCQSDKError err) {
                    // On a display error the flag is freed, so the next GN_accountLogin can show
                    // the UI again; nothing is sent to the script.
                    loginShowing = false;
                    err.getCode();
                }

                protected void onDisplayResult(com.solrerix.sdkzy.QCQSession session) {
                    loginShowing = false;
                    Log.e("Android_XX", "login: onSuccess");
                    onSdkLoginSuccess(session);
                }
            });
        } catch (Throwable t) {
            loginShowing = false;
            Log.e("Android_XX", "login: SDK init/display threw", t);
        }

    }


}
