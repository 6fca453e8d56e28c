/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

public class ConnectionParams {
    public static class Builder {
        /**
         * Every setting is ignored here; the real SDK uses them to authorize.
         */
        public Builder(String clientId) {
        }

        public Builder setRedirectUri(String redirectUri) {
            return this;
        }

        public Builder showAuthView(boolean show) {
            return this;
        }

        public ConnectionParams build() {
            return new ConnectionParams();
        }
    }
}
