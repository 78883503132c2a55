// Stand-in for Firebase's FirebaseOptions: the settings a FirebaseApp is made with
// (API key, application id, database URL, GCM sender id, storage bucket).
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;

    private FirebaseOptions(Builder b) {
        this.apiKey = b.apiKey;
        this.applicationId = b.applicationId;
        this.databaseUrl = b.databaseUrl;
        this.gcmSenderId = b.gcmSenderId;
        this.storageBucket = b.storageBucket;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{apiKey=" + apiKey + ", applicationId=" + applicationId
                + ", databaseUrl=" + databaseUrl + ", gcmSenderId=" + gcmSenderId
                + ", storageBucket=" + storageBucket + "}";
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;

        public Builder() {
        }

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

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
