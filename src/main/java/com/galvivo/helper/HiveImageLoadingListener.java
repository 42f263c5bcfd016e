package com.galvivo.helper;

/**
 * The answer of HiveImageLoader.loadImage, on the main thread.
 */
public interface HiveImageLoadingListener {
    void onLoadingComplete(String url, byte[] data);

    void onLoadingFailed(String url, String failReason);
}
