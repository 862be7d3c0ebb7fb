/*
 * Callback that gets either a result of type T or a failure reason.
 */
package com.applitools.eyes.android.common.network;

public interface CompleteListener<T> {
    void onSuccess(T object);

    void onFail(String reason);
}
