// Stand-in for com.adxcorp.gdpr.ADXGDPR (ADX GDPR consent SDK, not served): the stored consent state,
// kept in the app's "adx_gdpr" preferences (unknown until a consent is stored there).
package com.adxcorp.gdpr;

import android.content.Context;

public class ADXGDPR {
    public enum ADXConsentState {
        ADXConsentStateUnknown,
        ADXConsentStateConfirm,
        ADXConsentStateDenied
    }

    public static int getResultGDPR(Context context) {
        return context.getSharedPreferences("adx_gdpr", Context.MODE_PRIVATE)
                .getInt("consent_state", ADXConsentState.ADXConsentStateUnknown.ordinal());
    }
}
