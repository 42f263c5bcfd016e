// Stand-in for com.adcolony.sdk.AdColonyZone (AdColony ads SDK): the zone of a request.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }
}
