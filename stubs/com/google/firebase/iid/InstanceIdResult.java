// Stand-in for Firebase Instance ID's InstanceIdResult (Firebase push is not rebuilt here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
