// Stand-in for the LINE SDK (com.linecorp.linesdk.auth): what a sign-in asks for.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only scopes and a bot prompt; the SDK's params can also carry a nonce and a UI locale.
 */
public class LineAuthenticationParams {
    public enum BotPrompt { normal, aggressive }

    final List<Scope> scopes;
    final BotPrompt botPrompt;

    private LineAuthenticationParams(Builder builder) {
        scopes = builder.scopes;
        botPrompt = builder.botPrompt;
    }

    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private BotPrompt botPrompt;

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder botPrompt(BotPrompt botPrompt) {
            this.botPrompt = botPrompt;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(this);
        }
    }
}
