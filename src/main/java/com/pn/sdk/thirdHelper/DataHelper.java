/*
 * Sends analytics to Firebase Analytics. The player's level and server are kept in static fields,
 * set by the game, and attached with the SDK's distinct ID to events that ask for player data.
 * didSignIn sets the analytics user ID and then logs a login event with those values.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;

/**
 * Analytics: events, with the player's level, server and uid.
 */
public class DataHelper {
    /**
     * Static, so one level and server are shared by every event until they are set again; server
     * starts as "", so events before setServer carry an empty server.
     */
    private static int level;
    private static String server = "";

    public static void initialThirdParty(String channel) {
        FirebaseAnalytics.getInstance(PnApplication.mPnApplication).setUserProperty("channel", channel);
    }

    public static void setLevel(int playerLevel) {
        level = playerLevel;
    }

    public static void setServer(String serverId) {
        server = serverId;
    }

    public static void evtTrack(Activity activity, String eventName, boolean withPlayer) {
        // Without player data the event is logged with no parameters at all.
        Bundle params = null;
        if (withPlayer) {
            params = new Bundle();
            params.putInt("level", level);
            params.putString("server", server);
            params.putString("uid", PnSDK.getDistinctID());
        }
        FirebaseAnalytics.getInstance(activity).logEvent(eventName, params);
    }

    public static void didSignIn(Activity activity) {
        // The user ID is set before the login event, so that event is already tied to the player.
        FirebaseAnalytics.getInstance(activity).setUserId(PnSDK.getDistinctID());
        evtTrack(activity, "login", true);
    }
}
