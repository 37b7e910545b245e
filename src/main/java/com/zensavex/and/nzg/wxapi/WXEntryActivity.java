package com.zensavex.and.nzg.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pn.sdk.wechat.WechatHelper;

/**
 * WeChat answers a sign-in request by starting this activity of the app's package.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatHelper.handleIntent(getIntent());
        finish();
    }
}
