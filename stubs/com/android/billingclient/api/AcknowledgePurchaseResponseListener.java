// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x), which only Google's Maven serves.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
