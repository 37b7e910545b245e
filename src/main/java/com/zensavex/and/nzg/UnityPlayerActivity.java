/*
 * Hosts the Unity player and links the game, PnSDK and EventBus. The game calls the static
 * call_by_game with a type and a data string, which routes to PnSDKUtils through the static
 * mActivity. Results come back as JSON strings posted on EventBus, and OnMessageEvent relays them
 * to the Unity object "Game" through DispatchMessage. onCreate must run first: it sets mActivity,
 * registers MyBroadcastReceiver for the three PnSDK actions and starts the SDK. The EventBus
 * subscription only exists between onStart and onStop, so events posted while the activity is
 * stopped are not delivered here.
 */
package com.zensavex.and.nzg;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.zensavex.and.nzg.model.GameProduct;
import com.pn.sdk.PnSDK;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    public static final String TAG = "UnityPlayerActivity";

    /**
     * Static so that call_by_game can reach the activity; it is null until onCreate runs.
     */
    private static UnityPlayerActivity mActivity;
    private MyBroadcastReceiver myBroadcastReceiver;
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String CHANNEL = "android_nzg_sea";
    public static final String LANG_ID = "cn";

    /**
     * Message 0 starts sign-in and then posts a querySvr request for nzg_ingot_1, the same event
     * MyBroadcastReceiver posts for a request-payment broadcast. Message 1 requests permission.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    PnSDKUtils.getInstance().doLogin(mActivity);
                    GameProduct gameProduct = new GameProduct();
                    gameProduct.setRoleName("test");
                    gameProduct.setServerId("254");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("type", "querySvr");
                    jsonObject.addProperty("productId", "nzg_ingot_1");
                    EventBus.getDefault().post(jsonObject.toString());
                    break;
                case 1:
                    PnSDKUtils.getInstance().doRequestPermission(UnityPlayerActivity.this);
                    break;
            }
            return false;
        }
    });

    /**
     * The return value is always an empty string, and an unknown type does nothing.
     */
    public static String call_by_game(String type, String addata) {
        String response = "";
        Log.i("unity", "call_by_game: " + type + "," + addata);
        switch (type) {
            case "login":
                PnSDKUtils.getInstance().doLogin(mActivity);
                break;
            case "logout":
                PnSDKUtils.getInstance().doCheckOut(mActivity);
                break;
            case "showConversation":
                PnSDKUtils.getInstance().doReport(mActivity, addata);
                break;
            case "showUserCenter":
                PnSDKUtils.getInstance().doUserCenter(mActivity, addata);
                break;
            case "showStoreRating":
                PnSDKUtils.getInstance().doReview(mActivity, addata);
                break;
            case "evtTrack":
                PnSDKUtils.getInstance().doEvent(mActivity, addata);
                break;
            case "initRecharge":
                PnSDKUtils.getInstance().payQueryWithProducts(mActivity, addata);
                break;
            // rechargeSvr and recharge differ only in whether the order's dext value is passed to
            // the SDK.
            case "rechargeSvr":
                PnSDKUtils.getInstance().payWithPayIdSvr(mActivity, addata); // 支付
                break;
            case "recharge":
                PnSDKUtils.getInstance().payWithPayId(mActivity, addata); // 支付
                break;
        }
        return response;
    }

    /**
     * Receives every String posted on the default bus; MAIN mode makes UnitySendMessage run on the
     * main thread even for events posted from the price-query thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnMessageEvent(String msg) {
        // ANDROID回调UNITY
        UnityPlayer.UnitySendMessage("Game", "DispatchMessage", msg);
        Log.d(TAG, "OnMessageEvent: " + msg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the receiver and SDK start, so that call_by_game and broadcasts never see a
        // stale activity once onCreate has run.
        mActivity = this;

        // 动态注册的 BroadcastReceiver
        myBroadcastReceiver = new MyBroadcastReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("PnSDKPassportNotification");
        filter.addAction("PnSDKRequestPaymentNotification");
        filter.addAction("PnSDKPaymentNotification");
        // The RECEIVER_NOT_EXPORTED constant exists only from API 33; there it limits senders to
        // this app, while older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, filter);
        }


        // 初始化SDK 资源
        PnSDK.startWithAppID(
                this,// 上下文
                APP_ID,//pnsdk 后台 的应用id
                APP_KEY,//pnsdk 后台 appKey
                CHANNEL,
                LANG_ID//语言识别  账户转移会用到
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also forwarded to PnSDK.
        PnSDK.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 注册监听
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 解除监听
        EventBus.getDefault().unregister(this);
    }
}
