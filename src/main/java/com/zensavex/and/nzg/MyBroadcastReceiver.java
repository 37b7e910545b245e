/*
 * Turns the three PnSDK broadcast actions into JSON strings posted on the default EventBus, which
 * UnityPlayerActivity relays to the game. A passport broadcast reads the signed-in account map and
 * posts OnLoginSuccess. A payment broadcast posts OnRechargeFail or OnRechargeSuccess depending on
 * whether a transaction id arrived, and on success drops the order that PnSDKUtils saved under the
 * product id. A request-payment broadcast posts querySvr so the game asks its own server for an
 * order, and any other action is ignored.
 */
package com.zensavex.and.nzg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pn.sdk.PnSDK;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyBroadcastReceiver extends BroadcastReceiver {
    final String TAG = "MyBroadcastReceiver";

    /**
     * Used only as the Context for SPUtils.removeOrder after a successful payment.
     */
    private Activity mActivity;

    public MyBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.equals(action, "PnSDKPassportNotification")) {
            Log.v(TAG, "PnSdk :游戏接收到广播：PnSDKPassportNotification");

            // 获取登录信息，未登录时为 null
            Map<String, Object> pnMapData = PnSDK.getAccountInfo();
            // A null map means no account is signed in, so no login event is posted.
            if (pnMapData == null) {
                Log.d(TAG, "游戏接收到PnSDKPassportNotification广播，账户没登录不向下执行代码");
                return;
            } else {
                String uid = (String) pnMapData.get("uid");
                String jwt = (String) pnMapData.get("jwt");
                // age and guest are unboxed straight from the map, so both keys must hold Integer
                // values; uid, jwt, idmd5 and aa-status are cast to String.
                int age = (int) pnMapData.get("age");
                String idMd = (String) pnMapData.get("idmd5");
                String aaStatus = (String) pnMapData.get("aa-status");
                int guest = (int) pnMapData.get("guest");
                Log.d(TAG, "PnAccountInfo ,uid: " + uid);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", "OnLoginSuccess");
                jsonObject.addProperty("uid", uid);
                jsonObject.addProperty("token", jwt);
                jsonObject.addProperty("age", String.valueOf(age));
                jsonObject.addProperty("idmd5", idMd.isEmpty() ? "" : idMd);
                // pram1 carries the same APP_ID the activity passes to PnSDK.startWithAppID; pram2
                // is a fixed string.
                jsonObject.addProperty("pram1", UnityPlayerActivity.APP_ID);
                jsonObject.addProperty("pram2", "648949629");
                jsonObject.addProperty("guest", guest);
                jsonObject.addProperty("aaStatus", aaStatus);
                EventBus.getDefault().post(jsonObject.toString());
            }

        } else if (TextUtils.equals(action, "PnSDKPaymentNotification")) {
            Log.v(TAG, "游戏接收到广播：PnSDKPaymentNotification");

            String productId = intent.getStringExtra("productid");
            String nonce = intent.getStringExtra("nonce");
            String orderId = intent.getStringExtra("orderid");

            String transactionId = intent.getStringExtra("transactionid");

            // TextUtils.isEmpty treats both a missing extra (null) and an empty string as a failed
            // recharge, and the failure event carries no product or order data.
            if (TextUtils.isEmpty(transactionId)) {
                Log.d(TAG, "游戏广播接收，充值失败，transactionid is empty!");
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", "OnRechargeFail");
                EventBus.getDefault().post(jsonObject.toString());
            } else {
                Log.d(TAG, "游戏广播接收，充值成功 " + productId);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", "OnRechargeSuccess");
                EventBus.getDefault().post(jsonObject.toString());
                // The success event is posted first, then the pending order saved under this
                // product id is removed, so a later payment for the same product starts from an
                // empty slot.
                SPUtils.removeOrder(mActivity, productId);
            }
        } else if (TextUtils.equals(action, "PnSDKRequestPaymentNotification")) {
            Log.v(TAG, "游戏接收到广播：PnSDKRequestPaymentNotification");
            // 通知游戏向游戏服务器获取订单
            String productId = intent.getStringExtra("productid");
            JsonObject jsonObject = new JsonObject();
            // Only the product id is forwarded; nonce, order and transaction extras are not read
            // for this action.
            jsonObject.addProperty("type", "querySvr");
            jsonObject.addProperty("productId", productId);
            EventBus.getDefault().post(jsonObject.toString());

        }

    }
}
