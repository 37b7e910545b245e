package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.pn.sdk.PnSDK;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "PnSDKNative" bridge that the SDK's pages call. Pages call it on a background thread, so
 * what touches the screen runs on the main thread.
 */
public class JsApi {
    private static final String TAG = "PnSDK JsApi";
    private final PnWebView pnWebView;
    private final BaseFragment fragment;

    public JsApi(PnWebView pnWebView, BaseFragment fragment) {
        this.pnWebView = pnWebView;
        this.fragment = fragment;
    }

    // A setting of config.json, else the value saved at init or sign-in (appid, channel, langid, jwt ...).
    @JavascriptInterface
    public String getConfig(String key) {
        String value = PnConfigParameterUtil.getConfig(key);
        return TextUtils.isEmpty(value) ? PnSP.get(key, "") : value;
    }

    // The PN account service signed the player in: its JWT, how they signed in, and the anti-addiction status.
    @JavascriptInterface
    public void signInSuccess(String jwt, String loginType, String aaStatus) {
        PnLog.d(TAG, "signInSuccess, loginType: " + loginType);
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnSP.put("jwt", jwt);
                PnSP.put("loginType", loginType);
                PnTemp.put("privateSigned", "true");
                PnTemp.put("privateAntiAStatus", aaStatus);
                PnApplication.mPnApplication.sendBroadcast(new Intent(PnSDK.ACTION_SDK_PASSPORT));
                close();
            }
        });
    }

    // A third-party sign-in; the page hears the provider's answer in onSignInResult(result).
    @JavascriptInterface
    public void signIn(String provider, String extra) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = fragment != null ? fragment.getActivity() : PnApplication.gameActivity;
                Api.getInstance().signIn(activity, provider, extra, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean success, String token, String openid, String code) {
                        try {
                            callPage("onSignInResult", new JSONObject().put("success", success).put("provider", provider)
                                    .put("token", token).put("openid", openid).put("code", code));
                        } catch (JSONException e) {
                            PnLog.e(TAG, e.toString());
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void setCloseHidden(boolean hidden) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    fragment.setHiddenClose(hidden);
                }
            }
        });
    }

    // Closes the SDK screen.
    @JavascriptInterface
    public void close() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.getActivity().finish();
                }
            }
        });
    }

    // The PN server delivered the purchase shown to delivery.html; an empty id means it did not.
    @JavascriptInterface
    public void deliverFinished(String transactionId) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof PnPaymentFragment) {
                    ((PnPaymentFragment) fragment).onDelivered(transactionId);
                }
            }
        });
    }

    // Calls a function of the page with one JSON argument.
    public void callPage(String function, JSONObject data) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                pnWebView.evaluateJavascript(function + "(" + data + ")", null);
            }
        });
    }

    // Tells the game that the payment failed: no transaction id.
    public static void billingFailed() {
        PnLog.d(TAG, "billingFailed");
        PnApplication.mPnApplication.sendBroadcast(new Intent(PnSDK.ACTION_PAYMENT));
    }
}
