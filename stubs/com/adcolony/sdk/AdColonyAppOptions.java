// Stand-in for com.adcolony.sdk.AdColonyAppOptions (AdColony ads SDK): the GDPR options given to configure.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private boolean gdprRequired;
    private String gdprConsentString;

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        gdprRequired = required;
        return this;
    }

    public AdColonyAppOptions setGDPRConsentString(String consent) {
        gdprConsentString = consent;
        return this;
    }
}
