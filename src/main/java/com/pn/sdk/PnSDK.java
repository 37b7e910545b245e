/*
 * Static entry point a game calls to reach the SDK. Each method logs its arguments, then either
 * forwards to a helper (Api, DataHelper, FacebookHelper, TwitterHelper, WorkManagerHelper,
 * BillingManager) or starts PnMainActivity with an Intent. Several methods turn an optional
 * extra-data Map into a JSON string first. If that map has a "level" key, they pass it to
 * DataHelper.setLevel and the server id to DataHelper.setServer before navigating. The static
 * fields carry state between calls: lastClick is a throttle shared by payment and Instagram
 * sharing, and signInlastClick is a separate throttle for sign-in. mRuntimePermissionsRequester is
 * set by requestPermission and later fed request codes by onActivityResult.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ISpeificPurchaseListener;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.PnPermission;
import com.pn.sdk.permissions.RequestInterceptor;
import com.pn.sdk.permissions.RuntimePermissionsRequester;
import com.pn.sdk.permissions.ui.PnLayer;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.TwitterHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 主类
 */
public class PnSDK {
    /**
     * getSimpleName() returns "PnSDK", so every log line from this class is tagged "PnSDK PnSDK".
     */
    private static final String TAG = "PnSDK " + PnSDK.class.getSimpleName();
    // 发起支付/充值请求的，给游戏client发送通知的action
    public static final String ACTION_REQUEST_PAYMENT = "PnSDKRequestPaymentNotification";
    // 通行证的，给游戏client发送通知的action
    public static final String ACTION_SDK_PASSPORT = "PnSDKPassportNotification";
    // 支付完成的，给游戏client发送通知的action
    public static final String ACTION_PAYMENT = "PnSDKPaymentNotification";
    /**
     * Null until the first requestPermission call; each later call replaces it, so
     * onActivityResult only reaches the most recent permission request.
     */
    private static RuntimePermissionsRequester mRuntimePermissionsRequester;
    /**
     * Whole seconds of the last accepted payWithProductID or instagramFeedWithImage call. Because
     * both methods share it, a payment within 3 seconds also blocks an Instagram share, and the
     * reverse. It starts at 0, so the first call always passes.
     */
    private static long lastClick = 0;
    /**
     * Kept apart from lastClick so sign-in taps are throttled on their own 1-second window and
     * never block or get blocked by payments.
     */
    private static long signInlastClick = 0;

