// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String purchaseToken;
    private String developerPayload;

    public String getPurchaseToken() { return purchaseToken; }
    public String getDeveloperPayload() { return developerPayload; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }
        public Builder setDeveloperPayload(String developerPayload) { params.developerPayload = developerPayload; return this; }
        /**
         * A missing purchase token is accepted here, while the library's build() throws
         * IllegalArgumentException for it.
         */
        public AcknowledgePurchaseParams build() { return params; }
    }
}
