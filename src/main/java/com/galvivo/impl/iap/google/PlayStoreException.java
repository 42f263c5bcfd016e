package com.galvivo.impl.iap.google;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class PlayStoreException extends Exception {
    /**
     * Carries the response code and message so callers can branch on the billing status rather
     * than parse text.
     */
    PlayStoreResult mResult;

    public PlayStoreException(PlayStoreResult r) {
        this(r, null);
    }

    public PlayStoreException(int response, String message) {
        this(new PlayStoreResult(response, message));
    }
    public PlayStoreException(PlayStoreResult r, Exception cause) {
        // The message comes from the result, so r must not be null here or construction fails
        // before the exception exists.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public PlayStoreException(int response, String message, Exception cause) {
        this(new PlayStoreResult(response, message), cause);
    }

    /** Returns the PlayStoreResult (and status code) that caused this exception. */
    public PlayStoreResult getResult() { return mResult; }
}
