/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

public interface Connector {
    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable throwable);
    }
}
