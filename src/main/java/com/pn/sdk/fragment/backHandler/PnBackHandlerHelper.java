package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class PnBackHandlerHelper {
    // Fragments shown onto the back stack take the back press first, one at a time; the last one
    // is left to the activity. True when one was taken back.
    public static boolean handleBackPress(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }
}
