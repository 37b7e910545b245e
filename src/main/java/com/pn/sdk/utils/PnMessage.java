package com.pn.sdk.utils;

import android.widget.Toast;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsUtils;

import java.text.MessageFormat;

/**
 * Short messages to the player, as toasts.
 */
public class PnMessage {
    public static void showMessage(String text) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PnApplication.mPnApplication, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessageTranslate(String key) {
        showMessage(PnUtils.getTextTranslate(key));
    }

    // The translated text shows the code where it has {0}.
    public static void showMessageTranslate(String key, String code) {
        showMessage(MessageFormat.format(PnUtils.getTextTranslate(key), code));
    }
}
