// Stand-in for the Facebook SDK (com.facebook.share.model): the content of a game request.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only message, title, data, recipients and filters; the SDK's game request content also
 * carries an action type, an object id and suggestions.
 */
public final class GameRequestContent {
    public enum Filters {
        APP_USERS, APP_NON_USERS
    }

    private final String message;
    private final String title;
    private final String data;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
        this.data = builder.data;
        this.recipients = builder.recipients;
        this.filters = builder.filters;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static final class Builder {
        private String message;
        private String title;
        private String data;
        private List<String> recipients = new ArrayList<>();
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<>(recipients);
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
