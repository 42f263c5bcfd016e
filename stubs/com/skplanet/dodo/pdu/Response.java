// Stand-in for the ONE store v1 IAP SDK (com.skplanet.dodo), which no registry serves.
package com.skplanet.dodo.pdu;

import java.util.List;

/** The store's answer: {api_version, identifier, method, result{code, message, txid, receipt, count, product[]}}. */
public class Response {
    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public int count;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public String type;
        public double price;
    }

    @Override
    public String toString() {
        return "Response(" + method + ", " + (result != null ? result.code + " " + result.message : null) + ")";
    }
}
