package com.pn.sdk.permissions;

import androidx.annotation.NonNull;

/**
 * A step of a permission request that waits for the player: execute goes on, cancel gives up.
 */
public interface RequestInterceptor<T> {
    void intercept(@NonNull T data, @NonNull Executor executor);

    interface Executor {
        void execute();

        void cancel();
    }
}
