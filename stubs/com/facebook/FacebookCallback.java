// Stand-in for Facebook's FacebookCallback (Facebook Login is not rebuilt here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
