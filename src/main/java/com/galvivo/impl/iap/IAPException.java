/*
 * Wraps a ResultAPI in a checked exception, so a failing IAP step can be thrown and the catcher
 * can read back the result to report.
 */
package com.galvivo.impl.iap;

import com.galvivo.ResultAPI;

/**
 * A failed IAP request, carrying the ResultAPI to report.
 */
public class IAPException extends Exception {
    private final ResultAPI mResult;

    public IAPException(ResultAPI result) {
        // The exception message is the result's string form, or "null" when result is null.
        super(String.valueOf(result));
        mResult = result;
    }

    public IAPException(int errorCode, ResultAPI.Code code, String message) {
        this(new ResultAPI(errorCode, code, message));
    }

    public ResultAPI getIAPResult() {
        return mResult;
    }
}
