/*
 * Holds the inputs for a payment request as a value object that is filled in only through the
 * nested Builder. The Builder takes an app id and a product id up front and the other values
 * through chained add calls. build copies the builder's fields into a new instance, so changing
 * the builder afterwards leaves objects already built untouched. Strings that are never set stay
 * null and promotionApplicable defaults to false.
 */
package com.skplanet.dodo.helper;

public class PaymentParams {
    private String appId;
    private String pId;
    private String productName;

    private String tid;
    private String bpInfo;
    private String gameUserId;

    private boolean promotionApplicable;

    /**
     * Private, so the only way to get an instance is Builder.build.
     */
    private PaymentParams(final Builder builder) {
        appId               = builder.appId;
        pId                 = builder.pId;
        productName         = builder.productName;
        tid                 = builder.tid;
        bpInfo              = builder.bpInfo;
        gameUserId          = builder.gameUserId;
        promotionApplicable = builder.promotionApplicable;
    }

    public String getAppId() { return appId; }
    public String getPId() { return pId; }
    public String getProductName() { return productName; }
    public String getTid() { return tid; }
    public String getBpInfo() { return bpInfo; }
    public String getGameUserId() { return gameUserId; }
    public boolean getPromotionApplicable() { return promotionApplicable; }

    public static class Builder{
        private String appId;
        private String pId;
        private String productName;

        private String tid;
        private String bpInfo;
        private String gameUserId;

        private boolean promotionApplicable;

        /**
         * These two values are required by the constructor, but they are not checked, so nulls
         * pass through unchanged.
         */
        public Builder(String appId, String pId){
            this.appId = appId;
            this.pId   = pId;
        }

        public Builder addProductName(String productName){
            this.productName = productName;
            return this;
        }

        public Builder addTid(String tid){
            this.tid = tid;
            return this;
        }

        public Builder addBpInfo(String bpInfo){
            this.bpInfo = bpInfo;
            return this;
        }

        public Builder addGameUserId(String gameUserId){
            this.gameUserId = gameUserId;
            return this;
        }

        public Builder addPromotionApplicable(boolean promotionApplicable){
            this.promotionApplicable = promotionApplicable;
            return this;
        }

        /**
         * Each call returns a new object, so one builder can produce several instances, each
         * reflecting the builder's state at that moment.
         */
        public PaymentParams build(){
            return new PaymentParams(this);
        }
    }
}
