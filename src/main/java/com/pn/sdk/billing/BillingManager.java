/*
 * Wraps a Google Play BillingClient so the SDK can query products, launch purchases, consume or
 * acknowledge them, and re-deliver earlier purchases. Every query and purchase request is wrapped
 * in a Runnable and passed to executeServiceRequest. That method runs it at once when the client
 * is ready, or after startServiceConnection reports a successful setup. Results from the Play
 * purchase dialog and from purchase queries both end up in onPurchasesUpdated. It forwards
 * purchased items to the IBillingUpdatesListener through handlePurchase and reports failures
 * through invokeCancle. The static mIsPurchasing flag decides whether error messages are shown and
 * is handed to the listener with each purchase.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One instance owns one BillingClient and is its PurchasesUpdatedListener. Callers are notified
 * through IBillingUpdatesListener and the small listener interfaces declared or used here.
 * mIsPurchasing is static, so its value is shared by every instance.
 */
@SuppressWarnings({"ALL", "ResultOfMethodCallIgnored", "SpellCheckingInspection", "unused"})
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "PnSDK BillingManager";
    public interface OnVerifyListener {
        public void onVerifyFinished(boolean isOK, String str);
    }

    // Set by the constructor; destroy sets it to null only when the client was ready. The query
    // Runnables check it for null and show error "11" instead of querying.
    private BillingClient mBillingClient;          // 谷歌内购库实例
    private Activity mActivity;
    private static BillingManager mBillingManager;
    private IBillingUpdatesListener mBillingUpdatesListener;
    // Set to true by initiatePurchaseFlow and overwritten by onQueryPurchasesFinished on an OK
    // result. While false, showFail and showFailResetGame show nothing. handlePurchase also passes
    // it to the listener, so the listener can tell a live purchase from a restore query.
    private static boolean mIsPurchasing = false;
    // Holds -1 until the first onBillingSetupFinished, then the latest setup response code. It is
    // not updated on the SERVICE_DISCONNECTED setup branch, which returns early.
    private int mBillingClientResponseCode = -1;

    private final int WHAT_REMEDY_ONCE = 2;                     // 补单功能
    private final int WHAT_REMEDY = 3;                          // 循环补单功能
    private static final int REMEDY_TIMES = 10;                 // 补单次数

    
    // Does not connect to Play. The connection is opened lazily by the first
    // executeServiceRequest. Registering this object as the listener routes every purchase dialog
    // result into onPurchasesUpdated. enablePendingPurchases lets PENDING purchases be reported
    // rather than rejected.
    public BillingManager(Activity activity, IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "*** BillingManager() *** >>  初始化BillingManager 创建BillingClient");

        this.mActivity = activity;
        // 支付回调接口
        mBillingUpdatesListener = updatesListener;
        // 创建BillingClient
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();            // 实现PurchasesUpdatedListener
    }

    /**
     * 购买结果或查询结果的回调
     *
     * @param billingResult ：结果代码
     * @param purchases     ：代表购买项目的列表
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Called by the billing library after a purchase dialog, and directly by
        // onQueryPurchasesFinished with the result of a purchase query. Both paths share the
        // success and failure handling below.
        PnLog.v(TAG, "*** onPurchasesUpdated() *** >>start-- 执行完查询, billingResult responseCode: " + billingResult.getResponseCode());
        PnLog.d(TAG, "BillingManager toString: "+this.toString());
        String logHead = "onPurchasesUpdated()>> ";
        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());
        // ITEM_ALREADY_OWNED is treated like OK, because the owned item is an earlier purchase
        // that still has to be delivered to the user.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 成功完成一次购买操作，需要继续为用户提供他们购买的项目
            PnLog.d(TAG, logHead + "开始执行补单或者正常购买");
            // An empty or null list still reaches the listener as handlePurchase(null), so the
            // caller learns there is nothing to deliver.
            if (purchases == null || purchases.size() == 0) {
                PnLog.d(TAG, logHead + "no hava purchase");
                handlePurchase(null);
                return;
            }
            Purchase verifyPurchase = null;

            // Each unacknowledged purchase overwrites the previous one, so the last one in the
            // list wins. For example, with [A unacknowledged, B acknowledged, C unacknowledged],
            // only C is verified and A waits for a later query.
            for (Purchase temp : purchases) {   // 取最后一条未确认的订单
                PnLog.d(TAG, logHead + "purchase.toString(): " + temp.toString());
                if (!temp.isAcknowledged()) {
                    PnLog.d(TAG, "purchase not acknowledge: " + temp.getSku());
                    verifyPurchase = temp;
                } else {
                    PnLog.d(TAG, "purchase has acknowledge.");
                }
            }

            if (verifyPurchase != null) {
                PnLog.d(TAG, logHead + "有效负载：" + verifyPurchase.getDeveloperPayload() + "  购买的商品信息：" + verifyPurchase.toString());
                // 处理购买
                int purchaseState = verifyPurchase.getPurchaseState();
                // PENDING is only logged and nothing is sent to the listener. The purchase arrives
                // again through a later update or query once payment finishes outside the app.
                if (purchaseState == Purchase.PurchaseState.PENDING) {
                    // 购买已提交，等待应用外完成支付
                    PnLog.i(TAG, logHead + "待处理的购买（应用外）");
                }
                // Only a PURCHASED purchase is handed to the listener for verification and
                // delivery.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // 已经完成
                    PnLog.i(TAG, logHead + "已经完成Google Play购买");
                    PnLog.d(TAG, logHead + "handlePurchase start");
                    handlePurchase(verifyPurchase);
                    PnLog.d(TAG, logHead + "handlePurchase end");

                }
                if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    PnLog.i(TAG, logHead + "未指明状态");
                }
            } else {
                // Every purchase in the list was already acknowledged, so there is nothing to hand
                // on and the listener is not called.
                PnLog.d(TAG, logHead + "purchase is null！");
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 用户取消初始化支付流程
            PnLog.e(TAG, logHead + "user cancelled the purchase flow , skipping");
            // Every failure branch follows the same pattern. It shows a message, which appears
            // only while mIsPurchasing is true, then reports the response code to the listener
            // through invokeCancle.
            invokeCancle(BillingClient.BillingResponseCode.USER_CANCELED);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ) {
            // 与Google服务的连接断开
            PnLog.e(TAG, "打开购买页面时发生异常，检查账号配置。也有可能绑定Google服务失败,billingclient没准备好,重启游戏");
            // A lost service connection uses the restart-game message, since the client may not
            // recover without a restart.
            showFailResetGame("05");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            // 其他错误
            PnLog.e(TAG, logHead + "resultCode: ERROR ");
            showFail("13");
            invokeCancle(BillingClient.BillingResponseCode.ERROR);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            // 商品ID不正确
            PnLog.d(TAG, logHead + "resultCode: DEVELOPER_ERROR , 传入的SkuDetail is nll. ");
            showFail("06");
            invokeCancle(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            //  请求超时
            PnLog.d(TAG, logHead + "resultCode: SERVICE_TIMEOUT , 请求超时。 ");
            showFail("07");
            invokeCancle(BillingClient.BillingResponseCode.SERVICE_TIMEOUT);
        } else {
            // Any code not matched above, such as BILLING_UNAVAILABLE or ITEM_UNAVAILABLE, is
            // handled as unrecoverable and shows the restart-game message.
            PnLog.d(TAG, logHead + " get unknow resultCode: " + billingResult.getResponseCode());
            // 无条件重启
            showFailResetGame("15");

            invokeCancle(billingResult.getResponseCode());
        }

        // Runs after the failure branches, and only for non-OK codes that still carry purchases.
        // It logs the error for the first purchase whose sku is not the static test id, then
        // returns before the end log. Its only effect is logging.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase temp : purchases) {
                if (temp != null && temp.getSku() != null) {
                    String sku = temp.getSku();
                    if (sku == null || sku.equals("android.test.purchased")) {   // 测试商品id过滤
                        continue;
                    }
                    PnLog.d(TAG, logHead + "失败：error02:" + billingResult.getDebugMessage() + "---" + billingResult.getResponseCode());
                    return;
                }
            }
        }

        PnLog.d(TAG, logHead + "--end--");
    }

    /**
     * 执行购买操作（调用后会弹出GP支付页面）
     *
     * @param skuDetails    ：商品详情 - 请求Google服务器过后得到的结果
     */

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        PnLog.v(TAG, "**** initiatePurchaseFlow() ****  开始执行购买流");
        // The flag is set before the null check, so even a null skuDetails leaves mIsPurchasing
        // true.
        mIsPurchasing = true;

        if (skuDetails == null) {
            PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails is null , return!");
            return;
        }
        PnLog.d(TAG, "initiatePurchaseFlow()>> skuDetails.toString:" + skuDetails.toString());
        // Remembers the details of the item being bought, keyed by sku, so getSkuDetailsFromMap
        // can match the returned Purchase later. A repeated sku replaces the earlier entry.
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        // 发送GP服务购买请求
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // The sign-in check only logs; the purchase dialog is launched whether or not a
                // user is signed in.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "initiatePurchaseFlow()>> uid 是0！用户没登录！不应该看到此日志！");
                }
                // 执行购买弹框
                PnLog.i(TAG, "initiatePurchaseFlow()>> 执行购买弹框 start");
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The returned BillingResult is not checked here. The outcome of the dialog
                // arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, flowParams);
                if (mBillingUpdatesListener != null) {
                    // The listener is told the dialog was launched right after the call returns,
                    // before any purchase result exists.
                    mBillingUpdatesListener.launchBillingFlow();
                }
                PnLog.i(TAG, "initiatePurchaseFlow(object , string)>> end");
            }
        };
        // If the client is not connected, the dialog opens only after startServiceConnection
        // succeeds. If setup fails, invokeCancle reports the code instead.
        executeServiceRequest(purchaseFlowRequest);
    }


    /**
     * 销毁billingclient
     */
    public void destroy() {
        PnLog.v(TAG,"*** destroy() *** >> BillingManager destroy. 销毁购买功能");
        // A client that is not ready is neither disconnected nor nulled, so it stays usable by
        // later requests.
        if (null != mBillingClient && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * 获取商品详情（上架商品）
     *
     * @param inapp         ：消耗:inapp
     *                      订阅:subs
     * @param skuList       ：产品ID列表
     * @param listener
     */
    public void querySkuDetailsAsync(final String inapp, final List<String> skuList, final SkuDetailsResponseListener listener) {
        PnLog.v(TAG, "*** querySkuDetailsAsync() *** 查询skuDetail");
        // The product type is passed as given, "inapp" or "subs" as the Javadoc says. listener
        // must be non-null, because it is called unconditionally with the raw library result.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // [Step1]: 创建请求
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(inapp);
                // [Step2]: 请求商品列表
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    // [Step3]: 处理列表结果
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                      List<SkuDetails> skuDetailsList) {
                        PnLog.d(TAG, "querySkuDetailsAsync()>> 查询skuDetail结束");
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }


    /**
     * 查询消费项和订阅项的商品详情
     * @param skuList
     * @param listener
     */
    public void queryWithProducts(final List<String> skuList, final ISkuDetailsResponseListener listener) {

        // Always queries in-app products first and then subscriptions, returning one combined
        // list. listener must be non-null, because each path calls it.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    // With no client, the listener receives null so the caller is not left
                    // waiting.
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryWithProducts(): billingClient was null  -quitting ! showFail(11) ");
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                // [Step1]: 创建请求
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                // [Step2]: 请求商品列表
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    // [Step3]: 处理列表结果
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {
                        // If the in-app query failed, the subscription list is returned when it
                        // exists. Otherwise the failed in-app list, which may be null, is
                        // returned.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.e(TAG, "查询消费项失败，开始查询订阅项");
                            querySubsWithProducts(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null) {
                                        PnLog.e(TAG, "订阅项不为null ， 返回订阅项列表");
                                        listener.onSkuDetailsResponse(skuDetailsList);
                                        return;
                                    }

                                    listener.onSkuDetailsResponse(list);
                                }
                            });
                            return;
                        }

                        PnLog.d(TAG, "查询消费项结束，开始查询订阅项");
                        // Both queries ran. Subscriptions are appended in place to the in-app
                        // list. For example, in-app [a, b] and subscriptions [c] give [a, b, c]. A
                        // failed subscription query (null) returns the in-app list alone, and a
                        // null in-app list returns the subscription list alone.
                        querySubsWithProducts(skuList, new ISkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                                if (skuDetailsList != null) {
                                    PnLog.d(TAG, "订阅项不为null");
                                    if (list == null) {
                                        PnLog.d(TAG, "消费项列表为null ， 返回订阅项列表");
                                        listener.onSkuDetailsResponse(skuDetailsList);
                                        return;
                                    }

                                    PnLog.d(TAG, "消费项列表增加订阅项列表");
                                    // addAll changes the list object that the billing library
                                    // handed to this callback.
                                    list.addAll(skuDetailsList);
                                }

                                PnLog.d(TAG, "返回消费项列表&订阅项列表");
                                listener.onSkuDetailsResponse(list);
                            }
                        });
                    }
                });
            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 查询订阅项的商品详情
     * @param skuList
     * @param listener
     */
    public void querySubsWithProducts(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Reports null on a missing client or on any non-OK response, and otherwise the list
        // exactly as returned. Callers such as queryWithProducts treat null as "no subscriptions".
        // It runs through executeServiceRequest on its own, so it may open its own connection.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryWithProducts(): billingClient was null  -quitting ! showFail(11) ");
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                // [Step1]: 创建请求
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                // [Step2]: 请求商品列表
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    // [Step3]: 处理列表结果
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.e(TAG, "queryWithProducts failed!");
                            listener.onSkuDetailsResponse(null);
                            return;
                        }

                        listener.onSkuDetailsResponse(list);
                    }
                });
            }
        };

        executeServiceRequest(queryToExecute);
    }
    

    /**
     * 消耗库存中的物品
     *
     * @param purchaseToken   ：购买凭证
     * @param transactionid
     * @param price
     * @param currency
     */
    public void consumeAsync(final String purchaseToken, final String transactionid, final String price, final String currency) {
        PnLog.v(TAG, "*** consumeAsync() *** 执行消费");
        // transactionid must be non-null. An empty one returns without consuming and without any
        // listener callback.
        if (transactionid.isEmpty()) {
            PnLog.d(TAG, "transactionid isEmpty 执行消费失败！");
            return;
        }

        PnLog.d(TAG, "执行消费 purchaseToken: " + purchaseToken);
        PnLog.d(TAG, "执行消费 transactionid: " + transactionid);

        // The listener is told on both success and failure. It receives the token from the library
        // callback and the response code, so the caller decides what a failed consume means.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                PnLog.v(TAG, "consumeAsync()>> onConsumeResponse");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse完成消费");
                } else {
                    PnLog.d(TAG, "consumeAsync()>> onConsumeResponse消费失败");
                }

                if (mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // 设置 purchaseToken  发货凭证
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken);
                PnLog.d(TAG, "执行消费 没有负载");
                // 执行消费
                mBillingClient.consumeAsync(consumeParams.build(), onConsumeListener);
            }
        };

        PnLog.i(TAG, "consumeAsync()>> 执行消费：BillingClient.consumeAsync");
        executeServiceRequest(consumeRequest);
    }

    public interface IAcknowledgePurchaseListener {
        void onAcknowledged();
    }

    /**
     * 确认已完成但尚未确认的购买（用于订阅项）
     *
     * @param purchase  购买订单
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Only a PURCHASED, not yet acknowledged purchase is sent. Any other state is ignored
        // silently. The call goes straight to mBillingClient rather than through
        // executeServiceRequest, so no connection is opened here. The result is only logged.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                    PnLog.d(TAG, "subscriptions acknowledge : " + billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * 确认购买
     *
     * @param purchasetoken      购买凭证
     * @param listener
     */
    public void acknowledgePurchase(String purchasetoken, IAcknowledgePurchaseListener listener) {
        // Sends the token with no state check. listener must be non-null, and it is called for
        // every response code. Callers cannot tell success from failure through onAcknowledged.
        PnLog.v(TAG, "**--acknowledgePurchase()--**");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchasetoken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull @NotNull BillingResult billingResult) {
                PnLog.d(TAG, "acknowledge : " + billingResult.getResponseCode());
                listener.onAcknowledged();
            }
        });
    }

    /**
     *
     * 从待购列表查询指定purchase的商品详情
     * @param purchase : 待购订单
     * @return
     */
    private SkuDetails getSkuDetailsFromMap(Purchase purchase) {
        PnLog.v(TAG, "*** getSkuDetailsFromMap() ***");
        String logHead = "getSkuDetailsFromMap()>> ";
        // Returns null in three cases: a null purchase, an empty map, or a sku that
        // initiatePurchaseFlow never stored. A purchase restored by a query in a fresh session
        // finds nothing here.
        if (purchase == null) {
            PnLog.d(TAG, logHead + "purchase is null , return null!! 购买为null");
            return null;
        }
        if (skuDetailsMap == null || skuDetailsMap.size() == 0) {
            PnLog.d(TAG, logHead + "skuDetailsMap is null or empty , return null!! 商品详情null");
            return null;
        }
        String sku = purchase.getSku();
        SkuDetails skudetail;
        if (skuDetailsMap.containsKey(sku)) {
            PnLog.d(TAG, logHead + "skuDetailsMap containsKey , sku:"+ sku);
            skudetail = skuDetailsMap.get(sku);
        } else {
            skudetail = null;
        }
        return skudetail;
    }

    // Returns -1 until a connection attempt has completed at least once.
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    // Filled only by initiatePurchaseFlow. No code here removes entries, so it keeps one
    // SkuDetails per sku bought in this instance's lifetime.
    private Map<String ,SkuDetails> skuDetailsMap = new HashMap<>() ;
    /**
     * 处理购买回调
     *
     * @param purchase ：a Purchase object; may be null
     */
    private void handlePurchase(Purchase purchase) {
        // purchase may be null when a result had no purchases. It is forwarded with the current
        // mIsPurchasing flag, and no verification happens in this class.
        PnLog.v(TAG, "*** handlePurchase() *** 验证购买 callback");
        if (purchase != null) {
            PnLog.d(TAG, "handlePurchase()>> purchase.getOrderId():" + purchase.getOrderId());
        }

        PnLog.d(TAG, "mIsPurchasing: "+mIsPurchasing);
        if (mBillingUpdatesListener != null) {
            // 购买回调
            mBillingUpdatesListener.onPurchaseUpdate(purchase, mIsPurchasing);
        }
    }

    /**
     * 查询消费完成，完成后续支付逻辑
     *
     * @param data  购买信息
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult data, boolean isPurchasing) {
        // Handles the result of a synchronous purchase query. On a non-OK code, messages are
        // chosen only when isPurchasing is true, and showFail and showFailResetGame additionally
        // require the static flag. The listener then gets the code through invokeCancle.
        PnLog.v(TAG, "*** onQueryPurchasesFinished() ***  查询购买结束");
        String logHead = "onQueryPurchasesFinished()>>  ";

        if (data.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            PnLog.d(TAG, logHead + "esult code (" + data.getResponseCode() + ") was bad -quitting");
            if (isPurchasing) {
                if (data.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, logHead + "billingClient isReady == false! showFail(12)  ");
                    showFail("12");
                } else if (data.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                    PnLog.d(TAG, logHead + "PurchasesResult>>  resultCode: SERVICE_TIMEOUT , 请求超时。showFail(07)");
                    showFail("07");
                } else if (data.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    PnLog.d(TAG, logHead + "PurchasesResult>>  resultCode: INTERNAL_ERROR , Google 内部未知错误，重启游戏。showFail(13)");
                    showFailResetGame("13");
                }
                PnLog.d(TAG, logHead + "result code (" + data.getResponseCode() + ") was bad -quitting ! ");
            }
            // Reached for every non-OK code, including codes with no message branch above.
            invokeCancle(data.getResponseCode());
            return;
        }

        PnLog.d(TAG, "onQueryPurchasesFinished()>>  Query inventory was successful");
        // The caller's flag is copied into the static field before forwarding, so handlePurchase
        // reports it. A background restore call with false therefore also suppresses later error
        // messages.
        mIsPurchasing = isPurchasing;
        // An OK query result goes through the same path as a dialog result.
        // ITEM_ALREADY_OWNED-style re-delivery relies on this.
        onPurchasesUpdated(data.getBillingResult(), data.getPurchasesList());
    }

    /**
     * 查询消费记录，并回调
     *
     * @param isPurchasing
     */
    public void queryPurchases(boolean isPurchasing) {
        // Queries owned in-app purchases only. Pass true when called as part of a purchase so
        // failures show messages, and false for a silent restore.
        PnLog.v(TAG, "**** queryPurchases() **** 开始查询购买  isPurchasing: "+isPurchasing);
        // [Step1]: Create Runnable
        Runnable queryToExecute = new Runnable() {
            @Override
            // [Step2]: Query to Google Play with BillingClient.queryPurchases
            public void run() {
                if (mBillingClient == null) {
                    // With no client, only a message is shown and the listener is not called.
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryPurchases()>>  billingClient was null  -quitting ! showFail(11) ");
                    return;
                }

                PnLog.i(TAG, "queryPurchases()>>  Querying purchases start");
                // queryPurchases is synchronous and answers from the local Play cache, so it runs
                // inside the Runnable on whatever thread executed it.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (null == purchasesResult) {
                    PnLog.d(TAG, "queryPurchases()>>  purchasesResult is null! ");
                    invokeCancle(purchasesResult.getResponseCode());
                    return;
                }
                PnLog.d(TAG, "queryPurchases()>>  purchasesResult: " + purchasesResult.toString() + "  response code: " + purchasesResult.getResponseCode());
                // [Step3]: Check if resultCode is Ok, and handle it
                onQueryPurchasesFinished(purchasesResult, isPurchasing);
            }
        };
        // [Step4]: Execute the Runnable - 执行Google的消费查询
        executeServiceRequest(queryToExecute);
    }

    /**
     * 启动与Google play的连接
     *
     * @param executeOnSuccess
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Opens the connection. executeOnSuccess runs only on an OK setup, inside the library
        // callback. Any other code is reported through invokeCancle, except SERVICE_DISCONNECTED,
        // which returns early.
        PnLog.v(TAG, "**** startServiceConnection() **** 开始连接Google play");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            // 根据对BillingResult的响应，确定连接是否成功
            public void onBillingSetupFinished(BillingResult billingResult) {
                    PnLog.d(TAG, "startServiceConnection()>>  onBillingSetupFinished()>> billing 设置完毕，返回code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PnLog.i(TAG, "startServiceConnection()>>  Service connection is valid ");
                    if (executeOnSuccess != null) {
                        PnLog.i("startServiceConnection()>>  Service connection is valid,Action.");
                        executeOnSuccess.run();
                    }
                } else {
                    // Error "08" is shown for DEVELOPER_ERROR, and the pending request is dropped.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        PnLog.e("startServiceConnection()>>  Client is already in the process of connecting to billing service , 稍后再试!");
                        showFail("08");
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e("startServiceConnection()>>  Client was already closed and can't be reused. Please create another instance ,billingClent失效");
                        try {
                            // Disposes of the client and returns before invokeCancle and before
                            // the response code is recorded. The request that triggered the
                            // connection is not run.
                            destroy();
                            PnLog.e(TAG, "startServiceConnection()>>  已经销毁client,重新执行购买时会重新实例client。");
                            showFail("09");
                            return;
                        } catch (Exception e) {
                            if (null != e) {
                                PnLog.e(TAG, e.toString());
                            }
                            PnLog.e("startServiceConnection()>>  发生严重错误，需要重启游戏才能继续充值");
                            showFailResetGame("11");
                            return;
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        // Only logged before invokeCancle; the usual causes are a missing Google
                        // account, no Play services, or an unsupported country.
                        PnLog.e(TAG, "Client UNAVAILABLE! ， 检查Google play 服务、是否设置Google账户、国家地区...");//未登录Google账号
                    }
                    invokeCancle(billingResult.getResponseCode());
                }

                // Records the setup code for OK and for every failure branch that does not return
                // early.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here. The listener hears false, and the next
                // executeServiceRequest reconnects because isReady is then false.
                PnLog.e("startServiceConnection()>>  onBillingServiceDisconnected()");
                if (mBillingUpdatesListener != null){
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
        });
    }

    /**
     * 执行任务：已连接时直接执行，否则先连接Google play，连接成功后再执行
     *
     * @param runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        PnLog.v(TAG, "*** executeServiceRequest() *** 执行任务");
        // mBillingClient must be non-null here, since isReady is called on it before any Runnable
        // can check for null.
        PnLog.d(TAG, "executeServiceRequest()>>  mBillingClient.isReady(): " + mBillingClient.isReady());
        if (mBillingClient.isReady()) {
            PnLog.d(TAG, "executeServiceRequest()>>   serviceConnected!");
            // When connected, the Runnable runs synchronously on the caller's thread. Otherwise it
            // runs later from onBillingSetupFinished.
            runnable.run();
        } else {
            PnLog.e(TAG, "executeServiceRequest()>>  billing Client setup failed,retry!");
            // 未连接时重新连接
            startServiceConnection(runnable);
        }
    }

    /**
     * 弹出错误消息
     *
     * @param err_code : 错误码
     */
    private void showFail(String err_code) {
    // The message key ERROR_INFO_RETRY, with err_code attached, is shown only while a purchase is
    // in progress; silent queries never show it.
    if (mIsPurchasing) {
        PnLog.v(TAG, "*** showFail() *** " + err_code);
        PnMessage.showMessageTranslate("ERROR_INFO_RETRY", err_code);
    }
}
    /**
     * 弹出错误消息,一般遇到这种错误，就是需要重启游戏了。
     *
     * @param err_code : 错误码
     */
    private void showFailResetGame(String err_code) {
        // Same gate as showFail, but uses the ERROR_INFO key for errors that need a game restart.
        if (mIsPurchasing) {
            PnLog.v(TAG, "*** showFail() *** " + err_code);
            PnMessage.showMessageTranslate("ERROR_INFO", err_code);
        }
    }

    /**
     * 异常取消执行
     *
     */
    private void invokeCancle(int responseCode) {
        PnLog.v(TAG, "*** invokeCancle() ***");

        // The listener receives the failing response code through onBillingStates. invoke(false,
        // null) that follows only logs.
        if (mBillingUpdatesListener != null) {
            mBillingUpdatesListener.onBillingStates(responseCode);
        }
        invoke(false, null);
    }

    /**
     * 执行充值消费&&补单二合一
     * @param mDetails ：商品
     */
    private void invoke(boolean success, SkuDetails mDetails) {
        // Only logs the outcome and changes no state.
        PnLog.v(TAG, "*** invoke() ***");
        String logHead = "invoke()>>  ";
        if(success) {
            PnLog.d(TAG, logHead + "onPayment start");
        } else {
            PnLog.d(TAG, logHead + "onCancel end");
        }
    }

    /**
     * 查询指定的订阅项目是否有效，回调已确认的订阅（没有则为null）
     *
     * @param subscripId  订阅项ID
     * @param listener
     */
    public void querySubscription(final String subscripId, final ISpeificPurchaseListener listener) {
        // Reports the acknowledged purchase whose sku equals subscripId, or null when none is
        // found or the query fails. Failures also go through invokeCancle. A listener may be null.
        PnLog.v(TAG, "**** querySubscription() **** 查询指定的订阅项目是否有效");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "querySubscription()>> billingClient was null  -quitting ! showFail(11) ");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.i(TAG, "querySubscription()>> Querying subscriptions start");
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (null == purchasesResult) {
                    PnLog.d(TAG, "querySubscription()>> purchasesResult is null! ");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    invokeCancle(purchasesResult.getResponseCode());
                    return;
                }
                PnLog.d(TAG, "querySubscription()>> purchasesResult: " + purchasesResult.toString() + "  response code: " + purchasesResult.getResponseCode());
                if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "querySubscription()>> result code (" + purchasesResult.getResponseCode() + ") was bad -quitting");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    invokeCancle(purchasesResult.getResponseCode());
                    return;
                }

                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                Purchase acknowledgedPurchase = null;
                // If several purchases share the sku, the last acknowledged one wins. A matching
                // but unacknowledged subscription yields null.
                for (Purchase purchase : purchaseList) {
                    if (purchase == null) {
                        PnLog.d(TAG, "purchase is null, continue");
                        continue;
                    }
                    if (purchase.getSku().equals(subscripId)) {
                        PnLog.d(TAG, "查询到指定的订阅项：" + purchase.getSku() + "  是否确认：" + purchase.isAcknowledged());
                        if (purchase.isAcknowledged()) {
                            acknowledgedPurchase = purchase;
                        }
                    }
                }
                if (listener != null) {
                    listener.onPurchaseResponse(acknowledgedPurchase);
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * 查询所有已确认的订阅项目，未确认的订阅交给购买流程处理
     *
     * @param listener
     */
    public void querySubscriptions(final IPurchaseResponseListener listener) {
        // Reports every acknowledged subscription, as an empty list when there are none or null on
        // failure. Unacknowledged subscriptions are handed to the purchase path as a restore with
        // isPurchasing false.
        PnLog.v(TAG, "**** querySubscriptions() **** 查询所有有效的订阅项目");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "querySubscriptions()>> billingClient was null  -quitting ! showFail(11) ");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.i(TAG, "querySubscriptions()>> Querying subscriptions start");
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                if (null == purchasesResult) {
                    PnLog.d(TAG, "querySubscriptions()>> purchasesResult is null! ");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    invokeCancle(purchasesResult.getResponseCode());
                    return;
                }
                PnLog.d(TAG, "querySubscriptions()>> purchasesResult: " + purchasesResult.toString() + "  response code: " + purchasesResult.getResponseCode());
                if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "querySubscriptions()>> result code (" + purchasesResult.getResponseCode() + ") was bad -quitting");
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    invokeCancle(purchasesResult.getResponseCode());
                    return;
                }

                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                List<Purchase> acknowledgedList = new ArrayList<>();
                for (Purchase purchase : purchaseList) {
                    if (purchase == null) {
                        PnLog.d(TAG, "purchase is null, continue");
                        continue;
                    }
                    if (purchase.isAcknowledged()) {
                        PnLog.d(TAG, "已确认订阅：" + purchase.getSku());
                        acknowledgedList.add(purchase);
                        continue;
                    }
                    PnLog.d(TAG, "订阅未确认：" + purchase.getSku());
                    // The whole result is passed, not just this purchase. onPurchasesUpdated again
                    // picks the last unacknowledged purchase in the list. With two unacknowledged
                    // subscriptions, that same purchase is handed to the listener twice, once per
                    // loop pass.
                    onQueryPurchasesFinished(purchasesResult, false);
                }
                if (listener != null) {
                    listener.onPurchaseResponse(acknowledgedList);
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * 查询未确认的消费项和订阅项，存在时交给购买流程处理
     */
    public void queryUnacknowlegePurchase() {
        // Restores undelivered purchases after startup. In-app purchases take precedence over
        // subscriptions, and at most one result set is handed to onQueryPurchasesFinished with
        // isPurchasing false.
        PnLog.v(TAG, "**** queryUnacknowlegePurchase() **** 查询未确认的购买项");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    showFailResetGame("11");
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> billingClient was null  -quitting ! showFail(11) ");
                    return;
                }

                PnLog.i(TAG, "queryUnacknowlegePurchase()>> Querying consum & subscriptions start");
                Purchase.PurchasesResult consumPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Both queries run back to back on the same thread before any result is checked.
                Purchase.PurchasesResult subscripPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (consumPurchasesResult != null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> consumPurchasesResult: " + consumPurchasesResult.toString() + "  response code: " + consumPurchasesResult.getResponseCode());
                }
                if (subscripPurchasesResult != null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> subscripPurchasesResult: " + subscripPurchasesResult.toString() + "  response code: " + subscripPurchasesResult.getResponseCode());
                }

                if (consumPurchasesResult == null && subscripPurchasesResult == null) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> consumPurchasesResult is null! ");
                    invokeCancle(consumPurchasesResult.getResponseCode());
                    return;
                }
                // Continues when at least one query returned OK, and stops only when both failed.
                // The in-app code is the one reported.
                if (consumPurchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        && subscripPurchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> result code (" + consumPurchasesResult.getResponseCode() + ") was bad -quitting");
                    invokeCancle(consumPurchasesResult.getResponseCode());
                    return;
                }

                // 优先处理消费项
                if (consumPurchasesResult != null) {
                    List<Purchase> consumPurchasesList = consumPurchasesResult.getPurchasesList();
                    // Any owned in-app purchase counts here, acknowledged or not. The whole in-app
                    // result goes to the purchase path, and onPurchasesUpdated picks the last
                    // unacknowledged one.
                    if (consumPurchasesList != null && consumPurchasesList.size() > 0) {
                        PnLog.d(TAG, "queryUnacknowlegePurchase()>> 存在未确认的消费项");
                        onQueryPurchasesFinished(consumPurchasesResult, false);
                        return;
                    }
                    PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的消费项");
                }

                // 再处理未确认的订阅项
                if (subscripPurchasesResult != null) {
                    List<Purchase> subscripPurchasesList = subscripPurchasesResult.getPurchasesList();
                    if (subscripPurchasesList != null && subscripPurchasesList.size() > 0) {
                        for (Purchase purchase : subscripPurchasesList) {
                            if (purchase == null) {
                                PnLog.d(TAG, "queryUnacknowlegePurchase()>> purchase is null, continue");
                                continue;
                            }
                            // The first unacknowledged subscription sends the whole subscription
                            // result on. onPurchasesUpdated then selects the last unacknowledged
                            // one, which may be a different purchase.
                            if (!purchase.isAcknowledged()) {
                                PnLog.d(TAG, "queryUnacknowlegePurchase()>> 存在未确认的订阅项：" + purchase.getSku());
                                onQueryPurchasesFinished(subscripPurchasesResult, false);
                                return;
                            }
                        }
                    } else {
                        PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的订阅项");
                    }
                }

                // Nothing is pending, but the in-app result is still forwarded. With an OK code
                // and an empty list, onPurchasesUpdated calls handlePurchase(null), so the
                // listener learns there is nothing to deliver.
                onQueryPurchasesFinished(consumPurchasesResult, false);
                PnLog.d(TAG, "queryUnacknowlegePurchase()>> 不存在未确认的购买项");
                // The listener also receives the in-app response code through onBillingStates
                // after the empty result.
                invokeCancle(consumPurchasesResult.getResponseCode());
            }
        };
        // Like every query here, it waits for a connection when the client is not ready.
        executeServiceRequest(queryToExecute);
    }
}