    // 设置语言 : 参考语言id
    public static void setLanguage(String languageId) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setLanguage(%s)", languageId));
        // The language id is stored under the "langid" key, and the translation cache is cleared
        // only after the new value is written.
        PnSP.put("langid", languageId);
        PnUtils.clearCacheTranslateText();
    }

    // 初始化SDK
    public static void startWithAppID(Activity activity, String appid, String appkey, String channel, String langID) {
        PnLog.v(TAG, "SDK_VER: " + Api.SDK_VER);
        PnLog.v(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s)", appid, appkey, channel, langID));
        // No argument checking happens here; null or empty ids are passed to Api.init unchanged.
        Api.getInstance().init(activity, appid, appkey, channel, langID);
    }

    //获取账号信息
    public static Map<String, Object> getAccountInfo() {
        // Callers get null, never an empty map, both when not signed in and when the parsed token
        // lacks a jwt or uid, so they must null-check.
        if (!Api.isSigned()) {
            PnLog.d(TAG, "getAccountInfo()：用户没登录，返回null");
            return null;
        }

        PnLog.v(TAG, "getAccountInfo()");
        // The account data comes from parsing the stored JWT; a null result is handled by the
        // check below.
        PnAccountInfo accountInfo = PnJwtUtil.parseJwt();
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.getJwt()) || TextUtils.isEmpty(accountInfo.getUid())) {
            return null;
        }
        // The returned map always has exactly six keys: jwt, uid, age, idmd5, guest and aa-status,
        // with values taken straight from the getters.
        Map<String, Object> map = new HashMap<>();
        map.put("jwt", accountInfo.getJwt());
        map.put("uid", accountInfo.getUid());
        map.put("age", accountInfo.getAge());
        map.put("idmd5", accountInfo.getIdmd5());
        map.put("guest", accountInfo.getGuest());
        String aaStatus;
        // Map.getOrDefault exists only from API 24 (N), so older devices use get plus a null
        // check. Either way, a missing "privateAntiAStatus" entry becomes "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            aaStatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
        } else {
            aaStatus = PnApplication.tempCache.get("privateAntiAStatus");
            if (aaStatus == null) {
                aaStatus = "";
            }
        }
        map.put("aa-status", aaStatus);
        return map;
    }

    // 登录，函数返回后，跳转到登录页面
    public static void signIn(Activity activity) {
        PnLog.v(TAG, "signIn(activity)");
        //判断是否快速触发_快速触发_开始
        long fastSignInTime = System.currentTimeMillis() / 1000;
        // Both times are truncated to whole seconds, so only calls in the same second bucket are
        // rejected. For example, 10.0 s then 10.9 s gives 10-10=0 and is rejected, while 10.9 s
        // then 11.1 s gives 11-10=1 and is accepted despite the 0.2 s gap.
        if (fastSignInTime - signInlastClick < 1) {//与充值的判断分开，单独计时
            PnLog.d(TAG, "调用signIn接口时间间距小于1秒，return");
            return;
        }
        // The timestamp advances only for accepted calls, so rejected taps do not extend the
        // blocking window.
        signInlastClick = fastSignInTime;
        // The calling activity is stored in PnApplication.gameActivity, and its local class name
        // is persisted as "gameActivityName", before the sign-in screen opens.
        PnApplication.gameActivity = activity;
        String activityName = activity.getLocalClassName();
        PnSP.put("gameActivityName", activityName);
        PnLog.d(TAG, "signIn activity name:" + activityName);
        //判断是否快速触发_结束
        Intent intent = new Intent(activity, PnMainActivity.class);
        // No "type" extra is set here, unlike storeReview and showWebContent, which tag the same
        // PnMainActivity Intent.
        activity.startActivity(intent);
    }

    // 登出
    public static void signOut(Activity activity) {
        PnLog.v(TAG, "signOut(activity)");
        Api.getInstance().signOut(activity);
    }

    // 跳转用户面板
    public static void userCenter(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {
        PnLog.v(TAG, String.format(Locale.CHINA, "userCenter(activity,%s, %s, %s, %s)", srvid, nickname, version, extraDataMap));
        // Stays "" when no extra map is given, so navigate always receives a non-null string.
        String extraDataString = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    // The value goes through String.valueOf, so both 12 and "12" give 12. A value
                    // of 12.0, "abc" or null (which becomes "null") throws NumberFormatException;
                    // it is caught, the level is left unset, and the rest of the call continues.
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The whole map is serialized, including the "level" key, so the level also reaches
            // navigate inside the JSON.
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "userCenter, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extraDataString);
        // The server id is recorded even when it is null; there is no check before setServer.
        DataHelper.setServer(srvid);
        // "userCenter" is the route name; the remaining arguments are passed through positionally.
        Api.getInstance().navigate(activity, "userCenter", srvid, nickname, version, extraDataString);

    }

    // 跳转反馈面板
    public static void bugReport(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {
        // Follows the same level/JSON/setServer steps as userCenter, differing only in the route
        // name and an extra debug log of the JSON.
        PnLog.v(TAG, String.format(Locale.CHINA, "bugReport(activity,%s, %s, %s, %s)", srvid, nickname, version, extraDataMap));
        String extraDataString = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
            PnLog.d(TAG, "bugReport, extra: " + extraDataString);
        }
        PnLog.v(TAG, "bugReport, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extraDataString);

        DataHelper.setServer(srvid);
        // Routes with the "bugReport" name; the argument order matches userCenter's.
        Api.getInstance().navigate(activity, "bugReport", srvid, nickname, version, extraDataString);
    }

    // 跳转通用Nav面板，需要指定feature名称
    public static void openService(Activity activity, @NonNull String jsonPathName, Map extraDataMap) {
        // Unlike userCenter, this skips the level handling and setServer, and it calls the
        // four-argument navigate with the feature name in place of server and player data.
        PnLog.v(TAG, String.format(Locale.CHINA, "openService(activity,%s,%s)", jsonPathName, extraDataMap));
        String extraDataString = "";
        if (extraDataMap != null) {
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
            PnLog.d(TAG, "openServiceWithName, extra: " + extraDataString);
        }
        // Passes "openService" as the route, then the caller's path name and the JSON extras (""
        // when the map is null).
        Api.getInstance().navigate(activity, "openService", jsonPathName, extraDataString);
    }

    //event
    public static void evtTrack(Activity activity, String eventName) {
        PnLog.v(TAG, String.format(Locale.CHINA, "evtTrack(activity,%s)", eventName));
        // The event goes straight to DataHelper with the activity; nothing is throttled or checked
        // here.
        DataHelper.evtTrack(activity, eventName, true);
    }

    /**
     * 弹出用户评论窗口
     */
    @Deprecated
    public static void storeReview(Activity activity) {
        PnLog.v(TAG, "storeReview(activity)");
        // Opens PnMainActivity tagged with type "storereview"; no server, player or extra data is
        // sent.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    /**
     * app评价接口
     */
    public static void appReview(Activity activity, String srvid, String nickname, String version, Map extraDataMap) {
        // Same level/JSON/setServer steps as userCenter.
        PnLog.v(TAG, String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s)", srvid, nickname, version, extraDataMap));
        String extraDataString = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "appReview, srvid: " + srvid + " nickname: " + nickname + " version: " + version + " extra: " + extraDataString);
        DataHelper.setServer(srvid);
        // The route string is lower-case "appreview", not the method's camel-case name.
        Api.getInstance().navigate(activity, "appreview", srvid, nickname, version, extraDataString);
    }


    // 跳转到充值界面
    public static void payWithProductID(Activity activity, String product, String srvid, String nonce, Map extraDataMap) {
        PnLog.v(TAG, String.format(Locale.CHINA, "payWithProductID(activity,%s, %s, %s, %s)", product, srvid, nonce, extraDataMap));
        long fastClickTime = System.currentTimeMillis() / 1000;
        // The check is in whole seconds, so differences of 0, 1 or 2 are rejected. For example,
        // with the last accepted call at 100 s, a call at 102.9 s gives 102-100=2 and is dropped,
        // while one at 103.0 s is accepted.
        if (fastClickTime - lastClick < 3) {
            PnLog.d(TAG, "发起充值间距小于2秒，return");
            return;
        }
        // Updated only when the payment goes ahead, and shared with instagramFeedWithImage.
        lastClick = fastClickTime;
        String extraDataString = "";
        if (extraDataMap != null) {
            if (extraDataMap.containsKey("level")) {
                try {
                    int level = Integer.valueOf(String.valueOf(extraDataMap.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "payWithProductID, product: " + product + " srvid: " + srvid + " nonce: " + nonce + " extra: " + extraDataString);
        DataHelper.setServer(srvid);
        // Unlike the navigation methods, payments go through Api.payment, which also carries the
        // caller's nonce.
        Api.getInstance().payment(activity, product, srvid, nonce, extraDataString);
    }

    // skuDetails 转化后返回带【kr $ ￥ 】的价格字符串
    public static String formatPrice(SkuDetails skuDetails) {
        // A null SkuDetails gives an empty string rather than an exception.
        if (skuDetails == null) {
            return "";
        }
        PnLog.d(TAG, "formatPrice(" + skuDetails.toString() + ")");
        // Micro-units become currency units, so 1990000 micros gives 1.99 and 5000000 gives 5.0.
        double amount = skuDetails.getPriceAmountMicros() / 1000000d;

        // DecimalFormat uses the default locale's symbols, so where the decimal separator is a
        // comma the "." checks below find nothing and the two-decimal string is kept as formatted.
        DecimalFormat dm = new DecimalFormat("0.00");
        String price = dm.format(amount);

        String currencyCode = skuDetails.getPriceCurrencyCode();
        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 currency.
        Currency currency = Currency.getInstance(currencyCode);
        // Whole amounts lose their decimals, and others keep two. "5.00" becomes "5." and then
        // "5". "2.50" becomes "2.5", still has a dot, and is reformatted back to "2.50". "1.99" is
        // unchanged, and "0.00" ends as "0".
        if (price.indexOf(".") > 0) {
            price = price.replaceAll("0+?$", "");// 去掉多余的0
            price = price.replaceAll("[.]$", "");// 如最后一位是.则去掉
            if (price.indexOf(".") > 0) {
                price = dm.format(Double.valueOf(price));// 有小数时保留两位小数
            }
        }
        // The symbol comes from Currency.getSymbol() in the default locale, so the same code can
        // show "$" in one locale and "US$" in another, giving for example "$5".
        price = currency.getSymbol() + price;
        PnLog.d(TAG, "formatPrice result: " + price);
        return price;
    }

    public static void facebookFeedWithImage(Activity ctx, Bitmap bitmap, IFeedListener feedListener) {
        PnLog.v(TAG, "facebookFeedWithImage");
        FacebookHelper.getInstance().facebookFeedWithImage(ctx, bitmap, feedListener);
    }

    /**
     * The extra map only changes the log line; the delegated share call receives no extra data.
     */
    public static void facebookFeedWithImage(Activity ctx, Bitmap bitmap, Map extraDataMap, IFeedListener feedListener) {
        String extraDataString = "";
        if (extraDataMap != null) {
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "facebookFeedWithImage() extra: " + extraDataString);
        facebookFeedWithImage(ctx, bitmap, feedListener);
    }

    public static void instagramFeedWithImage(Activity ctx, Bitmap bitmap) {
        PnLog.v(TAG, "instagramFeedWithImage");
        //判断是否快速触发_快速触发_开始
        long fastClickTime = System.currentTimeMillis() / 1000;
        // Shares lastClick with payWithProductID and its 3-second window. A rejected call here
        // returns silently, without logging.
        if (fastClickTime - lastClick < 3) {
            return;
        }
        // Updating the shared timestamp here also blocks a payment started within the next 3
        // seconds.
        lastClick = fastClickTime;
        //判断是否快速触发_快速触发_结束
        FacebookHelper.instagramFeed(ctx, bitmap);
    }

    /**
     * The extra map is only logged before delegating to the throttled overload.
     */
    public static void instagramFeedWithImage(Activity ctx, Bitmap bitmap, Map extraDataMap) {
        String extraDataString = "";
        if (extraDataMap != null) {
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "instagramFeedWithImage() extra: " + extraDataString);
        instagramFeedWithImage(ctx, bitmap);
    }

    // 推特分享
    public static void twitterFeedWithImage(Activity ctx, String message, URL url, Bitmap image) {
        PnLog.v(TAG, "twitterFeedWithImage");
        // Passes the message, link and image straight through; there is no throttle, unlike the
        // Instagram path.
        TwitterHelper.feedWithImage(ctx, message, url, image);
    }

    /**
     * The extra map is only logged; the shared call does not receive it.
     */
    public static void twitterFeedWithImage(Activity ctx, String message, URL url, Bitmap image, Map extraDataMap) {
        String extraDataString = "";
        if (extraDataMap != null) {
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "twitterFeedWithImage() extra: " + extraDataString);
        twitterFeedWithImage(ctx, message, url, image);
    }

    /**
     * facebook 第三方登录回调，以及权限设置页返回
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
        PnLog.v(TAG, "onActivityResult(" + requestCode + "," + responseCode + ")");
        // Facebook always sees every result first; the permission requester gets only the request
        // code, and only if requestPermission has run.
        FacebookHelper.getInstance().onActivityResult(requestCode, responseCode, intent);
        if (mRuntimePermissionsRequester != null) {
            mRuntimePermissionsRequester.onActivityResult(requestCode);
        }
    }

    // 申请权限
    public static void requestPermission(Activity activity, IRequestPermissionsListener iRequestPermissionsListener,
                                         String... permissions) {
        // Runs on the UI thread because the interceptors below build and show dialogs, so the
        // method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Portrait and landscape layouts differ, and the choice is made once when the
                // request starts.
                int layoutID = R.layout.pn_permissions_dialog_before_request;
                if (PnUtils.isLandscape(activity)) {
                    layoutID = R.layout.pn_permissions_landscape_dialog_before_request;
                }
                // A one-element array lets the anonymous interceptor change a captured value. It
                // is shared by every permission in this request, so only the first onBeforeRequest
                // shows the explanation dialog and later ones resume at once.
                boolean[] isShowPre = {false};// 说明弹窗只在第一次请求前显示
                // The copy is needed because layoutID is reassigned above and so cannot be
                // captured by the anonymous classes.
                int finalLayoutID = layoutID;
                mRuntimePermissionsRequester = PnPermission.with(activity)
                        .runtime(1)
                        .permissions(permissions)
                        .onBeforeRequest(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull final Executor executor) {
                                // Once the explanation dialog has been shown, later permissions
                                // skip it and resume the requester at once.
                                if (isShowPre[0]) {
                                    executor.execute();
                                } else {
                                    // Touching outside and the back key are both disabled, so the
                                    // user must press next (execute) or close (cancel); the
                                    // executor is always resumed one way or the other.
                                    PnLayer.with(activity)
                                            .contentView(finalLayoutID)
                                            .backgroundColorRes(R.color.dialog_bg)
                                            .cancelableOnTouchOutside(false)
                                            .cancelableOnClickKeyBack(false)
                                            .bindData(new PnLayer.IDataBinder() {
                                                @Override
                                                public void bind(PnLayer anyLayer) {
                                                    TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                    TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                    TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                    tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_REQUEST"));
                                                    tvTitle.setText(PnUtils.getTextTranslate("PERMISSIONS_TITLE"));
                                                    // The raw permission string fills the {0}
                                                    // placeholder here, while the denied and settings
                                                    // dialogs use its display name from
                                                    // PnPermission.name.
                                                    tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_ALERT"), data));
                                                }
                                            })
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                @Override
                                                public void onClick(PnLayer layer, View v) {
                                                    executor.execute();
                                                }
                                            }, R.id.tv_dialog_permission_next)
                                            .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                                @Override
                                                public void onClick(PnLayer layer, View v) {
                                                    executor.cancel();
                                                }
                                            }, R.id.tv_dialog_permission_close).show();
                                    // Set right after show(), before the user answers, so
                                    // overlapping interceptor calls in this request no longer open
                                    // a second explanation.
                                    isShowPre[0] = true;
                                }
                            }
                        })
                        .onBeenDenied(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull final Executor executor) {
                                PnLayer.with(activity)
                                        .contentView(finalLayoutID)
                                        .backgroundColorRes(R.color.dialog_bg)
                                        .cancelableOnTouchOutside(false)
                                        .cancelableOnClickKeyBack(false)
                                        .bindData(new PnLayer.IDataBinder() {
                                            @Override
                                            public void bind(PnLayer anyLayer) {
                                                TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_RETRY_REQUEST"));
                                                // The title is the permission's display name, from a
                                                // fresh PnPermission.with(activity) each time.
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_REQUEST"),
                                                        PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.execute();
                                            }
                                        }, R.id.tv_dialog_permission_next)
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close).show();
                            }
                        })
                        .onGoSetting(new RequestInterceptor<String>() {
                            @Override
                            public void intercept(@NonNull String data, @NonNull final Executor executor) {
                                PnLayer.with(activity)
                                        .contentView(finalLayoutID)
                                        .backgroundColorRes(R.color.dialog_bg)
                                        .cancelableOnTouchOutside(false)
                                        .cancelableOnClickKeyBack(false)
                                        .bindData(new PnLayer.IDataBinder() {
                                            @Override
                                            public void bind(PnLayer anyLayer) {
                                                TextView tvTitle = (TextView) anyLayer.getView(R.id.tv_dialog_permission_title);
                                                TextView tvDescription = (TextView) anyLayer.getView(R.id.tv_dialog_permission_description);
                                                TextView tvNext = (TextView) anyLayer.getView(R.id.tv_dialog_permission_next);
                                                tvNext.setText(PnUtils.getTextTranslate("PERMISSIONS_TO_SETTING"));
                                                tvTitle.setText(PnPermission.with(activity).name(data));
                                                tvDescription.setText(MessageFormat.format(PnUtils.getTextTranslate("PERMISSIONS_REFUSE_ALERT"), PnPermission.with(activity).name(data)));
                                            }
                                        })
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.execute();
                                            }
                                        }, R.id.tv_dialog_permission_next)
                                        .onClickToDismiss(new PnLayer.OnLayerClickListener() {
                                            @Override
                                            public void onClick(PnLayer layer, View v) {
                                                executor.cancel();
                                            }
                                        }, R.id.tv_dialog_permission_close).show();
                            }
                        })
                        .request(iRequestPermissionsListener);
            }
        });
    }

    // Face book 文本分享
    public static void facebookFeedWithMessage(Activity ctx, String quote, String shareUrl, IFeedListener feedListener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "facebookFeedWithMessage(activity,%s, %s)", quote, shareUrl));
        // The quote and share URL are forwarded unchanged to FacebookHelper's link share.
        FacebookHelper.getInstance().feedWithLink(ctx, quote, shareUrl, feedListener);
    }

    /**
     * The extra map only reaches the log; the shared link-share call does not receive it.
     */
    public static void facebookFeedWithMessage(Activity ctx, String quote, String shareUrl, Map extraDataMap, IFeedListener feedListener) {
        String extraDataString = "";
        if (extraDataMap != null) {
            JSONObject json = new JSONObject(extraDataMap);
            extraDataString = json.toString();
        }
        PnLog.v(TAG, "facebookFeedWithMessage() extra: " + extraDataString);

        facebookFeedWithMessage(ctx, quote, shareUrl, feedListener);
    }

    // 在 Application 中调用
    public static void onCreateApplication(Application application) {
        PnLog.v(TAG, "onCreatApplication");
        // Application-level startup is delegated entirely to PnApplication.onCreate.
        PnApplication.onCreate(application);
    }

    // 显示网页内容
    public static void showWebContent(Activity activity, String webContent) {
        PnLog.v(TAG, String.format(Locale.CHINA, "showWebContent(activity,%s)", webContent));
        // Reuses PnMainActivity with type "openUrl", passing the content under the "openUrl" key
        // as given.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "openUrl");
        intent.putExtra("openUrl", webContent);
        activity.startActivity(intent);
    }

    public static String getDistinctID() {// 获取GUID
        // Unlike getAccountInfo, this does not check Api.isSigned; it reads the uid from the
        // parsed JWT when one is present.
        PnAccountInfo accountInfo = PnJwtUtil.parseJwt();
        String uuid = accountInfo != null ? accountInfo.getUid() : null;

        // It falls back to the SDK's own GUID when there is no token or its uid is empty, so a
        // signed-out user still gets an id.
        if (TextUtils.isEmpty(uuid)) {
            PnLog.d(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            uuid = PnUtils.getGuid();
        }
        PnLog.v(TAG, "getDistinctID(),guid: " + uuid);

        return uuid;
    }

    /**
     * 创建本地推送
     */
    public static void setNotification(String id, long delayTimeSeconds, String title, String message, Map extraDataMap) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", id, delayTimeSeconds, title, message, extraDataMap));
        // Seconds become milliseconds before queuing, so a 60 s delay is queued as 60000.
        WorkManagerHelper.workEnqueue(id, delayTimeSeconds * 1000, title, message, extraDataMap);
    }

    public static void setNotification(String id, Date date, String title, String message, Map extraDataMap) {
        PnLog.v(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)", id, date, title, message, extraDataMap));
        // The Date overload passes the absolute time to WorkManagerHelper with no conversion.
        WorkManagerHelper.workEnqueue(id, date, title, message, extraDataMap);
    }

    public static void deleteNotifications(List<String> notifications) {
        PnLog.v(TAG, "**--deleteNotifications()--**");
        // The list of ids is passed unchanged to WorkManagerHelper.deleteWork.
        WorkManagerHelper.deleteWork(notifications);
    }

    // 获取商品信息
    public static void queryWithProducts(Activity activity, List<String> skuList, ISkuDetailsResponseListener skuDetailsResponseListener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "queryWithProducts(activity, %s)", skuList));
        // Only the logging skips a null or empty list; the list is still passed as-is to
        // BillingManager.
        if (skuList != null && skuList.size() > 0) {
            for (String skuId : skuList
            ) {
                PnLog.d(TAG, "sku: " + skuId);
            }
        }
        // A new BillingManager is built per call with a null second argument and is not stored, so
        // nothing is shared between queries.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.queryWithProducts(skuList, skuDetailsResponseListener);
    }

    /**
     * 检查自动续订的商品是否还有效
     */
    public static void querySubscription(Activity activity, String skuId, ISpeificPurchaseListener speificPurchaseListener) {
        PnLog.v(TAG, String.format(Locale.CHINA, "querySubscription(activity, %s)", skuId));
        // A separate BillingManager is created for each subscription check; results arrive only
        // through the listener.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.querySubscription(skuId, speificPurchaseListener);
    }

    //查询可用订阅
    public static void querySubscriptions(Activity activity, IPurchaseResponseListener responseListener) {
        PnLog.d(TAG, "**--querySubscriptions()--**");
        // Like the other billing queries, this uses a throwaway BillingManager and reports through
        // the caller's listener.
        BillingManager mBillingManager = new BillingManager(activity, null);
        mBillingManager.querySubscriptions(responseListener);
    }
}
