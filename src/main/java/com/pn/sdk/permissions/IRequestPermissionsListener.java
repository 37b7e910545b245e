package com.pn.sdk.permissions;

public interface IRequestPermissionsListener {
    // Every permission asked for is granted.
    void onSuccess();

    // The player refused one.
    void onFailed();
}
