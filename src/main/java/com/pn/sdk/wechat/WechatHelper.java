/*
 * Requests a WeChat authorization code and hands it to one waiting listener. regToWx must run
 * first to create and register the API with the wechat_appid setting. requestWxLogin sends a
 * SendAuth request with the snsapi_userinfo scope and keeps the listener only once the request was
 * sent. handleIntent receives WeChat's answer and routes SendAuth responses to that listener: the
 * code on success, the numeric error code on failure.
 */
package com.pn.sdk.wechat;

import android.content.Context;
import android.content.Intent;

import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in, with the app id of the SDK's config (wechat_appid). WeChat answers through the
 * app's wxapi.WXEntryActivity, which hands its intent to handleIntent.
 */
public class WechatHelper {
    private static final String TAG = "PnSDK WechatHelper";
    private static IWXAPI api;
    private static ILoginListener loginListener;

    public static String getAppId() {
        return PnConfigParameterUtil.getConfig("wechat_appid");
    }

    public static void regToWx(Context context) {
        api = WXAPIFactory.createWXAPI(context, getAppId(), true);
        api.registerApp(getAppId());
    }

    public static void requestWxLogin(String state, ILoginListener listener) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        // If registration is missing or WeChat does not accept the request, failure is reported at
        // once with an empty code and no listener is kept.
        if (api == null || !api.sendReq(req)) {
            PnLog.e(TAG, "WeChat is not registered or can't be reached");
            listener.onLoginResult(false, "", "", "");
            return;
        }
        loginListener = listener;
    }

    public static void handleIntent(Intent intent) {
        if (api == null) {
            return;
        }
        api.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                if (!(resp instanceof SendAuth.Resp) || loginListener == null) {
                    return;
                }
                ILoginListener listener = loginListener;
                // The listener is cleared before reporting, so only the first SendAuth answer
                // reaches it; later answers find null and are dropped.
                loginListener = null;
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    listener.onLoginResult(true, ((SendAuth.Resp) resp).code, "", "");
                } else {
                    listener.onLoginResult(false, "", "", String.valueOf(resp.errCode));
                }
            }
        });
    }
}
