package com.pn.sdk.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * A see-through screen that asks the system for one permission and hands the answer to the
 * requester, so that the game's activity needs to forward nothing.
 */
public class PnPermissionActivity extends Activity {
    private static final String EXTRA_PERMISSION = "permission";
    private static final int REQUEST_CODE = 1;
    private static RuntimePermissionsRequester requester;

    static void request(Activity activity, RuntimePermissionsRequester permissionsRequester, String permission) {
        requester = permissionsRequester;
        activity.startActivity(new Intent(activity, PnPermissionActivity.class).putExtra(EXTRA_PERMISSION, permission));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(new String[]{getIntent().getStringExtra(EXTRA_PERMISSION)}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        finish();
        RuntimePermissionsRequester answerTo = requester;
        requester = null;
        if (answerTo != null) {
            answerTo.onRequestResult();
        }
    }
}
