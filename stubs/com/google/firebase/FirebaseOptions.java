// Stand-in for Firebase's FirebaseOptions (firebase-common, not served).
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey, applicationId, databaseUrl, projectId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        projectId = builder.projectId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String apiKey, applicationId, databaseUrl, projectId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Builds even with no application ID or API key set, where the real builder throws.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
