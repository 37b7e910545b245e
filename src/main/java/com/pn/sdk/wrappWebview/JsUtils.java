package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

public class JsUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Runs at once on the main thread, else posts to it.
    public static void executeMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
