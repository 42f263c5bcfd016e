// Stand-in for the Singular SDK (com.singular.sdk): the API key and secret Singular starts with.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;
    public boolean enableLogging;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
