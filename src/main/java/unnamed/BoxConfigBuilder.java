/*
 * Collects Box service addresses (scheme, host and path for the web, API, upload and v2 endpoints)
 * plus an SDK name and version, then fixes them into a config. The constructor fills in defaults
 * and, when a system property is set, replaces the schemes and hosts with those from its URI.
 * build copies the builder's current field values into a new BoxConfigImpl. Each config is
 * therefore a snapshot, and later edits to the builder's package-visible fields do not reach
 * configs already built.
 */
package unnamed;

public final class BoxConfigBuilder {
    String apiHost;
    String apiPath;
    String apiScheme;
    String v2Host;
    String v2Path;
    String v2Scheme;
    String webPath;
    String webHost;
    String webScheme;
    String oauthAuthorizePath;
    String uploadHost;
    String uploadPath;
    String uploadScheme;
    String sdkName;
    String sdkVersion;

    public BoxConfigBuilder() {
        super();
        this.webScheme = "https";
        this.webHost = "www.box.com";
        this.webPath = "/api";
        // Worked out once from webPath: "/api" + "/oauth2/authorize" gives
        // "/api/oauth2/authorize", and changing webPath later does not update it.
        this.oauthAuthorizePath = this.webPath + "/oauth2/authorize";
        this.apiScheme = "https";
        this.apiHost = "api.box.com";
        this.apiPath = "/2.0";
        this.uploadScheme = "https";
        this.uploadHost = "upload.box.com";
        // Also worked out once: "/api" + "/2.0" gives "/api/2.0", joining the web prefix and the
        // API version.
        this.uploadPath = this.webPath + this.apiPath;
        this.v2Scheme = "https";
        this.v2Host = "api.box.com";
        this.v2Path = "/2.0";
        this.sdkName = "BoxJavaLibraryV2";
        this.sdkVersion = "v3.0.8";
        // The system property "box.api.url" (scheme://host:port) points every service address at
        // a replacement service.
        String local = System.getProperty("box.api.url");
        if (local != null) {
            // URI.create throws IllegalArgumentException for a malformed value, which makes the
            // constructor fail.
            java.net.URI uri = java.net.URI.create(local);
            this.webScheme = this.apiScheme = this.uploadScheme = this.v2Scheme = uri.getScheme();
            this.webHost = this.apiHost = this.uploadHost = this.v2Host = uri.getAuthority();
        }
    }

    /**
     * Each call makes a new config from the builder's values at that moment.
     */
    public final BoxConfig build() {
        return new BoxConfigImpl(this);
    }

    /**
     * Inner class whose private constructor is reached through build; its fields are final and its
     * getters return them unchanged.
     */
    public final class BoxConfigImpl implements BoxConfig {
        private final String apiHost;
        private final String apiPath;
        private final String apiScheme;
        private final String v2Host;
        private final String v2Path;
        private final String v2Scheme;
        private final String webPath;
        private final String webHost;
        private final String webScheme;
        private final String oauthAuthorizePath;
        private final String uploadHost;
        private final String uploadPath;
        private final String uploadScheme;
        private final String sdkName;
        private final String sdkVersion;

        private BoxConfigImpl(BoxConfigBuilder builder) {
            this.apiHost = builder.apiHost;
            this.apiPath = builder.apiPath;
            this.apiScheme = builder.apiScheme;
            this.v2Host = builder.v2Host;
            this.v2Path = builder.v2Path;
            this.v2Scheme = builder.v2Scheme;
            this.webPath = builder.webPath;
            this.webHost = builder.webHost;
            this.webScheme = builder.webScheme;
            this.oauthAuthorizePath = builder.oauthAuthorizePath;
            this.uploadHost = builder.uploadHost;
            this.uploadPath = builder.uploadPath;
            this.uploadScheme = builder.uploadScheme;
            this.sdkName = builder.sdkName;
            this.sdkVersion = builder.sdkVersion;
        }

        @Override
        public final String getV2Host() {
            return v2Host;
        }

        @Override
        public final String getApiScheme() {
            return apiScheme;
        }

        @Override
        public final String getApiHost() {
            return apiHost;
        }

        @Override
        public final String getApiPath() {
            return apiPath;
        }

        @Override
        public final String getUploadScheme() {
            return uploadScheme;
        }

        @Override
        public final String getUploadHost() {
            return uploadHost;
        }

        @Override
        public final String getV2Scheme() {
            return v2Scheme;
        }

        @Override
        public final String getSdkName() {
            return sdkName;
        }

        @Override
        public final String getWebScheme() {
            return webScheme;
        }

        @Override
        public final String getWebHost() {
            return webHost;
        }

        @Override
        public final String getWebPath() {
            return webPath;
        }

        @Override
        public final String getUploadPath() {
            return uploadPath;
        }

        @Override
        public final String getSdkVersion() {
            return sdkVersion;
        }

    }
}
