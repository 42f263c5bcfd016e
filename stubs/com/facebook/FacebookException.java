// Stand-in for the Facebook SDK (com.facebook, core): the base error of every Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
