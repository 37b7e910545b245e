package com.pn.sdk.activitys;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's screens: the back key (and the screen's back button, which sends it) goes
 * straight to onBackPressed.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
