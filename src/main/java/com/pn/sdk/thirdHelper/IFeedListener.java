package com.pn.sdk.thirdHelper;

/**
 * How a share ended.
 */
public interface IFeedListener {
    void onSuccess();

    void onCancel();

    void onError(String message);
}
