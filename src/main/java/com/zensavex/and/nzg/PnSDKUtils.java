/*
 * Bridges game requests, given as JSON strings, to PnSDK calls and reports some results back as
 * JSON strings on the default EventBus. UnityPlayerActivity gets the lazily created singleton and
 * calls one method per request type. The role-based methods parse the string into GameProduct,
 * rebuild the shared static extraMap with roleId and level, and hand it to the SDK with server id
 * and role name. Price lookups run on a new thread and post OnCheckPriceInfo. Both payment methods
 * also save the raw request in SPUtils under the product id, which MyBroadcastReceiver removes
 * once payment succeeds.
 */
package com.zensavex.and.nzg;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zensavex.and.nzg.model.GameProduct;
import com.zensavex.and.nzg.model.GameRechargeInfo;
import com.zensavex.and.nzg.model.GameTrack;
import com.pn.sdk.PnSDK;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.permissions.IRequestPermissionsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

class PnSDKUtils {
    private static PnSDKUtils mInstance;

    /**
     * Replaced by a fresh map on each role-based call, so the SDK only ever receives the current
     * call's roleId and level.
     */
    private static Map extraMap = new HashMap();

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static PnSDKUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PnSDKUtils();
        }
        return mInstance;
    }

    private PnSDKUtils() {
    }

    public void doLogin(Activity activity) {
        //开始 登录流程
        PnSDK.signIn(activity);
    }

    public void doCheckOut(Activity activity) {
        //登出
        PnSDK.signOut(activity);
        // OnLogoutSuccess is posted as soon as signOut returns, without waiting for any SDK
        // callback.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", "OnLogoutSuccess");
        EventBus.getDefault().post(jsonObject.toString());
    }

    public void doReport(Activity activity, String addata) {

        // addata must be a GameProduct JSON object; its server id, role name, role id and level
        // are the only fields used here.
        GameProduct info = new Gson().fromJson(addata, GameProduct.class);
        // 角色信息作为扩展数据传入
        extraMap = new HashMap<String, Object>();
        extraMap.put("roleId", info.getRoleId());
        extraMap.put("level", info.getRoleLevel());

        PnSDK.bugReport(
                activity,
                info.getServerId(),
                info.getRoleName(),
                "0.1",// 游戏版本字符串
                extraMap
        );
    }

    public void doUserCenter(Activity activity, String addata) {
        // 角色信息作为扩展数据传入
        GameProduct info = new Gson().fromJson(addata, GameProduct.class);
        extraMap = new HashMap<String, Object>();
        extraMap.put("roleId", info.getRoleId());
        extraMap.put("level", info.getRoleLevel());


        //打开用户中心
        PnSDK.userCenter(
                activity,
                info.getServerId(),
                info.getRoleName(),
                "0.1",// 游戏版本字符串
                extraMap
        );
    }

    public void doEvent(Activity activity, String data) {
        // Only the event name from the parsed GameTrack reaches the SDK.
        GameTrack track = new Gson().fromJson(data, GameTrack.class);
        PnSDK.evtTrack(activity, track.getEventName());
    }

    public void doReview(Activity activity, String addata) {
        // 角色信息作为扩展数据传入
        GameProduct info = new Gson().fromJson(addata, GameProduct.class);
        extraMap = new HashMap<String, Object>();
        extraMap.put("roleId", info.getRoleId());
        extraMap.put("level", info.getRoleLevel());


        //打开评价界面
        PnSDK.appReview(
                activity,
                info.getServerId(),
                info.getRoleName(),
                "0.1",// 游戏版本字符串
                extraMap
        );
    }

    public void doRequestPermission(Activity activity) {
        // The listener only logs the outcome; nothing is posted back to the game.
        PnSDK.requestPermission(activity, new IRequestPermissionsListener() {
            @Override
            public void onSuccess() {
                Log.d("PnSDK", "获取授权成功。");
            }

            @Override
            public void onFailed() {
                Log.d("PnSDK", "获取授权失败。");
            }
        }, Manifest.permission.INTERNET);
    }

    public void payQueryWithProducts(Activity activity, String data) {
        // The query runs off the calling thread; the result is still delivered on the main thread
        // because the activity's subscriber uses ThreadMode.MAIN.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List skus = new ArrayList<>();
                // An empty data string falls back to the two built-in SKUs; otherwise ids is split
                // on commas with no trimming, so "a,b" gives ["a","b"] but "a, b" gives ["a","
                // b"].
                if (data.isEmpty()) {
                    skus.add("nzg_ingot_1");
                    skus.add("nzg_ingot_2");
                } else {
                    skus = Arrays.asList(new Gson().fromJson(data, GameProduct.class).getIds().split(","));
                }
                Log.d("unitydata", "" + skus.toString());
                PnSDK.queryWithProducts(activity, skus,
                        new ISkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                                Log.d("skuData", "" + skuDetails.size());
                                // An empty result posts nothing, so the game gets no
                                // OnCheckPriceInfo event at all.
                                if (skuDetails.size() == 0) {
                                    return;
                                }
                                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                JsonArray jsonArray = new JsonArray();
                                for (SkuDetails skuDetail : skuDetails) {
                                    String productId = skuDetail.getSku();//产品id
                                    String priceWithSymbol = PnSDK.formatPrice(skuDetail);//带货币符号

                                    // 货币符号和货币代号
                                    String localeCurrencyCode = skuDetail.getPriceCurrencyCode();
                                    // The symbol comes from java.util.Currency for the ISO code in
                                    // the default locale, and an unknown code throws
                                    // IllegalArgumentException.
                                    String currencySymbol = Currency.getInstance(localeCurrencyCode).getSymbol();
                                    // The bare price is the formatted price with that symbol
                                    // removed: if formatPrice gave "US$1.99" and the symbol were
                                    // "US$", the result would be "1.99"; if the symbols differ,
                                    // the string stays unchanged.
                                    jsonArray.add(gson.toJsonTree(new GameRechargeInfo(priceWithSymbol,
                                            productId, priceWithSymbol.replace(currencySymbol, ""),
                                            localeCurrencyCode, currencySymbol)));
                                }
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("type", "OnCheckPriceInfo");
                                jsonObject.add("infoList", jsonArray);
                                EventBus.getDefault().post(jsonObject.toString());
                            }
                        });
            }
        }).start();

    }

    public void payWithPayId(Activity activity, String addata) {
        // 角色信息作为扩展数据传入
        GameProduct info = new Gson().fromJson(addata, GameProduct.class);
        extraMap = new HashMap<String, Object>();
        extraMap.put("roleId", info.getRoleId());
        extraMap.put("level", info.getRoleLevel());
        // The saved order is keyed by product id, so a second purchase of the same product
        // overwrites the earlier pending entry.
        PnSDK.payWithProductID(activity, info.getProductId(), info.getServerId(), info.getDext(),
                extraMap);
        SPUtils.saveOrder(activity, info.getProductId(), addata);
    }

    public void payWithPayIdSvr(Activity activity, String addata) {
        // 角色信息作为扩展数据传入
        GameProduct info = new Gson().fromJson(addata, GameProduct.class);
        extraMap = new HashMap<String, Object>();
        extraMap.put("roleId", info.getRoleId());
        extraMap.put("level", info.getRoleLevel());
        // Differs from payWithPayId only in passing null where that method passes getDext().
        PnSDK.payWithProductID(activity, info.getProductId(), info.getServerId(), null,
                extraMap);
        SPUtils.saveOrder(activity, info.getProductId(), addata);
    }
}
