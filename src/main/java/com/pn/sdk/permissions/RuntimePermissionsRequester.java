/*
 * Walks the permissions not yet granted, one at a time and always from the head of pending. Each
 * one passes the optional beforeRequest step and is asked through PnPermissionActivity, which
 * calls back onRequestResult. A grant removes the head and moves on; a refusal goes through
 * beenDenied and asks again, or through goSetting and opens the app's settings. The host activity
 * must forward its onActivityResult, which rechecks the head. The listener hears onSuccess once
 * pending is empty, or onFailed when a step is cancelled or the settings visit does not grant.
 */
package com.pn.sdk.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for the permissions not yet granted, one at a time: onBeforeRequest before asking,
 * onBeenDenied after a refusal that may be asked again, onGoSetting after one that can't (its
 * execute opens the app's settings; onActivityResult checks again on the way back).
 */
public class RuntimePermissionsRequester {
    private final Activity activity;
    private final int requestCode;
    /**
     * Adds up across calls to permissions(); duplicates are kept, but a duplicate that is already
     * granted is filtered out again by request.
     */
    private final List<String> permissions = new ArrayList<>();
    /**
     * The permissions still to be granted for the current request; index 0 is the one being
     * handled.
     */
    private final List<String> pending = new ArrayList<>();
    private RequestInterceptor<String> beforeRequest;
    private RequestInterceptor<String> beenDenied;
    private RequestInterceptor<String> goSetting;
    private IRequestPermissionsListener listener;

    RuntimePermissionsRequester(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public RuntimePermissionsRequester permissions(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public RuntimePermissionsRequester onBeforeRequest(RequestInterceptor<String> interceptor) {
        beforeRequest = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onBeenDenied(RequestInterceptor<String> interceptor) {
        beenDenied = interceptor;
        return this;
    }

    public RuntimePermissionsRequester onGoSetting(RequestInterceptor<String> interceptor) {
        goSetting = interceptor;
        return this;
    }

    public RuntimePermissionsRequester request(IRequestPermissionsListener requestListener) {
        listener = requestListener;
        // Cleared so a repeated request starts from the current grants and not from an earlier
        // run.
        pending.clear();
        for (String permission : permissions) {
            if (!granted(permission)) {
                pending.add(permission);
            }
        }
        next();
        return this;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void next() {
        // An empty pending list succeeds at once, for example when every permission was already
        // granted or none was given.
        if (pending.isEmpty()) {
            listener.onSuccess();
            return;
        }
        // Each permission passes beforeRequest before the system is asked for it.
        intercept(beforeRequest, this::ask);
    }

    // Without an interceptor, execute at once.
    private void intercept(RequestInterceptor<String> interceptor, Runnable execute) {
        if (interceptor == null) {
            execute.run();
            return;
        }
        // The interceptor sees the head permission's name; cancel reports failure and leaves
        // pending as it is.
        interceptor.intercept(pending.get(0), new RequestInterceptor.Executor() {
            @Override
            public void execute() {
                execute.run();
            }

            @Override
            public void cancel() {
                listener.onFailed();
            }
        });
    }

    private void ask() {
        // Each system dialog covers exactly one permission.
        PnPermissionActivity.request(activity, this, pending.get(0));
    }

    // The system answered the request of pending.get(0).
    void onRequestResult() {
        // Only called while a request is in flight, so pending has at least one entry.
        String permission = pending.get(0);
        if (granted(permission)) {
            pending.remove(0);
            next();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            intercept(beenDenied, this::ask);
        } else {
            // No rationale after a refusal means the system will not show the dialog again, so
            // only the settings page can grant it.
            intercept(goSetting, this::openSettings);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // The result comes back to the host activity's onActivityResult, which must pass the code
        // to this object's onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

    // Back from the settings page: granted there goes on, else the request fails.
    public void onActivityResult(int resultRequestCode) {
        // Results for other request codes, or arriving when nothing is pending, are ignored.
        if (resultRequestCode != requestCode || pending.isEmpty()) {
            return;
        }
        if (granted(pending.get(0))) {
            pending.remove(0);
            next();
        } else {
            listener.onFailed();
        }
    }
}
