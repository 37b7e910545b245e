/*
 * Hands the Application instance to PnSDK once the process-wide Application has been created.
 */
package com.zensavex.and.nzg;

import android.app.Application;

import com.pn.sdk.PnSDK;

public class MyApplication extends Application {
        @Override
        public void onCreate() {
                super.onCreate();
                PnSDK.onCreateApplication(this);
                // 在onCreate方法中调用
        }

}
