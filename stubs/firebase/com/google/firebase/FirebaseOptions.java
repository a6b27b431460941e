/*
 * Stand-in for Firebase's FirebaseOptions, which this plain Maven build can't use: it only holds
 * the values that Push gives it. Not Firebase.
 */
package com.google.firebase;

public final class FirebaseOptions {
    /**
     * Unlike Firebase's class, which offers public getters such as getApiKey, this stub keeps the
     * values in package-private fields.
     */
    final String apiKey, applicationId, projectId, gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey, applicationId, projectId, gcmSenderId;

        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (apiKey == null || apiKey.isEmpty() || applicationId == null || applicationId.isEmpty())
                throw new IllegalStateException("ApiKey and ApplicationId must be set");
            return new FirebaseOptions(this);
        }
    }
}
