/*
 * Serves as the public entry point a host game calls into. init stores app settings, sets up
 * third-party channels, obtains a device id and then loads a local init page in a hidden web view;
 * it also fetches the push token and registers WeChat and TapTap. Payment and page actions are not
 * carried out here but packed as Intent extras that start PnMainActivity, keyed by a "type" value.
 * signIn dispatches to a provider helper by a provider string, while signOut clears the stored
 * jwt, the in-memory signed flag and the cached provider session. isSigned reads the flag signOut
 * removes, and payment and onRePurchases both stop without it.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.Locale;

/**
 * 对外接口
 */


public class Api {
    private static final String TAG = "PnSDK Api";
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static Api instance;

    public static String SDK_VER = "2022-01-25 11:30:00";

    /**
     * Provider keys compared with the provider argument of signIn and with the cached loginType in
     * signOut; TextUtils.equals is case-sensitive, so values must match exactly.
     */
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_ATAUTH = "atauth"; // 一键登录
    public static final String LOGIN_TYPE_TAPTAP = "taptap"; // taptap

    /**
     * Double-checked locking: the outer null test skips the lock after the first call, and the
     * inner test stops two threads that both saw null from each building an Api.
     */
    public static Api getInstance() {

        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }

        return instance;
    }

    /**
     * 保存初始化参数
     * @param appid
     * @param appkey
     * @param channel
     * @param langId

     */
    private void saveInit(String appid,String appkey,String channel,String langId) {
        // The channel saved here is the one init has already suffixed with the system language,
        // not the raw argument.
        PnSP.put("appid",appid);
        PnSP.put("appkey",appkey);
        PnSP.put("channel",channel);
        PnSP.put("langid",langId);
    }

    /**
     * 接入sdk初始化
     * @param activity
     * @param appid
     * @param appkey
     * @param channel  渠道id，会追加系统语言后缀
     * @param langId  接入那边直接传当前语言，如 zh-cn / en-us

     */
    public void init(Activity activity, String appid, String appkey, String channel, String langId){
        PnLog.v(TAG, String.format(Locale.CHINA,"init(activity,%s, ***, %s, %s)" ,appid, channel, langId));

        // Caller arguments are only defaults: a non-empty configured value replaces each, e.g.
        // caller appid a1 with configured appid b2 ends up saved as b2.
        String paramAppid = appid;
        String paramChannelId = channel;
        // 优先使用配制的appid和channel
        String scAppid = PnConfigParameterUtil.getConfig("appid");
        String scChannel = PnConfigParameterUtil.getConfig("channel");

        if(!TextUtils.isEmpty(scAppid)){
            PnLog.d(TAG, "优先使用配制的Appid：" + scAppid);
            paramAppid =  scAppid;
        }

        if(!TextUtils.isEmpty(scChannel)){
            PnLog.d(TAG, "优先使用配制的Channel: " + scChannel);
            paramChannelId = scChannel;
        }

        // The suffix is added after the config override, so a configured channel gets it too:
        // channel gp becomes gp_en if getSyslang returns en. An empty channel is only logged and
        // is still passed, empty, to initialThirdParty and saveInit.
        if(!TextUtils.isEmpty(paramChannelId)){
            paramChannelId = paramChannelId + "_"+ PnUtils.getSyslang();
            PnLog.d(TAG, "custom channel: " + paramChannelId);
        }else{
            PnLog.e(TAG, "channel is empty! ");
        }

        //初始化第三方渠道
        DataHelper.initialThirdParty(paramChannelId);

        // 保存参数
        saveInit(paramAppid,appkey,paramChannelId,langId);

        PnLog.i(TAG, "设备信息1："+PnUtils.getDeviceInfo());
        // The device id arrives through a callback; the init page is loaded only once it reports
        // back, while the rest of init carries on without waiting.
        PnUtils.initDeviceId(activity, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.i(TAG, "DeviceId："+deviceId);
                // A WebView must be created and used on the main thread, so this setup is posted
                // through JsUtils.executeMain. It is built on the application context, and the
                // page script reaches native code through the JsApi object bound under the name
                // PnSDKNative.
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        PnLog.d(TAG, "open init.html");
                        PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication);
                        pnWebView.addJavascriptInterface(new JsApi(pnWebView,null),"PnSDKNative");
                        pnWebView.loadUrl("file:///android_asset/pnsdk/ui/pages/init.html");
                    }
                });

            }
        });
        // 获取firebase最新token
        checkNewestFirebaseToken();

        // 初始化微信
        initWechat();

        TapHelper.initTapTap(activity);
    }

    /**
     * 4-1、发起充值(通过内购方式实现) 针对于充值使用内购付费的情况
     * @param activity
     * @param product 产品id
     * @param srvid 服务id 游戏中id
     * @param nonce
     * @param extra 附属字段 自定义
     */
    public void payment(Activity activity, String product, String srvid,
                        String nonce, String extra ) {
        PnLog.v(TAG, String.format(Locale.CHINA,"payment(activity,%s, %s, %s, %s)" ,
                product, srvid, nonce, extra));

        // Without the signed flag the payment screen is never opened; a message is shown and
        // JsApi.billingFailed reports the failure instead.
        if (!isSigned()) {
            PnLog.d(TAG,"充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            JsApi.billingFailed();
            return;
        }

        PnLog.d( TAG,"**--payment()--** : " + "productId:" + product + " srvid: " +
                srvid  + " nonce: "+ nonce);

        // The purchase itself runs in PnMainActivity with type payment; extra is passed as given,
        // null included, unlike both navigate methods, which replace null with an empty string.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type","payment");
        intent.putExtra("product", product);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("extra",extra);
        activity.startActivity(intent);
    }

    /**
     * 4-2、跳转页面不暴露账号相关信息
     * @param activity
     * @param type 页面类型
     * @param srvid 服务id 游戏中服务id
     * @param nickname 角色名称 游戏中的角色名称
     * @param version 协议版本，可传空。
     */
    public void navigate(Activity activity, String type, String srvid,
                         String nickname, String version, String extra){
        PnLog.v(TAG, String.format(Locale.CHINA,"navigate(activity,%s, %s, %s, %s, %s)" ,
                type, srvid, nickname, version, extra));

        // type selects what PnMainActivity shows; only extra is normalised from null to empty, the
        // other values are forwarded unchanged.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nickname", nickname);
        intent.putExtra("version", version);
        if(extra == null){
            intent.putExtra("extra","");
        }else{
            intent.putExtra("extra",extra);
        }
        activity.startActivity(intent);
    }

    /**
     * 4-3、跳转页面不暴露账号相关信息
     * @param activity
     * @param type 页面类型
     * @param name
     * @param extra 附属字段
     */
    public void navigate(Activity activity, String type, String name, String extra){

        PnLog.v(TAG, String.format(Locale.CHINA,"navigate(activity,%s, %s, %s)" ,
                type, name, extra));

        PnLog.d(TAG, "type: " + type + " name:" + name  + " extra: "+ extra);

        // Same as the five-argument navigate, but carries name in place of srvid, nickname and
        // version.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        if(extra == null){
            intent.putExtra("extra","");
        }else{
            intent.putExtra("extra",extra);
        }
        activity.startActivity(intent);
    }

    /**
     * 4-4、跳转登录界面
     * 跳转账号界面进行账号登录
     * @param activity
     * @param provider
     * @param openid
     * @param extra
     */
    public void requestLogin(Activity activity, String provider, String openid, String extra){
        PnLog.v(TAG, String.format(Locale.CHINA,"requestLogin(activity,%s, %s, %s)" ,
                provider, openid, extra));

        PnLog.v(TAG, "provider: " + provider + " openid: " + openid);
        // Every value is forwarded unchanged, null included, under type requestLogin.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type","requestLogin");
        intent.putExtra("provider", provider);
        intent.putExtra("openid", openid);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * 4-5、触发第三方方式登录
     * @param activity
     * @param provider 登录类型
     * @param extra
     * @param listener {  success:success = true , providerType: , token: , code: }
     */
    public void signIn(Activity activity, String provider, String extra, ILoginListener listener){
        PnLog.v(TAG, String.format(Locale.CHINA,"signIn(activity,%s, %s)" ,
                provider, extra));

        PnLog.i(TAG, "excute login: " + provider);

        // An empty provider returns without calling the listener, so the caller receives no result
        // in that case.
        if(TextUtils.isEmpty(provider )){
            PnLog.i(TAG, "登录类型isEmpty");
            return ;
        }

        // These are separate if statements rather than an else chain; because the provider
        // constants are distinct, at most one branch matches, and a provider matching no handled
        // key never calls the listener.
        if (TextUtils.equals(provider, LOGIN_TYPE_FACEBOOK)) {
            FacebookHelper.getInstance().login(activity, listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_GOOGLE)) {
            GoogleHelper.signIn(activity, extra, listener);
        }
        if (TextUtils.equals(provider, LOGIN_TYPE_WECHAT)) {
            WechatHelper.requestWxLogin("login", listener);
        }
        // One-click phone login goes through ali, which itself returns without a callback when
        // atauth_key is not configured.
        if (TextUtils.equals(provider, LOGIN_TYPE_ATAUTH)) {
            ali(activity,listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_TWITTER)) {
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_TAPTAP)) {
            TapHelper.login(activity,listener);
        }
    }

    /**
     * 4-6、退出登录
     * @param activity
     */
    public void signOut(Activity activity) {
        // Clearing runs in this order: the stored jwt, the in-memory signed flag, which makes
        // isSigned false at once, and then the provider session recorded as loginType.
        PnLog.d(TAG, "signOut");
        // 清除服务器下发的jwt,该jwt用于标识账号
        PnSP.remove("jwt");
        // 清除登录状态
        PnTemp.remove("privateSigned");

        //获取之前的登录类型 清除相关缓存
        String cacheLoginType = PnSP.get("loginType","");
        // Only Google, Facebook and TapTap have a session to end here; loginType is removed
        // whatever its value, so a second signOut skips this whole block.
        if(!TextUtils.isEmpty(cacheLoginType)){
            if (TextUtils.equals(cacheLoginType, LOGIN_TYPE_GOOGLE)) {
                GoogleHelper.signOut(activity);
            } else if (TextUtils.equals(cacheLoginType, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(cacheLoginType, LOGIN_TYPE_WECHAT)) {
                // 微信账号不需要处理
            } else if (TextUtils.equals(cacheLoginType, LOGIN_TYPE_ATAUTH)) {
                // 一键登录 不需要处理

            } else if (TextUtils.equals(cacheLoginType, LOGIN_TYPE_TAPTAP)) {
               TapHelper.logout();
            }
            PnSP.remove("loginType");
        }

        //通知账号中心切换为未登录界面
        Intent intent = new Intent("PnSDKPassportNotification");
        // The broadcast and the BYE message are sent even when no one was signed in.
        PnApplication.mPnApplication.sendBroadcast(intent);

        PnMessage.showMessageTranslate("BYE");
    }

    /**
     * 获取当前账号登录状态
     * @return boolean 代表登录
     */
    public static boolean isSigned() {
        // True only when the temp cache exists and holds exactly the string true under
        // privateSigned; a missing cache, a missing key or any other value gives false.
        boolean rs = false;
        if (PnApplication.tempCache != null) {
            String signed = PnApplication.tempCache.get("privateSigned");
            if (!TextUtils.isEmpty(signed) && TextUtils.equals(signed, "true")) {
                rs = true;
            }
        }

        return rs;
    }

    /**
     * 获取firebase最新的token并保存到本地
     */
    public void checkNewestFirebaseToken(){
        // The result arrives asynchronously; on failure the previously saved firebaseToken is left
        // as it was, and on success it is overwritten.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            PnLog.w(TAG, "getInstanceId failed: " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        PnLog.d(TAG, "Firebase get new Instance ID token");

                        PnSP.put("firebaseToken", token);
                    }
                });

    }

    /**
     * Pass-through to the FacebookHelper singleton; the outcome is reported to listener.
     */
    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener){
        FacebookHelper.getInstance().facebookFeedWithImage(activity,bitmap,listener);
    }



    /**
     * Shared across calls and set back to null by the purchase callback once an unacknowledged
     * purchase has been handed on, so the next onRePurchases builds a fresh manager.
     */
    static private BillingManager mBillingManager = null;
    /**
     * 查询结果处理
     *  执行补单操作
     * @param mActivity
     */
    public static void onRePurchases(final Activity mActivity ){
        // 在未登录情况 不弹出补单提示
        if(!isSigned()){
            PnLog.d(TAG,"onRePurchases , not signed , return!");
            return;
        }

        PnLog.v(TAG,"onRePurchases 查询补单");

        // An existing manager is reused; of the listener methods, only onPurchaseUpdate does any
        // work.
        if(mBillingManager == null){
            PnLog.v(TAG,"mBillingManager is null , rebuild billingManager");
            mBillingManager =  new BillingManager(mActivity, new IBillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished(boolean billingStatus) {

                }

                @Override
                public void onBillingStates(int erroCode) {
                }

                @Override
                public void launchBillingFlow() {
                }

                @Override
                public void onPurchaseUpdate(Purchase purchases, boolean isPurchasing) {
                    // The field may already have been cleared by an earlier callback, in which
                    // case later updates are ignored.
                    if(mBillingManager == null){
                        PnLog.d(TAG,"mBillingManager is null, return");
                        return;
                    }

                    PnLog.v(TAG, "isPurchasing: " + isPurchasing + "   mBillingManager: " + mBillingManager.toString());

                    if (null == purchases){
                        PnLog.d(TAG, "onResume()--" +  "没有查询到要消费的购买项");
                        return;
                    }

                    // Updates from an active purchase flow are skipped; only query results are
                    // treated as candidates for re-delivery.
                    if(isPurchasing){
                        return;
                    }

                    String productid = purchases.getSku();
                    PnLog.v(TAG, "onResume()--" + "查询到存在的订单: "+ productid + " isAcknowledged: "+purchases.isAcknowledged() );

                    // Acknowledged purchases are left alone. An unacknowledged one is broadcast
                    // with exchange set to true as a payment request for the same product id, then
                    // the manager is dropped, so within one query only the first unacknowledged
                    // purchase reported gets broadcast.
                    if(!purchases.isAcknowledged()){
                        PnLog.d(TAG, "未确认购买项：" + productid);
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid",productid);
                        intent.putExtra("exchange",true);
                        PnApplication.mPnApplication.sendBroadcast(intent);

                        PnLog.d(TAG, "补单查询结束，销毁billingManager");
                        mBillingManager = null;
                    }
                }

                @Override
                public void onConsumeFinished(String token, int result) {

                }
            });
        }

        // Runs for both new and reused managers; results return through onPurchaseUpdate above.
        mBillingManager.queryUnacknowlegePurchase();

    }


    /**
     * 一键登录
     * @param context
     */
    AliMobileLoginHelper aliMobileLoginHelper;
    /**
     * Without atauth_key the method returns before any helper is created, and the listener is
     * never called.
     */
    private void ali(final Context context, final ILoginListener listener) {
        // `atauth_key`用于判断是否支持一键登录功能
        String atauthKey = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG,"atauth_key configured: " + !TextUtils.isEmpty(atauthKey));
        if (TextUtils.isEmpty(atauthKey)) {
            PnLog.e(TAG,"atauth_key is empty , return!");
            return;
        }

        // 切换一键登录页面
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String token) {
                PnLog.v(TAG,"一键登录：onTokenSuccess()>> " + "get mobile login token !");


                // An empty token is logged and the listener is not called; on success the token
                // goes in the second argument and the other two are empty.
                if(TextUtils.isEmpty(token)){
                    PnLog.e(TAG,"get mobile login token is empty ,return!");
                    return;
                }

                listener.onLoginResult(true,token,"","");

            }

            @Override
            public void onTokenFailed(final String msg) {
                if(!TextUtils.isEmpty(msg)){
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> " + "get mobile login failed !" + msg);
                }else{
                    PnLog.v(TAG,"一键登录：onTokenFailed()>> " + "get mobile login failed !");
                }
                // The listener learns of the failure first, then the toast is posted to the main
                // thread; getErrorMsg maps msg to text, and an empty result falls back to a fixed
                // restart prompt.
                listener.onLoginResult(false,"","","");

                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        String toastMsg = AliMobileLoginHelper.getErrorMsg(msg);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: "+ toastMsg);
                        if(!TextUtils.isEmpty(toastMsg)){
                            PnMessage.showMessage(toastMsg);
                        }else{
                            PnMessage.showMessage("一键登录失效，重启游戏");
                        }
                    }
                });
            }
        },getAliAuthSdkinfo());
        PnLog.d(TAG,"切换一键登录页面 --start--");
        // The token request starts here with the current screen orientation; its outcome arrives
        // in the listener passed above.
        aliMobileLoginHelper.getLoginToken(PnUtils.getScreenOrientation(context),"","");
    }

    /**
     * 获取一键登录sdkinfo 用于初始化 获取token
     * @return
     */
    public static String getAliAuthSdkinfo(){
        // Returns the raw atauth_key config value, or an empty string when it is unset; ali checks
        // the same key before calling this, so on that path the key has already been found.
        String atauth = PnConfigParameterUtil.getConfig("atauth_key");

        if(TextUtils.isEmpty(atauth)){
            PnLog.e(TAG,"getAliAuthSdkinfo()>> not config ali sdkinfo , please check! return empty!");
            return "";
        }

        PnLog.d(TAG, "一键登录：atauth sdkInfo loaded");
        return atauth;
    }

    /**
     * 初始化微信api
     */
    private void initWechat(){
        PnLog.v(TAG, "**--initWechat()--**");
        String logHead ="initWechat()>> ";
        String wechatId = WechatHelper.getAppId();

        // Registration needs both a WeChat app id and wechat among the configured providers; if
        // either is missing, regToWx is skipped.
        if(TextUtils.isEmpty(wechatId)|| !PnUtils.containProvider(LOGIN_TYPE_WECHAT)){
            PnLog.d(TAG, logHead + "wechatAppId is empty or not config wechat provider , donot need regToWx()!");
            return;
        }

        PnLog.d(TAG, logHead + "regToWx");
        WechatHelper.regToWx(PnApplication.mPnApplication);
    }


}
