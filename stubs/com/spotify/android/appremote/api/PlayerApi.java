/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.PlayerState;

public class PlayerApi {
    private final SpotifyAppRemote remote;

    PlayerApi(SpotifyAppRemote remote) {
        this.remote = remote;
    }

    /**
     * Only records the uri and returns nothing, where the real SDK returns a call result.
     */
    public void play(String uri) {
        SpotifyApp.played = uri;
    }

    public void resume() {
        SpotifyApp.resumed = true;
    }

    /** Delivers the current state, then each later change while the remote is connected. */
    public Subscription<PlayerState> subscribeToPlayerState() {
        Subscription<PlayerState> subscription = new Subscription<>(() -> remote.connected);
        SpotifyApp.subscriptions.add(subscription);
        subscription.deliver(new PlayerState(SpotifyApp.track));
        return subscription;
    }
}
