package com.galvivo.impl.iap.google;

/**
 * The outcome of a Play Store operation: a billing response code (0 is success) or one of
 * PlayStoreHelper's own negative codes, with a message.
 */
public class PlayStoreResult {
    int mResponse;
    String mMessage;

    public PlayStoreResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == 0; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "PlayStoreResult: " + mResponse + ", " + mMessage; }
}
