// Stand-in for com.google.android.gms.ads.mediation.OnContextChangedListener (Google Mobile Ads mediation).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface OnContextChangedListener {
    void onContextChanged(Context context);
}
