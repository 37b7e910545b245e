package com.pn.sdk.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Locale;

public class PnPermission {
    private final Activity activity;

    private PnPermission(Activity activity) {
        this.activity = activity;
    }

    public static PnPermission with(Activity activity) {
        return new PnPermission(activity);
    }

    // A readable name: the system's label of the permission, else its name in words
    // (android.permission.READ_CONTACTS -> "Read contacts").
    public String name(String permission) {
        PackageManager pm = activity.getPackageManager();
        try {
            CharSequence label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
            if (!TextUtils.isEmpty(label) && !permission.contentEquals(label)) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // not known to this device: named from its text below
        }
        String words = permission.substring(permission.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase(Locale.ROOT);
        return words.isEmpty() ? permission : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public RuntimePermissionsRequester runtime(int requestCode) {
        return new RuntimePermissionsRequester(activity, requestCode);
    }
}
