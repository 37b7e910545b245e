/*
 * Keeps pending orders as strings in the private "ORDER" SharedPreferences file, keyed by product
 * id by the payment code. Writes and removals use apply, so they are committed asynchronously.
 * queryOrder returns an empty string both for a null context and for an unknown key.
 */
package com.zensavex.and.nzg;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

    private static final String SP_NAME = "ORDER";


    public static void saveOrder(Context context, String key, String value) {
        // The key must be non-null; an empty key is ignored, as is a null context.
        if (context == null || key.isEmpty()) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();// 获取编辑器
        editor.putString(key, value);
        editor.apply();
    }

    public static void removeOrder(Context context, String key) {
        if (context == null || key.isEmpty()) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    public static String queryOrder(Context context, String key) {
        if (context == null || key.isEmpty()) {
            // An empty string doubles as the not-found value, so a stored empty order cannot be
            // told apart from a missing one.
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

}
