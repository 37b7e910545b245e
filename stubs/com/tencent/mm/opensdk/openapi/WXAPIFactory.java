// Stand-in for the WeChat SDK (WeChat is not rebuilt here). Like the WeChat app, it answers a
// sign-in request by starting the app's <package>.wxapi.WXEntryActivity with the response; the
// answer is a sign-in the user cancelled, unless a test's own call to setTestCode gave a code.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
    private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
    private static String testCode;

    /** For tests: the next sign-in answers with this code. */
    public static void setTestCode(String code) {
        testCode = code;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = id != null && id.equals(appId);
                return registered;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                String code = testCode;
                testCode = null;
                Intent answer = new Intent()
                        .setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_ERR_CODE, code == null ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK)
                        .putExtra(EXTRA_CODE, code)
                        .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
