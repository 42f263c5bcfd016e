// Stand-in for the ONE store in-app purchase client (API v5, com.valralio.iap.api), which no registry serves.
package com.valralio.iap.api;

public class IapResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final int code;
    private final String description;

    public IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }

    @Override
    public String toString() { return "IapResult(" + code + ", " + description + ")"; }
}
