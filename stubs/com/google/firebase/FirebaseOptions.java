// Stand-in for Firebase (com.google.firebase): the options a FirebaseApp is created with.
package com.google.firebase;

/**
 * Keeps four options. The SDK's build rejects a missing application id, but build here accepts
 * one. Options the SDK also holds, such as the database URL and storage bucket, are absent.
 */
public final class FirebaseOptions {
    private final String applicationId;
    private final String projectId;
    private final String apiKey;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        this.applicationId = builder.applicationId;
        this.projectId = builder.projectId;
        this.apiKey = builder.apiKey;
        this.gcmSenderId = builder.gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
