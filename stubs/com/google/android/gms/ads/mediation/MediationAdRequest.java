// Stand-in for com.google.android.gms.ads.mediation.MediationAdRequest (Google Mobile Ads mediation):
// the request the ad host hands to an adapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
