/*
 * Carries a command as a method name plus a Parameter holding an app id, an optional action and a
 * list of product ids, all exposed as public final fields. Every constructor is private, so
 * instances come only from the static factories makeRequest and makeParam.
 */
package com.skplanet.dodo.pdu;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
    public final String method;
    public final Parameter param;

    private CommandRequest(final String method, final Parameter param){
        this.method = method;
        this.param  = param;
    }

    public static CommandRequest makeRequest(final String method, final Parameter parameter) {
        return new CommandRequest(method, parameter);
    }

    public static class Parameter{
        public final String appid;
        public final String action;
        /**
         * Starts empty and is filled in the constructor in argument order; a null array leaves it
         * empty, and duplicate ids are kept.
         */
        public final List<String> product_id = new ArrayList<String>();

        private Parameter(final String appid, final String action, final String... productIds){
            this.appid  = appid;
            this.action = action;

            if( productIds != null ){
                for(String productId : productIds)
                    product_id.add(productId);
            }
        }

        private Parameter(final String appid, final String... productIds){
            this.appid  = appid;
            // Without an action argument, action is always null.
            this.action = null;

            if( productIds != null ){
                for(String productId : productIds)
                    product_id.add(productId);
            }
        }

        public static Parameter makeParam(final String appid, final String... productIds){
            return new Parameter(appid, productIds);
        }

        /**
         * Takes a plain array rather than varargs, so makeParam("app", "p1") resolves to the
         * no-action overload, and a third argument of array type selects this one.
         */
        public static Parameter makeParam(final String appid, final String action, final String[] productIds){
            return new Parameter(appid, action, productIds);
        }
    }
}
