// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class ProrationMode {
        public static final int UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0;
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
    }

    private SkuDetails skuDetails;
    private String accountId;
    private String oldSku;
    private int prorationMode;

    public SkuDetails getSkuDetails() { return skuDetails; }
    public String getSku() { return skuDetails != null ? skuDetails.getSku() : null; }
    public String getAccountId() { return accountId; }
    public String getOldSku() { return oldSku; }
    public int getReplaceSkusProrationMode() { return prorationMode; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public Builder setAccountId(String accountId) { params.accountId = accountId; return this; }
        public Builder setOldSku(String oldSku) { params.oldSku = oldSku; return this; }
        public Builder setReplaceSkusProrationMode(int mode) { params.prorationMode = mode; return this; }
        /**
         * Returns the builder's own object, so later setter calls still change it; Play Billing's
         * build() makes a new object each time.
         */
        public BillingFlowParams build() { return params; }
    }
}
