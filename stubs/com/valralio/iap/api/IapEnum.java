// Stand-in for the ONE store in-app purchase client (API v5, com.valralio.iap.api), which no registry serves.
package com.valralio.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp"),
        AUTO("auto");

        private final String type;

        ProductType(String type) { this.type = type; }

        public String getType() { return type; }
    }
}
