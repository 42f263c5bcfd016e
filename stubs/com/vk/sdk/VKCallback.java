// Stand-in for the VK Android SDK 1.x (com.vk.sdk): the answer of a VK call.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
